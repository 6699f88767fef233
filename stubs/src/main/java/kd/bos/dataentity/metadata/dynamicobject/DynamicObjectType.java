// Stand-in for the platform's dynamic type: a named set of properties (plus the defaults from metadata).
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty prop) {
        IDataEntityProperty old = properties.get(prop.getName());
        if (old != null) {
            properties.remove(old);
        }
        properties.add(prop);
    }

    /** Defaults of a new data entity or row, as written in the metadata ("@org", "@user", "@today" allowed). */
    public Map<String, Object> getDefaults() {
        return defaults;
    }

    @Override
    public String toString() {
        return name;
    }
}
