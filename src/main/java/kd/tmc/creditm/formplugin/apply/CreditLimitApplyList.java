/*
 * List plugin for credit-limit applications. After a successful "tracdown" operation on a selected
 * row, it opens the linked credit limit read-only in a new main tab.
 */
package kd.tmc.creditm.formplugin.apply;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 授信申请单列表
 *
 */
public class CreditLimitApplyList extends AbstractTmcListPlugin {


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult	operationResult = args.getOperationResult(); // 获取操作结果
		// A missing or failed result opens nothing.
		if (operationResult == null || !operationResult.isSuccess()) {
			return;
		}
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		case "tracdown":
			Long selectedId = getSelectedId();
			if (selectedId != null) {
				this.showTracDownBills(selectedId);
			}
			break;
		}

	}
	
	/**
	 * 查下查询下推单据
	 */
	private void showTracDownBills(Long billId) {
		DynamicObject apply = QueryServiceHelper.queryOne("creditm_apply", "id,applytype,isframework,creditlimit", 
							new QFilter[] {new QFilter("id","=",billId)});
		// Framework applications open in the framework form and the rest in the credit-limit form.
		String entityName = apply.getBoolean("isframework") ? "creditm_limit_framework" : "cfm_creditlimit";
		Long limitId = apply.getLong("creditlimit");
		//新增类型按来源单据查找生成的授信额度
		if (CreditmApplyTypeEnum.ADD.getValue().equals(apply.getString("applytype"))) {
			DynamicObject creditLimit = QueryServiceHelper.queryOne("cfm_creditlimit", "id", 
					new QFilter[] {new QFilter("sourcebillids.fbasedataid","=",apply.getLong("id"))});
			if (EmptyUtil.isNoEmpty(creditLimit)) {
				limitId = creditLimit.getLong("id");
			}
		}
		// When no limit id is found, only a tip notification is shown.
		if (EmptyUtil.isEmpty(limitId)) {
			this.getView().showTipNotification(CreditmFormResourceEnum.CreditLimitApplyList_0.loadKDString());
			return;
		}
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setFormId(entityName);
		parameter.setPkId(limitId);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(parameter);
	}
	
}
