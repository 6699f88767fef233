/*
 * Fills the "entryentity" grid of a warning form with records whose expiry date falls in a window
 * chosen in the "expireday" field, and opens a record in view mode when its grid link is clicked.
 * Subclasses supply the entity, the comma-separated field list and the expiry date field. Data
 * flows loadData, then getFilter (the date window from transDate plus the subclass's custom
 * filter), then renderView. The same field list string names both the queried columns and the grid
 * columns, so each listed field must also exist in the grid. Loading runs when the form is created
 * and on the refresh button, each time behind the same permission check.
 */
package kd.tmc.creditm.formplugin.home;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Base for expiry warning grids; subclasses must supply getEntityName, getSelectedField and
 * getExpireDateFieldName.
 */
public abstract class AbstractExpireWarnPlugin extends AbstractFormPlugin implements HyperLinkClickListener {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        String appId = this.getView().getFormShowParameter().getAppId();
        long orgId = RequestContext.get().getOrgId();
        // The grid is filled on open only when the user holds this permission on the entity in the
        // current org. Otherwise it stays empty, and refresh leaves it so.
        boolean hasPermision = TmcOrgDataHelper.hasPermission(appId, RequestContext.get().getCurrUserId(), orgId, this.getEntityName(), "47150e89000000ac");
        if (hasPermision) {
            DataSet dataSet = loadData();
            renderView(dataSet);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("refresh_btn");
        // Link clicks in the grid reach hyperLinkClick, which reads the row's "id", so the
        // selected fields must include "id".
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control)evt.getSource();
        String key = source.getKey();

