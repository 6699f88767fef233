// Stand-in for the platform's query engine (a helper, not a platform type): runs queries over the in-memory store; property paths go
// through basedata references, entry rows and multi-basedata rows.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.DataStore;
import kd.bos.entity.FormMetadata;
import kd.bos.entity.property.FieldProp;

public final class Query {

    /** A query result: column names (aliases) and flat rows. */
    public static final class Result {
        public final List<String> names;
        public final List<Object[]> rows;

        Result(List<String> names, List<Object[]> rows) {
            this.names = names;
            this.rows = rows;
        }
    }

    private Query() {
    }

    /** The live stored objects of an entity that satisfy all filters. */
    public static List<DynamicObject> objects(String entityName, QFilter[] filters) {
        // Scans the objects DataStore holds in memory for the entity, where the platform's ORM
        // would query the database; a null filter is skipped and every other filter must hold.
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : new ArrayList<>(DataStore.get().rows(entityName))) {
            if (matches(o, filters, Collections.<String, DynamicObject>emptyMap())) {
                out.add(o);
            }
        }
        return out;
    }

    private static boolean matches(DynamicObject o, QFilter[] filters, Map<String, DynamicObject> bindings) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(o, bindings)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Splits a select list "a, b.c alias, d as e" into {path, name} pairs. */
    public static List<String[]> selectItems(String selectFields) {
        List<String[]> items = new ArrayList<>();
        if (selectFields == null) {
            return items;
        }
        for (String part : selectFields.split(",")) {
            String s = part.trim();
            if (s.isEmpty()) {
                continue;
            }
            String[] words = s.split("\\s+");
            String path = words[0];
            String name = words.length > 1 ? words[words.length - 1] : path;
            items.add(new String[]{path, name});
        }
        return items;
    }

    /**
     * Flat rows: one per combination of the entry / multi-basedata rows the selected paths pass through
     * (an object without such rows still gives one row, with nulls there), kept when all filters hold.
     */
    public static Result query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top,
            boolean distinct) {
        List<String[]> items = selectItems(selectFields);
        List<String> names = new ArrayList<>();
        for (String[] it : items) {
            names.add(it[1]);
        }
        DynamicObjectType type = FormMetadata.findEntityType(entityName);
        List<DynamicObject> stored = DataStore.get().rows(entityName);
        if (type == null && !stored.isEmpty()) {
            type = stored.get(0).getDataEntityType();
        }
        Set<String> prefixSet = new LinkedHashSet<>();
        if (type != null) {
            for (String[] it : items) {
                prefixSet.addAll(collectionPrefixes(type, it[0]));
            }
        }
        List<String> prefixes = new ArrayList<>(prefixSet);
        prefixes.sort(Comparator.comparingInt(String::length));
        List<Object[]> matches = new ArrayList<>();
        for (DynamicObject o : new ArrayList<>(stored)) {
            List<Map<String, DynamicObject>> combos = new ArrayList<>();
            // Entry and multi-basedata paths are joined here by expanding each object into one
            // binding map per combination of collection rows, not by a database join; an empty
            // collection still gives one combination bound to null, so the object still yields a
            // row.
            expand(o, prefixes, 0, new HashMap<>(), combos);
            for (Map<String, DynamicObject> b : combos) {
                if (matches(o, filters, b)) {
                    matches.add(new Object[]{o, b});
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            sort(matches, orderBy, items);
        }
        // Rows are formed after sorting; distinct then drops repeated value rows, and top counts
        // only kept rows, with top of zero or less meaning no limit.
        List<Object[]> rows = new ArrayList<>();
        Set<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] m : matches) {
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> b = (Map<String, DynamicObject>) m[1];
            Object[] row = new Object[items.size()];
            for (int i = 0; i < items.size(); i++) {
                row[i] = first(resolve((DynamicObject) m[0], items.get(i)[0], b));
            }
            if (distinct && !seen.add(java.util.Arrays.asList(row))) {
                continue;
            }
            rows.add(row);
            if (top > 0 && rows.size() >= top) {
                break;
            }
        }
        return new Result(names, rows);
    }

    private static void sort(List<Object[]> matches, String orderBy, List<String[]> items) {
        Comparator<Object[]> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            for (String[] it : items) {
                if (it[1].equals(path)) {
                    path = it[0];
                }
            }
            final String p = path;
            final boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
            Comparator<Object[]> c = (x, y) -> {
                @SuppressWarnings("unchecked")
                Object a = first(resolve((DynamicObject) x[0], p, (Map<String, DynamicObject>) x[1]));
                @SuppressWarnings("unchecked")
                Object b = first(resolve((DynamicObject) y[0], p, (Map<String, DynamicObject>) y[1]));
                int r = a == null ? (b == null ? 0 : -1) : b == null ? 1 : Expr.compare(a, b);
                return desc ? -r : r;
            };
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            matches.sort(cmp);
        }
    }

    private static Object first(List<Object> vals) {
        Object v = vals.isEmpty() ? null : vals.get(0);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    /** The query rows as flat data entities whose properties are named by the select list. */
    public static DynamicObjectCollection toCollection(Result r, String entityName) {
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        for (String n : r.names) {
            if (rowType.getProperty(n) == null) {
                rowType.addProperty(new FieldProp(n, "object"));
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        for (Object[] row : r.rows) {
            DynamicObject o = new DynamicObject(rowType);
            for (int i = 0; i < row.length; i++) {
                o.set(r.names.get(i), row[i]);
            }
            out.add(o);
        }
        return out;
    }

    /** Path prefixes (e.g. "entry_org", "entry_org.o_org") of the collections a path passes through. */
    static List<String> collectionPrefixes(DynamicObjectType type, String path) {
        List<String> out = new ArrayList<>();
        String[] segs = path.split("\\.");
        DynamicObjectType t = type;
        String full = "";
        for (int i = 0; i < segs.length && t != null; i++) {
            full = full.isEmpty() ? segs[i] : full + "." + segs[i];
            DynamicProperty p = t.getProperty(segs[i]);
            if (p == null) {
                break;
            }
            if (p.isEntry()) {
                out.add(full);
                t = p.getItemType();
            } else if (p.isMulBasedata()) {
                out.add(full);
                if (i + 1 < segs.length && "fbasedataid".equals(segs[i + 1])) {
                    i++;
                    full = full + ".fbasedataid";
                } else if (i + 1 < segs.length && "fbasedataid_id".equals(segs[i + 1])) {
                    break;
                }
                t = FormMetadata.findEntityType(p.getBaseEntityId());
            } else if (p.isBasedata()) {
                t = FormMetadata.findEntityType(p.getBaseEntityId());
            } else {
                break;
            }
        }
        return out;
    }

    private static void expand(DynamicObject o, List<String> prefixes, int idx, Map<String, DynamicObject> bindings,
            List<Map<String, DynamicObject>> out) {
        if (idx == prefixes.size()) {
            out.add(new HashMap<>(bindings));
            return;
        }
        String p = prefixes.get(idx);
        List<DynamicObject> rows = collectionAt(o, p, bindings);
        if (rows.isEmpty()) {
            bindings.put(p, null);
            expand(o, prefixes, idx + 1, bindings, out);
        } else {
            for (DynamicObject row : rows) {
                bindings.put(p, row);
                expand(o, prefixes, idx + 1, bindings, out);
            }
        }
        bindings.remove(p);
    }

    private static List<DynamicObject> collectionAt(DynamicObject o, String prefix, Map<String, DynamicObject> bindings) {
        String[] segs = prefix.split("\\.");
        DynamicObject cur = o;
        String full = "";
        for (int i = 0; i < segs.length - 1 && cur != null; i++) {
            full = full.isEmpty() ? segs[i] : full + "." + segs[i];
            DynamicProperty p = cur.getDataEntityType().getProperty(segs[i]);
            if (p != null && (p.isEntry() || p.isMulBasedata())) {
                cur = bindings.get(full);
                if (cur != null && p.isMulBasedata()) {
                    if (i + 1 < segs.length - 1 && "fbasedataid".equals(segs[i + 1])) {
                        i++;
                        full = full + ".fbasedataid";
                    }
                    cur = cur.getDynamicObject("fbasedataid");
                }
            } else {
                Object v = cur.get(segs[i]);
                cur = v instanceof DynamicObject ? (DynamicObject) v : null;
            }
        }
        if (cur == null) {
            return Collections.emptyList();
        }
        Object v = cur.get(segs[segs.length - 1]);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : Collections.<DynamicObject>emptyList();
    }

    /**
     * The values of a property path on an object. A basedata field gives its id (0 when empty), an entry its
     * row ids, a multi-basedata field the referenced ids; rows fixed in bindings are used, other collections
     * give one value per row (an empty one gives null).
     */
    public static List<Object> resolve(DynamicObject obj, String path, Map<String, DynamicObject> bindings) {
        List<Object> out = new ArrayList<>();
        walk(obj, path.split("\\."), 0, "", bindings, out);
        return out;
    }

    private static void walk(DynamicObject cur, String[] segs, int i, String prefix, Map<String, DynamicObject> bindings,
            List<Object> out) {
        if (cur == null) {
            out.add(null);
            return;
        }
        String seg = segs[i];
        boolean last = i == segs.length - 1;
        String full = prefix.isEmpty() ? seg : prefix + "." + seg;
        DynamicProperty p = cur.getDataEntityType() == null ? null : cur.getDataEntityType().getProperty(seg);
        if (p != null && (p.isEntry() || p.isMulBasedata())) {
            List<DynamicObject> rows;
            if (bindings.containsKey(full)) {
                rows = Collections.singletonList(bindings.get(full));
            } else {
                rows = cur.getDynamicObjectCollection(seg);
                if (rows.isEmpty()) {
                    rows = Collections.singletonList(null);
                }
            }
            for (DynamicObject row : rows) {
                if (row == null) {
                    out.add(null);
                } else if (p.isEntry()) {
                    if (last) {
                        out.add(row.getPkValue());
                    } else {
                        walk(row, segs, i + 1, full, bindings, out);
                    }
                } else if (last) {
                    out.add(DynamicObject.normId(row.get("fbasedataid_id")));
                } else if ("fbasedataid_id".equals(segs[i + 1])) {
                    out.add(DynamicObject.normId(row.get("fbasedataid_id")));
                } else if ("fbasedataid".equals(segs[i + 1])) {
                    if (i + 1 == segs.length - 1) {
                        out.add(DynamicObject.normId(row.get("fbasedataid_id")));
                    } else {
                        walk(row.getDynamicObject("fbasedataid"), segs, i + 2, full + ".fbasedataid", bindings, out);
                    }
                } else {
                    walk(row.getDynamicObject("fbasedataid"), segs, i + 1, full, bindings, out);
                }
            }
            return;
        }
        if (p != null && p.isBasedata()) {
            DynamicObject ref = cur.getDynamicObject(seg);
            if (last) {
                out.add(ref == null ? 0L : DynamicObject.normId(ref.getPkValue()));
            } else {
                walk(ref, segs, i + 1, full, bindings, out);
            }
            return;
        }
        Object v;
        if ("id".equals(seg) && p == null) {
            v = cur.getPkValue();
        } else if (p == null && seg.endsWith("_id") && cur.getDataEntityType() != null
                && cur.getDataEntityType().getProperty(seg.substring(0, seg.length() - 3)) != null
                && cur.getDataEntityType().getProperty(seg.substring(0, seg.length() - 3)).isBasedata()) {
            DynamicObject ref = cur.getDynamicObject(seg.substring(0, seg.length() - 3));
            v = ref == null ? 0L : DynamicObject.normId(ref.getPkValue());
        } else {
            v = cur.get(seg);
        }
        if (last) {
            out.add(v);
        } else if (v instanceof DynamicObject) {
            walk((DynamicObject) v, segs, i + 1, full, bindings, out);
        } else {
            out.add(null);
        }
    }
}
