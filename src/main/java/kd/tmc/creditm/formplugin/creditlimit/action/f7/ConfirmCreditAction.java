/*
 * Final step of the credit picker. It checks that a credit limit is chosen and that the entered
 * amount is positive and within the bean's maximum, then serialises the choice to JSON, hands it
 * to the parent form and closes. A failed check shows a tip and returns false, leaving the picker
 * open.
 */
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

    /**
     * Supplies the maximum allowed amount; it is only read here.
     */
    private final CreditLimitUseBean useBean;

    public ConfirmCreditAction(CreditLimitUseBean useBean) {
        this.useBean = useBean;
    }

    @Override
    public FormActionResult execute(AbstractFormPlugin plugin, IDataModel model) {
        IFormView view = plugin.getView();
        DynamicObject creditLimit = (DynamicObject) model.getValue("creditlimit");
        if (creditLimit == null) {
            view.showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6388\u4fe1\u989d\u5ea6\u3002", "ConfirmCreditAction_0", "tmc-creditm-formplugin", new Object[0]));
            return new FormActionResult(false);
        }
        BigDecimal amount = (BigDecimal) model.getValue("amount");
        // Null, zero and negative amounts are all refused.
        if (amount == null || amount.signum() <= 0) {
            view.showTipNotification(ResManager.loadKDString("\u5b9e\u9645\u5360\u7528\u6388\u4fe1\u91d1\u989d\u5fc5\u987b\u5927\u4e8e0\u3002", "ConfirmCreditAction_1", "tmc-creditm-formplugin", new Object[0]));
            return new FormActionResult(false);
        }
        // The maximum applies only when the bean carries one; an amount equal to it passes.
        if (EmptyUtil.isNoEmpty(useBean.getMaxAmt()) && amount.compareTo(useBean.getMaxAmt()) > 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("\u5b9e\u9645\u5360\u7528\u6388\u4fe1\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e%s\u3002", "ConfirmCreditAction_2",
                    "tmc-creditm-formplugin", new Object[0]), useBean.getMaxAmt()));
            return new FormActionResult(false);
        }
        CreditLimitF7ResBean res = new CreditLimitF7ResBean();
        // The primary key is cast to Long, so credit limit keys must be Long values.
        res.setCreditLimitId((Long) creditLimit.getPkValue());
        res.setRealBizAmt(amount);
        res.setExchangeAmt((BigDecimal) model.getValue("examt"));
        res.setTransScale((BigDecimal) model.getValue("exchangerate"));
        // Data is handed back while the view is still open; closing follows.
        view.returnDataToParent(SerializationUtils.toJsonString(res));
        view.close();
        return new FormActionResult(true);
    }
}
