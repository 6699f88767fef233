// Stand-in for the platform's main entity type: header fields plus entries, built from metadata JSON.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the header and of all entries (entries themselves excluded), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> out = new LinkedHashMap<>();
        collectFields(this, out);
        return out;
    }

    private static void collectFields(DynamicObjectType t, Map<String, IDataEntityProperty> out) {
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry()) {
                collectFields(dp.getItemType(), out);
            } else if (!out.containsKey(dp.getName())) {
                out.put(dp.getName(), dp);
            }
        }
    }

    /** Every entry, nested ones included, by name. */
    public Map<String, EntryType> getAllEntities() {
        Map<String, EntryType> out = new LinkedHashMap<>();
        collectEntries(this, out);
        return out;
    }

    private static void collectEntries(DynamicObjectType t, Map<String, EntryType> out) {
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry()) {
                out.put(dp.getName(), (EntryType) dp.getItemType());
                collectEntries(dp.getItemType(), out);
            }
        }
    }
}
