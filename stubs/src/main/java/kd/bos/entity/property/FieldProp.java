// Stand-in for the platform's field property: a simple typed field (text, combo, decimal, integer, long, boolean, date).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {

    private static final long serialVersionUID = 1L;

    public FieldProp(String name, String fieldType) {
        super(name, fieldType);
    }
}
