// Stand-in for the platform's list data provider: reads the listed entity's stored rows that pass the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.DataStore;
import kd.bos.entity.FormMetadata;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityName;
    private List<QFilter> filters = new ArrayList<>();

    /** Stand-in extra: the list sets what this provider reads. */
    public void setListSource(String entityName, List<QFilter> filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    public DynamicObjectCollection getData(int start, int size) {
        List<DynamicObject> hits = new ArrayList<>();
        for (DynamicObject row : DataStore.get().rows(entityName)) {
            boolean ok = true;
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                hits.add(row);
            }
        }
        FormMetadata meta = FormMetadata.get(entityName);
        DynamicObjectCollection result = new DynamicObjectCollection(
                hits.isEmpty() ? (meta == null ? null : meta.getEntityType()) : hits.get(0).getDynamicObjectType(), null);
        for (int i = start; i < hits.size() && i - start < size; i++) {
            result.add(hits.get(i).copy());
        }
        return result;
    }
}
