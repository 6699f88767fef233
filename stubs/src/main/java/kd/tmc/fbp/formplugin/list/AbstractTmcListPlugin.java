// Stand-in for the treasury base library's list plug-in base: the id(s) of the list's selected rows.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    /**
     * The id of the first selected row (a merge of several rows goes on with it). With no row
     * selected it shows a tip and returns null.
     */
    protected Long getSelectedId() {
        List<Long> ids = getSelectedIdList();
        if (ids.isEmpty()) {
            getView().showTipNotification("请选择一条数据。");
            return null;
        }
        return ids.get(0);
    }

    /**
     * The ids of the selected rows in selection order, without repeats (entry rows of one bill
     * count once); empty when nothing is selected.
     */
    protected List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        ListSelectedRowCollection rows = getView().getSelectedRows();
        if (rows == null) {
            return ids;
        }
        for (ListSelectedRow row : rows) {
            Object pk = row.getPrimaryKeyValue();
            if (pk == null) {
                continue;
            }
            Long id = pk instanceof Number ? Long.valueOf(((Number) pk).longValue()) : Long.valueOf(String.valueOf(pk));
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
