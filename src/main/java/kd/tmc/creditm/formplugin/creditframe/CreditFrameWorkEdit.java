/*
 * Edit-form logic for a framework credit limit bill that keeps unallocated amounts in step when
 * the header total or an entry amount is edited. After binding, it fills used, pre-occupied and
 * available amounts on the org, credit-type and combined entries and on the header. To do this it
 * gathers the limits under the framework and gives each the org and credit type of the framework
 * above it. It then sums their usage by org, by type and by org#type pair and writes the sums into
 * the matching rows. Edits that would leave less than is already allocated are reverted, and a
 * page-cache flag suppresses the change event that the revert itself raises.
 */
package kd.tmc.creditm.formplugin.creditframe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditFrameworkRerunHelper;
import kd.tmc.creditm.common.helper.CreditLimitAmtHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

import org.apache.commons.lang3.tuple.Pair;

public class CreditFrameWorkEdit extends AbstractTmcBillEdit {
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		autoCountEntryUseamt();
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Other operations pass through unchanged.
		AbstractOperate op = (AbstractOperate)args.getSource();
		String key = op.getOperateKey();
		if ("save".equals(key) || "submit".equals(key)) {
			//标识操作来自于列表单据
			op.getOption().setVariableValue("op_from_list_form", "1");
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		switch (name) {
			case "totalamt":
				this.propChgTotalAmt(e);
				break;
			case "o_singleamt":
				this.propChgSingleAmt(e, "o_notallocationamt", "o_singleamt");
				break;
			case "o_totalamt":
				this.propChgSingleAmt(e, "o_notallocationamt", "o_totalamt");
				break;
			case "t_singleamt":
				this.propChgSingleAmt(e, "t_notallocationamt", "t_singleamt");
				break;
			case "t_totalamt":
				this.propChgSingleAmt(e, "t_notallocationamt", "t_totalamt");
				break;
			case "m_totalamt":
				this.propChgSingleAmt(e, "m_notallocationamt", "m_totalamt");
				break;
			case "framework":
				// Changing the parent framework drops every org row chosen so far and leaves a
				// single blank row.
				this.getModel().deleteEntryData("entry_org");
				//增加一行空行
				this.getModel().createNewEntryRow("entry_org");
				break;
		}
	}
	
	/**
	 * 修改总额度触发重新计算剩余部分,如果修改后超过已分配总额则提示,不能输入
	 * @param e
	 */
	private void propChgTotalAmt(PropertyChangedArgs e) {
		// Only merge-new bills check the total against what is already allocated; other bills
		// accept any total. The field must hold a non-null boolean.
		boolean isMergeNew = (boolean)this.getModel().getValue("ismergenew");
		if (!isMergeNew) {
			return;
		}
		
		BigDecimal totalAmt = (BigDecimal)this.getModel().getValue("totalamt");
		BigDecimal notCalAmt = (BigDecimal)this.getModel().getValue("notallocationamt");
		ChangeData[] changeData = e.getChangeSet();
		BigDecimal oldAmt = (BigDecimal)changeData[0].getOldValue();
		// Allocated equals old total minus unallocated. With an old total of 100 and 30
		// unallocated, 70 is allocated, so a new total of 60 is rejected and 120 leaves 50
		// unallocated.
		BigDecimal calAmt = oldAmt.subtract(notCalAmt);
		if (calAmt.compareTo(totalAmt) > 0) {
			this.getView().showTipNotification(CreditmFormResourceEnum.AbstracCreditmEdit_2.loadKDString(calAmt));
			this.getModel().setValue("totalamt", oldAmt);
			// The restore above fires this handler again, which rewrites the unallocated amount, so it
			// is put back.
			this.getModel().setValue("notallocationamt", notCalAmt);
		} else {
			this.getModel().setValue("notallocationamt", totalAmt.subtract(calAmt));
		}
	}
	
