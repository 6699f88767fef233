// Stand-in for the platform's data set row: values by column name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class Row {

    private final List<String> names;
    private final Object[] values;

    Row(List<String> names, Object[] values) {
        this.names = names;
        this.values = values;
    }

    static int indexOf(List<String> names, String name) {
        int i = names.indexOf(name);
        if (i < 0) {
            for (int j = 0; j < names.size(); j++) {
                if (names.get(j).equalsIgnoreCase(name)) {
                    return j;
                }
            }
        }
        return i;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        int i = indexOf(names, name);
        if (i < 0) {
            throw new IllegalArgumentException("no column " + name + " in " + names);
        }
        return values[i];
    }

    public Long getLong(String name) {
        BigDecimal d = DynamicProperty.toDecimal(get(name));
        return d == null ? null : d.longValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return DynamicProperty.toDecimal(get(name));
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
