/*
 * Form plugin for a credit-limit application bill. It filters the guarantee-org and credit-limit
 * pickers, and it reacts to field changes: a new apply type resets the form, and choosing a credit
 * limit fills the header and rebuilds the org entry. It also switches field visibility and
 * required fields by apply type. setEmptyOrDefByType stores the chosen type in the page cache, and
 * afterBindData writes it back after each bind. changeCreditLimit clears entry_org and then lets
 * controlEntry rebuild it, so the order of those two calls matters.
 */
package kd.tmc.creditm.formplugin.apply;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.formplugin.common.AbstracCreditmEdit;
import kd.tmc.creditm.formplugin.helper.CreditlimitApplyHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信申请单
 */
public class CreditLimitApplyEdit extends AbstracCreditmEdit implements BeforeF7SelectListener, TabSelectListener {

	@Override
	public void registerListener(EventObject e) {
		// Only the two basedata fields and the tabap tab registered here reach beforeF7Select and
		// tabSelected below.
		super.registerListener(e);
		BasedataEdit guaranteeOrgF7 = this.getControl("guaranteeorg");
		guaranteeOrgF7.addBeforeF7SelectListener(this);
		BasedataEdit creditLimitF7 = this.getControl("creditlimit");
		creditLimitF7.addBeforeF7SelectListener(this);
		Tab tab = this.getView().getControl("tabap");
		tab.addTabSelectListener(this);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);
		// F7 fields other than these two get only the superclass handling.
		String key = evt.getProperty().getName();
		switch (key) {
		case "guaranteeorg":
			this.guaranteeOrgF7(evt);
			break;
		case "creditlimit":
			this.creditlimitF7(evt);
			break;
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The cached value is the type saved by setEmptyOrDefByType; registerMustInput then
		// recomputes visibility and required fields for whatever type is now on the model.
		String applyType = this.getPageCache().get("applytype");
		if (EmptyUtil.isNoEmpty(applyType)) {
			this.getModel().setValue("applytype", applyType);
		}
		
		this.registerMustInput();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getView().setVisible(true, "o_totalamt");
	}
	
	@Override
	public void tabSelected(TabSelectEvent event) {
		String subTabKey = event.getTabKey();
		// The insert button is first shown for every tab, so leaving tabentry_mult makes it
		// visible again.
		this.getView().setVisible(Boolean.TRUE, new String[] {"insertrow"});
		if ("tabentry_mult".equals(subTabKey)) {
			this.getView().setVisible(Boolean.FALSE, new String[] {"insertrow"});
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String prop = e.getProperty().getName();
		switch (prop) {
		case "applytype":
			this.setEmptyOrDefByType();
			break;
		case "creditlimit":
			this.changeCreditLimit();
			break;
		// The limit picker filters on bank and currency, so a change to either clears the chosen
		// limit, which also reaches changeCreditLimit and empties entry_org.
		case "bank":
		case "currency":
			this.getModel().setValue("creditlimit", null);
			break;
		case "isframework":
			 // Checking the framework box forces isgrouplimit on; unchecking it leaves
			 // isgrouplimit as it is.
			 boolean isFrame = (boolean)this.getModel().getValue("isframework");
			 if (isFrame) {
				 this.getModel().setValue("isgrouplimit", true);
			 }
			 break;
		}
	}
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		if (EmptyUtil.isNoEmpty(e.getRowDataEntities())) {
			String key = e.getEntryProp().getName();
			// Only the first added row's index is used, and only add and change types fill its
			// amounts.
			int insertRow = e.getRowDataEntities()[0].getRowIndex();
			String applyType = (String)this.getModel().getValue("applytype");
			if (CreditmApplyTypeEnum.isAddChange(applyType)) {
				if ("entry_org".equals(key)) {
					this.setSingleAmt("entry_org", insertRow, "o_totalamt", "o_singleamt");
				}
				if ("entry_type".equals(key)) {
					this.setSingleAmt("entry_type", insertRow, "t_totalamt", "t_singleamt");
				}
			}
		}
	}
	
	
	/**
	 * 选择授信额度后带出表头值，并按申请类型初始化组织分录
	 */
	private void changeCreditLimit() {
		DynamicObject limit = (DynamicObject)this.getModel().getValue("creditlimit");
		// entry_org is cleared even when the limit was emptied, so an empty limit leaves the org
		// entry with no rows.
		this.getModel().beginInit();
		this.getModel().deleteEntryData("entry_org");
		if (EmptyUtil.isNoEmpty(limit)) {
			CreditlimitApplyHelper.setLimitHeadVal(this.getModel(), limit);
			this.controlEntry();//入围&调改
			this.getView().setEnable(Boolean.TRUE, new String[] {"o_singleamt"});
			this.getView().updateView("fs_baseinfo");
		}
		this.getView().updateView("entry_org");
		this.getModel().endInit();
	}
	
