/*
 * Shared logic for credit limits and their audited usage. It extracts ids and names from
 * multi-select base-data collections and sums (used, pre-occupied) amounts by organization, type
 * or both. It also builds the filter for limits a business bill may choose and computes how much
 * of a limit an organization can still take. getCreditLimitAvarAmt is the core: it reads every
 * audited usage once into memory, then takes the smallest remaining amount across the head total
 * and each matching share row. Organization walks go up the parent chain or ask the platform for
 * subordinates, and each walk guards against revisiting an id.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信额度公共方法。
 * <p>
 * 占用数据取自授信使用记录 cfm_credituse：只统计已审核的记录，amount 为已用额度，preamount 为预占额度。
 * 金额对 (Pair) 一律为 (已用, 预占)。
 */
public class CreditLimitHelper {

    public static final String ENTITY_CREDITLIMIT = "cfm_creditlimit";
    public static final String ENTITY_CREDITUSE = "cfm_credituse";

    /**
     * 多选基础资料集合中的 id
     */
    public static Set<Long> getCollIds(DynamicObjectCollection colls) {
        // Insertion order is kept and duplicates collapse. When a row's base object is not loaded,
        // its raw fbasedataid_id value is used instead; null input gives an empty set.
        Set<Long> ids = new LinkedHashSet<>();
        if (colls == null) {
            return ids;
        }
        for (DynamicObject coll : colls) {
            DynamicObject base = coll.getDynamicObject("fbasedataid");
            if (base != null) {
                ids.add(toLong(base.getPkValue()));
            } else if (EmptyUtil.isNoEmpty(coll.get("fbasedataid_id"))) {
                ids.add(toLong(coll.get("fbasedataid_id")));
            }
        }
        return ids;
    }

    /**
     * 多选基础资料的名称，以逗号拼接
     */
    public static String getMultCollectName(DynamicObjectCollection colls) {
        return getMultCollectIdOrName(colls, false);
    }

    /**
     * 多选基础资料的 id 或名称，以逗号拼接；只有一个值时即为该值本身
     */
    public static String getMultCollectIdOrName(DynamicObjectCollection colls, boolean isId) {
        if (colls == null) {
            return "";
        }
        // Unlike getCollIds, rows whose base object is not loaded are skipped, so fewer values
        // than rows may result; null gives an empty string.
        List<String> vals = new ArrayList<>(colls.size());
        for (DynamicObject coll : colls) {
            DynamicObject base = coll.getDynamicObject("fbasedataid");
            if (base != null) {
                vals.add(isId ? String.valueOf(base.getPkValue()) : base.getString("name"));
            }
        }
        return String.join(",", vals);
    }

    /**
     * 多选基础资料 id -> 名称，保持选择顺序
     */
    public static Map<Long, String> getMultFromDyn(DynamicObjectCollection colls) {
        Map<Long, String> map = new LinkedHashMap<>();
        if (colls == null) {
            return map;
        }
        for (DynamicObject coll : colls) {
            DynamicObject base = coll.getDynamicObject("fbasedataid");
            if (base != null) {
                // A repeated id keeps its first position but takes the last name seen.
                map.put(toLong(base.getPkValue()), base.getString("name"));
            }
        }
        return map;
    }

    /**
     * 分录中某字段引用的全部 id，字段可以是基础资料或多选基础资料
     */
    public static Set<Long> getMultiPorpIds(DynamicObjectCollection entrys, String prop) {
        Set<Long> ids = new LinkedHashSet<>();
        if (entrys == null) {
            return ids;
        }
        for (DynamicObject entry : entrys) {
            // The property may hold a collection, a single base object or a raw id, and each form
            // is reduced to Long ids. For example, rows holding {3,4}, then object 5, then raw 4
            // give {3,4,5}.
            Object val = entry.get(prop);
            if (val instanceof DynamicObjectCollection) {
                ids.addAll(getCollIds((DynamicObjectCollection) val));
            } else if (val instanceof DynamicObject) {
                ids.add(toLong(((DynamicObject) val).getPkValue()));
            } else if (EmptyUtil.isNoEmpty(val)) {
                ids.add(toLong(val));
            }
        }
        return ids;
    }

