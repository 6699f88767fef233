// Stand-in for the platform's basedata field: its value is the referenced object of another entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    private static final long serialVersionUID = 1L;

    public BasedataProp(String name, String baseEntityId) {
        super(name, "basedata:" + baseEntityId);
    }
}
