// Stand-in for the platform's form data model: holds the data entity, converts set values by field type, keeps entry rows and fires change events.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.DataStore;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * The form learns of changes only through the four abstract fire methods, which a subclass must
 * implement; this differs from the platform, whose data model notifies listeners registered with
 * addDataModelListener.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private DynamicObject dataEntity;
    private MainEntityType entityType;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean dataChanged;
    private int initLevel;

    /** Called for each change outside beginInit/endInit. */
    protected abstract void firePropertyChanged(PropertyChangedArgs e);

    protected abstract void fireAfterAddRow(AfterAddRowEventArgs e);

    protected abstract void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e);

    protected abstract void fireAfterDeleteRow(AfterDeleteRowEventArgs e);

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        MainEntityType type = (MainEntityType) dataEntity.getDataEntityType();
        if (entityType == null || !entityType.getName().equals(type.getName())) {
            // the form's own copy of the entity type: a caption a plug-in sets on it stays on this form
            this.entityType = (MainEntityType) copy(type);
        }
        currentRows.clear();
    }

    private static Object copy(java.io.Serializable value) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            new java.io.ObjectOutputStream(bytes).writeObject(value);
            return new java.io.ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())).readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        // includeEntries is ignored in this stub, so the result is always the same object
        // getDataEntity() returns; on the platform, passing true also loads entry rows that were
        // not yet loaded.
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return entityType;
    }

    // ---------- fields and entries ----------

    /** The metadata type string of a property ("text" when unknown). */
    public static String fieldType(IDataEntityProperty prop) {
        return prop instanceof DynamicProperty ? ((DynamicProperty) prop).getFieldType() : "text";
    }

    /** The entry declaring the field, or null for a header field. */
    public String entryOf(String field) {
        if (entityType.getProperties().containsKey(field)) {
            return null;
        }
        for (Map.Entry<String, EntryType> e : entityType.getAllEntities().entrySet()) {
            if (e.getValue().getProperties().containsKey(field)) {
                return e.getKey();
            }
        }
        return null;
    }

    public boolean isEntry(String key) {
        return entityType.getAllEntities().containsKey(key);
    }

    public IDataEntityProperty property(String field) {
        String entry = entryOf(field);
        if (entry == null) {
            return entityType.getProperties().get(field);
        }
        return entityType.getAllEntities().get(entry).getProperties().get(field);
    }

    public EntryProp entryProp(String entry) {
        String parent = entryOf(entry);
        if (parent == null) {
            return (EntryProp) entityType.getProperties().get(entry);
        }
        return (EntryProp) entityType.getAllEntities().get(parent).getProperties().get(entry);
    }

    public boolean isTree(String entry) {
        EntryType type = entityType.getAllEntities().get(entry);
        return type != null && type.isTree();
    }

    private DynamicObjectCollection rows(String entry) {
        String parent = entryOf(entry);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entry);
        }
        DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
        return parentRow == null ? null : parentRow.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        DynamicObjectCollection rows = rows(entry);
        return rows == null ? 0 : rows.size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        if (rows == null || row < 0 || row >= rows.size()) {
            return null;
        }
        return rows.get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryRowCount(entry);
        Integer row = currentRows.get(entry);
        if (size == 0) {
            return -1;
        }
        if (row == null || row < 0) {
            return 0;
        }
        return Math.min(row, size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    // ---------- values ----------

    @Override
    public Object getValue(String key) {
        if (isEntry(key)) {
            return rows(key);
        }
        String entry = entryOf(key);
        return entry == null ? dataEntity.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return isEntry(key) ? rows(key) : dataEntity.get(key);
        }
        DynamicObject target = getEntryRowEntity(entry, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        DynamicObject target = entry == null ? dataEntity : getEntryRowEntity(entry, row);
        if (target == null) {
            return;
        }
        IDataEntityProperty prop = property(key);
        Object oldValue = snapshot(prop, target.get(key));
        if (!write(target, prop, key, value) ) {
            return;
        }
        Object newValue = target.get(key);
        if (initLevel > 0) {
            return;
        }
        dataChanged = true;
        ChangeData change = new ChangeData(entry == null ? 0 : row, target, oldValue, newValue);
        firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[]{change}));
    }

    /** Writes a converted value; false when the value did not change. */
    private boolean write(DynamicObject target, IDataEntityProperty prop, String key, Object value) {
        String type = fieldType(prop);
        if (type.startsWith("mulbasedata:")) {
            List<Object> newIds = new ArrayList<>();
            List<DynamicObject> objs = new ArrayList<>();
            for (Object id : ids(value)) {
                DynamicObject obj = id instanceof DynamicObject ? (DynamicObject) id : find(((DynamicProperty) prop).getBaseEntityId(), id);
                if (obj != null) {
                    objs.add(obj);
                    newIds.add(obj.getPkValue());
                }
            }
            DynamicObjectCollection coll = target.getDynamicObjectCollection(key);
            if (mulIds(coll).equals(newIds)) {
                return false;
            }
            coll.clear();
            for (DynamicObject obj : objs) {
                DynamicObject row = coll.addNew();
                row.set("fbasedataid", obj);
                row.set("fbasedataid_id", obj.getPkValue());
            }
            return true;
        }
        Object newValue = convert(prop, value);
        Object oldValue = target.get(key);
        if (same(oldValue, newValue)) {
            return false;
        }
        target.set(key, newValue);
        return true;
    }

    private static DynamicObject find(String entity, Object id) {
        Object key = toId(id);
        DynamicObject stored = key == null ? null : DataStore.get().find(entity, key);
        return stored == null ? null : stored.copy();
    }

    private static Object toId(Object id) {
        if (id instanceof DynamicObject) {
            return ((DynamicObject) id).getPkValue();
        }
        if (id == null || "".equals(id)) {
            return null;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0 ? null : ((Number) id).longValue();
        }
        String s = id.toString().trim();
        if (s.matches("-?\\d+")) {
            return Long.parseLong(s) == 0 ? null : Long.parseLong(s);
        }
        return s;
    }

    private static List<Object> ids(Object value) {
        List<Object> ids = new ArrayList<>();
        if (value == null) {
            return ids;
        }
        Collection<?> items;
        if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof String) {
            items = Arrays.asList(((String) value).split(","));
        } else {
            items = Arrays.asList(value);
        }
        for (Object item : items) {
            if (item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")) {
                item = ((DynamicObject) item).get("fbasedataid");
            }
            if (item instanceof String && ((String) item).trim().isEmpty()) {
                continue;
            }
            if (item != null) {
                ids.add(item);
            }
        }
        return ids;
    }

    private static List<Object> mulIds(DynamicObjectCollection coll) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : coll) {
            DynamicObject obj = row.getDynamicObject("fbasedataid");
            ids.add(obj == null ? row.get("fbasedataid_id") : obj.getPkValue());
        }
        return ids;
    }

    /** The old value as handed to ChangeData: a multi-basedata value is copied before it changes. */
    private static Object snapshot(IDataEntityProperty prop, Object value) {
        if (fieldType(prop).startsWith("mulbasedata:") && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(src.getDynamicObjectType());
            copy.addAll(src);
            return copy;
        }
        return value;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    /** Converts a value to the field's type, as the platform stores it. */
    public static Object convert(IDataEntityProperty prop, Object value) {
        String type = fieldType(prop);
        if (type.startsWith("basedata:")) {
            if (value instanceof DynamicObject) {
                return value;
            }
            return find(((DynamicProperty) prop).getBaseEntityId(), value);
        }
        String s = value == null ? null : value.toString().trim();
        switch (type) {
            case "decimal":
                if (value instanceof BigDecimal) {
                    return value;
                }
                return s == null || s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
            case "integer":
                return s == null || s.isEmpty() ? 0 : (value instanceof Number ? ((Number) value).intValue() : new BigDecimal(s).intValue());
            case "long":
                if (value instanceof DynamicObject) {
                    return ((DynamicObject) value).getPkValue();
                }
                return s == null || s.isEmpty() ? 0L : (value instanceof Number ? ((Number) value).longValue() : new BigDecimal(s).longValue());
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                return "1".equals(s) || "true".equalsIgnoreCase(s);
            case "date":
                if (value == null || value instanceof Date) {
                    return value;
                }
                return s.isEmpty() ? null : parseDate(s);
            default:
                return value == null ? null : (value instanceof String ? value : String.valueOf(value));
        }
    }

    private static Date parseDate(String s) {
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    // ---------- rows ----------

    private DynamicObject newRow(DynamicObjectCollection rows, int index) {
        DynamicObject row = rows.addNew();
        if (index < rows.size() - 1) {
            rows.remove(rows.size() - 1);
            rows.add(index, row);
        }
        return row;
    }

    private void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    private int[] addRows(String entry, int[] positions, Object pid) {
        DynamicObjectCollection rows = rows(entry);
        if (rows == null) {
            return new int[0];
        }
        RowDataEntity[] added = new RowDataEntity[positions.length];
        for (int i = 0; i < positions.length; i++) {
            DynamicObject row = newRow(rows, positions[i]);
            if (pid != null) {
                row.set("pid", pid);
            }
            added[i] = new RowDataEntity(positions[i], row);
        }
        renumber(rows);
        if (positions.length > 0) {
            setEntryCurrentRowIndex(entry, positions[positions.length - 1]);
        }
        if (initLevel == 0) {
            dataChanged = true;
            fireAfterAddRow(new AfterAddRowEventArgs(entryProp(entry), added));
        }
        return positions;
    }

    private static int[] range(int from, int count) {
        int[] r = new int[count];
        for (int i = 0; i < count; i++) {
            r[i] = from + i;
        }
        return r;
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        return addRows(entry, range(getEntryRowCount(entry), count), null);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
        int first = getEntryRowCount(entry);
        int[] rows = addRows(entry, range(first, values.getCount()), null);
        for (int i = 0; i < values.getCount(); i++) {
            DynamicObject row = getEntryRowEntity(entry, first + i);
            for (Map.Entry<String, Object> v : values.getRow(i).entrySet()) {
                IDataEntityProperty prop = property(v.getKey());
                if (prop != null) {
                    write(row, prop, v.getKey(), v.getValue());
                }
            }
        }
        return rows;
    }

    /** Tree entry: a child of the row, after the row's last descendant; other entries: a row inserted at that index. */
    @Override
    public int insertEntryRow(String entry, int row) {
        return insertRows(entry, row, 1, true)[0];
    }

    /** Tree entry: the children go directly under the row, before its existing children; other entries: rows inserted at that index. */
    @Override
    public int[] batchInsertEntryRow(String entry, int row, int count) {
        return insertRows(entry, row, count, false);
    }

    private int[] insertRows(String entry, int row, int count, boolean afterDescendants) {
        DynamicObjectCollection rows = rows(entry);
        if (rows == null) {
            return new int[0];
        }
        if (!isTree(entry) || row < 0 || row >= rows.size()) {
            int at = Math.max(0, Math.min(row, rows.size()));
            return addRows(entry, range(at, count), null);
        }
        Object parentId = rows.get(row).getPkValue();
        Set<Object> family = new HashSet<>();
        family.add(parentId);
        int at = row + 1;
        while (afterDescendants && at < rows.size() && family.contains(rows.get(at).get("pid"))) {
            family.add(rows.get(at).getPkValue());
            at++;
        }
        return addRows(entry, range(at, count), parentId);
    }

    /** Deletes the rows (in a tree entry with their descendants), firing beforeDeleteRow and afterDeleteRow outside init. */
    @Override
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entry);
        if (rows == null || rowIndexes.length == 0) {
            return;
        }
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entry), rowIndexes.clone());
        if (initLevel == 0) {
            fireBeforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        Set<Integer> gone = new HashSet<>();
        Set<Object> goneIds = new HashSet<>();
        for (int r : rowIndexes) {
            if (r >= 0 && r < rows.size()) {
                gone.add(r);
                goneIds.add(rows.get(r).getPkValue());
            }
        }
        if (isTree(entry)) {
            for (int i = 0; i < rows.size(); i++) {
                Object pid = rows.get(i).get("pid");
                if (pid != null && goneIds.contains(pid)) {
                    gone.add(i);
                    goneIds.add(rows.get(i).getPkValue());
                }
            }
        }
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (gone.contains(i)) {
                rows.remove(i);
            }
        }
        renumber(rows);
        if (initLevel == 0) {
            dataChanged = true;
            fireAfterDeleteRow(new AfterDeleteRowEventArgs(entryProp(entry), rowIndexes.clone()));
        }
    }

    @Override
    public void deleteEntryData(String entry) {
        DynamicObjectCollection rows = rows(entry);
        if (rows != null && !rows.isEmpty()) {
            rows.clear();
            if (initLevel == 0) {
                dataChanged = true;
            }
        }
        currentRows.remove(entry);
    }

    // ---------- flags ----------

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }
}