	/**
	 * 修改分录额度时重新计算未分配金额,小于已分配金额则提示并还原
	 */
	private void propChgSingleAmt(PropertyChangedArgs e, String notField, String amtField) {
		//还原分录额度时再次触发的值变更不进行控制
		//是一次性的判断
		if (this.getPageCache().get("ismergenew") != null) {
			// This flag is a page-cache entry, separate from the model field of the same name;
			// removing it means only the single change raised by the revert is skipped.
			this.getPageCache().remove("ismergenew");
			return;
		}
		
		//过滤已保存的额度变更合并单据正常操作 发起变更时不进行控制
		String status = (String)this.getModel().getValue("status");
		boolean ismergeNew = (boolean)this.getModel().getValue("ismergenew");
		// Saved bills that are not merge-new skip the check; any other status, and every merge-new
		// bill, is checked.
		if (BillStatusEnum.SAVE.getValue().equals(status) && !ismergeNew) {
			return;
		}
		
		ChangeData[] changeData = e.getChangeSet();
		BigDecimal oldAmt = (BigDecimal)changeData[0].getOldValue();
		int idx = e.getChangeSet()[0].getRowIndex();
		BigDecimal notCal = (BigDecimal)this.getModel().getValue(notField, idx);
		BigDecimal newAmt = (BigDecimal)this.getModel().getValue(amtField, idx);
		// Example: an old amount of 50 with 20 unallocated means 30 is allocated; entering 25 is
		// reverted, and entering 40 sets the row's unallocated amount to 10.
		BigDecimal calAmt = oldAmt.subtract(notCal);
		if (calAmt.compareTo(newAmt) > 0) {
			String msg = CreditmFormResourceEnum.AbstracCreditmEdit_0.loadKDString(calAmt);
			if ("o_totalamt".equals(amtField) || "t_totalamt".equals(amtField)
					|| "m_totalamt".equals(amtField)) {
				msg = CreditmFormResourceEnum.AbstracCreditmEdit_1.loadKDString(calAmt);
			}
			this.getView().showTipNotification(msg);
			// The flag is set before the revert so that the nested change event is consumed by the
			// check at the top instead of recomputing the unallocated amount.
			this.getPageCache().put("ismergenew", "1");
			this.getModel().setValue(amtField, oldAmt, idx);
		} else {
			this.getModel().setValue(notField, newAmt.subtract(calAmt), idx);
		}
	}
	
