// Stand-in for the platform's collection of rows (entry rows, multi-basedata rows, query results).
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.DataStore;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** A new row of the item type: an id (when the type has one), seq, the metadata defaults; appended. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (row.containsProperty("id")) {
            row.set("id", DB.genLongId(type.getName()));
        }
        if (row.containsProperty("seq")) {
            row.set("seq", size() + 1);
        }
        DataStore.applyDefaults(row);
        add(row);
        return row;
    }
}