        if ("refresh_btn".equals(key)) {
            // With a custom range, the end date is required and the start date is optional; for
            // example, start on the 10th and end on the 5th stops here with a tip and no reload.
            if("customrange".equals(this.getModel().getValue("expireday"))) {
                Date endDate = (Date) this.getModel().getValue("custexpireenddate");
                if (endDate == null) {
                    getView().showTipNotification(ResManager.loadKDString("截止日期必填", "AbstractExpireWarnPlugin_0", "tmc-creditm-formplugin", new Object[0]));
                    return;
                }
                Date startDate = (Date) this.getModel().getValue("custexpirestartdate");
                if (startDate != null) {
                    if (startDate.after(endDate)) {
                        getView().showTipNotification(ResManager.loadKDString("起始日期不能大于截止日期", "AbstractExpireWarnPlugin_3", "tmc-creditm-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            if ("customday".equals(this.getModel().getValue("expireday"))) {
                Integer day = (Integer) this.getModel().getValue("day");
                // transDate unboxes "day" for a custom day count, so a null, zero, negative or
                // above-365 value is rejected here before any query runs; 1 and 365 pass.
                if (day == null || day <= 0 || day > 365){
                    getView().showTipNotification(ResManager.loadKDString("提前预警天数必填且为小于等于365正整数", "AbstractExpireWarnPlugin_1", "tmc-creditm-formplugin", new Object[0]));
                    return;
                }
            }
            // The refresh reloads only after the checks above pass, and only with the permission
            // that the open checks.
            String appId = this.getView().getFormShowParameter().getAppId();
            if (!TmcOrgDataHelper.hasPermission(appId, RequestContext.get().getCurrUserId(), RequestContext.get().getOrgId(), this.getEntityName(), "47150e89000000ac")) {
                return;
            }
            DataSet dataSet = loadData();
            renderView(dataSet);
            getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "AbstractExpireWarnPlugin_2", "tmc-creditm-formplugin", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();

        switch (key) {
        case "expireday":
            // 自定义范围、自定义天数
            if ("customrange".equals(this.getModel().getValue("expireday"))) {
                // "day" is marked mandatory only for the custom day count; each other choice
                // clears the mark.
                TmcViewInputHelper.registerMustInput(getView(), false, "day");
            } else if ("customday".equals(this.getModel().getValue("expireday"))) {
                TmcViewInputHelper.registerMustInput(getView(), true, "day");
            } else {
                TmcViewInputHelper.registerMustInput(getView(), false, "day");
            }
            break;

        default:
            break;
        }
    }

    /**
     * Passes the form id as the query's algorithm key and null as the order, so no sort is
     * requested.
     */
    private DataSet loadData() {
        String formId = this.getView().getFormShowParameter().getFormId();
        return QueryServiceHelper.queryDataSet(formId,
                getEntityName(),
                getSelectedField(),
                getFilter(), null);
    }

    /**
     * 刷新界面数据
     *
     * @param dataSet
     */
    public void renderView(DataSet dataSet) {
        IDataModel model = this.getModel();
        AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
        // Old rows are deleted first, so a refresh replaces the grid contents instead of appending
        // to them.
        dataModel.deleteEntryData("entryentity");
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // One grid column per selected field. The split does no trimming, so the field list must
        // not contain spaces around its commas.
        Arrays.stream(this.getSelectedField().split(",")).forEach(field -> vs.addField(field, new Object[0]));

        for(Row row : dataSet) {
            // Values are read in the same order as the columns declared above, so each row lines
            // up with its columns.
            List<Object> rowValues = Arrays.stream(this.getSelectedField().split(",")).map(s -> row.get(s)).collect(Collectors.toList());
            vs.addRow(rowValues.toArray());
        }
        // The data set is closed once read, so a caller must not iterate it again after
        // renderView.
        dataSet.close();

        // Rows are added in one batch inside the model's init mode, and the grid is then redrawn
        // explicitly.
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 获取时间过滤条件
     *
     * @return
     */
    public QFilter getDateFilter() {
        Pair<Date, Date> dateRange = transDate();

        Date startDate = dateRange.getLeft();
        Date endDate = dateRange.getRight();

        // 查询到期日期小于结束日期的数据
        QFilter dateFilter = new QFilter(getExpireDateFieldName(), "<=", endDate);
        if (startDate != null) {
            dateFilter.and(new QFilter(getExpireDateFieldName(), ">=", startDate));
        }

        return dateFilter;
    }

    /**
     * Default adds no extra condition; the array from getFilter then holds null as its second
     * element.
     */
    public QFilter getCustomFilter() {
        return null;
    }

    public QFilter[] getFilter() {
        QFilter dateFilter = getDateFilter();
        QFilter customFilter = getCustomFilter();

        // Always two elements: the date filter, then the custom filter, which may be null.
        return new QFilter[] {dateFilter, customFilter};
    }

    public abstract String getExpireDateFieldName();

    /**
     * 获取时间范围
     *
     * @return org.apache.commons.lang3.tuple.Pair<java.util.Date,java.util.Date>
     */
    private Pair<Date, Date> transDate() {
        // Both bounds start at the current date. Any "expireday" value not matched below, or null,
        // leaves both bounds at the current date.
        Date startDate = DateUtils.getCurrentDate();
        Date endDate = DateUtils.getCurrentDate();
        String expireday = (String)this.getModel().getValue("expireday");
        if ("thisweek".equals(expireday)) {
            startDate = DateUtils.getFirstDayOfWeek(startDate);
            endDate = DateUtils.getMaxWeekDate(endDate);
        } else if ("thismonth".equals(expireday)) {
            startDate = DateUtils.getFirstDayOfMonth(startDate);
            endDate = DateUtils.getMaxMonthDate(endDate);
        } else if ("nextweek".equals(expireday)) {
            // For next week and next month the end is derived from the new start, so it falls at
            // the end of that following period rather than the current one.
            startDate = DateUtils.getNextWeekMonday(startDate);
            endDate = DateUtils.getMaxWeekDate(startDate);
        } else if ("nextmonth".equals(expireday)) {
            startDate = DateUtils.getFirstDateOfNextMonth(startDate);
            endDate = DateUtils.getMaxMonthDate(startDate);
        } else if ("customrange".equals(expireday)) {
            // Start may be null here; getDateFilter then adds no lower bound.
            startDate = (Date) this.getModel().getValue("custexpirestartdate");
            endDate = (Date) this.getModel().getValue("custexpireenddate");
            endDate = DateUtils.getDataFormat(endDate, false);
        } else if ("customday".equals(expireday)) {
            // Start stays at today and the end moves forward by "day" days; with "day" = 30 the
            // window runs from today to 30 days ahead, normalized by getDataFormat.
            endDate = DateUtils.getNextDay(endDate, (Integer) this.getModel().getValue("day"));
            endDate = DateUtils.getDataFormat(endDate, false);
        }

        return Pair.of(startDate, endDate);
    }

    public abstract String getSelectedField();

    public abstract String getEntityName();

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // The row index from the event picks the entry row, and its "id" becomes the primary key
        // of the bill opened in view mode in a new main tab.
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        Object id = entryRowEntity.get("id");
        BillShowParameter param = new BillShowParameter();
        param.setFormId(getHyperLinkFormId());
        param.setPkId(id);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * Defaults to the queried entity; override when the bill form to open differs from it.
     */
    public String getHyperLinkFormId() {
        return getEntityName();
    }
}
