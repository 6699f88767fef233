/*
 * List plugin for credit limit records (cfm_creditlimit) that shapes filters, columns and row
 * actions. Filter hooks narrow any bank.* filter to banks referenced by some credit limit, through
 * getFinOrgFilter, and clear the default of the org filter. Column and double-click behaviour
 * depend on whether the list is opened as a lookup and whether the KEY_F7PARAM custom parameter is
 * present. Successful operations are routed in afterDoOperation to helpers that open other forms
 * for the selected row. The close-date dialog reports back through closedCallBack with action id
 * closedate, which refreshes billlistap.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

public class CreditLimitList extends AbstractTmcDataBaseList {

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        CommonFilterColumn filterCol = (CommonFilterColumn)args.getSource();
        // The applied filter here and the F7 picker in filterContainerBeforeF7Select add the same
        // bank restriction, so the dropdown and the filter stay consistent.
        if(StringUtils.startsWith(filterCol.getFieldName(), "bank.")){
            args.getQFilters().addAll(Arrays.asList(this.getFinOrgFilter()));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for(FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn)filterColumn;
            String fieldName = commonFilter.getFieldName();
            if ("org.name".equals(fieldName)) {
                // 清空组织默认值
                commonFilter.setDefaultValue("");
                // Only the first org.name column is changed; the loop stops there.
                break;
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if(StringUtils.startsWith(fieldName, "bank.")){
            args.getQfilters().addAll(Arrays.asList(this.getFinOrgFilter()));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        ListShowParameter sp = (ListShowParameter) this.getView().getFormShowParameter();
        List<IListColumn> columns = args.getListColumns();
        Set<String> remFiels = new HashSet<>(5);
        // Lookup mode drops the four amount columns, and a missing KEY_F7PARAM drops curravaamt,
        // so with both conditions five keys are pending.
        if(sp.isLookUp()){
            // 引入
            remFiels.add("totalamt");
            remFiels.add("useamt");
            remFiels.add("preuseamt");
            remFiels.add("avaramt");
        }
        Object param = sp.getCustomParam("KEY_F7PARAM");
        if (param == null) {
           remFiels.add("curravaamt");
        }

        Iterator<IListColumn> iterator = columns.iterator();
        while(iterator.hasNext()){
            IListColumn column = iterator.next();
            String fieldName = column.getListFieldKey();
            // Set.remove returns true only for a pending key, so each listed column is removed at
            // most once and a second column with the same key stays. For example, in lookup mode
            // without KEY_F7PARAM, five keys are pending and the loop ends as soon as the fifth
            // match is removed. If nothing is pending, the loop walks all columns and removes
            // none.
            if(!remFiels.remove(fieldName)){
                continue;
            }
            iterator.remove();
            if(remFiels.size() == 0){
                // 需移除的列已全部移除
                break;
            }
        }
        // The trimmed list is handed back explicitly.
        args.setListColumns(columns);
    }

    // 移除框架过滤条件
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.containsKey("isframework")) {
            List<QFilter> qFilters = e.getQFilters();
            // Only the first QFilter on the isframework property is removed. When none exists,
            // frameFilter is null and remove(null) leaves the list unchanged.
            QFilter frameFilter = qFilters.stream().filter(o -> "isframework".equals(o.getProperty())).findFirst().orElse(null);
            e.getQFilters().remove(frameFilter);

        }
    }

    @Override
    protected boolean disableDoubleClick() {
        ListShowParameter sp = (ListShowParameter) this.getView().getFormShowParameter();
        Object param = sp.getCustomParam("KEY_F7PARAM");
        // Any non-empty KEY_F7PARAM turns off double-click; it is the same parameter that keeps
        // curravaamt visible. Otherwise the parent decides.
        if (EmptyUtil.isNoEmpty(param)) {
            // 作为F7打开时禁用双击
            return true;
        }
        return super.disableDoubleClick();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        switch(op.getOperateKey()) {
            case "save":
            case "submit":
                /* 保存和提交时：设置校验标识 */
                op.getOption().setVariableValue("check", "1");
                break;
            case "delete":
                op.getOption().setVariableValue("ignorerefentityids", "cfm_credituse");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Nothing runs for a failed operation or a null result.
        if (result != null && result.isSuccess()) {
            switch (opKey){
                case "checkuse":
                    this.checkUse(false);
                    break;
                case "unclosecredit":
                    BillList billList = this.getControl("billlistap");
                    billList.refresh();
                    break;
                case "merge":
                    Long selectedId = getSelectedId();
                    // Without a selected row the method returns before push is invoked; with one,
                    // push is started as a second operation from this view.
                    if (selectedId == null) return;
                    getView().invokeOperation("push");
                    break;
                case "change":
                    this.creditLimitChange();
                    break;
                case "releasecreditamt":
                    // checkuse and releasecreditamt share checkUse and differ only in the flag,
                    // and only release is blocked for closed limits.
                    this.checkUse(true);
                    break;
                case "viewgua":
                    this.showViewGua();
                    break;
                case "closecreditbtn":
                    this.showCloseDate();
                    break;
            }
        }

    }

    private void showViewGua() {
        List<Long> selectedIdList = this.getSelectedIdList();
        QFilter idFilter = new QFilter("gsrcbillid", "in", selectedIdList);
        // Reads the gcontract column of every guarantee-use row whose gsrcbillid is among the
        // selected ids.
        DynamicObjectCollection gcontracts = QueryServiceHelper.query("gm_guaranteeuse",
                "gcontract", new QFilter[]{idFilter});
        if (EmptyUtil.isNoEmpty(gcontracts)) {
            // Collecting to a set removes repeats. For example, rows pointing to contracts 10, 10
            // and 20 give {10, 20} of size 2, so the list branch is taken with both ids as
            // link-query keys.
            Set<Long> gcontractIds = gcontracts.parallelStream().map(o -> o.getLong("gcontract")).collect(Collectors.toSet());
            if (gcontractIds.size() == 1) {
                // 只关联一个担保合同，则直接打开
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId("gm_guaranteecontract");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Long gcontractId = gcontractIds.iterator().next();
                parameter.setPkId(gcontractId);
                parameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(parameter);
            } else if (gcontractIds.size() > 1) {
                // 根据多个担保合同，打开列表并定位到选中的数据
                ListShowParameter listParam = new ListShowParameter();
                listParam.setBillFormId("gm_guaranteecontract");
                listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                for (Long gcontractId : gcontractIds) {
                    listParam.addLinkQueryPkId(gcontractId);
                }
                this.getView().showForm(listParam);
            }
        } else {
            // Shown when no guarantee-use row references the selection.
            this.getView().showTipNotification(CreditmFormResourceEnum.CreditLimitList_1.loadKDString());
        }

    }

    private void creditLimitChange(){
        Long selectedId = getSelectedId();
        if (selectedId == null) {
            return;
        }

        String appId = this.getView().getFormShowParameter().getAppId();
        // Only the org field is loaded, which is all that the permission check and the error
        // message need.
        DynamicObject limit = TmcDataServiceHelper.loadSingle("cfm_creditlimit", "org",
                new QFilter[]{new QFilter("id", "=", selectedId)});

        // Checks that the current user holds the given permission item on the limit's org for
        // creditm_apply within the current app.
        boolean hasPermission = TmcOrgDataHelper.hasPermission(appId, RequestContext.get().getCurrUserId(),
                limit.getDynamicObject("org").getLong("id"), "creditm_apply", "47156aff000000ac");
        if(!hasPermission){
            this.getView().showErrorNotification(CreditmFormResourceEnum.CreditLimitList_2.loadKDString(
                    limit.getDynamicObject("org").getString("name")));
            return;
        }

        BillShowParameter sp = new BillShowParameter();
        sp.setFormId("creditm_apply");
        sp.setBillStatus(BillOperationStatus.EDIT);
        sp.setStatus(OperationStatus.ADDNEW);
        // The new creditm_apply bill opens in add-new mode and receives the limit id through the
        // limitid custom parameter.
        sp.setCustomParam("limitid", selectedId);
        sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(sp);
    }

    private void checkUse(boolean isRelease) {
        Long selectedId = getSelectedId();
        if (selectedId == null) {
            return;
        }
        DynamicObject creditLimit = TmcDataServiceHelper.loadSingle(selectedId, "cfm_creditlimit", "isclose");
        boolean isClose = creditLimit.getBoolean("isclose");
        // A closed limit can still be viewed through checkuse, but releasing it is refused with a
        // tip.
        if (isRelease && isClose) {
            this.getView().showTipNotification(CreditmFormResourceEnum.CreditLimitList_0.loadKDString());
            return;
        }
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("cfm_creditusedetail");
        sp.setCustomParam("id", selectedId);
        // isrelease is passed as the string true or false, not as a Boolean.
        sp.setCustomParam("isrelease", String.valueOf(isRelease));
        sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(sp);
    }

    private QFilter[] getFinOrgFilter(){
        // Queries distinct bank.id values over all credit limits with no condition, ordered by
        // bank.id.
        DataSet dataSet = ORM.create().queryDataSet("cfm_creditlimit", "cfm_creditlimit",
                "bank.id", new QFilter[0], "bank.id", -1, WithDistinctable.get());
        List<Object> idList = new ArrayList<>();
        Iterator<Row> iterator = dataSet.iterator();
        while(iterator.hasNext()){
            Row row = iterator.next();
            // row.get(0) is the single selected field, bank.id.
            idList.add(row.get(0));
        }
        // Closed once all rows are copied into idList, so the returned filter no longer depends on
        // the data set.
        dataSet.close();
        // Matches the id of the filtered entity against the collected bank ids.
        return new QFilter[]{new QFilter("id", "in", idList)};
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        // Every bill opened from this list gets ismergerows set to TRUE.
        e.getParameter().setCustomParam("ismergerows", Boolean.TRUE);
    }

    private void showCloseDate() {
        Long selectedId = getSelectedId();
        if (selectedId == null) {
            return;
        } else {
            FormShowParameter sp = new FormShowParameter();
            sp.setCustomParam("selectedId", selectedId);
            sp.setFormId("creditm_closedate");
            sp.getOpenStyle().setShowType(ShowType.Modal);
            // The closedate action id links this modal to closedCallBack, which refreshes
            // billlistap when the modal closes.
            sp.setCloseCallBack(new CloseCallBack(this, "closedate"));
            this.getView().showForm(sp);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Callbacks with other action ids are left to the parent.
        if ("closedate".equals(actionId)) {
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }
}
