/*
 * Query helpers for group credit frameworks. They build filters that choose which credit types and
 * framework limits a form may offer, and walk the framework link downward to collect every limit
 * under a framework. They also total audited usage records into (used, pre-occupied) pairs keyed
 * by organization, type or both. getFrameLimitFilter chains these steps: it narrows candidates
 * with a filter, gathers each frame's descendants through getFrameWorkUse, and keeps a frame only
 * if its remaining amount covers the request.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 集团授信框架公共方法。框架额度是 isframework 为真的授信额度，下级额度以 framework 字段引用它。
 */
public class CreditFrameworkHelper {

    /**
     * 组织及其全部下级资金组织
     */
    public static List<Long> getAllSubOrgs(List<Long> orgIds) {
        // The input is copied into a new ArrayList, so the caller's own list object is not handed
        // to the platform call.
        return OrgUnitServiceHelper.getAllSubordinateOrgs("08", new ArrayList<>(orgIds), true);
    }

    /**
     * 可选授信类别：未选框架时为全部启用的类别；选了框架时为框架交叉额度中含该组织的类别，
     * 没有这样的交叉额度时为框架的类别共享分录中的类别及表头类别
     */
    public static QFilter getFrameTypeFilter(DynamicObject framework, DynamicObject org) {
        // The enabled condition applies in every case; any type restriction is added onto it.
        QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        if (framework == null) {
            return filter;
        }
        // The framework is reloaded by primary key, so its entry collections and head credittype
        // are read from the stored limit rather than from the passed object.
        DynamicObject frame = BusinessDataServiceHelper.loadSingle(framework.getPkValue(), CreditLimitHelper.ENTITY_CREDITLIMIT);
        Set<Long> typeIds = new HashSet<>();
        if (org != null) {
            Long orgId = CreditLimitHelper.toLong(org.getPkValue());
            // Every cross-limit row whose organization set contains the org contributes all of its
            // credit types, and several matching rows are unioned.
            for (DynamicObject mult : frame.getDynamicObjectCollection("entry_mult")) {
                if (CreditLimitHelper.getCollIds(mult.getDynamicObjectCollection("m_org")).contains(orgId)) {
                    typeIds.addAll(CreditLimitHelper.getCollIds(mult.getDynamicObjectCollection("m_credittype")));
                }
            }
        }
        // This fallback runs when no org was given or no cross row holds it. For example, head
        // type 5 with type rows {6,7} gives {5,6,7}.
        if (typeIds.isEmpty()) {
            typeIds.addAll(CreditLimitHelper.getMultiPorpIds(frame.getDynamicObjectCollection("entry_type"), "t_credittype"));
            DynamicObject headType = frame.getDynamicObject("credittype");
            if (headType != null) {
                typeIds.add(CreditLimitHelper.toLong(headType.getPkValue()));
            }
        }
        return filter.and(new QFilter("id", "in", typeIds));
    }

