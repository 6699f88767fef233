// Stand-in for the treasury base library's credit limit service: returns occupied credit to the limit in the store.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Returning occupied credit. The usage records (cfm_credituse) of the source bill give the amount
 * back, and their credit limit's used (or pre-occupied) amounts, header and matching entry rows,
 * drop by the same amount.
 */
public class CreditLimitServiceHelper {

    private static final String CREDIT_USE = "cfm_credituse";
    private static final String CREDIT_LIMIT = "cfm_creditlimit";

    private CreditLimitServiceHelper() {
    }

    /**
     * Returns the amount of the source bill (entity name + id) to its credit limits. When a usage
     * record is named (biz bill id), only that record gives back. With an entry map, each named
     * source entry returns its own amount; otherwise the return amount is taken from the audited
     * usage records in store order. The info comes back with success and a message.
     */
    public static ReturnCreditLimitInfo returnCreditLimit(ReturnCreditLimitInfo info) {
        String useEntity = EmptyUtil.isEmpty(info.getPreEntityName()) ? CREDIT_USE : info.getPreEntityName();
        QFilter filter = new QFilter("sourcetype", "=", info.getEntityName())
                .and(new QFilter("sourcebillid", "=", info.getId()))
                .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        if (info.getBizBillId() != null) {
            filter.and(new QFilter("id", "=", info.getBizBillId()));
        }
        DynamicObject[] uses = TmcDataServiceHelper.load(useEntity, null, new QFilter[]{filter});
        if (uses.length == 0) {
            return fail(info, String.format("No credit usage record of %s[%s] to return.", info.getEntityName(), info.getId()));
        }
        Map<Long, BigDecimal> entryAmts = info.getEntryReturnAmtMap();
        BigDecimal rest = info.getReturnAmt() == null ? BigDecimal.ZERO : info.getReturnAmt();
        List<DynamicObject> changedUses = new ArrayList<>();
        List<DynamicObject> changedLimits = new ArrayList<>();
        for (DynamicObject use : uses) {
            BigDecimal wanted;
            if (EmptyUtil.isNoEmpty(entryAmts)) {
                wanted = entryAmts.get(use.getLong("sourcebillentryid"));
                if (wanted == null) {
                    continue;
                }
            } else {
                wanted = rest;
            }
            BigDecimal amt = wanted.min(use.getBigDecimal("realamt"));
            if (amt.signum() <= 0) {
                continue;
            }
            rest = rest.subtract(amt);
            boolean pre = info.isPreOccupy();
            use.set("realamt", use.getBigDecimal("realamt").subtract(amt));
            String useField = pre ? "preamount" : "amount";
            use.set(useField, nonNegative(use.getBigDecimal(useField).subtract(amt)));
            changedUses.add(use);
            DynamicObject limitRef = use.getDynamicObject("creditlimit");
            if (limitRef != null) {
                DynamicObject limit = findOrLoad(changedLimits, limitRef.getPkValue());
                if (limit != null) {
                    lowerLimit(limit, use, amt, pre);
                }
            }
        }
        if (changedUses.isEmpty()) {
            return fail(info, "Nothing left to return on the credit usage records.");
        }
        SaveServiceHelper.save(changedUses.toArray(new DynamicObject[0]));
        if (!changedLimits.isEmpty()) {
            SaveServiceHelper.save(changedLimits.toArray(new DynamicObject[0]));
        }
        info.setSuccess(true);
        info.setMessage("");
        return info;
    }

    private static ReturnCreditLimitInfo fail(ReturnCreditLimitInfo info, String message) {
        info.setSuccess(false);
        info.setMessage(message);
        return info;
    }

    private static DynamicObject findOrLoad(List<DynamicObject> limits, Object pk) {
        for (DynamicObject limit : limits) {
            if (String.valueOf(limit.getPkValue()).equals(String.valueOf(pk))) {
                return limit;
            }
        }
        DynamicObject limit = TmcDataServiceHelper.loadSingle(pk, CREDIT_LIMIT);
        if (limit != null) {
            limits.add(limit);
        }
        return limit;
    }

    /**
     * Lowers the used (or pre-occupied) amount of the header and of the rows for the usage's org and
     * credit type, and raises their available amount by the same amount.
     */
    private static void lowerLimit(DynamicObject limit, DynamicObject use, BigDecimal amt, boolean pre) {
        lower(limit, pre ? "preuseamt" : "useamt", amt);
        raise(limit, "avaramt", amt);
        Object orgId = refId(use, "org");
        Object typeId = refId(use, "credittype");
        for (DynamicObject row : entry(limit, "entry_org")) {
            if (orgId != null && holds(row, "o_org", orgId)) {
                lower(row, pre ? "o_preamt" : "o_useamt", amt);
                raise(row, "o_avaramt", amt);
            }
        }
        for (DynamicObject row : entry(limit, "entry_type")) {
            if (typeId != null && holds(row, "t_credittype", typeId)) {
                lower(row, pre ? "t_preamt" : "t_useamt", amt);
                raise(row, "t_avaramt", amt);
            }
        }
        for (DynamicObject row : entry(limit, "entry_mult")) {
            if (orgId != null && typeId != null && holds(row, "m_org", orgId) && holds(row, "m_credittype", typeId)) {
                lower(row, pre ? "m_preamt" : "m_useamt", amt);
                raise(row, "m_avaramt", amt);
            }
        }
    }

    private static Collection<DynamicObject> entry(DynamicObject limit, String entry) {
        if (!has(limit, entry)) {
            return new ArrayList<>();
        }
        DynamicObjectCollection rows = limit.getDynamicObjectCollection(entry);
        return rows == null ? new ArrayList<>() : rows;
    }

    private static void lower(DynamicObject obj, String field, BigDecimal amt) {
        if (has(obj, field)) {
            obj.set(field, nonNegative(obj.getBigDecimal(field).subtract(amt)));
        }
    }

    private static void raise(DynamicObject obj, String field, BigDecimal amt) {
        if (has(obj, field)) {
            obj.set(field, obj.getBigDecimal(field).add(amt));
        }
    }

    /**
     * Whether the multi-basedata field of the row holds the referenced id.
     */
    private static boolean holds(DynamicObject row, String mulField, Object id) {
        if (!has(row, mulField)) {
            return false;
        }
        for (DynamicObject item : row.getDynamicObjectCollection(mulField)) {
            Object ref = item.get("fbasedataid_id");
            if (ref == null && item.getDynamicObject("fbasedataid") != null) {
                ref = item.getDynamicObject("fbasedataid").getPkValue();
            }
            if (ref != null && String.valueOf(ref).equals(String.valueOf(id))) {
                return true;
            }
        }
        return false;
    }

    private static Object refId(DynamicObject obj, String field) {
        if (!has(obj, field)) {
            return null;
        }
        DynamicObject ref = obj.getDynamicObject(field);
        return ref == null ? null : ref.getPkValue();
    }

    private static boolean has(DynamicObject obj, String field) {
        return obj.getDataEntityType().getProperties().containsKey(field);
    }

    private static BigDecimal nonNegative(BigDecimal value) {
        return value.signum() < 0 ? BigDecimal.ZERO : value;
    }
}