	/**
	 * 根据下级额度计算得出合并单无,对信贷机构，额度品种已使用金额和已预占金额
	 */
	private void autoCountEntryUseamt() {
		String status = (String)this.getModel().getValue("status");
		boolean isDownShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(this.getModel().getValue("orgsharetype"));
		boolean isMergeNew = (boolean)this.getModel().getValue("ismergenew");
		// Amounts are only computed for audited or merge-new bills; other bills keep their stored
		// values.
		if (!BillStatusEnum.isAudit(status) && !isMergeNew) {
			return;
		}
		long frameWorkId = this.getModel().getDataEntity().getLong("id");
		DynamicObjectCollection sourceBillIds = (DynamicObjectCollection) this.getModel().getValue("sourcebillids");
		Set<Long> srcBillIds = new HashSet<>();
		// For a merge-new bill, only the first source bill is added as an extra root for the limit
		// search.
		if (isMergeNew && EmptyUtil.isNoEmpty(sourceBillIds)) {
			srcBillIds.add(sourceBillIds.get(0).getDynamicObject("fbasedataid").getLong("id"));
		}
		//查询框架额度品种及下级额度
		Set<Long> allLimitIds = CreditFrameworkRerunHelper.getMergeSrcbillIds(Collections.singletonList(frameWorkId).stream().collect(Collectors.toSet()), srcBillIds);
		//查询下级优先使用的框架额度品种
		Set<Long> creditLimitIds = CreditFrameworkHelper.getFrameWorkUse(allLimitIds, new HashSet<>(), true);
		// With no limits found, the rows are still reset: used and pre-occupied become zero, and
		// available becomes total plus single amount (total alone on combined rows). The header's
		// available amount becomes its total, floored at zero.
		if (EmptyUtil.isEmpty(creditLimitIds)) {
			this.setEntryAmt(new HashMap<>(), "entry_org", isDownShare);
			this.setEntryAmt(new HashMap<>(), "entry_type", isDownShare);
			this.setMultEntryAmt(new HashMap<>());
			// Clearing the changed flag keeps these computed values from marking the bill as
			// modified.
			this.getModel().setDataChanged(false);
			return;
		}
		
		DataSet creditLimitOrgtypeDs = CreditFrameworkHelper.getCreditLimitOrgtypeDs(creditLimitIds);
		//查出额度对应的父级额度 支持多级 
		DataSet frameToLimitDs = this.getParentLimitDs(creditLimitOrgtypeDs.copy(), creditLimitOrgtypeDs.copy().filter("framework!=0"), allLimitIds);
		//查询下级额度已使用金额和已预占金额
		DataSet creditUseDs = CreditLimitAmtHelper.getCreditUseDs(creditLimitIds, null, null);
		// Usage rows are joined by limit id to the inherited org and type, so each amount is
		// counted under the framework's org and type. The three maps then sum it by org, by credit
		// type and by org#type pair.
		creditUseDs = creditUseDs.leftJoin(frameToLimitDs).on("creditlimit", "id")
					.select(new String[] { "creditlimit", "preamount", "amount" }, new String[] { "horg org", "htype credittype" })
					.finish();
		Map<Long, Pair<BigDecimal,BigDecimal>> entryOrgAmtMap = CreditFrameworkHelper.getEntryAmtMap(creditUseDs.copy(), "org");
		Map<Long, Pair<BigDecimal,BigDecimal>> entryTypeAmtMap = CreditFrameworkHelper.getEntryAmtMap(creditUseDs.copy(), "credittype");
		Map<String, Pair<BigDecimal,BigDecimal>> entryMultAmtMap = CreditFrameworkHelper.getEntryMultAmtMap(creditUseDs);
		
		//填值
		setEntryAmt(entryOrgAmtMap, "entry_org", isDownShare);
		setEntryAmt(entryTypeAmtMap, "entry_type", isDownShare);
		setMultEntryAmt(entryMultAmtMap);
		this.getModel().setDataChanged(false);
	}
	
	private void setMultEntryAmt(Map<String, Pair<BigDecimal,BigDecimal>> entryMultAmtMap) {
		int multCount = this.getModel().getEntryRowCount("entry_mult");
		if (multCount == 0) {
			return;
		}
		
		//先置0,如果没查出下级已使用的额度也得置上
		for (int i = 0; i < multCount; i++) {
			this.getModel().setValue("m_useamt", BigDecimal.ZERO, i);
			this.getModel().setValue("m_preamt", BigDecimal.ZERO, i);
			this.getModel().setValue("m_avaramt", this.getModel().getValue("m_totalamt", i), i);
		}
		
		// Each org#type pair is added to every combined row whose org list holds the org and whose
		// type list holds the type, so one pair can count in several rows. Both key parts must
		// parse as longs.
		for (Map.Entry<String, Pair<BigDecimal,BigDecimal>> entry : entryMultAmtMap.entrySet()) {
			String[] split = entry.getKey().split("#");
			//键不是 组织#品种 的格式时不处理
			if (EmptyUtil.isEmpty(split) || split.length != 2) {
				continue;
			}
			
			long orgId = Long.parseLong(split[0]);
			long typeId = Long.parseLong(split[1]);
			for (int i = 0; i < multCount; i++) {
				DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entry_mult", i);
				Set<Long> orgIds = CreditLimitHelper.getCollIds(entryRowEntity.getDynamicObjectCollection("m_org"));
				Set<Long> typeIds = CreditLimitHelper.getCollIds(entryRowEntity.getDynamicObjectCollection("m_credittype"));
				if (orgIds.contains(orgId) && typeIds.contains(typeId)) {
					BigDecimal useAmt = entryRowEntity.getBigDecimal("m_useamt");
					BigDecimal preAmt = entryRowEntity.getBigDecimal("m_preamt");
					BigDecimal avaAmt = entryRowEntity.getBigDecimal("m_avaramt");
					this.getModel().setValue("m_useamt", useAmt.add(entry.getValue().getLeft()), i);
					this.getModel().setValue("m_preamt", preAmt.add(entry.getValue().getRight()), i);
					avaAmt = avaAmt.subtract(entry.getValue().getLeft()).subtract(entry.getValue().getRight());
					// Available drops cumulatively and is floored at zero: a total of 100 with 30
					// used and 20 pre-occupied leaves 50, and a further 40 and 20 gives -10, which
					// is stored as 0.
					this.getModel().setValue("m_avaramt", avaAmt.compareTo(BigDecimal.ZERO) > 0 ? avaAmt : BigDecimal.ZERO, i);
				}
			}
		}
	}
	
