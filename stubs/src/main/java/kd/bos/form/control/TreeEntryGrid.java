// Stand-in for the platform's tree entry grid: an entry grid whose rows nest by pid; expand is ignored.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public void expand(int... rows) {
    }
}
