package kd.tmc.creditm.formplugin.creditlimit;

import kd.tmc.creditm.formplugin.common.AbstracCreditmEdit;

/**
 * 授信额度单编辑插件：组织共享、类别共享、交叉额度分录的公共处理来自 AbstracCreditmEdit，
 * 作为授信额度单，其已用、预占额度的处理（isCreditLimtBill 为真的分支）全部生效。
 */
public class CreditLimitDetailEdit extends AbstracCreditmEdit {
}