	private DataSet getParentLimitDs(DataSet creditLimitOrgtypeDs, DataSet frameDs, Set<Long> frameWorkIds) {
		// frameDs holds only rows that have a parent framework; its framework rows are walked from
		// the given root ids so that each sub-framework gets an inherited org and type.
		long frameWorkId = this.getModel().getDataEntity().getLong("id");
		//查出所有框架额度跟框架额度组织类型
		DataSet frameWorkDs = frameDs.copy().filter(String.format("isframework=(%s) and framework!=0", true));
		//查出所有框架额度跟下级框架额度组织类型
		//合并单的下级框架挂在来源框架下,从框架及其合并来源往下找
		frameWorkDs = this.getFrameWorkDs(frameWorkDs, new ArrayList<>(frameWorkIds));
		// If no sub-framework is found, the limits keep the org and type columns they came with.
		if (frameWorkDs.isEmpty()) {
			return creditLimitOrgtypeDs;
		}
		List<Long> frameIds = this.getRowDsIds(frameWorkDs);
		//合并单对应的框架额度也要处理
		frameIds.add(frameWorkId);
		//再找这些框架额度下的非框架额度
		DataSet limitDs = creditLimitOrgtypeDs.copy().filter(String.format("isframework=(%s) and framework in (%s)", false, 
				frameIds.stream().map(String::valueOf).collect(Collectors.joining(","))));
		// The inherited horg and htype values are copied into org and type and the originals are
		// dropped, so the join below reads the framework's values under those names.
		frameWorkDs = frameWorkDs.addField("horg", "org").addField("htype", "type")
				.removeFields(new String[] { "horg", "htype" });
		// Non-framework limits under the found frameworks, or under this bill's framework, take
		// the org and type of the matching framework row. Where no framework row matches, org and
		// type stay null, and the next join falls back to the limit's own horg and htype.
		limitDs = limitDs.leftJoin(frameWorkDs).on("framework", "id")
							.select(new String[] {"id", "org", "type", "isframework", "framework"})
							.finish();
		//如果没有对应的上级框架额度，直接取下级额度的组织类型
		creditLimitOrgtypeDs = creditLimitOrgtypeDs.leftJoin(limitDs).on("id", "id")
								.select(new String[] {"id", "case when org!=null then org else horg end horg",  
										"case when type!=null then type else htype end htype","isframework", "framework"})
								.finish();
		return creditLimitOrgtypeDs;
	}
	
