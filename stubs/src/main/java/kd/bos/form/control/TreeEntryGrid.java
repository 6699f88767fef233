// Stand-in for the platform's tree entry grid: an entry grid whose rows nest by pid; expand is recorded.
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.Set;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> expanded = new LinkedHashSet<>();

    public void expand(int... rows) {
        for (int row : rows) {
            expanded.add(row);
        }
    }
}
