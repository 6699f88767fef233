/*
 * Collects the chain of limits that framework limits were merged from, following the sourcebillids
 * links upward with one query per level. The result lists the given framework ids first, then new
 * source ids, then each generation of ancestors in the order found.
 */
package kd.tmc.creditm.common.helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 框架额度合并关系。
 */
public class CreditFrameworkRerunHelper {

    /**
     * 框架额度及其合并来源：给定的框架额度、来源额度，以及来源额度自身的合并来源（逐级向上），0 值忽略
     */
    public static Set<Long> getMergeSrcbillIds(Set<Long> frameWorkIds, Set<Long> srcBillIds) {
        Set<Long> allIds = new LinkedHashSet<>();
        frameWorkIds.stream().filter(EmptyUtil::isNoEmpty).forEach(allIds::add);
        Set<Long> nextIds = new HashSet<>();
        // Only source ids not already present are queued, so an id that is also a framework id is
        // kept but never expanded.
        srcBillIds.stream().filter(id -> EmptyUtil.isNoEmpty(id) && allIds.add(id)).forEach(nextIds::add);
        while (!nextIds.isEmpty()) {
            Set<Long> parentIds = new HashSet<>();
            for (DynamicObject row : QueryServiceHelper.query(CreditLimitHelper.ENTITY_CREDITLIMIT,
                    "id,sourcebillids.fbasedataid srcid", new QFilter[]{new QFilter("id", "in", nextIds)})) {
                long srcId = row.getLong("srcid");
                // Each listed source comes back as its own row. Adding to allIds first keeps an id
                // from being queued twice and ends the loop on cyclic links.
                if (EmptyUtil.isNoEmpty(srcId) && allIds.add(srcId)) {
                    parentIds.add(srcId);
                }
            }
            nextIds = parentIds;
        }
        return allIds;
    }
}