    /**
     * 分配在给定框架额度下的额度 id（加入 limitIds 并返回）；isRecursive 为真时继续取下级框架下的额度
     */
    public static Set<Long> getFrameWorkUse(Set<Long> frameWorkIds, Set<Long> limitIds, boolean isRecursive) {
        // Null or empty frame ids end the walk and hand back limitIds unchanged.
        if (EmptyUtil.isEmpty(frameWorkIds)) {
            return limitIds;
        }
        Set<Long> newIds = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(CreditLimitHelper.ENTITY_CREDITLIMIT, "id",
                new QFilter[]{new QFilter("framework", "in", frameWorkIds)})) {
            long id = row.getLong("id");
            // A row that is itself one of the frames being expanded is skipped, and an id already
            // in limitIds is neither re-added nor expanded again, so a cycle of framework links
            // still ends.
            if (!frameWorkIds.contains(id) && limitIds.add(id)) {
                newIds.add(id);
            }
        }
        // Only ids found in this round are expanded next. For example, frame 1 with child 2, whose
        // child is 3, adds {2,3} after two recursive calls. With isRecursive false, only direct
        // children are added.
        if (isRecursive && !newIds.isEmpty()) {
            getFrameWorkUse(newIds, limitIds, true);
        }
        return limitIds;
    }

    /**
     * 用信可选的框架额度：已审核未关闭的框架，授信机构类别、授信机构、币种一致，组织在框架组织共享分录中
     * （向下共享时上级组织在分录中亦可），类别为表头类别或在类别共享分录中，
     * 且可用额度（总额度减去框架及其下级额度的已用、预占）不小于占用金额
     */
    public static QFilter getFrameLimitFilter(Long orgId, DynamicObject bank, String bankType, DynamicObject creditType,
                                              Long currencyId, BigDecimal totalAmt) {
        // Audited, open framework limits in the requested currency form the base. Bank type, bank
        // and credit type narrow the result only when they are given.
        QFilter filter = new QFilter("isframework", "=", true)
                .and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()))
                .and(new QFilter("isclose", "=", false))
                .and(new QFilter("currency", "=", currencyId));
        if (EmptyUtil.isNoEmpty(bankType)) {
            filter.and(new QFilter("banktype", "=", bankType));
        }
        if (bank != null) {
            filter.and(new QFilter("bank", "=", bank.getPkValue()));
        }
        if (creditType != null) {
            filter.and(new QFilter("credittype", "=", creditType.getPkValue())
                    .or(new QFilter("entry_type.t_credittype.fbasedataid", "=", creditType.getPkValue())));
        }
        // getSelfAndSuperiorOrgIds returns the org and its ancestors, so a downshare frame whose
        // row lists an ancestor still matches. For example, org 30 under 20 under 10 matches a row
        // holding 10.
        QFilter appoint = new QFilter("orgsharetype", "!=", OrgShareTypeEnum.DOWNSHARE.getValue())
                .and(new QFilter("entry_org.o_org.fbasedataid", "=", orgId));
        QFilter down = new QFilter("orgsharetype", "=", OrgShareTypeEnum.DOWNSHARE.getValue())
                .and(new QFilter("entry_org.o_org.fbasedataid", "in", CreditLimitHelper.getSelfAndSuperiorOrgIds(orgId)));
        filter.and(appoint.or(down));

        Set<Long> frameIds = new HashSet<>();
        for (DynamicObject frame : QueryServiceHelper.query(CreditLimitHelper.ENTITY_CREDITLIMIT, "id,totalamt", new QFilter[]{filter})) {
            long frameId = frame.getLong("id");
            // An id already accepted is skipped, so repeated rows for one frame are checked only
            // once.
            if (frameIds.contains(frameId)) {
                continue;
            }
            // limitIds starts with the frame itself, and getFrameWorkUse adds every limit beneath
            // it, so usage on the frame and on all its descendants counts against the frame's
            // total.
            Set<Long> limitIds = new HashSet<>();
            limitIds.add(frameId);
            Set<Long> frameSet = new HashSet<>();
            frameSet.add(frameId);
            getFrameWorkUse(frameSet, limitIds, true);
            BigDecimal used = BigDecimal.ZERO;
            for (DynamicObject use : QueryServiceHelper.query(CreditLimitHelper.ENTITY_CREDITUSE, "amount,preamount",
                    new QFilter[]{CreditLimitHelper.getAuditUseFilter(limitIds)})) {
                // Both used and pre-occupied amounts reduce availability.
                used = used.add(use.getBigDecimal("amount")).add(use.getBigDecimal("preamount"));
            }
            // A null request counts as zero, so the frame then passes whenever its remainder is
            // not negative. For example, a total of 1000 with 600 used and 100 pre-occupied leaves
            // 300: a request of 300 passes and 301 does not.
            BigDecimal needAmt = totalAmt == null ? BigDecimal.ZERO : totalAmt;
            if (frame.getBigDecimal("totalamt").subtract(used).compareTo(needAmt) >= 0) {
                frameIds.add(frameId);
            }
        }
        // The returned filter lists only the accepted ids; the search conditions above are not
        // carried into it.
        return new QFilter("id", "in", frameIds);
    }

    /**
     * 额度的组织和类别，列：id, org, type, horg, htype, isframework, framework（无框架为 0）。
     * horg、htype 起初即额度自身的组织和类别，归属到上级框架时被替换。
     */
    public static DataSet getCreditLimitOrgtypeDs(Set<Long> creditLimitIds) {
        // The class name is passed as the query key, and no order is given, so rows come in
        // whatever order the query returns.
        return QueryServiceHelper.queryDataSet(CreditFrameworkHelper.class.getName(), CreditLimitHelper.ENTITY_CREDITLIMIT,
                "id,org,credittype type,org horg,credittype htype,isframework,framework",
                new QFilter[]{new QFilter("id", "in", creditLimitIds)}, null);
    }

    /**
     * 按某列（org 或 credittype）汇总占用记录的 (已用 amount, 预占 preamount)，该列为空的行不计
     */
    public static Map<Long, Pair<BigDecimal, BigDecimal>> getEntryAmtMap(DataSet creditUseDs, String field) {
        Map<Long, Pair<BigDecimal, BigDecimal>> amtMap = new HashMap<>();
        // Rows that share a key are accumulated through addAmt, so the map holds one pair per
        // distinct org or type.
        for (Row row : creditUseDs) {
            Long key = row.getLong(field);
            if (EmptyUtil.isNoEmpty(key)) {
                addAmt(amtMap, key, row);
            }
        }
        return amtMap;
    }

    /**
     * 按 组织#类别 汇总占用记录的 (已用, 预占)
     */
    public static Map<String, Pair<BigDecimal, BigDecimal>> getEntryMultAmtMap(DataSet creditUseDs) {
        Map<String, Pair<BigDecimal, BigDecimal>> amtMap = new HashMap<>();
        for (Row row : creditUseDs) {
            Long orgId = row.getLong("org");
            Long typeId = row.getLong("credittype");
            if (EmptyUtil.isNoEmpty(orgId) && EmptyUtil.isNoEmpty(typeId)) {
                // The key joins the two ids with '#', so org 101 and type 7 give "101#7"; lookups
                // must build the same string.
                addAmt(amtMap, orgId + "#" + typeId, row);
            }
        }
        return amtMap;
    }

    private static <K> void addAmt(Map<K, Pair<BigDecimal, BigDecimal>> amtMap, K key, Row row) {
        // A missing key starts from (0, 0), and null amount or preamount values add nothing,
        // through nvl.
        Pair<BigDecimal, BigDecimal> old = amtMap.getOrDefault(key, Pair.of(BigDecimal.ZERO, BigDecimal.ZERO));
        amtMap.put(key, Pair.of(old.getLeft().add(nvl(row.getBigDecimal("amount"))), old.getRight().add(nvl(row.getBigDecimal("preamount")))));
    }

    private static BigDecimal nvl(BigDecimal val) {
        return val == null ? BigDecimal.ZERO : val;
    }
}
