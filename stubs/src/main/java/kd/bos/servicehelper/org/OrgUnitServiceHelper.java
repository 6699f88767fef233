// Stand-in for the platform's org service: one org tree from the bos_org rows' parent field (the view type is ignored).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.DataStore;

public class OrgUnitServiceHelper {

    private static final String ORG = "bos_org";

    /** The orgs under the given ones at any depth (and the given ones when includeSelf). */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        for (Long id : orgIds) {
            if (id == null) {
                continue;
            }
            if (includeSelf) {
                out.add(id);
            }
            collectChildren(id, out);
        }
        return new ArrayList<>(out);
    }

    private static void collectChildren(long id, Set<Long> out) {
        for (DynamicObject org : DataStore.get().rows(ORG)) {
            Long p = parentOf(org);
            long child = org.getLong("id");
            if (p != null && p == id && child != id && out.add(child)) {
                collectChildren(child, out);
            }
        }
    }

    /** Whether parentId is childId itself or one of its ancestors. */
    public static boolean isParentOrg(String viewType, long parentId, long childId) {
        Set<Long> seen = new LinkedHashSet<>();
        Long cur = childId;
        while (cur != null && seen.add(cur)) {
            if (cur == parentId) {
                return true;
            }
            DynamicObject org = DataStore.get().find(ORG, cur);
            cur = org == null ? null : parentOf(org);
        }
        return false;
    }

    private static Long parentOf(DynamicObject org) {
        Object p = org.get("parent");
        if (p instanceof DynamicObject) {
            p = ((DynamicObject) p).getPkValue();
        }
        Object id = DynamicObject.normId(p);
        return id instanceof Long && (Long) id != 0L ? (Long) id : null;
    }
}
