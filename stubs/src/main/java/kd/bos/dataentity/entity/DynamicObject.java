// Stand-in for the platform's data entity: a typed property bag; basedata values are referenced objects from the store.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.DataStore;

public class DynamicObject implements Serializable {

    private static final long serialVersionUID = 1L;

    /** A basedata value kept by id; it is looked up in the store when read. */
    private static final class Ref implements Serializable {
        private static final long serialVersionUID = 1L;
        final Object id;
        final DynamicObject fallback;

        Ref(Object id, DynamicObject fallback) {
            this.id = id;
            this.fallback = fallback;
        }
    }

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry() || dp.isMulBasedata()) {
                values.put(dp.getName(), new DynamicObjectCollection(dp.getItemType()));
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? (type.getProperties().containsKey("id") ? 0L : null) : id;
    }

    public Object get(String name) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            if (!values.containsKey(name) && name.indexOf('.') > 0) {
                int i = name.indexOf('.');
                Object head = get(name.substring(0, i));
                return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(i + 1)) : null;
            }
            Object v = values.get(name);
            return v instanceof Ref ? resolve(name, (Ref) v, null) : v;
        }
        Object v = values.get(name);
        if (v instanceof Ref) {
            return resolve(name, (Ref) v, prop.getBaseEntityId());
        }
        if (v == null) {
            if (prop.isEntry() || prop.isMulBasedata()) {
                DynamicObjectCollection c = new DynamicObjectCollection(prop.getItemType());
                values.put(name, c);
                return c;
            }
            return prop.getDefaultValue();
        }
        return v;
    }

    private Object resolve(String name, Ref ref, String entity) {
        DynamicObject found = entity == null ? null : DataStore.get().find(entity, ref.id);
        if (found != null) {
            found = found.copy();
        } else {
            found = ref.fallback;
        }
        if (found != null) {
            values.put(name, found);
        }
        return found;
    }

    public void set(String name, Object value) {
        DynamicProperty prop = type.getProperty(name);
        if (prop == null) {
            values.put(name, value);
            return;
        }
        if (prop.isBasedata()) {
            values.put(name, toRef(value));
        } else if (prop.isMulBasedata()) {
            DynamicObjectCollection c = new DynamicObjectCollection(prop.getItemType());
            for (Object item : items(value)) {
                if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                    item = ((DynamicObject) item).values.get("fbasedataid");
                }
                Object ref = item instanceof Ref ? item : toRef(item);
                if (ref != null) {
                    DynamicObject row = new DynamicObject(prop.getItemType());
                    row.values.put("fbasedataid", ref);
                    row.values.put("fbasedataid_id", refId(ref));
                    c.add(row);
                }
            }
            values.put(name, c);
        } else if (prop.isEntry()) {
            DynamicObjectCollection c = new DynamicObjectCollection(prop.getItemType());
            for (Object item : items(value)) {
                c.add((DynamicObject) item);
            }
            values.put(name, c);
        } else {
            values.put(name, prop.convert(value));
        }
    }

    private static Object toRef(Object value) {
        if (value == null || value instanceof DynamicObject || value instanceof Ref) {
            return value;
        }
        Object id = normId(value);
        if (id == null || Long.valueOf(0L).equals(id)) {
            return null;
        }
        return new Ref(id, null);
    }

    private static Object refId(Object ref) {
        return ref instanceof Ref ? ((Ref) ref).id : normId(((DynamicObject) ref).getPkValue());
    }

    /** Ids as Long where they are numbers; an empty string is no id. */
    public static Object normId(Object id) {
        if (id instanceof DynamicObject) {
            return normId(((DynamicObject) id).getPkValue());
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String) {
            String s = ((String) id).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return id;
    }

    static List<Object> items(Object value) {
        List<Object> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : (v instanceof String ? (String) v : String.valueOf(v));
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal d = DynamicProperty.toDecimal(pkOf(get(name)));
        return d == null ? BigDecimal.ZERO : d;
    }

    public boolean getBoolean(String name) {
        Boolean b = DynamicProperty.toBoolean(get(name));
        return b != null && b;
    }

    public long getLong(String name) {
        BigDecimal d = DynamicProperty.toDecimal(pkOf(get(name)));
        return d == null ? 0L : d.longValue();
    }

    public int getInt(String name) {
        BigDecimal d = DynamicProperty.toDecimal(pkOf(get(name)));
        return d == null ? 0 : d.intValue();
    }

    public Date getDate(String name) {
        return DynamicProperty.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection c = new DynamicObjectCollection(null);
            values.put(name, c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    private static Object pkOf(Object v) {
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /**
     * Stand-in extra: a deep copy. Entry rows are copied; basedata values become references by id,
     * so the copy reads the store's current referenced object.
     */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            DynamicProperty prop = type.getProperty(e.getKey());
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection dst = new DynamicObjectCollection(src.getDynamicObjectType());
                for (DynamicObject row : src) {
                    dst.add(row.copy());
                }
                v = dst;
            } else if (v instanceof DynamicObject && (prop == null || prop.isBasedata())) {
                DynamicObject d = (DynamicObject) v;
                v = prop == null ? d : new Ref(normId(d.getPkValue()), d);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            c.values.put(e.getKey(), v);
        }
        return c;
    }

    @Override
    public String toString() {
        if (type.getClass() == DynamicObjectType.class && !type.getProperties().containsKey("fbasedataid")) {
            return values.toString();
        }
        StringBuilder sb = new StringBuilder(type.getName()).append('[').append(getPkValue());
        if (values.get("number") != null) {
            sb.append(' ').append(values.get("number"));
        }
        if (values.get("name") != null) {
            sb.append(' ').append(values.get("name"));
        }
        return sb.append(']').toString();
    }
}