    /**
     * 表单分录中多选基础资料字段已选的全部 id（可修改的新集合）
     */
    public static Set<Long> getBaseIds(IDataModel model, String entry, String field) {
        // The set is built fresh by getMultiPorpIds on each call, so callers may change it without
        // touching the model.
        return getMultiPorpIds(model.getEntryEntity(entry), field);
    }

    /**
     * 已有占用的 id 必须保留在新选择中：返回第一个已占用却不在新选择中的 id，没有则返回 null
     */
    public static Long checkExist(Set<?> collectIds, Set<Long> usedIds) {
        // Selected ids may be Longs, other numbers, strings or base objects, and toLong converts
        // each; a non-numeric string throws NumberFormatException. For example, selected {"1","2"}
        // with used {1,3} returns 3.
        Set<Long> selected = collectIds.stream().map(CreditLimitHelper::toLong).collect(Collectors.toSet());
        for (Long usedId : usedIds) {
            if (!selected.contains(usedId)) {
                return usedId;
            }
        }
        return null;
    }

    /**
     * 对给定 id 的金额对按左右分别求和
     */
    public static Pair<BigDecimal, BigDecimal> getSumAmt(Map<Long, Pair<BigDecimal, BigDecimal>> amtMap, Set<Long> ids) {
        BigDecimal left = BigDecimal.ZERO;
        BigDecimal right = BigDecimal.ZERO;
        // Ids absent from the map add nothing, so an empty id set or an empty map gives (0, 0).
        for (Long id : ids) {
            Pair<BigDecimal, BigDecimal> pair = amtMap.get(id);
            if (pair != null) {
                left = left.add(pair.getLeft());
                right = right.add(pair.getRight());
            }
        }
        return Pair.of(left, right);
    }

    /**
     * 一个授信额度按组织或授信类别（selField 为 org 或 credittype）汇总的 (已用, 预占)，只含有占用记录的 id
     */
    public static Map<Long, Pair<BigDecimal, BigDecimal>> getCreditTypeAmt(Long creditLimitId, Set<Long> ids, String selField) {
        Map<Long, Pair<BigDecimal, BigDecimal>> amtMap = new HashMap<>();
        // An empty limit id or id set returns an empty map without querying.
        if (EmptyUtil.isEmpty(creditLimitId) || EmptyUtil.isEmpty(ids)) {
            return amtMap;
        }
        QFilter filter = getAuditUseFilter(Collections.singleton(creditLimitId)).and(new QFilter(selField, "in", ids));
        for (DynamicObject use : QueryServiceHelper.query(ENTITY_CREDITUSE, selField + ",amount,preamount", new QFilter[]{filter})) {
            // Records are grouped in memory by selField, so ids with no audited record are absent
            // from the map rather than mapped to zero.
            Long key = use.getLong(selField);
            Pair<BigDecimal, BigDecimal> old = amtMap.getOrDefault(key, Pair.of(BigDecimal.ZERO, BigDecimal.ZERO));
            amtMap.put(key, Pair.of(old.getLeft().add(use.getBigDecimal("amount")), old.getRight().add(use.getBigDecimal("preamount"))));
        }
        return amtMap;
    }

