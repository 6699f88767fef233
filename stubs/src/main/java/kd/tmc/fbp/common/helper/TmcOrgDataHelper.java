// Stand-in for the treasury base library's org permission helper: grants read from the store's tmc_grant table.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Grants are rows of the store's tmc_grant table (user, org, app, entity, perm; "*" matches any),
 * orgs are bos_org rows.
 */
public class TmcOrgDataHelper {

    private static final String GRANT_TABLE = "tmc_grant";
    private static final String ANY = "*";

    private TmcOrgDataHelper() {
    }

    /**
     * Whether the user holds the permission item on the entity in the org. An empty app id does not
     * narrow the grants (the app is then taken from the entity).
     */
    public static boolean hasPermission(String appId, long userId, long orgId, String entityName, String permItemId) {
        for (Map<String, Object> grant : grants()) {
            if (grantMatches(grant, userId, appId, entityName, permItemId) && matches(grant.get("org"), String.valueOf(orgId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The ids of the orgs where the user holds the permission item on the entity, in grant order
     * without repeats; a grant on org "*" gives every org of the store.
     */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityName, String permItemId) {
        List<Long> orgIds = new ArrayList<>();
        for (Map<String, Object> grant : grants()) {
            if (!grantMatches(grant, userId, appId, entityName, permItemId)) {
                continue;
            }
            Object org = grant.get("org");
            if (org == null || ANY.equals(String.valueOf(org))) {
                for (DynamicObject row : DataStore.get().rows("bos_org")) {
                    addOnce(orgIds, toLong(row.getPkValue()));
                }
            } else {
                addOnce(orgIds, toLong(org));
            }
        }
        return orgIds;
    }

    /**
     * "id in (authorized org ids)".
     */
    public static QFilter getAuthorizedBankOrgFilter(Long userId, String appId, String entityName, String permItemId) {
        return new QFilter("id", "in", getAuthorizedBankOrgId(userId, appId, entityName, permItemId));
    }

    /**
     * The context's org when the current user is authorized there, else the first authorized org;
     * null when there is none.
     */
    public static DynamicObject getCurrentPermOrg(String appId, String entityName, String permItemId) {
        RequestContext ctx = RequestContext.get();
        List<Long> orgIds = getAuthorizedBankOrgId(ctx.getCurrUserId(), appId, entityName, permItemId);
        if (orgIds.isEmpty()) {
            return null;
        }
        Long orgId = orgIds.contains(ctx.getOrgId()) ? Long.valueOf(ctx.getOrgId()) : orgIds.get(0);
        return getOrgById(orgId);
    }

    /**
     * The bos_org object with this id, or null.
     */
    public static DynamicObject getOrgById(Long orgId) {
        if (orgId == null) {
            return null;
        }
        return TmcDataServiceHelper.loadSingle(orgId, "bos_org");
    }

    private static List<Map<String, Object>> grants() {
        List<Map<String, Object>> rows = DataStore.get().rawRows(GRANT_TABLE);
        return rows == null ? new ArrayList<>() : rows;
    }

    private static boolean grantMatches(Map<String, Object> grant, Long userId, String appId, String entityName,
            String permItemId) {
        return matches(grant.get("user"), String.valueOf(userId))
                && (appId == null || appId.isEmpty() || matches(grant.get("app"), appId))
                && matches(grant.get("entity"), entityName)
                && matches(grant.get("perm"), permItemId);
    }

    /**
     * A missing or "*" grant value matches anything; numbers compare by value.
     */
    private static boolean matches(Object grantValue, String wanted) {
        if (grantValue == null) {
            return true;
        }
        String value = String.valueOf(grantValue);
        if (ANY.equals(value)) {
            return true;
        }
        if (value.equals(wanted)) {
            return true;
        }
        try {
            return wanted != null && Long.parseLong(value) == Long.parseLong(wanted);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static void addOnce(List<Long> ids, Long id) {
        if (id != null && !ids.contains(id)) {
            ids.add(id);
        }
    }

    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return Long.valueOf(String.valueOf(value));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