	/**
	 * Walks the framework tree two levels per call. Third-level frameworks take their second-level
	 * parent's org and type. The walk recurses one level down (the second level becomes the first)
	 * while some frameworks still hang under ids not yet collected, so each deeper framework takes
	 * its parent's org and type, and stops as soon as a level comes back empty.
	 */
	private DataSet getFrameWorkDs(DataSet frameWorkDs, List<Long> frameWorkIds) {
		//查询下级框架额度
		DataSet twoFrameDs = frameWorkDs.copy().filter(String.format("framework in (%s)", 
				frameWorkIds .stream().map(String::valueOf).collect(Collectors.joining(","))));
		if (twoFrameDs.isEmpty()) {
			return frameWorkDs;
		}
			
		List<Long> rowDsIds = this.getRowDsIds(twoFrameDs);
		//查询下级的下级
		DataSet threeFrameDs = frameWorkDs.copy().filter(String.format("framework in (%s)", 
				rowDsIds .stream().map(String::valueOf).collect(Collectors.joining(","))));
		// With second-level but no third-level frameworks, the set is returned unchanged, so
		// second-level frameworks keep their own org and type.
		if (threeFrameDs.isEmpty()) {
			return frameWorkDs;
		}
		//所有查出来的框架额度id
		rowDsIds.addAll(frameWorkIds);
		
		//是否还有下级的下级
		DataSet fourFrameDs = frameWorkDs.copy().filter(String.format("framework not in (%s)", 
				rowDsIds .stream().map(String::valueOf).collect(Collectors.joining(","))));
		
		//下级额度组织类型
		threeFrameDs = threeFrameDs.leftJoin(twoFrameDs).on("framework", "id")
									.select(new String[] {"id", "isframework", "framework"}, new String[] {"horg org", "htype type"})
									.finish();
		
		// Third-level rows take their second-level parent's org and type as horg and htype; every
		// other row keeps its own org and type under those two names.
		frameWorkDs = frameWorkDs.leftJoin(threeFrameDs.copy()).on("id", "id")
								.select(new String[] {"id", "case when org!=null then org else horg end horg", "case when type!=null then type else htype end htype",
										"isframework", "framework"})
								.finish();
		
		// Rows whose parent lies outside every id collected so far mean the tree goes deeper; if
		// there are none, this result is final.
		if (fourFrameDs.isEmpty()) {
			return frameWorkDs;
		}
		
		// rowDsIds was extended with the root ids, so it is rebuilt from the second level alone to
		// serve as the next call's roots.
		rowDsIds = this.getRowDsIds(twoFrameDs);
		return getFrameWorkDs(frameWorkDs, rowDsIds);
	}
	
	/**
	 * Reads a copy so the caller's DataSet stays usable; ids come back in row order with
	 * duplicates kept.
	 */
	private List<Long> getRowDsIds(DataSet frameWorkDs) {
		List<Long> frameIds = new ArrayList<>();
		for ( Row frameWork : frameWorkDs.copy()) {
			frameIds.add(frameWork.getLong("id"));
		}
		
		return frameIds;
	}
	
