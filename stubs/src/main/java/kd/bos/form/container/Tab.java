// Stand-in for the platform's tab container: current page and tab-select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private String currentTab;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public String getCurrentTab() {
        return currentTab;
    }

    /**
     * Only records the key here, while the platform also switches the page shown on the client.
     */
    public void activeTab(String tabKey) {
        this.currentTab = tabKey;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return listeners;
    }
}
