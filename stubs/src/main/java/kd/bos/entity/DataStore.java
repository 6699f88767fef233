// Stand-in for the platform's database (a helper, not a platform type): the in-memory store of all entities, filled from a JSON data file.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.FieldProp;

public class DataStore {

    private static final DataStore INSTANCE = new DataStore();

    private final Map<String, List<DynamicObject>> tables = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> raw = new LinkedHashMap<>();

    public static DataStore get() {
        return INSTANCE;
    }

    public static synchronized void reset() {
        INSTANCE.tables.clear();
        INSTANCE.raw.clear();
    }

    /** Adds (or replaces by id) the records of a data file; call reset() first for a fresh store. */
    public static void load(String jsonPath) {
        try {
            loadJson(new String(java.nio.file.Files.readAllBytes(new File(jsonPath).toPath()), "UTF-8"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + jsonPath + ": " + e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized void loadJson(String json) {
        Map<String, Object> data;
        try {
            data = new ObjectMapper().readValue(json, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalStateException("bad data JSON: " + e.getMessage(), e);
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String table = e.getKey();
            List<Map<String, Object>> records = (List<Map<String, Object>>) e.getValue();
            List<Map<String, Object>> rawRows = INSTANCE.raw.computeIfAbsent(table, k -> new ArrayList<>());
            for (Map<String, Object> rec : records) {
                Object id = DynamicObject.normId(rec.get("id"));
                if (id != null) {
                    rawRows.removeIf(r -> id.equals(DynamicObject.normId(r.get("id"))));
                }
                rawRows.add(rec);
            }
            DynamicObjectType type = FormMetadata.findEntityType(table);
            if (type == null) {
                type = new MainEntityType(table);
                for (Map<String, Object> rec : records) {
                    for (String k : rec.keySet()) {
                        if (type.getProperty(k) == null) {
                            type.addProperty(new FieldProp(k, "id".equals(k) ? "long" : "object"));
                        }
                    }
                }
            }
            for (Map<String, Object> rec : records) {
                INSTANCE.put(table, fromRecord(type, rec));
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject fromRecord(DynamicObjectType type, Map<String, Object> rec) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : rec.entrySet()) {
            DynamicProperty p = type.getProperty(e.getKey());
            if (p != null && p.isEntry()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                if (e.getValue() instanceof List) {
                    for (Object r : (List<Object>) e.getValue()) {
                        rows.add(fromRecord(p.getItemType(), (Map<String, Object>) r));
                    }
                }
            } else {
                Object v = e.getValue();
                if (v instanceof Map && p != null && p.isBasedata()) {
                    v = ((Map<?, ?>) v).get("id");
                }
                obj.set(e.getKey(), v);
            }
        }
        assignIds(obj);
        return obj;
    }

    /** A data entity (not stored) from a record in the data-file form (basedata = id, mulbasedata = ids, entry = rows). */
    public DynamicObject toObject(String entityName, Map<String, Object> record) {
        DynamicObjectType type = FormMetadata.findEntityType(entityName);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for " + entityName);
        }
        return fromRecord(type, record);
    }

    /** Rows of a table without metadata, as read from the data file. */
    public List<Map<String, Object>> rawRows(String table) {
        List<Map<String, Object>> rows = raw.get(table);
        return rows == null ? new ArrayList<>() : rows;
    }

    /** The live stored objects of an entity (do not change them; load a copy and save it). */
    public synchronized List<DynamicObject> rows(String entityName) {
        return tables.computeIfAbsent(entityName, k -> new ArrayList<>());
    }

    public synchronized DynamicObject find(String entityName, Object id) {
        Object key = DynamicObject.normId(id);
        if (key == null) {
            return null;
        }
        List<DynamicObject> rows = tables.get(entityName);
        if (rows != null) {
            for (DynamicObject o : rows) {
                if (key.equals(DynamicObject.normId(o.getPkValue()))) {
                    return o;
                }
            }
        }
        return null;
    }

    /** Assigns ids to the object and its entry rows where missing, then stores a copy (replacing the one with the same id). */
    public synchronized void save(DynamicObject obj) {
        assignIds(obj);
        put(obj.getDataEntityType().getName(), obj.copy());
    }

    public synchronized void delete(String entityName, Object id) {
        DynamicObject old = find(entityName, id);
        if (old != null) {
            rows(entityName).remove(old);
        }
    }

    private void put(String entityName, DynamicObject obj) {
        List<DynamicObject> rows = rows(entityName);
        DynamicObject old = find(entityName, obj.getPkValue());
        if (old != null) {
            rows.set(rows.indexOf(old), obj);
        } else {
            rows.add(obj);
        }
    }

    private static void assignIds(DynamicObject obj) {
        Object id = DynamicObject.normId(obj.getPkValue());
        if (obj.containsProperty("id")) {
            if (id == null || Long.valueOf(0L).equals(id)) {
                obj.set("id", DB.genLongId(obj.getDataEntityType().getName()));
            } else if (id instanceof Long) {
                DB.ensureAbove((Long) id);
            }
        }
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            DynamicProperty dp = (DynamicProperty) p;
            if (dp.isEntry()) {
                int seq = 1;
                for (DynamicObject row : obj.getDynamicObjectCollection(dp.getName())) {
                    if (row.containsProperty("seq") && row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    assignIds(row);
                }
            }
        }
    }

    /** Stand-in for a transaction's start: copies of all tables. */
    public synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> snap = new LinkedHashMap<>();
        for (Map.Entry<String, List<DynamicObject>> e : tables.entrySet()) {
            List<DynamicObject> copy = new ArrayList<>();
            for (DynamicObject o : e.getValue()) {
                copy.add(o.copy());
            }
            snap.put(e.getKey(), copy);
        }
        return snap;
    }

    public synchronized void restore(Map<String, List<DynamicObject>> snap) {
        tables.clear();
        tables.putAll(snap);
    }

    /** A new data entity of a form or entity key with the metadata defaults applied. */
    public DynamicObject newObject(String entityOrFormKey) {
        FormMetadata fm = FormMetadata.get(entityOrFormKey);
        MainEntityType type = fm != null ? fm.getEntityType() : FormMetadata.findEntityType(entityOrFormKey);
        if (type == null) {
            throw new IllegalArgumentException("no metadata for " + entityOrFormKey);
        }
        DynamicObject obj = new DynamicObject(type);
        applyDefaults(obj);
        return obj;
    }

    /** Sets the defaults the object's type declares; "@org", "@user" come from the RequestContext, "@today" is today 00:00. */
    public static void applyDefaults(DynamicObject obj) {
        if (obj.getDataEntityType() == null) {
            return;
        }
        for (Map.Entry<String, Object> e : obj.getDataEntityType().getDefaults().entrySet()) {
            Object v = e.getValue();
            if ("@org".equals(v)) {
                v = RequestContext.get().getOrgId();
            } else if ("@user".equals(v)) {
                v = RequestContext.get().getCurrUserId();
            } else if ("@today".equals(v)) {
                v = today();
            }
            obj.set(e.getKey(), v);
        }
    }

    private static Date today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