	/**
	 * 给entry_org，entry_type 的字段赋值, 另外给合并单据上的已使用和已预占赋值
	 * @param entryAmtMap
	 * @param entry
	 * @param isDownShare
	 */
	private void setEntryAmt(Map<Long, Pair<BigDecimal,BigDecimal>> entryAmtMap, String entry, boolean isDownShare) {
		// Any entry other than entry_org takes the credit-type field set.
		String field = "entry_org".equals(entry) ? "o_org" : "t_credittype";
		String totalField = "entry_org".equals(entry) ? "o_totalamt" : "t_totalamt";
		String singleField = "entry_org".equals(entry) ? "o_singleamt"  : "t_singleamt";
		String useField = "entry_org".equals(entry) ? "o_useamt" : "t_useamt";
		String preField = "entry_org".equals(entry) ? "o_preamt" : "t_preamt";
		String avaField = "entry_org".equals(entry) ? "o_avaramt" : "t_avaramt";
		int entryRowCount = this.getModel().getEntryRowCount(entry);
		//先置0,如果没查出下级已使用的额度也得置上
		for (int i = 0; i < entryRowCount; i++) {
			this.getModel().setValue(useField, BigDecimal.ZERO, i);
			this.getModel().setValue(preField, BigDecimal.ZERO, i);
		}
		// Each row's used and pre-occupied amounts are sums over every org or type selected in it.
		// Available is total plus single amount minus both, floored at zero; for example, 100 + 20
		// - 50 - 10 = 60.
		for (int i = 0; i < entryRowCount; i++) {
			DynamicObjectCollection vals = (DynamicObjectCollection) this.getModel().getValue(field, i);
			Pair<BigDecimal,BigDecimal> entryAmount = this.getEntryAmount(vals, entryAmtMap, entry, isDownShare);
			this.getModel().setValue(useField, ((BigDecimal)this.getModel().getValue(useField, i)).add(entryAmount.getLeft()), i);
			this.getModel().setValue(preField, ((BigDecimal)this.getModel().getValue(preField, i)).add(entryAmount.getRight()), i);
			BigDecimal totalAmt = (BigDecimal)this.getModel().getValue(totalField, i);
			BigDecimal singleAmt = (BigDecimal)this.getModel().getValue(singleField, i);
			BigDecimal avaAmt = totalAmt.add(singleAmt).subtract(entryAmount.getLeft()).subtract(entryAmount.getRight());
			this.getModel().setValue(avaField, avaAmt.compareTo(BigDecimal.ZERO) > 0 ? avaAmt : BigDecimal.ZERO, i);
		}
		//更新单据头上的已使用金额和已预占金额
		if ("entry_org".equals(entry)) {
			// The header sums every map value, not only those matched to rows, and its available
			// amount uses the header total alone: a total of 500 with 120 used and 30 pre-occupied
			// gives 350.
			BigDecimal useAmt = entryAmtMap.values().stream().map(o -> o.getLeft()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			BigDecimal preAmt = entryAmtMap.values().stream().map(o -> o.getRight()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
			this.getModel().setValue("useamt", useAmt);
			this.getModel().setValue("preuseamt", preAmt);
			BigDecimal totalAmt = (BigDecimal)this.getModel().getValue("totalamt");
			BigDecimal avaAmt = totalAmt.subtract(useAmt).subtract(preAmt);
			this.getModel().setValue("avaramt", avaAmt.compareTo(BigDecimal.ZERO) > 0 ? avaAmt : BigDecimal.ZERO);
		}
	}
	
	private Pair<BigDecimal,BigDecimal> getEntryAmount(DynamicObjectCollection vals, Map<Long, Pair<BigDecimal,BigDecimal>> map, String entry, boolean isDownShare) {
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal preAmount = BigDecimal.ZERO;
		// Selected items missing from the map add nothing; the down-share lookup applies only to
		// the org entry.
		for (DynamicObject val : vals) {
			Pair<BigDecimal,BigDecimal> amtPair = this.getAmountPair(map, val.getDynamicObject("fbasedataid").getLong("id"), 
					"entry_org".equals(entry) && isDownShare);
			if (amtPair == null) {
				continue;
			}
			amount = amount.add(amtPair.getLeft());
			preAmount = preAmount.add(amtPair.getRight());
		}
		return Pair.of(amount, preAmount);
	}
	
	private Pair<BigDecimal,BigDecimal> getAmountPair(Map<Long, Pair<BigDecimal,BigDecimal>> map, long baseDataId, boolean isDownShare) {
		// Without down-share this is a plain lookup that may return null; with down-share it
		// starts at zero and never returns null.
		Pair<BigDecimal,BigDecimal> resAmount = Pair.of(BigDecimal.ZERO, BigDecimal.ZERO);
		if (isDownShare) {
			for (Map.Entry<Long, Pair<BigDecimal,BigDecimal>> amtEntry : map.entrySet()) {
				// Down-share adds the usage of every map org for which baseDataId is reported as parent
				// in org view "08".
				if (OrgUnitServiceHelper.isParentOrg("08", baseDataId, amtEntry.getKey())) {
					Pair<BigDecimal,BigDecimal> amtPair = amtEntry.getValue();
					resAmount = Pair.of(resAmount.getLeft().add(amtPair.getLeft()), resAmount.getRight().add(amtPair.getRight()));
				}
			}
			return resAmount;
		} else {
			return map.get(baseDataId);
		}
	}
	
}
