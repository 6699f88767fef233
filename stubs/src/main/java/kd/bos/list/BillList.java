// Stand-in for the platform's bill list control: the listed rows, their filter, selection, focus row and listeners.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private String entityName;
    private List<QFilter> baseFilters = new ArrayList<>();
    private QFilter filter;
    private ListDataProvider provider = new ListDataProvider();
    private List<String> listFields;
    private List<DynamicObject> rows = new ArrayList<>();
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** Stand-in extra: the filters of the list itself (show parameter and setFilter event). */
    public void setBaseFilters(List<QFilter> baseFilters) {
        this.baseFilters = baseFilters;
    }

    /** Stand-in extra: the fields of the list's columns (null: rows carry every field). */
    public void setListFields(List<String> listFields) {
        this.listFields = listFields;
    }

    public void setListDataProvider(ListDataProvider provider) {
        this.provider = provider;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void refresh() {
        refreshData();
    }

    public void refreshData() {
        if (entityName == null) {
            return;
        }
        List<QFilter> all = new ArrayList<>(baseFilters);
        if (filter != null) {
            all.add(filter);
        }
        provider.setListSource(entityName, all);
        provider.setListFields(listFields);
        // The stub loads all matching rows as one page, while the platform's list pages its data.
        rows = new ArrayList<>(provider.getData(0, Integer.MAX_VALUE));
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public List<ListRowClickListener> getListRowClickListeners() {
        return rowClickListeners;
    }
}
