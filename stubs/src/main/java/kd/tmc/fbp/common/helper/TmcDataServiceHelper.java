// Stand-in for the treasury base library's data loading helper: hands on to BusinessDataServiceHelper.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Hands on to the platform's BusinessDataServiceHelper (copies of the stored data entities).
 */
public class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    /** The object with the pk, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectFields);
    }

    /** The first object matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, entityName, selectFields);
    }

    /** Every object matching the filters, in store order. */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectFields, filters);
    }

    /** The objects with these pks, in pk order; missing pks are skipped. */
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    /** pk -> object of the objects matching the filters. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, filters);
    }

    /** pk -> object of the objects with these pks. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return BusinessDataServiceHelper.loadFromCache(pks, entityName);
    }
}
