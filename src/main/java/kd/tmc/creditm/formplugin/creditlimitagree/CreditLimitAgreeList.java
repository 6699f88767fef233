/*
 * Handles the track query action on the agreement list. After the operation succeeds with exactly
 * one agreement selected, it finds the credit limit bills linked to that agreement that are past
 * saved status and not closed. A single hit opens that bill in a new main tab. Any other count
 * opens a view-status list limited to the found ids. Both paths pass isshowtoolbarap as "no".
 */
package kd.tmc.creditm.formplugin.creditlimitagree;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

/**
 * <p>授信协议单据列表插件</p>
 */
public class CreditLimitAgreeList extends AbstractTmcDataBaseList {

    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Runs only for the trackquery key and only when the operation result reports success.
        if (StringUtils.equals(opKey, "trackquery") && result.isSuccess()){
            // 跟踪查询
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectRows = billList.getSelectedRows();
            int size = selectRows.size();
            // Zero or several selected rows give a tip and stop, since the query is keyed to one
            // agreement.
            if (size != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行操作", "CreditLimitAgreeList_0", "tmc-creditm-formplugin", new Object[0]));
                return;
            }
            // The three filters are combined, and only the id column is read because the ids alone
            // are passed to the next form.
            DynamicObjectCollection creditBills = QueryServiceHelper.query("cfm_creditlimit", "id",
                new QFilter[]{new QFilter("creditlimitagree", "=", selectRows.get(0).getPrimaryKeyValue()),
                    new QFilter("status", "!=", BillStatusEnum.SAVE.getValue()),
                    new QFilter("isclose","=","0")});
            // Zero hits also take the list branch, where the id filter then holds an empty set.
            if (creditBills.size() == 1){
                // 若只有一条则单据页面
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(creditBills.get(0).get("id"));
                showParameter.setFormId("cfm_creditlimit");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCustomParam("isshowtoolbarap", "no");
                this.getView().showForm(showParameter);
            }else {
                // 否则进入列表，且列表不显示信用操作按钮
                ListShowParameter sp = new ListShowParameter();
                // Org isolation is turned off for this list, leaving the id filter to pick its
                // rows.
                sp.setIsolationOrg(false);
                sp.setBillFormId("cfm_creditlimit");
                List<QFilter> qFilters = new ArrayList<QFilter>();
                qFilters.add(new QFilter("id", "in", creditBills.stream().map(o -> o.get("id"))
                        .collect(Collectors.toSet())));
                sp.getListFilterParameter().setQFilters(qFilters);
                sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                sp.setStatus(OperationStatus.VIEW);
                sp.setCustomParam("isshowtoolbarap", "no");
                this.getView().showForm(sp);
            }
        }
    }
}
