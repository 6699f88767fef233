package kd.tmc.creditm.formplugin.creditlimit.action.f7;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.tmc.creditm.common.action.FormActionResult;
import kd.tmc.creditm.common.action.IFormAction;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 确认授信：把选定的授信、占用金额（业务币种）、折算金额（授信币种）和汇率作为 CreditLimitF7ResBean 的 JSON
 * 返回父表单并关闭。成功表示已返回。
 */
public class ConfirmCreditAction implements IFormAction {

    private final CreditLimitUseBean useBean;

    public ConfirmCreditAction(CreditLimitUseBean useBean) {
        this.useBean = useBean;
    }

    @Override
    public FormActionResult execute(AbstractFormPlugin plugin, IDataModel model) {
        IFormView view = plugin.getView();
        DynamicObject creditLimit = (DynamicObject) model.getValue("creditlimit");
        if (creditLimit == null) {
            view.showTipNotification(ResManager.loadKDString("请选择授信额度。", "ConfirmCreditAction_0", "tmc-creditm-formplugin"));
            return new FormActionResult(false);
        }
        BigDecimal amount = (BigDecimal) model.getValue("amount");
        if (amount == null || amount.signum() <= 0) {
            view.showTipNotification(ResManager.loadKDString("实际占用授信金额必须大于0。", "ConfirmCreditAction_1", "tmc-creditm-formplugin"));
            return new FormActionResult(false);
        }
        if (EmptyUtil.isNoEmpty(useBean.getMaxAmt()) && amount.compareTo(useBean.getMaxAmt()) > 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("实际占用授信金额不能大于%s。", "ConfirmCreditAction_2",
                    "tmc-creditm-formplugin"), useBean.getMaxAmt()));
            return new FormActionResult(false);
        }
        CreditLimitF7ResBean res = new CreditLimitF7ResBean();
        res.setCreditLimitId((Long) creditLimit.getPkValue());
        res.setRealBizAmt(amount);
        res.setExchangeAmt((BigDecimal) model.getValue("examt"));
        res.setTransScale((BigDecimal) model.getValue("exchangerate"));
        view.returnDataToParent(SerializationUtils.toJsonString(res));
        view.close();
        return new FormActionResult(true);
    }
}