	private void controlEntry() {
		String applyType = (String)this.getModel().getValue("applytype");
		// Change type keeps entry_org empty; join adds one row for the bill's org; adjust copies
		// rows from the stored limit.
		if (CreditmApplyTypeEnum.isChange(applyType)) {
			return;
		}
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		this.getView().setEnable(Boolean.TRUE, new String[] {"entry_org"});
		this.getView().setVisible(false, new String[] {"o_singleamt","o_totalamt"});
		if (CreditmApplyTypeEnum.JOIN.getValue().equals(applyType)) {//入围默认把用信公司带出来
			int newEntryRow = this.getModel().createNewEntryRow("entry_org");
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),"o_orgtext", org.getString("name"), newEntryRow);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "o_org",new Object[]{org.getPkValue()}, newEntryRow);
			this.getView().setEnable(Boolean.TRUE,newEntryRow, new String[] {"o_totalamt"});
			this.getView().setVisible(true, new String[] {"o_totalamt"});
			this.getView().updateView("entry_org");
		} else if (CreditmApplyTypeEnum.ADJUST.getValue().equals(applyType)) { //调改明细数据带入到主页面来
			DynamicObject limit = (DynamicObject)this.getModel().getValue("creditlimit");
			// The limit is reloaded in full so its org entries with their multi-org values are
			// available.
			limit = TmcDataServiceHelper.loadSingle(limit.getPkValue(),"cfm_creditlimit");
			DynamicObjectCollection orgEntrys = limit.getDynamicObjectCollection("entry_org");
			Iterator<DynamicObject> orgIters = orgEntrys.iterator();
			while (orgIters.hasNext()) {
				DynamicObject orgEntry = orgIters.next();
				DynamicObjectCollection orgColls = orgEntry.getDynamicObjectCollection("o_org");
				Set<Object> orgs = orgColls.stream().map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
				// Rows are dropped from the loaded copy only, to keep just the allocations that
				// include the bill's org.
				if (!orgs.contains(org.getPkValue())) {//清除不属于该组织的其他行的分配额度
					orgIters.remove();
				}
			}
			//找出来单独使用的行
			DynamicObject pEntry = orgEntrys.stream().filter(o -> {
				// A row with a positive total counts as a standalone allocation; only the first
				// such row is used.
				return o.getBigDecimal("o_totalamt").compareTo(BigDecimal.ZERO) > 0;
			}).findFirst().orElse(null);
			if (EmptyUtil.isNoEmpty(pEntry)) {
				DynamicObjectCollection pOrgColls = pEntry.getDynamicObjectCollection("o_org");
				if (pOrgColls.size() == 1) {//嵌套子行的单独行，不需要放到主页面
					int newEntryRow = this.getModel().createNewEntryRow("entry_org");
					// The row copied is the first zero-total row, falling back to pEntry; its old
					// and new totals are single plus total, e.g. single 0 and total 500 give 500.
					DynamicObject dEntry = orgEntrys.stream().filter(o ->  o.getBigDecimal("o_totalamt").compareTo(BigDecimal.ZERO) == 0 ).findFirst().orElse(pEntry);
					DynamicObjectCollection dOrgColls = dEntry.getDynamicObjectCollection("o_org");
					this.getModel().setValue("o_org",dOrgColls.stream().map(o -> o.getDynamicObject("fbasedataid").getPkValue()).toArray(),newEntryRow);
					this.getModel().setValue("o_orgtext", CreditLimitHelper.getMultCollectName(dOrgColls),newEntryRow);
					this.getModel().setValue("o_oldsingleamt", dEntry.getBigDecimal("o_singleamt").add(dEntry.getBigDecimal("o_totalamt")),newEntryRow);
					this.getModel().setValue("o_totalamt", dEntry.getBigDecimal("o_singleamt").add(dEntry.getBigDecimal("o_totalamt")),newEntryRow);
					this.getView().setVisible(true, new String[] {"o_totalamt"});
					this.getView().setEnable(Boolean.FALSE, newEntryRow, new String[] {"o_orgtext"});
					this.getView().updateView("entry_org");
				}
			}
			// 非单独使用的行，按父子结构带出
			if (this.getModel().getEntryRowCount("entry_org") > 0) {
				return;
			}
			int parentIdx = 0;
			for (DynamicObject orgEntry : orgEntrys) {//父子结构的行，第一个是主，第2,3,4，...是子
				int rowIdx = 0;
				BigDecimal totalAmt = orgEntry.getBigDecimal("o_totalamt");
				// A row whose total passes isNoEmpty becomes a new parent row; every other row is
				// inserted under the latest parent, so the parents and children keep their stored
				// order.
				if (EmptyUtil.isNoEmpty(totalAmt)) {
					parentIdx = this.getModel().createNewEntryRow("entry_org");
					rowIdx = parentIdx;
					// Parent rows cannot edit their org text or single amount.
					this.getView().setEnable(Boolean.FALSE,rowIdx, new String[] {"o_orgtext","o_singleamt"});
				} else {
					rowIdx = this.getModel().insertEntryRow("entry_org", parentIdx);
				}
				DynamicObjectCollection orgColls = orgEntry.getDynamicObjectCollection("o_org");
				this.getModel().setValue("o_org",orgColls.stream().map(o -> o.getDynamicObject("fbasedataid").getPkValue()).toArray(),rowIdx);
				this.getModel().setValue("o_orgtext", CreditLimitHelper.getMultCollectName(orgColls),rowIdx);
				this.getModel().setValue("o_totalamt", totalAmt,rowIdx);
				this.getModel().setValue("o_oldsingleamt", orgEntry.getBigDecimal("o_singleamt"),rowIdx);
				this.getModel().setValue("o_singleamt",orgEntry.getBigDecimal("o_singleamt"),rowIdx);
				this.getView().setEnable(Boolean.FALSE, rowIdx, new String[] {"o_orgtext","o_totalamt"});
				this.getView().setVisible(true, new String[] {"o_totalamt","o_singleamt"});
			}
			TreeEntryGrid treeEntry = this.getView().getControl("entry_org");
			// Only the first parent row is expanded.
			treeEntry.expand(new int[]{0});
			this.getView().updateView("entry_org");
		}
	}

	@Override
	protected void refeshOrderNum(String entry,String orderNum) {
		CreditlimitApplyHelper.refeshOrderNum(this.getModel(),this.getView(),entry,orderNum);
	}

	@Override
	protected void checkSingelAmt(String entry, String totalField, String singleField,
			String useField, String preField, String avaField) {
		String type = (String)this.getModel().getValue("applytype");
		// Only add and change types cap the single amount: with a parent total of 1000 and a
		// single of 1200, the single is set back to 1000. It is written without a change event, so
		// this check does not run again. A null value on either side skips the cap.
		if (CreditmApplyTypeEnum.isAddChange(type)) {//某些类型不控制，比如调改金额可以随意变动
			int parentIdx = this.getSelectMainRowIndex(entry);
			int currIdx = this.getSelectedRowIndex(entry);
			BigDecimal totalParentAmt = (BigDecimal)this.getModel().getValue(totalField,parentIdx);
			BigDecimal singleAmt = (BigDecimal)this.getModel().getValue(singleField,currIdx);
			if (singleAmt != null && totalParentAmt != null && singleAmt.compareTo(totalParentAmt) > 0) {
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(),this.getModel(),singleField,totalParentAmt, currIdx);
			}
		}
	}

	/**
	 * 按不同类型组织相应的值
	 */
	private void setEmptyOrDefByType() {
		String applyType = (String)this.getModel().getValue("applytype");
		// Any type change resets the amounts, the contract number, the limit and all three
		// entries. Clearing creditlimit also reruns changeCreditLimit.
		this.getModel().setValue("totalamt", 0);//清空总分配值
		this.getModel().setValue("contractno", "");
		this.getModel().setValue("creditlimit", null);
		this.getModel().deleteEntryData("entry_org");
		this.getModel().deleteEntryData("entry_type");
		this.getModel().deleteEntryData("entry_mult");
		if (CreditmApplyTypeEnum.ADD.getValue().equals(applyType)) {
			//重特殊处理：开始时间默认系统日期；类型默认为循环；是否框架协议默认不勾选；
			this.getModel().setValue("startdate", DateUtils.getCurrentDate());
			// Add type also gets default org and type rows from the superclass helpers.
			this.getModel().setValue("creditprop", CreditPropEnum.CIRCLE.getValue());
			this.getModel().setValue("isframework", false);
			this.getModel().setValue("framework",null);

			this.setDetaultOrgEntry();
			this.setDefaultTypeEntry();
		}
		// Join type hides the single-amount column.
		this.getView().setVisible(!CreditmApplyTypeEnum.JOIN.getValue().equals(applyType), "o_singleamt");

		// Every type but renewal switches to the org entry tab.
		if (!CreditmApplyTypeEnum.RENEWAL.getValue().equals(applyType)) {
			Tab tab = this.getView().getControl("tabap");
			tab.activeTab("tabentry_org");
		}

		this.registerMustInput();
		// Caching the type lets afterBindData restore it after the page is rebound.
		this.getPageCache().put("applytype", applyType);
	}
	
	/**
	 *  必录设置
	 */
	private void registerMustInput() {
		// Total amount and credit type are required for add and change types. A credit limit is
		// required for every type except add, the renewal end date only for renewal, and org text
		// for every type except renewal.
		String applyType = (String)this.getModel().getValue("applytype");
		this.getView().setVisible(!CreditmApplyTypeEnum.JOIN.getValue().equals(applyType), "o_singleamt");
		TmcViewInputHelper.registerMustInput(this.getView(),CreditmApplyTypeEnum.isAddChange(applyType), new String [] {"totalamt","t_credittypetext"});
		TmcViewInputHelper.registerMustInput(this.getView(),!CreditmApplyTypeEnum.isAdd(applyType),new String [] {"creditlimit"});
		TmcViewInputHelper.registerMustInput(this.getView(),CreditmApplyTypeEnum.RENEWAL.getValue().equals(applyType),new String [] {"renewalenddate"});
		TmcViewInputHelper.registerMustInput(this.getView(),!CreditmApplyTypeEnum.RENEWAL.getValue().equals(applyType),new String [] {"o_orgtext"});
	}
	
	/**
	 * 担保组织过滤
	 * @param evt
	 */
	private void guaranteeOrgF7 (BeforeF7SelectEvent evt) {
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		// With no org selected the guarantee-org list is left unfiltered; otherwise the bill's own
		// org is excluded.
		if (EmptyUtil.isNoEmpty(org)) {
			ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
			parameter.getListFilterParameter().getQFilters().add(new QFilter("id","!=",org.getPkValue()));
		}
	}

	private QFilter getCustomFilter(DynamicObject org,QFilter baseFilter) {
		String applyType = (String)this.getModel().getValue("applytype");
		// Every type sees only audited, unclosed limits. Add type adds no further condition.
		QFilter filter = baseFilter.and("status","=",BillStatusEnum.AUDIT.getValue()).and("isclose","=","0");
		// Join type lists group limits and then excludes those whose org entry already contains
		// this org, so the list holds only limits the org has not yet joined.
		if (CreditmApplyTypeEnum.isJoin(applyType)) {//入围：交叉筛选出满足条件的，带出来给其使用
			filter.and(new QFilter("isgrouplimit","=",true));
			DynamicObjectCollection limits = QueryServiceHelper.query("cfm_creditlimit", "id",new QFilter[] {filter,
					new QFilter("entry_org.o_org.fbasedataid","=",org.getPkValue())});
			Object [] limitIds = limits.stream().map(d -> d.get("id")).toArray();
			filter.and(new QFilter("id", "not in",limitIds));
		} else if (CreditmApplyTypeEnum.isRenewal(applyType)) {
			// Renewal accepts limits owned by the org or shared with it through the org entry.
			filter.and(new QFilter("org","=",org.getPkValue()).or(new QFilter("entry_org.o_org.fbasedataid","=",org.getPkValue())));
		} else if (CreditmApplyTypeEnum.isAdjust(applyType)) {
			filter.and(new QFilter("entry_org.o_org.fbasedataid","=",org.getPkValue()));
		} else if (CreditmApplyTypeEnum.isChange(applyType)) {
			filter.and("isframework","=",false).and("org","=",org.getPkValue());
		}
		
		return filter;
	}
	
	/**
	 * 授信额度过滤
	 * @param evt
	 */
	private void creditlimitF7(BeforeF7SelectEvent evt) {
		ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter().getShowParameter();
		// Without org, bank and currency the picker is cancelled, so the getPkValue calls below
		// always get filled values.
		boolean checkRes = TmcViewInputHelper.checkMustInput(this.getView(),this.getModel(),false,new String[] {"org","bank","currency"});
		if (!checkRes) {
			evt.setCancel(true);
			return ;
		}
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		DynamicObject bank = (DynamicObject)this.getModel().getValue("bank");
		DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
		QFilter filter = new QFilter("currency","=",currency.getPkValue());
		filter.and(this.getBankFilter(bank));
		//其他字段的过滤，有的满足不一样，分离代码达到复用
		QFilter paramFilter = this.getCustomFilter(org,filter);
		// The limit list opens in bos_listf7 with the isframework custom parameter set to true.
		parameter.setFormId("bos_listf7");
		parameter.setCustomParam("isframework",true);
		parameter.getListFilterParameter().getQFilters().add(paramFilter);
	}

	/**
	 * 获取银行过滤
	 * @param bank
	 * @return
	 */
	private QFilter getBankFilter(DynamicObject bank) {
		String bankType = (String)this.getModel().getValue("banktype");
		// For a financial-org bank type whose org type is "0" (a bank), limits are matched by bank
		// category, with 0L used when the category is null; any other case matches the exact bank.
		if (CreditFinTypeEnum.FINORG.getValue().equals(bankType)) {
			DynamicObject finorg = TmcDataServiceHelper.loadSingleFromCache(bank.getPkValue(),"bd_finorginfo","finorgtype,bank_cate");
			boolean isBank = "0".equals(finorg.getDynamicObject("finorgtype").get("type"));//金融机构为银行
			if (isBank) {//银行
				DynamicObject bankCate = finorg.getDynamicObject("bank_cate");
				return new QFilter("bank.bank_cate","=",bankCate != null ? bankCate.getPkValue() : 0L);
			}
		}
		return new QFilter("bank","=",bank.getPkValue());
	}


	@Override
	protected boolean isCreditLimtBill() {
		// Always false for this form.
		return false;
	}
}
