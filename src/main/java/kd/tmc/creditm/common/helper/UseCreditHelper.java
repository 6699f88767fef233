/*
 * Shared lookups for credit-use registration. It validates a use row, finds the enabled occupation
 * configuration for a business bill type or entity, and reads business bills through the field
 * names that configuration holds. getSelectProps flattens a configuration into a name map, which
 * getEntryCreditAmount uses to sum amounts per creditor. The remaining methods load cfm_use_credit
 * records by id, unique code or batch id.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 用信登记公共方法。
 * <p>
 * 业务单据额度占用配置 creditm_useconfig：biztype 为业务单据实体（number 即实体名），biztypenum 为业务类型值
 * （可带后缀，如 xxx#sl），creditprop/creditentry/amtprop 为业务单据上的授信字段、对方科目分录、业务金额字段，
 * billnoprop/currencyprop/startdateprop/enddateprop/orgprop 为单号、币种、起止日期、组织字段；
 * 分录 entryentity 每行 field（creditot 授信对象、credittype 授信类别）对应字段 fieldname、字段类型 fieldtype、取值属性 fieldprop。
 */
public class UseCreditHelper {

    private static final String ENTITY_USECREDIT = "cfm_use_credit";
    private static final String ENTITY_USECONFIG = "creditm_useconfig";
    /**
     * Header fields that getSelectProps copies under their own names, so a caller reads for
     * example props.get("amtprop").
     */
    private static final String[] HEAD_PROPS = {"billnoprop", "currencyprop", "startdateprop", "enddateprop",
            "orgprop", "creditprop", "creditentry", "amtprop"};

    /**
     * 选择授信前校验用信行：必录项及金额，返回提示，无误时为空串
     */
    public static String checkRow(DynamicObject row) {
        // Captions of every missing field are collected first, so one message lists them all,
        // joined by the enumeration comma.
        List<String> empties = new ArrayList<>();
        addIfEmpty(empties, row, "banktype", ResManager.loadKDString("授信机构类别", "UseCreditHelper_0", "tmc-creditm-common", new Object[0]));
        addIfEmpty(empties, row, "finorginfo", ResManager.loadKDString("授信机构", "UseCreditHelper_1", "tmc-creditm-common", new Object[0]));
        addIfEmpty(empties, row, "currency", ResManager.loadKDString("币别", "UseCreditHelper_2", "tmc-creditm-common", new Object[0]));
        // Credit type is required only when the row's business bill type is cfm_creditlimit.
        if ("cfm_creditlimit".equals(row.getString("bizbilltype"))) {
            addIfEmpty(empties, row, "credittype", ResManager.loadKDString("授信类别", "UseCreditHelper_3", "tmc-creditm-common", new Object[0]));
        }
        addIfEmpty(empties, row, "businessamount", ResManager.loadKDString("业务金额", "UseCreditHelper_4", "tmc-creditm-common", new Object[0]));
        addIfEmpty(empties, row, "creditamount", ResManager.loadKDString("占用金额", "UseCreditHelper_5", "tmc-creditm-common", new Object[0]));
        if (!empties.isEmpty()) {
            return String.format(ResManager.loadKDString("请先录入：%s。", "UseCreditHelper_6", "tmc-creditm-common", new Object[0]), String.join("、", empties));
        }
        // Both amounts are non-empty here, because the check above returned otherwise; equal
        // amounts pass, e.g. 500 against 500.
        if (row.getBigDecimal("creditamount").compareTo(row.getBigDecimal("businessamount")) > 0) {
            return ResManager.loadKDString("占用金额不能大于业务金额。", "UseCreditHelper_7", "tmc-creditm-common", new Object[0]);
        }
        return "";
    }

