// Stand-in for the treasury base library's org business data helper: an org's base currency from the store.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The base currency of an org, read from the org's basecurrency field in the store.
 */
public class TmcBusinessBaseHelper {

    private TmcBusinessBaseHelper() {
    }

    /**
     * The org's base currency (a bd_currency object), or null when the org or its currency is missing.
     */
    public static DynamicObject getBaseCurrency(Long orgId) {
        if (orgId == null) {
            return null;
        }
        DynamicObject org = TmcDataServiceHelper.loadSingle(orgId, "bos_org");
        if (org == null || !org.getDataEntityType().getProperties().containsKey("basecurrency")) {
            return null;
        }
        return org.getDynamicObject("basecurrency");
    }

    /**
     * The base currency of the org's accounting; here the same field as getBaseCurrency.
     */
    public static DynamicObject getCasBaseCurrency(Long orgId) {
        return getBaseCurrency(orgId);
    }
}
