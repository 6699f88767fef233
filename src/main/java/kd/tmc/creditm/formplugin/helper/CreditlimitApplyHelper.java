/*
 * Static helpers for a credit limit apply form. One copies header fields from a credit limit
 * record into the form model. The other renumbers an entry into a two-level outline of parent and
 * child rows. It also clears one amount per row and enables the other, based on whether the row is
 * a child.
 */
package kd.tmc.creditm.formplugin.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditlimitApplyHelper {

    /**
     * 表头值
     */
    public static void setLimitHeadVal(IDataModel model, DynamicObject limit){
        // Reference fields are copied as objects, and text, date and boolean fields through typed
        // getters; the model gets no other change.
        model.setValue("credittype", limit.get("credittype"));
        model.setValue("contractno", limit.getString("contractno"));
        model.setValue("startdate", limit.getDate("startdate"));
        model.setValue("enddate", limit.getDate("enddate"));
        model.setValue("creditprop", limit.get("creditprop"));
        model.setValue("guartype", limit.get("guartype"));
        model.setValue("isgrouplimit", limit.getBoolean("isgrouplimit"));
        model.setValue("orgsharetype", limit.getString("orgsharetype"));
        model.setValue("guaranteeorg", limit.get("guaranteeorg"));
        model.setValue("isframework", limit.get("isframework"));
        model.setValue("framework", limit.get("framework"));
    }


    /**
     * 刷新统计编号
     */
    public static void refeshOrderNum(IDataModel model,IFormView view, String entry, String orderNum){
        // 刷新统计编号
        String applyType = (String)model.getValue("applytype");
        // Join and renewal applications skip renumbering, so their numbers and enabled cells stay
        // as they are.
        if (CreditmApplyTypeEnum.JOIN.getValue().equals(applyType) || CreditmApplyTypeEnum.RENEWAL.getValue().equals(applyType)){
            return;
        }
        // Field names depend on the entry: entry_org uses the o_ fields and any other entry name
        // uses the t_ fields.
        int size = model.getEntryRowCount(entry);
        int group = 0;
        int groupDetail = 1;
        // Example: rows P, C, C, P, C get 1, 1.1, 1.2, 2, 2.1; a child before any parent would get
        // 0.1 because group starts at 0.
        for (int index = 0; index < size; index++){

            DynamicObject entryRowEntity = model.getEntryRowEntity(entry, index);
            Long pid = entryRowEntity.getLong("pid");
            // A row counts as a child when its pid is not empty.
            boolean isChild = EmptyUtil.isNoEmpty(pid); // 是否为子分录
            if (isChild){
                model.setValue(orderNum, group + "." + groupDetail, index);
                // A child row keeps only a single amount, so its total is zeroed, and a parent row
                // has its single amount zeroed instead.
                model.setValue("entry_org".equals(entry) ? "o_totalamt" : "t_totalamt", 0,index);// 子明细
                groupDetail++;
            }else {
                model.setValue("entry_org".equals(entry) ? "o_singleamt" : "t_singleamt", 0,index);
                // Parents get a whole number and reset groupDetail, so the next child starts again
                // at .1.
                model.setValue(orderNum, ++group, index);
                groupDetail = 1;
            }
            view.updateView(orderNum, index);
            // Each row can edit only the amount not cleared above: parents their total, children
            // their single amount.
            view.setEnable(!isChild, index,"entry_org".equals(entry) ? "o_totalamt" : "t_totalamt");
            view.setEnable(isChild, index, "entry_org".equals(entry) ? "o_singleamt" : "t_singleamt");
        }
    }
}
