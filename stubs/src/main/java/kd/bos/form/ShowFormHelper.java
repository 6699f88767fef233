// Stand-in for the platform's show-form helper: builds the show parameter of an F7 list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        ListShowParameter sp = new ListShowParameter();
        sp.setFormId("bos_listf7");
        sp.setBillFormId(formId);
        sp.setMultiSelect(isMultiSelect);
        sp.setLookUp(true);
        sp.getOpenStyle().setShowType(ShowType.Modal);
        return sp;
    }
}
