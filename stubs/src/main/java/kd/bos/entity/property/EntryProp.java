// Stand-in for the platform's entry property: a collection of rows of an entry type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    @Override
    public boolean isEntry() {
        return true;
    }

    @Override
    public EntryType getItemType() {
        return itemType;
    }
}
