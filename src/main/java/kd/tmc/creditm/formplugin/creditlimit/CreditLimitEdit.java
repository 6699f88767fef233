/*
 * Supports editing a credit limit bill. It narrows three lookup lists using values already on the
 * form, and it turns on change mode when the form is opened with an "ischanging" parameter.
 * beforeBindData stores that mode in the "ischanging" field. afterBindData then reads it back to
 * show or hide toolbar items and to mark the entry rows that already exist. After a successful
 * close operation it opens a modal close-date form, and it refreshes the bill once that form is
 * closed.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @描述: 授信额度编辑插件
 */
public class CreditLimitEdit extends AbstractBasePlugIn implements RowClickEventListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers this plugin as the before-lookup listener on three base data fields, so
        // beforeF7Select receives all three and picks its branch by property name.
        BasedataEdit creditF7 = this.getControl("creditlimitagree");
        creditF7.addBeforeF7SelectListener(this);
        BasedataEdit creditTypeF7 = this.getControl("credittype");
        creditTypeF7.addBeforeF7SelectListener(this);
        BasedataEdit bankF7 = this.getControl("bank");
        bankF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter sp = this.getView().getFormShowParameter();
        //是否变更
        Object  isChanging = sp.getCustomParam("ischanging");
        if(EmptyUtil.isNoEmpty(isChanging)){
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "ischanging", "1");
        }
        // This overwrites the value set just above, so the field is true whenever the parameter
        // was passed at all, even with an empty value. It is false only when the parameter is
        // absent, and afterBindData relies on it being a boolean.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "ischanging", isChanging != null);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String prop = event.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        switch(prop){
            case "creditlimitagree":
                Object org = this.getModel().getValue("org");
                // Agreements can only be filtered by subject organization, so without one the
                // lookup is cancelled rather than showing every agreement.
                if(org == null){
                    event.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择授信主体。", "CreditLimitEdit_2", "tmc-creditm-formplugin", new Object[0]));
                    return;
                }
                // Keeps only audited agreements that list the current organization in their
                // organization entry and whose end date is still in the future, so expired
                // agreements are excluded.
                QFilter filter = new QFilter("entryentityorg.et_org", "=", ((DynamicObject) org).getPkValue())
                        .and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()))
                        .and(new QFilter("enddate", ">", new Date()));
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
                break;
            case "credittype":
                Object creditObj = this.getModel().getValue("creditlimitagree");
                // With no agreement chosen yet, no filter is added and the full credit type list
                // is shown.
                if(creditObj != null){
                    DynamicObject creditAgree = (DynamicObject) creditObj;
                    DynamicObjectCollection entryTypes = creditAgree.getDynamicObjectCollection("entryentity");
                    Set<Long> creditTypes = CreditLimitHelper.getMultiPorpIds(entryTypes, "e_credittype");
                    // Allows the credit types named on the agreement's entry rows, plus every
                    // comprehensive type whether or not the agreement lists it.
                    QFilter typeFilter = new QFilter("id", "in", creditTypes).or(new QFilter("iscomprehensive", "=", "1"));
                    formShowParameter.getListFilterParameter().getQFilters().add(typeFilter);
                }
                break;
            case "bank":
                Object credit = this.getModel().getValue("creditlimitagree");
                if(credit != null){
                    DynamicObject bank = ((DynamicObject) credit).getDynamicObject("bank");
                    // An agreement with no bank leaves the bank list unfiltered.
                    if(bank == null){
                        return;
                    }
                    // Loads only the id and bank category of the agreement's bank, then limits the
                    // bank lookup to banks of that same category.
                    DynamicObject finorgInfo = TmcDataServiceHelper.loadSingle(bank.getPkValue(), "bd_finorginfo", "id,bank_cate");
                    QFilter bankFilter = new QFilter("bank_cate", "=", finorgInfo.getDynamicObject("bank_cate").getPkValue());
                    formShowParameter.getListFilterParameter().getQFilters().add(bankFilter);
                }
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //是否变更
        boolean isChanging = (boolean) this.getModel().getValue("ischanging");
        this.getView().setVisible(isChanging, "barchangesave");
        // Change mode hides unaudit, close and print, and only this mode shows the change-save
        // button.
        if(isChanging) {
            this.getView().setVisible(false, "barunaudit", "barclosecredit", "barprint");
            //将变更前已有的分录行标记为原始数据
            setOrgin("entry_org", "orgorgin");
            setOrgin("entry_type", "typeorgin");
            setOrgin("entry_mult", "multorgin");
        }
        //汇总授信
        boolean isMergeNew = (Boolean) this.getModel().getValue("ismergenew");
        String status = (String)this.getModel().getValue("status");
        DynamicObjectCollection srcLimits = (DynamicObjectCollection)this.getModel().getValue("sourcebillids");
        // Applies only to bills created by merging that are still in saved status and have at
        // least one source bill. Only the first source is checked.
        if(isMergeNew && EmptyUtil.isNoEmpty(srcLimits) && BillStatusEnum.isSave(status)){
            DynamicObject limit = srcLimits.get(0);
            DynamicObject creditLimit = QueryServiceHelper.queryOne("cfm_creditlimit", "isgrouplimit", new QFilter[]{new QFilter("id", "=", limit.getDynamicObject("fbasedataid").getLong("id"))});
            // 来源授信不存在或不是集团授信时，才允许编辑“集团授信”字段
            this.getView().setEnable(EmptyUtil.isEmpty(creditLimit) || !creditLimit.getBoolean("isgrouplimit"), "isgrouplimit");
        }
    }

    /**
     * Sets a boolean flag on every row of the given entry; an empty entry does nothing. The
     * model's changed flag is read before the loop and written back afterward, so marking rows
     * does not by itself leave the bill flagged as modified.
     */
    private void setOrgin(String entry, String orgin){
        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entry);
        //把dataChanged的标记存下来，并在处理后再恢复原样
        boolean isChanged = this.getModel().getDataChanged();
        for(DynamicObject detail : entryRows){
            detail.set(orgin, true);
        }
        this.getModel().setDataChanged(isChanged);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Only delete gets this option variable; every other operation keeps its options
        // unchanged.
        if ("delete".equals(op.getOperateKey())) {
            op.getOption().setVariableValue("ignorerefentityids", "cfm_credituse");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult res = afterDoOperationEventArgs.getOperationResult();
        List<String> needRefreshOpList = Arrays.asList("audit", "unaudit", "submit", "unsubmit");
        // Failed operations skip all of this. On success the detail area is redrawn and the
        // changed flag is cleared before refresh is invoked, so the refresh runs against a model
        // with no pending edits.
        if (needRefreshOpList.contains(opKey) && res.isSuccess()) {
            this.getView().updateView("detail");
            this.getModel().setDataChanged(false);
            this.getView().invokeOperation("refresh");
        } else if (StringUtils.equals("save", opKey) && res.isSuccess()) {
            // 若当前单据是否合并创建字段值为true，则在保存操作后在单据页面放出提交按钮，便于提交填单数据
            boolean isMergeNew = (Boolean) this.getModel().getValue("ismergenew");
            // For bills that are not merge-created, the submit button's visibility is left as it
            // was.
            if(isMergeNew) {
                this.getView().setVisible(true, "bar_submit");
            }
        } else if (StringUtils.equals("closecreditbtn", opKey) && res.isSuccess()) {
            // Runs only after the close operation succeeds, so a failed close never opens the date
            // dialog.
            showCloseDate();
        }
    }

    /**
     * 授信关闭后弹出关闭日期窗口
     */
    private void showCloseDate() {
        Long id = (Long)this.getModel().getValue("id");
        // A bill that has never been saved has id 0, so the close-date dialog is not opened.
        if (EmptyUtil.isEmpty(id)) {
            return;
        }
        FormShowParameter sp = new FormShowParameter();
        // The saved bill id is passed as selectedId. The "closedate" action id is what
        // closedCallBack matches on when the modal form closes.
        sp.setCustomParam("selectedId", id);
        sp.setFormId("creditm_closedate");
        sp.getOpenStyle().setShowType(ShowType.Modal);
        sp.setCloseCallBack(new CloseCallBack(this, "closedate"));
        this.getView().showForm(sp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Other callback ids are ignored. The returned data is not inspected, so the bill is
        // refreshed however the dialog was closed.
        if ("closedate".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }
}
