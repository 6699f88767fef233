// Stand-in for the platform's entry grid: selected rows, hyperlink listeners and row colours of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final Map<Integer, String> rowBackcolors = new LinkedHashMap<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows.clone();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperListeners;
    }

    /**
     * Colours are only kept here in a map keyed by row, while the platform sends them to the grid
     * on the client.
     */
    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            rowBackcolors.put(row, color);
        }
    }

    public Map<Integer, String> getRowBackcolors() {
        return rowBackcolors;
    }
}
