// Stand-in for the platform's list view: a form view with list rows, selection and focus row.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    Object getFocusRowPkId();

    String getBillFormId();

    void refresh();
}
