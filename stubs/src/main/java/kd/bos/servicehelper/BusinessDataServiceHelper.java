// Stand-in for the platform's data service: loads full data entities (copies of the stored ones) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.Query;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.get().newObject(entityName);
    }

    /**
     * This stub ignores selectProperties here and in the other loaders that take it, so every
     * property of the stored object is copied. The platform loads only the listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Query.objects(entityName, filters)) {
            out.add(o.copy());
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = DataStore.get().find(type.getName(), pk);
            if (o != null) {
                out.add(o.copy());
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    /** The object with the pk, or null when there is none. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject o = DataStore.get().find(entityName, pk);
        return o == null ? null : o.copy();
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = Query.objects(entityName, filters);
        return found.isEmpty() ? null : found.get(0).copy();
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    /** pk -> object, in store order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (DynamicObject o : Query.objects(entityName, filters)) {
            out.put(o.getPkValue(), o.copy());
        }
        return out;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : Expr.flatten(pks)) {
            DynamicObject o = DataStore.get().find(entityName, pk);
            if (o != null) {
                out.put(o.getPkValue(), o.copy());
            }
        }
        return out;
    }
}
