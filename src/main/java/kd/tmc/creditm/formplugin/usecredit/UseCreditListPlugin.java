/*
 * Drives the cfm_use_credit list. It keeps the organization chosen in the filter panel in the page
 * cache under "selectedFilterOrgs", both from the default filter values at init and from each
 * search click. After a successful "newdata" operation it passes that organization to the
 * new-entry dynamic form. After a successful "release" operation it opens a release bill for the
 * selected row. Both forms register the REFRESH_LIST close callback, so closing either one
 * refreshes the list. The finance-organization and credit-business-type filter dropdowns are
 * limited to ids that already appear on cfm_use_credit records.
 */
package kd.tmc.creditm.formplugin.usecredit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.creditm.common.enums.UseCreditOperateTypeEnum;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 *  @desc 额度占用和额度释放列表插件
 */
public class UseCreditListPlugin extends AbstractTmcListPlugin {
    /**
     * Action id shared by the close callbacks of both opened forms; closedCallBack refreshes the
     * list only for this id.
     */
    private static final String REFRESH_LIST = "refresh_list";

    /**
     * 注册监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"tblnew"});
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for(FilterColumn commonFilterColumn : commonFilterColumns) {
            List<Object> defaultValues = commonFilterColumn.getDefaultValues();
            // A column is recorded only if its field name starts with "org" and it has at least
            // one default value, and only the first value is kept; if several such columns exist,
            // the last one in the loop overwrites the earlier ones.
            if (commonFilterColumn.getFieldName().startsWith("org") && defaultValues != null && defaultValues.size() > 0) {
                //记录组织的
                getPageCache().put("selectedFilterOrgs", defaultValues.get(0).toString());
            }
        }

    }

    /**
     * 监听搜索工具栏搜索事件
     * @param args
     */
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        //组织过滤器的值保存到页面缓存中
        Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
        // Only entries under "customfilter" are inspected; with no such key the cached
        // organization stays as it was.
        if(filterValues.containsKey("customfilter")) {
            List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
            for(Map<String, List<Object>> filteritem : customfilter) {
                // Each filter item is a map whose "FieldName" list holds the field key as its
                // first element and whose "Value" list holds the chosen values.
                String fieldName = filteritem.get("FieldName").get(0).toString();
                List<Object> values = filteritem.get("Value");
                // An empty value list or an empty first value skips the put, so clearing the
                // organization filter leaves the previously cached organization in place.
                if (fieldName.startsWith("org")&&!values.isEmpty()&&!"".equals(values.get(0))) {
                    //记录组织的
                    getPageCache().put("selectedFilterOrgs", values.get(0).toString());
                }
            }
        }
    }
    /**
     * 过滤字段过滤事件
     * @param args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // The event source is cast to CommonFilterColumn, which this handler assumes for every
        // column it receives.
        CommonFilterColumn filterCol = (CommonFilterColumn) args.getSource();
        //设置融资组织下拉框的过滤值
        if (StringUtils.startsWith(filterCol.getFieldName(), "finorginfo.")){
            // Adds an "id in (...)" filter so the dropdown offers only finance organizations
            // referenced by some cfm_use_credit record.
            args.getQFilters().addAll(Arrays.asList(getFinOrgFilter()));
        }
        if (StringUtils.startsWith(filterCol.getFieldName(), "creditbusinesstype.")){
            //设置单据类型下拉框的过滤值
            args.getQFilters().addAll(Arrays.asList(getCreditBusinessTypeFilter()));
        }
    }

    /**
     * 操作执行之后
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // A null result or an unsuccessful operation returns here, so no form opens after a failed
        // operation.
        if (evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()) {
            return;
        }
        // Any operate key other than these two falls through with no action.
        switch (operateKey) {
            //弹出额度占用新增界面
            case "newdata":
                popUseCreditNewWin();
                break;
            //额度释放
            case "release":
                openRelease();
                break;
        }
    }
    /**
     * 页面关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (Objects.equals(actionId, REFRESH_LIST)) {
            // Runs the list's "refresh" operation so rows created or released in the closed form
            // become visible.
            getView().invokeOperation("refresh");
        }

    }

    /**
     * 对列表选中行打开额度释放界面
     */
    private void openRelease() {
        Long selectedId = getSelectedId();
        // The release form opens only when EmptyUtil.isNoEmpty accepts the selected id; otherwise
        // nothing happens.
        if(EmptyUtil.isNoEmpty(selectedId)){
            DynamicObject useCreditBill  = BusinessDataServiceHelper.loadSingle(selectedId, "cfm_use_credit", "bizbilltype,contractno,businessamount,creditamount,amountreleased");

            // Only bills whose bizbilltype is exactly "other" may be released from the list; any
            // other type shows a tip and stops.
            if(!"other".equals(useCreditBill.getString("bizbilltype"))){
                getView().showTipNotification(CreditmFormResourceEnum.UseCreditListPlugin_0.loadKDString());
                return;
            }
            // Remaining amount is businessamount minus amountreleased. For example, 1000 - 1000 =
            // 0 blocks the release, while 1000 - 400 = 600 lets it proceed.
            if(useCreditBill.getBigDecimal("businessamount").subtract(useCreditBill.getBigDecimal("amountreleased")).compareTo(BigDecimal.ZERO)<=0){
                getView().showTipNotification(CreditmFormResourceEnum.UseCreditListPlugin_1.loadKDString());
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The release form opens as a new cfm_use_credit bill in ADDNEW status. It receives
            // operateType RELEASE and the source bill's id as useCreditId.
            parameter.setBillStatus(BillOperationStatus.ADDNEW);
            parameter.setFormId("cfm_use_credit");
            //加上操作类型
            parameter.setCustomParam("operateType",UseCreditOperateTypeEnum.RELEASE.getValue());
            parameter.setCustomParam("useCreditId",useCreditBill.getLong("id"));
            parameter.setCloseCallBack(new CloseCallBack(this, REFRESH_LIST));
            getView().showForm(parameter);
        }
    }

    /**
     * 获取单据类型的过滤
     *
     * @return
     */
    private QFilter[] getCreditBusinessTypeFilter() {
        // Reads distinct creditbusinesstype.id values from all cfm_use_credit rows, since no
        // QFilter is passed.
        DataSet dataSet = ORM.create().queryDataSet("cfm_use_credit",
            "cfm_use_credit", "creditbusinesstype.id", new QFilter[0],
            "creditbusinesstype.id", -1, WithDistinctable.get());
        List<Object> idList = new ArrayList<>();
        dataSet.forEach(o -> {
            idList.add(o.get(0));
        });
        // The DataSet is closed once every id has been copied into the list.
        dataSet.close();
        // If there are no records, idList is empty and the "in" filter receives an empty list.
        return new QFilter[] { new QFilter("id", "in", idList) };
    }

    /**
     * 获取融资组织的过滤
     *
     * @return
     */
    private QFilter[] getFinOrgFilter() {
        // Same query pattern as getCreditBusinessTypeFilter, applied to finorginfo.id.
        DataSet dataSet = ORM.create().queryDataSet("cfm_use_credit",
            "cfm_use_credit", "finorginfo.id", new QFilter[0],
            "finorginfo.id", -1, WithDistinctable.get());
        List<Object> idList = new ArrayList<>();
        dataSet.forEach(o -> {
            idList.add(o.get(0));
        });
        dataSet.close();
        return new QFilter[] { new QFilter("id", "in", idList) };
    }

    /**
     * 弹出额度占用新增动态表单界面
     */
    private void popUseCreditNewWin() {
        FormShowParameter showParameter = new FormShowParameter();
        // The organization passed on is whatever filterContainerInit or filterContainerSearchClick
        // last cached; it is null if neither stored a value.
        showParameter.setFormId("cfm_use_credit_dynamic");
        //加上操作类型
        showParameter.setCustomParam("operateType", UseCreditOperateTypeEnum.NEW.getValue());
        //加上组织的过滤，可以限制动态表单中融资主体的显示
        showParameter.setCustomParam("selectedFilterOrgs",getPageCache().get("selectedFilterOrgs"));
        showParameter.setCloseCallBack(new CloseCallBack(this, REFRESH_LIST));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }
}
