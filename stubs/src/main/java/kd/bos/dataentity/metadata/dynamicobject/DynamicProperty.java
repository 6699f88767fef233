// Stand-in for the platform's property of a dynamic type: a named field with a metadata type string.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final String fieldType;
    private LocaleString displayName;

    public DynamicProperty(String name, String fieldType) {
        this.name = name;
        this.fieldType = fieldType;
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    /** The metadata type string: text, combo, decimal, integer, long, boolean, date, basedata:x, mulbasedata:x, entry, object. */
    public String getFieldType() {
        return fieldType;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The referenced entity of a basedata or mulbasedata field, else null. */
    public String getBaseEntityId() {
        int i = fieldType.indexOf(':');
        return i < 0 ? null : fieldType.substring(i + 1);
    }

    public boolean isEntry() {
        return false;
    }

    public boolean isBasedata() {
        return fieldType.startsWith("basedata:");
    }

    public boolean isMulBasedata() {
        return fieldType.startsWith("mulbasedata:");
    }

    /** Row type of an entry or a multi-basedata field, else null. */
    public DynamicObjectType getItemType() {
        return null;
    }

    /** The value a typed getter gives when nothing is set. */
    public Object getDefaultValue() {
        switch (fieldType) {
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }

    /** Converts a value to this field's type (simple types only). */
    public Object convert(Object v) {
        if (v == null) {
            return null;
        }
        switch (fieldType) {
            case "decimal":
                return toDecimal(v);
            case "integer":
                return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : toDecimal(v).intValue();
            case "long":
                return toDecimal(v).longValue();
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "text":
            case "combo":
                return v instanceof String ? v : String.valueOf(v);
            default:
                return v;
        }
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            if (s.length() > 10) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s.replace('T', ' '));
            }
            return new SimpleDateFormat("yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return name + ":" + fieldType;
    }
}
