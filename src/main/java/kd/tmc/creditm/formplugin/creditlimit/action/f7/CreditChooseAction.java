/*
 * Handles a click on a row of the credit limit list. It loads the focused limit, converts the
 * business amount into the limit's currency and compares it with the limit's available amount. If
 * it fits, fillChoice writes the limit, rate, converted amount and a single detail row into the
 * form. If not, it shows a tip, or asks the user and parks the limit id in the page cache;
 * confirmCallBack then reloads that limit, lowers the amount to what fits and fills the choice the
 * same way.
 */
package kd.tmc.creditm.formplugin.creditlimit.action.f7;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.creditm.common.action.FormActionResult;
import kd.tmc.creditm.common.action.IFormAction;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.RateHelper;
import kd.tmc.creditm.formplugin.creditlimit.CreditLimitF7List;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信选择：以列表焦点行的授信额度承接占用金额（业务币种），填写授信、目标币种、汇率、折算金额（授信币种）及授信详情，
 * 即上次授信区 prev_* 字段对应的内容。
 * <p>
 * 结果表示是否收回了这次选择：该授信无法承接金额（无汇率、可用额度不足）时为成功，调用方据此取消行点击；
 * 可用额度不足时询问是否按可用额度占用，答“是”则把占用金额减到可用额度并选定该授信。
 */
public class CreditChooseAction implements IFormAction {

    /**
     * Callback id that ties the confirm box to confirmCallBack.
     */
    private static final String CALLBACK_FULL_USE = "CreditChooseAction_fulluse";
    /**
     * Page cache key that holds the limit id between the question and its answer.
     */
    private static final String KEY_PENDING_LIMIT = "CreditChooseAction_pending";

    private final CreditLimitUseBean useBean;
    private final BigDecimal amount;

    public CreditChooseAction(CreditLimitUseBean useBean, BigDecimal amount) {
        this.useBean = useBean;
        // A null amount is taken as zero, so its conversion gives zero.
        this.amount = amount == null ? BigDecimal.ZERO : amount;
    }

    @Override
    public FormActionResult execute(AbstractFormPlugin plugin, IDataModel model) {
        BillList billList = plugin.getControl("billlistap");
        Object limitId = billList.getFocusRowPkId();
        // No focused row: nothing is withdrawn.
        if (EmptyUtil.isEmpty(limitId)) {
            return new FormActionResult(false);
        }
        IFormView view = plugin.getView();
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(limitId, "cfm_creditlimit");
        BigDecimal rate = getRate(model, limit);
        if (rate == null) {
            view.showTipNotification(String.format(ResManager.loadKDString("找不到%1$s兑%2$s的汇率。", "CreditChooseAction_0",
                    "tmc-creditm-formplugin", new Object[0]), RateHelper.getCurrency(useBean.getCurrencyId()).getString("name"),
                    limit.getDynamicObject("currency").getString("name")));
            // True withdraws the row click, because no rate exists for this pair.
            return new FormActionResult(true);
        }
        // Amount in the limit's currency; e.g. 1000 at rate 0.14 with precision 2 gives 140.00.
        BigDecimal exAmt = toLimitAmt(limit, amount, rate);
        BigDecimal avaAmt = getAvaAmt(limit);
        if (exAmt.compareTo(avaAmt) > 0) {
            // With nothing left the user only gets a tip; otherwise a partial occupation is
            // offered.
            if (avaAmt.signum() <= 0) {
                view.showTipNotification(String.format(ResManager.loadKDString("授信[%s]已无可用额度。", "CreditChooseAction_1",
                        "tmc-creditm-formplugin", new Object[0]), limit.getString("number")));
            } else {
                // Stored as a string for the callback, which reads it and removes it.
                plugin.getPageCache().put(KEY_PENDING_LIMIT, String.valueOf(limitId));
                view.showConfirm(String.format(ResManager.loadKDString("授信[%1$s]可用额度%2$s小于占用额度%3$s，是否按可用额度占用？",
                        "CreditChooseAction_2", "tmc-creditm-formplugin", new Object[0]), limit.getString("number"), avaAmt, exAmt),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(CALLBACK_FULL_USE, plugin));
            }
            // Both branches withdraw the click; a Yes answer selects the limit later, in
            // confirmCallBack.
            return new FormActionResult(true);
        }
        fillChoice(plugin, model, limit, rate, exAmt, avaAmt);
        // False lets the click stand, since the choice has just been filled.
        return new FormActionResult(false);
    }

