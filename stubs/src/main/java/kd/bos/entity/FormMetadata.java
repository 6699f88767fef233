// Stand-in for the platform's form metadata (a helper, not a platform type): one form's or entity's metadata, read from classpath metadata/<key>.json.
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class FormMetadata {

    private static final ObjectMapper MAPPER = new ObjectMapper().configure(JsonParser.Feature.ALLOW_COMMENTS, true);
    private static final Map<String, FormMetadata> LOADED = new HashMap<>();
    private static Map<String, String> entityIndex;

    private final Map<String, Object> json;
    private MainEntityType entityType;

    private FormMetadata(Map<String, Object> json) {
        this.json = json;
    }

    /** The metadata of a form or entity key, or null when there is no such file. */
    public static synchronized FormMetadata get(String key) {
        if (key == null) {
            return null;
        }
        if (LOADED.containsKey(key)) {
            return LOADED.get(key);
        }
        FormMetadata fm = null;
        InputStream in = FormMetadata.class.getClassLoader().getResourceAsStream("metadata/" + key + ".json");
        if (in != null) {
            try (InputStream is = in) {
                @SuppressWarnings("unchecked")
                Map<String, Object> m = MAPPER.readValue(is, LinkedHashMap.class);
                fm = new FormMetadata(m);
            } catch (IOException e) {
                throw new IllegalStateException("bad metadata/" + key + ".json: " + e.getMessage(), e);
            }
        }
        LOADED.put(key, fm);
        return fm;
    }

    /** The stored entity type of an entity name (a key, or the "entity" of some bill/base/form file); null if none. */
    public static synchronized MainEntityType findEntityType(String entityName) {
        FormMetadata fm = get(entityName);
        if (fm != null && !"list".equals(fm.getKind())) {
            return fm.getEntityType();
        }
        String key = index().get(entityName);
        if (key != null) {
            return get(key).getEntityType();
        }
        return fm == null ? null : fm.getEntityType();
    }

    private static Map<String, String> index() {
        if (entityIndex != null) {
            return entityIndex;
        }
        entityIndex = new HashMap<>();
        for (String key : allKeys()) {
            FormMetadata fm = get(key);
            if (fm != null && !"list".equals(fm.getKind()) && !entityIndex.containsKey(fm.getEntityName())) {
                entityIndex.put(fm.getEntityName(), key);
            }
        }
        return entityIndex;
    }

    private static List<String> allKeys() {
        List<String> keys = new ArrayList<>();
        try {
            Enumeration<URL> dirs = FormMetadata.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File[] files = new File(url.toURI()).listFiles();
                    if (files != null) {
                        for (File f : files) {
                            if (f.getName().endsWith(".json")) {
                                keys.add(f.getName().substring(0, f.getName().length() - 5));
                            }
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    for (JarEntry e : Collections.list(jar.entries())) {
                        String n = e.getName();
                        if (n.startsWith("metadata/") && n.endsWith(".json") && n.indexOf('/', 9) < 0) {
                            keys.add(n.substring(9, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata: " + e.getMessage(), e);
        }
        Collections.sort(keys);
        return keys;
    }

    public String getKey() {
        return (String) json.get("key");
    }

    public String getEntityName() {
        Object e = json.get("entity");
        return e == null ? getKey() : (String) e;
    }

    public String getKind() {
        Object k = json.get("kind");
        return k == null ? "form" : (String) k;
    }

    public String getName() {
        Object n = json.get("name");
        return n == null ? getKey() : (String) n;
    }

    @SuppressWarnings("unchecked")
    public List<String> getPlugins() {
        Object p = json.get("plugins");
        return p == null ? new ArrayList<>() : (List<String>) p;
    }

    /** Operation key -> kind as written (e.g. "save", "newentry:entry_org", "donothing"). */
    public Map<String, String> getOperations() {
        Map<String, String> out = new LinkedHashMap<>();
        Object ops = json.get("operations");
        if (ops instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) ops).entrySet()) {
                out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        return out;
    }

    /** Bill list controls of the form: control key -> entity listed ("lists" in the file). */
    public Map<String, String> getLists() {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map(json.get("lists")).entrySet()) {
            out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
        }
        return out;
    }

    /** A list's preset filters ("filters" in the file, each [field, compare, value]), set before its plug-ins' setFilter. */
    public List<QFilter> getFilters() {
        List<QFilter> out = new ArrayList<>();
        Object filters = json.get("filters");
        if (filters instanceof List) {
            for (Object f : (List<?>) filters) {
                List<?> w = (List<?>) f;
                out.add(new QFilter((String) w.get(0), (String) w.get(1), w.get(2)));
            }
        }
        return out;
    }

    public String getBillFormId() {
        return (String) json.get("billFormId");
    }

    /** For an F7 list: the custom parameter a shower must pass for a lookup to open it ("f7Param" in the file), or null. */
    public String getF7Param() {
        return (String) json.get("f7Param");
    }

    public boolean isLookup() {
        return Boolean.TRUE.equals(json.get("lookup"));
    }

    /** The entity type; for a list, the type of the bill it lists. */
    public synchronized MainEntityType getEntityType() {
        if ("list".equals(getKind())) {
            MainEntityType t = findEntityType(getEntityName());
            if (t == null && getBillFormId() != null && get(getBillFormId()) != null) {
                t = get(getBillFormId()).getEntityType();
            }
            return t;
        }
        if (entityType == null) {
            MainEntityType t = new MainEntityType(getEntityName());
            build(t, json);
            entityType = t;
        }
        return entityType;
    }

    /** Stand-in extra: the type of the form's own model; for a list its own fields/entries, else getEntityType(). */
    public synchronized MainEntityType getFormEntityType() {
        if (!"list".equals(getKind())) {
            return getEntityType();
        }
        if (entityType == null) {
            MainEntityType t = new MainEntityType(getKey());
            build(t, json);
            entityType = t;
        }
        return entityType;
    }

    /** Rows a new data entity's top-level entry starts with ("rows" of the entry, default 0). */
    public int getEntryRows(String entry) {
        Object n = map(map(json.get("entries")).get(entry)).get("rows");
        return n instanceof Number ? ((Number) n).intValue() : 0;
    }

    private static Map<?, ?> map(Object o) {
        return o instanceof Map ? (Map<?, ?>) o : Collections.emptyMap();
    }

    private static void build(DynamicObjectType t, Map<?, ?> def) {
        Map<?, ?> fields = map(def.get("fields"));
        Map<?, ?> captions = map(def.get("captions"));
        if (!fields.containsKey("id")) {
            t.addProperty(new FieldProp("id", "long"));
        }
        if (t instanceof EntryType) {
            if (!fields.containsKey("seq")) {
                t.addProperty(new FieldProp("seq", "integer"));
            }
            if (((EntryType) t).isTree() && !fields.containsKey("pid")) {
                t.addProperty(new FieldProp("pid", "long"));
            }
        }
        for (Map.Entry<?, ?> e : fields.entrySet()) {
            String name = String.valueOf(e.getKey());
            String ft = String.valueOf(e.getValue());
            DynamicProperty p;
            if (ft.startsWith("basedata:")) {
                p = new BasedataProp(name, ft.substring(9));
            } else if (ft.startsWith("mulbasedata:")) {
                p = new MulBasedataProp(name, ft.substring(12));
            } else {
                p = new FieldProp(name, ft);
            }
            t.addProperty(p);
        }
        for (Map.Entry<?, ?> e : map(def.get("entries")).entrySet()) {
            Map<?, ?> ed = map(e.getValue());
            EntryType et = new EntryType(String.valueOf(e.getKey()), Boolean.TRUE.equals(ed.get("tree")));
            build(et, ed);
            t.addProperty(new EntryProp(et.getName(), et));
        }
        for (Map.Entry<?, ?> e : captions.entrySet()) {
            DynamicProperty p = t.getProperty(String.valueOf(e.getKey()));
            if (p != null) {
                p.setDisplayName(new LocaleString(String.valueOf(e.getValue())));
            }
        }
        for (Map.Entry<?, ?> e : map(def.get("defaults")).entrySet()) {
            t.getDefaults().put(String.valueOf(e.getKey()), e.getValue());
        }
    }
}
