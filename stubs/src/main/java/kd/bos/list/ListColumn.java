// Stand-in for the platform's list column built for each listed field.
package kd.bos.list;

public class ListColumn implements IListColumn {
    private final String listFieldKey;

    public ListColumn(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    @Override
    public String toString() {
        return listFieldKey;
    }
}