    /**
     * 答“是”：占用金额取其与可用额度（折回业务币种）之小者，比例随之重算，选定该授信；
     * 并标记下一次行点击只做授信选择
     */
    @Override
    public void confirmCallBack(AbstractFormPlugin plugin, IDataModel model, MessageBoxClosedEvent evt) {
        // Other confirm boxes of the plugin also reach here and are ignored.
        if (!CALLBACK_FULL_USE.equals(evt.getCallBackId())) {
            return;
        }
        String limitId = plugin.getPageCache().get(KEY_PENDING_LIMIT);
        // Cleared before the answer is checked, so a No also leaves no stale id behind.
        plugin.getPageCache().remove(KEY_PENDING_LIMIT);
        if (!MessageBoxResult.Yes.equals(evt.getResult()) || EmptyUtil.isEmpty(limitId)) {
            return;
        }
        DynamicObject limit = BusinessDataServiceHelper.loadSingle(Long.valueOf(limitId), "cfm_creditlimit");
        BigDecimal rate = getRate(model, limit);
        BigDecimal avaAmt = getAvaAmt(limit);
        int bizPrecision = RateHelper.getCurrency(useBean.getCurrencyId()).getInt("amtprecision");
        // The available amount is converted back into business currency and rounded down to that
        // currency's precision, so converted again it stays within the available amount; e.g.
        // available 3500 at rate 7 with precision 2 gives 500.00, and an amount of 1000 becomes
        // 500.
        BigDecimal bizAmt = amount.min(avaAmt.divide(rate, bizPrecision, RoundingMode.DOWN));
        // Capped at the available amount again, since the half-up rounding in toLimitAmt could
        // lift it.
        BigDecimal exAmt = toLimitAmt(limit, bizAmt, rate).min(avaAmt);
        IFormView view = plugin.getView();
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "amount", bizAmt);
        if (EmptyUtil.isNoEmpty(useBean.getMaxAmt())) {
            // Ratio in percent of the maximum, to 8 places rounded down; e.g. 500 of 2000 gives
            // 25.
            TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "creditratio",
                    bizAmt.multiply(Constants.ONE_HUNDRED).divide(useBean.getMaxAmt(), 8, RoundingMode.DOWN));
        }
        // The reduced amount and the full-use flag go into the page cache as strings, under keys
        // defined by CreditLimitF7List.
        plugin.getPageCache().put(CreditLimitF7List.KEY_REAL_BIZ_AMT, bizAmt.toString());
        plugin.getPageCache().put(CreditLimitF7List.KEY_IS_FULL_USE, "true");
        fillChoice(plugin, model, limit, rate, exAmt, avaAmt);
    }

    /**
     * 业务币种兑授信币种的汇率：手工汇率时取界面上的汇率，否则取汇率表
     */
    private BigDecimal getRate(IDataModel model, DynamicObject limit) {
        BigDecimal manualRate = (BigDecimal) model.getValue("exchangerate");
        // The manual rate is used only when the manual flag is on and a rate is entered. Otherwise
        // today's table rate from the business currency to the limit's currency applies, and that
        // may be null.
        if ((Boolean) model.getValue("ismanualrate") && EmptyUtil.isNoEmpty(manualRate)) {
            return manualRate;
        }
        return RateHelper.getExchangeRate(useBean.getCurrencyId(), (Long) limit.getDynamicObject("currency").getPkValue(),
                useBean.getOrgId(), new Date());
    }

    private BigDecimal toLimitAmt(DynamicObject limit, BigDecimal bizAmt, BigDecimal rate) {
        // Rounded half up to the limit currency's precision; e.g. 1000 × 0.1388888889 at precision
        // 2 gives 138.89.
        return bizAmt.multiply(rate).setScale(limit.getDynamicObject("currency").getInt("amtprecision"), RoundingMode.HALF_UP);
    }

    /**
     * 该授信对本业务单据的可用额度（授信币种），不计本单据已有的占用
     */
    private BigDecimal getAvaAmt(DynamicObject limit) {
        // Credit type, organisation and this bill's id go to CreditLimitHelper, which computes the
        // figure.
        return CreditLimitHelper.getCreditLimitAvarAmt(limit, useBean.getCreditTypeId(), useBean.getOrgId(), useBean.getPkId());
    }

    private void fillChoice(AbstractFormPlugin plugin, IDataModel model, DynamicObject limit, BigDecimal rate, BigDecimal exAmt,
                            BigDecimal avaAmt) {
        IFormView view = plugin.getView();
        // Values are set without property change events, so no change handler reacts to these
        // writes.
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "creditlimit", limit.getPkValue());
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "targetcurrency", limit.getDynamicObject("currency").getPkValue());
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "exchangerate", rate);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "examt", exAmt);
        // Old detail rows are removed first, so the entry ends with exactly one row for the chosen
        // limit.
        model.deleteEntryData("entryentity");
        int row = model.createNewEntryRow("entryentity");
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "et_credittype",
                EmptyUtil.isNoEmpty(useBean.getCreditTypeId()) ? useBean.getCreditTypeId() : null, row);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "et_useamt", exAmt, row);
        TmcViewInputHelper.setValWithoutPropChgEvt(view, model, "et_avaamt", avaAmt, row);
        // Refreshes the entry on the client after the model changes.
        view.updateView("entryentity");
    }
}
