// Stand-in for the treasury base library's base-data list plug-in base: the disableDoubleClick() hook.
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.events.ListRowClickEvent;

/**
 * A double click opens the row's bill unless the subclass's disableDoubleClick() says no.
 */
public abstract class AbstractTmcDataBaseList extends AbstractTmcListPlugin {

    /**
     * Whether a double click on a row must not open the bill; false here.
     */
    protected boolean disableDoubleClick() {
        return false;
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        if (disableDoubleClick()) {
            evt.setCancel(true);
        }
    }
}
