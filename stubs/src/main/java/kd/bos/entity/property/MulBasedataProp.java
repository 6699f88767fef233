// Stand-in for the platform's multi-basedata field: rows each holding fbasedataid (the object) and fbasedataid_id.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType itemType;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, "mulbasedata:" + baseEntityId);
        itemType = new DynamicObjectType(name);
        itemType.addProperty(new BasedataProp("fbasedataid", baseEntityId));
        itemType.addProperty(new FieldProp("fbasedataid_id", "long"));
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
