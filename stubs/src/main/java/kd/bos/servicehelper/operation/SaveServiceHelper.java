// Stand-in for the platform's save service: writes data entities to the in-memory store (ids assigned).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.DataStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            DataStore.get().save(o);
        }
        return objs;
    }
}