    /**
     * 可选业务单据：组织为当前组织、已审核，表头授信字段尚未填写的单据
     */
    public static QFilter getBizQfilter(DynamicObject config, DynamicObject org) {
        String entityName = config.getDynamicObject("biztype").getString("number");
        // An always-true base condition, so each later condition can be joined to it the same way.
        QFilter filter = new QFilter("id", "is not null", null);
        // Only the first of billstatus or status found on the entity is used, hence the break; an
        // entity with neither gets no status condition.
        for (String status : new String[]{"billstatus", "status"}) {
            if (EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey(status)) {
                filter.and(new QFilter(status, "=", BillStatusEnum.AUDIT.getValue()));
                break;
            }
        }
        String orgProp = config.getString("orgprop");
        // Organisation is filtered only when both an organisation and an organisation field are
        // given.
        if (org != null && EmptyUtil.isNoEmpty(orgProp)) {
            filter.and(new QFilter(orgProp, "=", org.getPkValue()));
        }
        String creditProp = config.getString("creditprop");
        // Only when the credit field sits on the header (no creditentry): a bill counts as not yet
        // linked when that field is 0 or null.
        if (EmptyUtil.isNoEmpty(creditProp) && EmptyUtil.isEmpty(config.getString("creditentry"))) {
            filter.and(new QFilter(creditProp, "=", 0L).or(new QFilter(creditProp, "is null", null)));
        }
        return filter;
    }

