/*
 * Returns an unaggregated DataSet of audited usage records for the given limits; its columns match
 * what CreditFrameworkHelper's map builders read.
 */
package kd.tmc.creditm.common.helper;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度占用金额查询。
 */
public class CreditLimitAmtHelper {

    /**
     * 授信额度的已审核占用记录，列：creditlimit, org, credittype, preamount, amount（每条记录一行）。
     * orgIds、typeIds 为 null 时不按组织、类别限定。
     */
    public static DataSet getCreditUseDs(Set<Long> creditLimitIds, Set<Long> orgIds, Set<Long> typeIds) {
        QFilter filter = CreditLimitHelper.getAuditUseFilter(creditLimitIds);
        // An empty set counts the same as null here, so an empty org or type set widens the query
        // instead of narrowing it.
        if (EmptyUtil.isNoEmpty(orgIds)) {
            filter.and(new QFilter("org", "in", orgIds));
        }
        if (EmptyUtil.isNoEmpty(typeIds)) {
            filter.and(new QFilter("credittype", "in", typeIds));
        }
        return QueryServiceHelper.queryDataSet(CreditLimitAmtHelper.class.getName(), CreditLimitHelper.ENTITY_CREDITUSE,
                "creditlimit,org,credittype,preamount,amount", new QFilter[]{filter}, null);
    }
}
