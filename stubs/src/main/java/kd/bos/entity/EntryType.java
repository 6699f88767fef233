// Stand-in for the platform's entry (row) type; a tree entry's rows carry pid.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType {

    private static final long serialVersionUID = 1L;

    private final boolean tree;

    public EntryType(String name, boolean tree) {
        super(name);
        this.tree = tree;
    }

    public boolean isTree() {
        return tree;
    }
}
