/*
 * Shows in a bill list the audited credit limits that draw on the framework credit limit whose id
 * arrives as the custom form parameter "id", and copies that framework's number, bank, currency
 * and total into the header. Binding, the refresh toolbar button and a change of "isdirect" all
 * run the same reload. The reload resolves the framework and its source bills into limit ids,
 * stores them comma-joined in the page cache, filters the list and refreshes it. Listener
 * registration reads that cache back so the list keeps its filter on later requests, and clicking
 * a row's number opens that limit read-only in a new tab.
 */
package kd.tmc.creditm.formplugin.creditframe;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditFrameworkRerunHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditFrameWorkAllocationEdit extends AbstractFormPlugin implements HyperLinkClickListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		BillList list = this.getControl("billlistap");
		list.addHyperClickListener(this);
		//列表显示的额度
		String filter = this.getPageCache().get("filter");
		if (filter != null) {
			// An empty cache (no allocated limit) keeps the list empty. Each other comma-separated
			// piece must parse as a long, or this throws NumberFormatException.
			this.setFilter(Arrays.stream(filter.split(",")).filter(EmptyUtil::isNoEmpty).map(Long::new).collect(Collectors.toSet()));
		}
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		initfaultVal();
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case "tb_fresh":
			initfaultVal();
			break;

		default:
			break;
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("isdirect".equals(name)) {
			this.initfaultVal();
		}
	}


	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		// Only the number column reacts; the focused row's framework flag picks the framework form
		// or the plain credit limit form.
		if ("number".equals(fieldName)) {
			BillList billSel = this.getControl("billlistap");
			Object limitId = billSel.getFocusRowPkId();
			DynamicObject limit = QueryServiceHelper.queryOne("cfm_creditlimit", "id,isframework", new QFilter[]{ new QFilter("id","=",limitId) });
			BaseShowParameter parameter = new BaseShowParameter();
			parameter.setFormId(limit.getBoolean("isframework") ? "creditm_limit_framework" : "cfm_creditlimit");
			parameter.setPkId(limit.getLong("id"));
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			parameter.setStatus(OperationStatus.VIEW);
			this.getView().showForm(parameter);
			
		}
	}
	
	private void initfaultVal() {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		//框架额度id
		Object frameWorkId = customParams.get("id");
		// Without a framework id, the header fields and the list filter are left as they are.
		if (EmptyUtil.isEmpty(frameWorkId)) {
			return;
		}
		//框架额度
		DynamicObjectCollection frameWorks = QueryServiceHelper.query("cfm_creditlimit", 
				"id,number,banktype,bank,currency,totalamt,"
				+ "sourcebillids.fbasedataid sourcebillids", new QFilter[] {new QFilter("id", "=", frameWorkId)});
		if (EmptyUtil.isEmpty(frameWorks)) {
			return;
		}
		
		// Selecting the multi-value sourcebillids field returns one row per source bill, so the
		// header comes from the first row while source ids are gathered from every row.
		DynamicObject frameWork = frameWorks.get(0);
		this.getModel().setValue("billno", frameWork.getString("number"));
		this.getModel().setValue("banktype", frameWork.getString("banktype"));
		this.getModel().setValue("bank", frameWork.get("bank"));
		this.getModel().setValue("currency", frameWork.get("currency"));
		this.getModel().setValue("totalamt", frameWork.get("totalamt"));
		
		Set<Long> srcBillIds = frameWorks.stream().map(o -> o.getLong("sourcebillids")).collect(Collectors.toSet());
		// The framework's own id and its source bill ids form the root set for the search. The
		// negated "isdirect" value is passed on, so that field must hold a non-null Boolean or the
		// unboxing throws.
		Set<Long> allLimitIds = CreditFrameworkRerunHelper.getMergeSrcbillIds(Collections.singletonList(frameWork.getLong("id")).stream().collect(Collectors.toSet()), srcBillIds);
		//分配不直接使用下级额度品种
		Set<Long> creditLimitIds = CreditFrameworkHelper.getFrameWorkUse(allLimitIds, new HashSet<>(), !(Boolean)this.getModel().getValue("isdirect"));
		// Writing the cache is what lets registerListener rebuild this same filter later; an empty
		// set is stored as an empty string.
		this.getPageCache().put("filter", creditLimitIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
		
		this.setFilter(creditLimitIds);
		BillList useList = this.getControl("billlistap");
		useList.refreshData();
	}
	
	private void setFilter(Set<Long> creditLimitIds) {
		// Only sets the filter; the caller decides whether to refresh the list.
		BillList useList = this.getControl("billlistap");
		//查询下级已审核的额度
		useList.setFilter(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
					.and(new QFilter("id", "in", creditLimitIds)));
	}

}
