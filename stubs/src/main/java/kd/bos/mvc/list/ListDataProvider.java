// Stand-in for the platform's list data provider: reads the listed entity's stored rows that pass the list's filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.DataStore;
import kd.bos.entity.FormMetadata;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityName;
    private List<QFilter> filters = new ArrayList<>();
    private List<String> fields;

    /** Stand-in extra: the list sets what this provider reads. */
    public void setListSource(String entityName, List<QFilter> filters) {
        this.entityName = entityName;
        this.filters = filters;
    }

    /** Stand-in extra: the list's column fields; a row then carries only these (and id), as the platform's list query does. */
    public void setListFields(List<String> fields) {
        this.fields = fields;
    }

    /**
     * The stub filters every stored row of the entity in memory and then cuts the page by start
     * and size; the platform's provider runs a paged database query instead.
     */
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
                hits.isEmpty() ? (meta == null ? null : meta.getEntityType()) : hits.get(0).getDynamicObjectType());
        for (int i = start; i < hits.size() && i - start < size; i++) {
            result.add(hits.get(i).copy());
        }
        return fields == null || result.isEmpty() ? result : project(result);
    }

    private DynamicObjectCollection project(DynamicObjectCollection rows) {
        DynamicObjectType full = rows.getDynamicObjectType();
        MainEntityType type = new MainEntityType(full.getName());
        type.addProperty(new FieldProp("id", "long"));
        for (String name : fields) {
            DynamicProperty p = full.getProperty(name);
            if (p == null || p.isEntry()) {
                continue;
            }
            type.addProperty(p.isBasedata() ? new BasedataProp(name, p.getBaseEntityId())
                    : p.isMulBasedata() ? new MulBasedataProp(name, p.getBaseEntityId()) : new FieldProp(name, p.getFieldType()));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type);
        for (DynamicObject row : rows) {
            DynamicObject r = new DynamicObject(type);
            r.set("id", row.getPkValue());
            for (String name : fields) {
                if (type.getProperties().containsKey(name)) {
                    r.set(name, row.get(name));
                }
            }
            result.add(r);
        }
        return result;
    }
}