    /**
     * 业务类型的启用配置：业务类型值 biztypenum 一致，或 biztypenum 为空时业务单据实体名一致
     */
    public static DynamicObject getUseConfig(String bizBillType) {
        for (DynamicObject config : QueryServiceHelper.query(ENTITY_USECONFIG, "id,biztypenum,biztype.number entitynumber",
                new QFilter[]{new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())})) {
            String typeNum = config.getString("biztypenum");
            // A configuration with a business type value matches on that value alone; one without
            // it matches on the entity number. The first match in query order is loaded in full.
            if (EmptyUtil.isNoEmpty(typeNum) ? typeNum.equals(bizBillType) : config.getString("entitynumber").equals(bizBillType)) {
                return BusinessDataServiceHelper.loadSingle(config.get("id"), ENTITY_USECONFIG);
            }
        }
        return null;
    }

    /**
     * 业务单据实体的启用配置，优先取业务类型值为空或等于实体名的配置
     */
    public static DynamicObject getUseConfigFromType(String entityName) {
        Object configId = null;
        for (DynamicObject config : QueryServiceHelper.query(ENTITY_USECONFIG, "id,biztypenum",
                new QFilter[]{new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()),
                        new QFilter("biztype.number", "=", entityName)})) {
            String typeNum = config.getString("biztypenum");
            // The first row is kept as a fallback, and any later row whose type value is empty or
            // equals the entity name replaces it, so the last such row wins; e.g. rows with values
            // xxx#sl, empty, empty pick the third.
            if (configId == null || EmptyUtil.isEmpty(typeNum) || entityName.equals(typeNum)) {
                configId = config.get("id");
            }
        }
        return configId == null ? null : BusinessDataServiceHelper.loadSingle(configId, ENTITY_USECONFIG);
    }

    /**
     * 配置的字段映射：表头各 xxxprop、creditentry，分录每行 field -> fieldname，field_T -> fieldtype，field_P -> fieldprop
     */
    public static Map<String, String> getSelectProps(DynamicObject config) {
        // Example: an entry row with field creditot gives keys creditot, creditot_T and
        // creditot_P; a later row with the same field overwrites the earlier values.
        Map<String, String> props = new HashMap<>();
        for (String headProp : HEAD_PROPS) {
            props.put(headProp, config.getString(headProp));
        }
        for (DynamicObject entry : config.getDynamicObjectCollection("entryentity")) {
            String field = entry.getString("field");
            props.put(field, entry.getString("fieldname"));
            props.put(field + "_T", entry.getString("fieldtype"));
            props.put(field + "_P", entry.getString("fieldprop"));
        }
        return props;
    }

    /**
     * Loads the full business bill of the configured entity by its id.
     */
    public static DynamicObject getBizBill(DynamicObject config, Object bizId) {
        return BusinessDataServiceHelper.loadSingle(bizId, config.getDynamicObject("biztype").getString("number"));
    }

    /**
     * 业务单据表头的业务金额
     */
    public static BigDecimal getCreditAmount(DynamicObject config, DynamicObject bizBill) {
        // Reads the amount field named by amtprop from the bill header.
        return bizBill.getBigDecimal(config.getString("amtprop"));
    }

    /**
     * 对方科目分录按授信对象（金融机构 id）汇总的业务金额
     */
    public static Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject config, DynamicObject bizBill) {
        Map<Long, BigDecimal> amtMap = new HashMap<>();
        String entry = config.getString("creditentry");
        // Without a counterparty entry there is nothing to group, so an empty map is returned.
        if (EmptyUtil.isEmpty(entry)) {
            return amtMap;
        }
        Map<String, String> props = getSelectProps(config);
        String creditorProp = props.get("creditot");
        // The creditor is read from each entry row when its field name starts with the entry name
        // plus a dot; otherwise it comes from the header, so every row counts toward that one
        // creditor.
        boolean isEntryCreditor = creditorProp != null && creditorProp.startsWith(entry + ".");
        // The amount is read per row, so any entry prefix is dropped from its field name.
        String amtProp = stripEntry(config.getString("amtprop"), entry);
        for (DynamicObject row : bizBill.getDynamicObjectCollection(entry)) {
            Object creditor = isEntryCreditor ? row.get(stripEntry(creditorProp, entry)) : bizBill.get(creditorProp);
            // Rows with no creditor are skipped and add to no total.
            if (EmptyUtil.isEmpty(creditor)) {
                continue;
            }
            Long creditorId = CreditLimitHelper.toLong(creditor);
            // Amounts are summed per creditor id; e.g. rows (bank 5, 100), (bank 5, 50), (bank 7,
            // 20) give {5=150, 7=20}.
            amtMap.put(creditorId, amtMap.getOrDefault(creditorId, BigDecimal.ZERO).add(row.getBigDecimal(amtProp)));
        }
        return amtMap;
    }

    public static DynamicObject loadSingleUseCreditById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY_USECREDIT);
    }

    /**
     * 唯一码对应的用信登记（只载入 id 和唯一码），不存在返回 null
     */
    public static DynamicObject loadSingleUseCreditByUniqueCode(String uniqueCode) {
        // The id is looked up first, and then only the id and unique code fields are loaded.
        Object id = getUseCreditIdByUniqueCode(uniqueCode);
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY_USECREDIT, "id,uniquecode");
    }

    /**
     * 唯一码对应的完整用信登记，不存在返回 null
     */
    public static DynamicObject loadUseCreditByUniqueCode(String uniqueCode) {
        Object id = getUseCreditIdByUniqueCode(uniqueCode);
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, ENTITY_USECREDIT);
    }

    /**
     * 同一批次（groupid）保存的全部用信登记
     */
    public static DynamicObject[] loadUseCreditsByGroupId(String groupId) {
        // Ids are queried first and each record is then loaded in full, one load per row; an
        // unmatched group gives an empty array.
        DynamicObjectCollection rows = QueryServiceHelper.query(ENTITY_USECREDIT, "id", new QFilter[]{new QFilter("groupid", "=", groupId)});
        return rows.stream().map(o -> BusinessDataServiceHelper.loadSingle(o.get("id"), ENTITY_USECREDIT)).toArray(DynamicObject[]::new);
    }

    private static Object getUseCreditIdByUniqueCode(String uniqueCode) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY_USECREDIT, "id", new QFilter[]{new QFilter("uniquecode", "=", uniqueCode)});
        // A code with no row gives null, which both unique-code loaders pass on.
        return row == null ? null : row.get("id");
    }

    private static void addIfEmpty(List<String> empties, DynamicObject row, String field, String caption) {
        // Emptiness is judged by EmptyUtil; the caption, not the field key, is what the user sees.
        if (EmptyUtil.isEmpty(row.get(field))) {
            empties.add(caption);
        }
    }

    private static String stripEntry(String prop, String entry) {
        // Example: with entry "entry", "entry.amount" becomes "amount"; a name without that prefix
        // is returned unchanged.
        return prop.startsWith(entry + ".") ? prop.substring(entry.length() + 1) : prop;
    }
}
