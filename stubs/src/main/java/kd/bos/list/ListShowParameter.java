// Stand-in for the platform's show parameter of a list (also an F7 list): listed bill, filters, lookup, selection.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private Object[] selectedRows = new Object[0];
    private final List<Object> linkQueryPkIds = new ArrayList<>();
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /**
     * The flag is dropped in this stub; the platform's show parameter keeps it to decide whether
     * the list is isolated by organisation.
     */
    public void setIsolationOrg(boolean isolationOrg) {
    }

    public Object[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(Object[] selectedRows) {
        this.selectedRows = selectedRows == null ? new Object[0] : selectedRows;
    }

    public void setSelectedRow(Object pk) {
        this.selectedRows = new Object[]{pk};
    }

    public void addLinkQueryPkId(Object pk) {
        linkQueryPkIds.add(pk);
    }

    public List<Object> getLinkQueryPkIds() {
        return linkQueryPkIds;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
