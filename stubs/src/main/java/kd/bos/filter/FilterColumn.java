// Stand-in for the platform's filter column of a list's filter container.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterColumn {
    private final String fieldName;
    private List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValue(String value) {
        defaultValues = new ArrayList<>();
        if (value != null && !value.isEmpty()) {
            defaultValues.add(value);
        }
    }
}