    /**
     * 交叉额度：一个授信额度中组织属于 orgIds 且类别属于 typeIds 的 (已用, 预占)
     */
    public static Pair<BigDecimal, BigDecimal> getMultAmt(Long creditLimitId, Set<Long> orgIds, Set<Long> typeIds) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal preAmount = BigDecimal.ZERO;
        // Any empty input returns (0, 0) without a query.
        if (EmptyUtil.isEmpty(creditLimitId) || EmptyUtil.isEmpty(orgIds) || EmptyUtil.isEmpty(typeIds)) {
            return Pair.of(amount, preAmount);
        }
        QFilter filter = getAuditUseFilter(Collections.singleton(creditLimitId))
                .and(new QFilter("org", "in", orgIds)).and(new QFilter("credittype", "in", typeIds));
        for (DynamicObject use : QueryServiceHelper.query(ENTITY_CREDITUSE, "amount,preamount", new QFilter[]{filter})) {
            amount = amount.add(use.getBigDecimal("amount"));
            preAmount = preAmount.add(use.getBigDecimal("preamount"));
        }
        return Pair.of(amount, preAmount);
    }

    /**
     * 父行的已用、预占取其子行之和，可用 = 总额度 - 已用 - 预占
     */
    public static void setCreditTypeParentAmt(IDataModel model, IFormView view, Set<Long> pids) {
        if (EmptyUtil.isEmpty(pids)) {
            return;
        }
        // Each parent scans every row for its children, so the work grows with the square of the
        // row count. Rows are taken in index order, and a parent reads its children's values as
        // they stand at that moment.
        int count = model.getEntryRowCount("entry_type");
        for (int i = 0; i < count; i++) {
            DynamicObject parent = model.getEntryRowEntity("entry_type", i);
            if (parent == null || !pids.contains(parent.getLong("id"))) {
                continue;
            }
            BigDecimal useAmt = BigDecimal.ZERO;
            BigDecimal preAmt = BigDecimal.ZERO;
            for (int j = 0; j < count; j++) {
                DynamicObject child = model.getEntryRowEntity("entry_type", j);
                // Children are matched by a pid equal to the parent's id, so only direct children
                // count.
                if (child != null && child.getLong("pid") == parent.getLong("id")) {
                    useAmt = useAmt.add(child.getBigDecimal("t_useamt"));
                    preAmt = preAmt.add(child.getBigDecimal("t_preamt"));
                }
            }
            model.setValue("t_useamt", useAmt, i);
            model.setValue("t_preamt", preAmt, i);
            // For example, a total of 1000 with children used 300 and 200 and pre-occupied 100
            // gives used 500, pre-occupied 100 and available 400; the value may go negative.
            model.setValue("t_avaramt", parent.getBigDecimal("t_totalamt").subtract(useAmt).subtract(preAmt), i);
        }
        // The view is refreshed once, after all rows are written.
        view.updateView("entry_type");
    }

    /**
     * 组织 id，向下共享时加上全部下级组织
     */
    public static Set<Long> getAllOrgIds(DynamicObjectCollection orgs, boolean isDownShare) {
        // The selected orgs stay in the set and subordinates are appended after them; an empty
        // selection skips the platform call.
        Set<Long> orgIds = getCollIds(orgs);
        if (isDownShare && !orgIds.isEmpty()) {
            orgIds.addAll(OrgUnitServiceHelper.getAllSubordinateOrgs("08", new ArrayList<>(orgIds), true));
        }
        return orgIds;
    }

    public static DynamicObject getCreditTypeById(Long typeId) {
        // An empty id returns null without a query; only id, number, name and iscomprehensive are
        // read, so no other field is on the result.
        if (EmptyUtil.isEmpty(typeId)) {
            return null;
        }
        return QueryServiceHelper.queryOne("cfm_credittype", "id,number,name,iscomprehensive", new QFilter[]{new QFilter("id", "=", typeId)});
    }

    /**
     * 一张来源单据（可限定来源实体和来源分录）的已审核占用记录
     */
    public static DynamicObjectCollection queryCreditUses(Long srcBillId, String srcEntity, Long srcEntryId, String selectFields) {
        // Only audited records are returned; source entity and entry id narrow the match only when
        // they are non-empty.
        QFilter filter = new QFilter("sourcebillid", "=", srcBillId).and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        if (EmptyUtil.isNoEmpty(srcEntity)) {
            filter.and(new QFilter("sourcetype", "=", srcEntity));
        }
        if (EmptyUtil.isNoEmpty(srcEntryId)) {
            filter.and(new QFilter("sourcebillentryid", "=", srcEntryId));
        }
        return QueryServiceHelper.query(ENTITY_CREDITUSE, selectFields, new QFilter[]{filter});
    }

    /**
     * 实际承载占用的授信额度：额度被合并（作为后续额度的来源单据）时，沿合并链找到最新的额度
     */
    public static DynamicObject getRealCreditLimit(DynamicObject creditLimit) {
        if (creditLimit == null) {
            return null;
        }
        Long limitId = toLong(creditLimit.getPkValue());
        Set<Long> visited = new HashSet<>();
        // Each step finds an audited limit listing the current one as a source and moves to it,
        // and the visited set ends a loop. For example, 1→2→3, with nothing citing 3, loads 3.
        while (visited.add(limitId)) {
            DynamicObject next = QueryServiceHelper.queryOne(ENTITY_CREDITLIMIT, "id",
                    new QFilter[]{new QFilter("sourcebillids.fbasedataid", "=", limitId)
                            .and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()))});
            if (next == null) {
                break;
            }
            limitId = next.getLong("id");
        }
        // For a non-null input the result is loaded fresh by id even when no successor exists, so
        // the full stored object is returned rather than the one passed in.
        return BusinessDataServiceHelper.loadSingle(limitId, ENTITY_CREDITLIMIT);
    }

    /**
     * 一张业务单据在某个授信额度上的占用记录（含未审核的）
     */
    public static List<DynamicObject> getPrevCreditUseRec(String entityName, Long pkId, Long creditLimitId) {
        QFilter filter = new QFilter("sourcetype", "=", entityName).and(new QFilter("sourcebillid", "=", pkId))
                .and(new QFilter("creditlimit", "=", creditLimitId));
        // Records in every bill status are included. Arrays.asList gives a fixed-size list, so it
        // cannot grow or shrink.
        return Arrays.asList(BusinessDataServiceHelper.load(ENTITY_CREDITUSE,
                "creditlimit,credittype,org,ctrltype,amount,preamount,realamt,bizcreditamount,creditratio,creditrate,billstatus",
                new QFilter[]{filter}));
    }

    /**
     * 组织 orgId 以类别 creditTypeId（0 为不限类别）在授信额度上的可用额度（授信币种）：
     * 表头、组织共享、类别共享、交叉额度各维度的剩余额度取最小，不小于 0。
     * excludeSrcBillId 非空时不计该来源单据自身的占用（重新选择授信时原占用将被替换）。
     */
    public static BigDecimal getCreditLimitAvarAmt(DynamicObject creditLimit, Long creditTypeId, Long orgId, Long excludeSrcBillId) {
        if (creditLimit == null) {
            return BigDecimal.ZERO;
        }
        DynamicObject limit = creditLimit;
        // A passed object lacking the entry_org or entry_mult property, such as a query row, is
        // replaced by a full load.
        if (!limit.containsProperty("entry_org") || !limit.containsProperty("entry_mult")) {
            limit = BusinessDataServiceHelper.loadSingle(creditLimit.getPkValue(), ENTITY_CREDITLIMIT);
        }
        // All audited usages of this limit are read once into memory as {org, type, amount +
        // preamount}, and each dimension below sums a subset of them.
        QFilter filter = getAuditUseFilter(Collections.singleton(toLong(limit.getPkValue())));
        if (EmptyUtil.isNoEmpty(excludeSrcBillId)) {
            filter.and(new QFilter("sourcebillid", "!=", excludeSrcBillId));
        }
        List<Object[]> uses = new ArrayList<>();
        for (DynamicObject use : QueryServiceHelper.query(ENTITY_CREDITUSE, "org,credittype,amount,preamount", new QFilter[]{filter})) {
            uses.add(new Object[]{use.getLong("org"), use.getLong("credittype"), use.getBigDecimal("amount").add(use.getBigDecimal("preamount"))});
        }
        // The head total minus all usage is the starting bound, and each matching share row can
        // only lower it through min.
        BigDecimal ava = limit.getBigDecimal("totalamt").subtract(sumUse(uses, null, null));

        // 组织共享分录
        boolean isDownShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(limit.getString("orgsharetype"));
        DynamicObjectCollection orgRows = limit.getDynamicObjectCollection("entry_org");
        // This dimension applies only when an org is given and organization rows exist. The org
        // must then appear in at least one row, widened by subordinates under down-sharing, or
        // zero is returned.
        if (EmptyUtil.isNoEmpty(orgId) && EmptyUtil.isNoEmpty(orgRows)) {
            boolean found = false;
            for (DynamicObject row : orgRows) {
                Set<Long> rowOrgs = getAllOrgIds(row.getDynamicObjectCollection("o_org"), isDownShare);
                if (rowOrgs.contains(orgId)) {
                    found = true;
                    // A row's cap is its total plus its single amount, less the usage of every org
                    // in that row; several matching rows each tighten the bound.
                    BigDecimal rowLimit = row.getBigDecimal("o_totalamt").add(row.getBigDecimal("o_singleamt"));
                    ava = ava.min(rowLimit.subtract(sumUse(uses, rowOrgs, null)));
                }
            }
            if (!found) {
                return BigDecimal.ZERO;
            }
        }
        // 类别共享分录
        DynamicObjectCollection typeRows = limit.getDynamicObjectCollection("entry_type");
        // Types follow the same pattern, except that a match on the head credit type admits the
        // type without a row cap; a type found in neither place yields zero.
        if (EmptyUtil.isNoEmpty(creditTypeId) && EmptyUtil.isNoEmpty(typeRows)) {
            boolean found = false;
            for (DynamicObject row : typeRows) {
                Set<Long> rowTypes = getCollIds(row.getDynamicObjectCollection("t_credittype"));
                if (rowTypes.contains(creditTypeId)) {
                    found = true;
                    BigDecimal rowLimit = row.getBigDecimal("t_totalamt").add(row.getBigDecimal("t_singleamt"));
                    ava = ava.min(rowLimit.subtract(sumUse(uses, null, rowTypes)));
                }
            }
            DynamicObject headType = limit.getDynamicObject("credittype");
            if (!found && (headType == null || !creditTypeId.equals(toLong(headType.getPkValue())))) {
                return BigDecimal.ZERO;
            }
        }
        // 交叉额度分录
        for (DynamicObject row : limit.getDynamicObjectCollection("entry_mult")) {
            Set<Long> rowOrgs = getCollIds(row.getDynamicObjectCollection("m_org"));
            Set<Long> rowTypes = getCollIds(row.getDynamicObjectCollection("m_credittype"));
            if (rowOrgs.contains(orgId) && rowTypes.contains(creditTypeId)) {
                ava = ava.min(row.getBigDecimal("m_totalamt").subtract(sumUse(uses, rowOrgs, rowTypes)));
            }
        }
        // For example, head 1000 with 300 used gives 700, and an org row of 400 + 100 with 200
        // used by its orgs gives 300, so the answer is 300; a negative bound returns zero.
        return ava.compareTo(BigDecimal.ZERO) > 0 ? ava : BigDecimal.ZERO;
    }

    /**
     * 业务单据可选用的授信额度：已审核、未关闭、非框架，授信机构一致，
     * 组织在组织共享分录中（向下共享时上级组织在分录中亦可），类别为表头类别或在类别共享分录中，授信期间覆盖业务起始日。
     */
    public static QFilter getCreditLimitFilter(CreditLimitUseBean useBean) {
        // isframework false keeps framework limits out of this list;
        // CreditFrameworkHelper.getFrameLimitFilter selects those.
        QFilter filter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("isclose", "=", false))
                .and(new QFilter("isframework", "=", false))
                .and(new QFilter("bank", "=", useBean.getFinOrgId()));
        if (EmptyUtil.isNoEmpty(useBean.getCreditFinType())) {
            filter.and(new QFilter("banktype", "=", useBean.getCreditFinType()));
        }
        Long orgId = useBean.getOrgId();
        if (EmptyUtil.isNoEmpty(orgId)) {
            // A non-downshare limit needs the org itself in a share row, while a downshare limit
            // accepts the org or any of its superiors.
            QFilter appoint = new QFilter("orgsharetype", "!=", OrgShareTypeEnum.DOWNSHARE.getValue())
                    .and(new QFilter("entry_org.o_org.fbasedataid", "=", orgId));
            QFilter down = new QFilter("orgsharetype", "=", OrgShareTypeEnum.DOWNSHARE.getValue())
                    .and(new QFilter("entry_org.o_org.fbasedataid", "in", getSelfAndSuperiorOrgIds(orgId)));
            filter.and(appoint.or(down));
        }
        Long typeId = useBean.getCreditTypeId();
        if (EmptyUtil.isNoEmpty(typeId)) {
            filter.and(new QFilter("credittype", "=", typeId).or(new QFilter("entry_type.t_credittype.fbasedataid", "=", typeId)));
        }
        Date startDate = useBean.getStartDate();
        if (startDate != null) {
            // Both bounds are inclusive, so a start date equal to the limit's start or end date
            // still matches.
            filter.and(new QFilter("startdate", "<=", startDate)).and(new QFilter("enddate", ">=", startDate));
        }
        return filter;
    }

    /**
     * 为授信选择列表的行填充当前可用额度 curravaamt（不计当前业务单据自身的占用）
     */
    public static void fillCanUseCreditLimitAmt(CreditLimitUseBean useBean, DynamicObjectCollection dataList) {
        // Each row costs a full load plus a usage query. The bill's own id is excluded as a source
        // so its current occupation does not shrink the figure, and a limit that cannot be loaded
        // gets zero.
        for (DynamicObject row : dataList) {
            DynamicObject limit = BusinessDataServiceHelper.loadSingle(row.getPkValue(), ENTITY_CREDITLIMIT);
            row.set("curravaamt", limit == null ? BigDecimal.ZERO
                    : getCreditLimitAvarAmt(limit, useBean.getCreditTypeId(), useBean.getOrgId(), useBean.getPkId()));
        }
    }

    /**
     * 授信额度已审核占用记录的过滤条件
     */
    static QFilter getAuditUseFilter(Collection<Long> creditLimitIds) {
        // getCreditTypeAmt, getMultAmt, getCreditLimitAvarAmt and the framework and amount helpers
        // start from this filter, so their sums count audited records only.
        return new QFilter("creditlimit", "in", creditLimitIds).and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
    }

    /**
     * 组织自身及其全部上级组织
     */
    static Set<Long> getSelfAndSuperiorOrgIds(Long orgId) {
        // The order runs from the org itself upward. The walk stops at an empty parent, a missing
        // org record or an id already seen, so a cyclic chain still ends. For example, org 30
        // under 20 under 10, with 10 having no parent, gives [30, 20, 10].
        Set<Long> ids = new LinkedHashSet<>();
        Long currId = orgId;
        while (EmptyUtil.isNoEmpty(currId) && ids.add(currId)) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,parent", new QFilter[]{new QFilter("id", "=", currId)});
            currId = org == null ? null : org.getLong("parent");
        }
        return ids;
    }

    private static BigDecimal sumUse(List<Object[]> uses, Set<Long> orgIds, Set<Long> typeIds) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object[] use : uses) {
            // A null set means no restriction on that column; use[0] and use[1] hold boxed Long
            // ids, so contains compares by value.
            if ((orgIds == null || orgIds.contains(use[0])) && (typeIds == null || typeIds.contains(use[1]))) {
                sum = sum.add((BigDecimal) use[2]);
            }
        }
        return sum;
    }

    static Long toLong(Object val) {
        // Base objects reduce to their primary key and numbers to long, and anything else is
        // parsed from its string form, so null or a non-numeric value throws
        // NumberFormatException.
        if (val instanceof DynamicObject) {
            return toLong(((DynamicObject) val).getPkValue());
        }
        return val instanceof Number ? ((Number) val).longValue() : Long.valueOf(String.valueOf(val));
    }
}
