/*
 * Shows the audited credit-use records (cfm_credituse) of one credit limit, whose id arrives in
 * the form's custom parameters, and lets the user release or remove the focused record. The header
 * fields are filled from the cfm_creditlimit record. The list "billlistap" is filtered to that
 * limit and, for a framework agreement, widened to the limits that use it. A release or remove
 * click first checks the record and asks for confirmation. Only a Yes answer in confirmCallBack
 * runs releaseCreditAmount, which returns the credit in its own transaction and, for a remove,
 * first clears the credit reference on the source business bill.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditFrameworkRerunHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信使用plugin
 *
 */
public class CreditLimitUsePlugin extends AbstractFormPlugin {

    /**
     * Callback ids for the confirm box; confirmCallBack maps them to a release (false) or remove
     * (true) call of releaseCreditAmount.
     */
    private static final String CONFIRM_TBRELEASE = "CONFIRM_TBRELEASE";
    private static final String CONFIRM_TBREMOVE = "CONFIRM_TBREMOVE";

    /**
     * Fills the header and sets the list filter before the view binds data.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initfaultVal();
    }

    /**
     * setFilter also runs here, so the list is already restricted when it first loads.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
        setFilter();
    }

    /**
     * Refresh re-reads the header and the filter before reloading the list, so amounts changed
     * since the form opened show up.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
	        case "refresh" :
	            initfaultVal();
                refreshBillList();
	            break;
	        case "tbrelease" :
	    		clickRelease(CONFIRM_TBRELEASE);
	    		break;
	        case "tbremove" :
	    		clickRelease(CONFIRM_TBREMOVE);
	    		break;
            default:break;
        }
    }

    /**
     * The focused row is read again when the box closes; a No answer or any other callback id does
     * nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            switch (callBackId) {
        		case CONFIRM_TBRELEASE :
        			releaseCreditAmount(getSelectId(), false);
        			break;
        		case CONFIRM_TBREMOVE :
        			releaseCreditAmount(getSelectId(), true);
        			break;
                default:break;
            }
        }
    }

    /**
     * 点击释放额度
     * @param closeBackKey
     */
    private void clickRelease(String closeBackKey) {
    	// getSelectId has already shown a tip when no row is focused, so this only stops.
    	Object focusRowPkId = getSelectId();
		if (EmptyUtil.isEmpty(focusRowPkId)) {
			return;
		}
		DynamicObject creditUse = TmcDataServiceHelper.loadSingle(focusRowPkId, "cfm_credituse",
				"creditlimit,sourcetype,sourcebillentryid,realamt,billstatus,sourcename,sourcebillno");
		// Only audited records may be released or removed; the checks below also block
		// fixed-property limits and records sourced from cfm_use_credit.
		if (!BillStatusEnum.AUDIT.getValue().equals(creditUse.getString("billstatus"))) {
			getView().showTipNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_0.loadKDString());
			return;
		}
		// 限定额度，不允许释放
		if (CreditPropEnum.FIX.getValue().equals(creditUse.getDynamicObject("creditlimit").getString("creditprop"))) {
			getView().showTipNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_6.loadKDString());
			return;
		}
		// 来源为cfm_use_credit的使用记录，不允许释放
		if ("cfm_use_credit".equals(creditUse.getString("sourcetype"))) {
			getView().showTipNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_7.loadKDString());
			return;
		}
		// Only a release needs a real amount; a remove goes ahead without one.
		if (CONFIRM_TBRELEASE.equals(closeBackKey) && EmptyUtil.isEmpty(creditUse.getBigDecimal("realamt"))) {
			getView().showTipNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_1.loadKDString(
					creditUse.getString("sourcename"), creditUse.getString("sourcebillno")));
			return;
		}
		String billNo = creditUse.getString("sourcebillno");
		// The callback id is passed on so that confirmCallBack knows which action the user
		// confirmed.
		getView().showConfirm(CONFIRM_TBRELEASE.equals(closeBackKey) ? CreditmFormResourceEnum.CreditLimitUsePlugin_2.loadKDString(billNo) : CreditmFormResourceEnum.CreditLimitUsePlugin_8.loadKDString(billNo), MessageBoxOptions.YesNo, 
				ConfirmTypes.Default, new ConfirmCallBackListener(closeBackKey, this));
    }

	/**
	 * 执行授信释放
	 */
	private void releaseCreditAmount(Object creditUsePkId, boolean isRemove) {
		if (EmptyUtil.isEmpty(creditUsePkId)) {
			return;
		}
		// Loaded again with amount and sourcebillid, which clickRelease does not read.
		DynamicObject creditUse = TmcDataServiceHelper.loadSingle(creditUsePkId, "cfm_credituse",
				"creditlimit,sourcetype,sourcebillentryid,sourcebillid,amount,realamt,billstatus,sourcename,sourcebillno");
		ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
		param.setId(creditUse.getLong("sourcebillid"));
		param.setEntityName(creditUse.getString("sourcetype"));
		param.setPreEntityName(creditUse.getDynamicObjectType().getName());
		param.setReturnBillId(creditUse.getLong("id"));
		param.setBizBillId(creditUse.getLong("id"));
		param.setReturnTime(new Date());
		param.setReturnAmt(creditUse.getBigDecimal("realamt"));
		// A record whose amount is zero is flagged as a pre-occupation.
		param.setPreOccupy(creditUse.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0);
		// When the entry id differs from the bill id, the use belongs to one entry row, so the
		// amount is also keyed by that row; e.g. bill 100, entry 205 and realamt 50 give the map
		// {205=50}.
		if (creditUse.getLong("sourcebillid") != creditUse.getLong("sourcebillentryid")) {
			Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<Long, BigDecimal>(8);
			entryReturnAmtMap.put(creditUse.getLong("sourcebillentryid"), creditUse.getBigDecimal("realamt"));
			param.setEntryReturnAmtMap(entryReturnAmtMap);
		}
		param.setLast(true);
		
		ReturnCreditLimitInfo returnInfo = null;
		String errorMsg = CreditmFormResourceEnum.CreditLimitUsePlugin_5.loadKDString();
		try (TXHandle tx = TX.requiresNew()) {
			try {
				if (isRemove) {
					// Only a remove clears the bill's credit reference; a non-empty result is a
					// message produced before anything is saved, so returning here leaves nothing
					// to undo.
					String res = updateBizCreditProp(creditUse);
					if (EmptyUtil.isNoEmpty(res)) {
						getView().showTipNotification(res);
						return;
					}
				}
				// 调用函数执行释放
				if (BigDecimal.ZERO.compareTo(creditUse.getBigDecimal("realamt")) != 0) {
					returnInfo = CreditLimitServiceHelper.returnCreditLimit(param);
					// A refused return rolls back the cleared reference too.
					if (!returnInfo.isSuccess()) {
						tx.markRollback();
					}
				} else {
					// With a zero real amount nothing is returned and the transaction commits, so
					// a remove keeps the cleared reference; the remove success message is shown in
					// both cases.
					getView().showSuccessNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_9.loadKDString());
					return;
				}
			} catch (Exception ex) {
				// Any failure, including one in the bill save, is rolled back and reported with
				// its stack trace.
				tx.markRollback();
				errorMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
			}
		}
		// returnInfo stays null only when an exception was caught, so the stack-trace message is
		// shown; a refused return shows the service's own message instead.
		if (returnInfo != null) {
			if (returnInfo.isSuccess()) {
	        	// 释放成功-刷新列表
	            setFilter();
	            BillList useList = this.getControl("billlistap");
	            useList.refresh();
	            getView().showSuccessNotification(isRemove ? CreditmFormResourceEnum.CreditLimitUsePlugin_9.loadKDString() : CreditmFormResourceEnum.CreditLimitUsePlugin_4.loadKDString());
	            // The header amounts are reloaded because the return may have changed the limit's
	            // used and available amounts.
	            fillCreditLimitData(creditUse.getDynamicObject("creditlimit").getLong("id"));
				return;
			} else {
				errorMsg = returnInfo.getMessage();
			}
		}
		getView().showTipNotification(errorMsg);
	}
    
    /**
     * 更新业务单据授信属性-清空属性引用
     * @param creditUse
     */
    private String updateBizCreditProp(DynamicObject creditUse) {
    	// Clears the credit-limit reference on the business bill behind the use record and saves
    	// it; it returns a message when the source type has no configuration or the reference is
    	// already empty, and null otherwise, including when the bill is not found.
    	String entityName = creditUse.getString("sourcetype");
    	Long billId = creditUse.getLong("sourcebillid");
    	Long entryId = creditUse.getLong("sourcebillentryid");
    	// The use configuration of the source type names the bill's credit field ("creditprop")
    	// and, for entry-level fields, the entry ("creditentry").
    	DynamicObject config = UseCreditHelper.getUseConfigFromType(entityName);
    	if (EmptyUtil.isEmpty(config)) {
    		return CreditmFormResourceEnum.CreditLimitUsePlugin_10.loadKDString(creditUse.getString("sourcename"));
    	}
		Set<String> selFields = new HashSet<>();
    	selFields.add(config.getString("creditprop"));
		// Loan contracts and loan bills also load the loan type and the syndicate entry's limit
		// field, because syndicated loans keep the limit per bank row.
		if ("cfm_loancontractbill".equals(entityName)) {
			selFields.add("loantype");
			selFields.add("banksyndicate_entry.e_creditlimit");
		}
		if ("cfm_loanbill".equals(entityName)) {
			selFields.add("loantype");
			selFields.add("banksyndicate_entry.e_bankcreditlimit");
		}
		DynamicObject[] bizBillArr = TmcDataServiceHelper.load(entityName, selFields.stream().collect(Collectors.joining(",")), 
				new QFilter[]{new QFilter("id", "=", billId)});
		if (EmptyUtil.isEmpty(bizBillArr)) {
			return null;
		}
		DynamicObject bizBill = bizBillArr[0];
		String entryField = "";
		String limitField = config.getString("creditprop");
		// For loan type "sl" the reference sits on a syndicate entry row, under e_creditlimit for
		// contracts and e_bankcreditlimit for loan bills.
		if (("cfm_loancontractbill".equals(entityName) || "cfm_loanbill".equals(entityName)) && "sl".equals(bizBill.getString("loantype"))) {
			entryField = "banksyndicate_entry";
			limitField = "cfm_loancontractbill".equals(entityName) ? "e_creditlimit" : "e_bankcreditlimit";
		}
		if ("cfm_loanbill_bond".equals(entityName)) {
			entryField = config.getString("creditentry");
			// The configured field is a path such as "bond_entry.e_limit"; removing the entry name
			// and the dots leaves the row field "e_limit".
			limitField = limitField.replace(entryField, "").replace(".", "");
		}
		if (EmptyUtil.isNoEmpty(entryField)) {
			DynamicObjectCollection entryRows = bizBill.getDynamicObjectCollection(entryField);
			for (DynamicObject entryRow : entryRows) {
				// Only the row whose id matches the use record's entry id is cleared.
				if (entryId.longValue() == entryRow.getLong("id")) {
					// An already empty reference is reported instead of saved.
					if (EmptyUtil.isEmpty(entryRow.get(limitField))) {
			    		return CreditmFormResourceEnum.CreditLimitUsePlugin_11.loadKDString(creditUse.getString("sourcebillno"));
					}
					entryRow.set(limitField, null);
					break;
				}
			}
		} else {
			if (EmptyUtil.isEmpty(bizBill.get(limitField))) {
	    		return CreditmFormResourceEnum.CreditLimitUsePlugin_11.loadKDString(creditUse.getString("sourcebillno"));
			}
			bizBill.set(limitField, null);
		}
		// Saved inside the caller's transaction, so a later failed credit return rolls this save
		// back.
		SaveServiceHelper.save(new DynamicObject[] {bizBill});
		return null;
    }
    

    /**
     * "isrelease" must be the string "true" (in any case) for the release button to show; a
     * missing value hides it.
     */
    private void initfaultVal() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object creditLimitId = customParams.get("id");
        this.getView().setVisible(Boolean.valueOf(String.valueOf(customParams.get("isrelease"))), new String[]{"tbrelease"});
        fillCreditLimitData(creditLimitId);
        setFilter();
    }

    /**
	 * 列表过滤
	 */
    private void setFilter() {
        // The "id" parameter must hold a numeric id; a missing one fails in Long.parseLong.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object creditLimitId = customParams.get("id");
        Object isFrameWork = customParams.get("isframework");
        Set<Long> creditLimitIds = new HashSet<>();
        creditLimitIds.add(Long.parseLong(String.valueOf(creditLimitId)));
        // 已被引用的框架协议引用的单据
        if (EmptyUtil.isNoEmpty(isFrameWork)) {
        	// When "isframework" is non-empty, the id is a framework agreement, and the records of
        	// the limits tied to it are listed too.
        	Long frameWorkId = Long.valueOf(String.valueOf(creditLimitId));
			DynamicObjectCollection frameWorks = QueryServiceHelper.query("cfm_creditlimit", 
					"id,number,banktype,bank,currency,totalamt,sourcebillids.fbasedataid sourcebillids", 
					new QFilter[] {new QFilter("id", "=", frameWorkId)});
			// sourcebillids is multi-valued, so the query yields one row per linked source bill
			// and the set collects their ids.
			Set<Long> srcBillIds = frameWorks.stream().map(o -> o.getLong("sourcebillids")).collect(Collectors.toSet());
			Set<Long> allLimitIds = CreditFrameworkRerunHelper.getMergeSrcbillIds(Collections.singletonList(frameWorkId).stream().collect(Collectors.toSet()), srcBillIds);
        	// The ids from the merge helper go to getFrameWorkUse, and its result is added to the
        	// filter set.
        	creditLimitIds.addAll(CreditFrameworkHelper.getFrameWorkUse(allLimitIds, new HashSet<>(), true));
        }
    	BillList useList = this.getControl("billlistap");
        // Only audited records of the collected limits are listed.
        useList.setFilter(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
        		.and(new QFilter("creditlimit", "in", creditLimitIds)));
    }

    /**
     * Copies the limit's header values into the form; bank and currency must be set on the limit
     * because their primary keys are read directly.
     */
    private void fillCreditLimitData(Object creditLimitId) {
        DynamicObject creditLimit = TmcDataServiceHelper.loadSingle(creditLimitId, "cfm_creditlimit");
        boolean isFrameWork = creditLimit.getBoolean("isframework");
        // Framework agreements hide the used, pre-occupied and available amounts and skip filling
        // them.
        getView().setVisible(!isFrameWork, new String[]{"useamt", "preamt", "avaramt"});
        getModel().setValue("billno", creditLimit.getString("number"));
        getModel().setValue("banktype", creditLimit.getString("banktype"));
        getModel().setValue("bank", creditLimit.getDynamicObject("bank").getPkValue());
        getModel().setValue("currency", creditLimit.getDynamicObject("currency").getPkValue());
        getModel().setValue("totalamt", creditLimit.getString("totalamt"));
        if (isFrameWork) {
        	// 框架协议去除使用额度-预占额度-可用额度显示
        	return;
        }
        getModel().setValue("useamt", creditLimit.getBigDecimal("useamt"));
        getModel().setValue("preamt", creditLimit.getBigDecimal("preuseamt"));
        getModel().setValue("avaramt", creditLimit.getString("avaramt"));
        // The forex quote is optional and is cleared when absent.
        DynamicObject forexQuote = creditLimit.getDynamicObject("forexquote");
        getModel().setValue("forexquote", forexQuote == null ? null : forexQuote.getPkValue());
    }
    
    /**
	 * 	获取已选id
	 */
    private Object getSelectId() {
		// Returns the focused row's primary key, or null after telling the user to pick a row.
		BillList billSel = this.getControl("billlistap");
        Object focusRowPkId = billSel.getFocusRowPkId();
        if (EmptyUtil.isEmpty(focusRowPkId)) {
        	this.getView().showTipNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_3.loadKDString());
        	return null;
        }
        return focusRowPkId;
    }
    
	/**
	 * 	刷新单据列表
	 */
	private void refreshBillList(){
		// Reloads the list data under the filter that is already set.
		BillList useList = this.getControl("billlistap");
        useList.refreshData();
	}
}
