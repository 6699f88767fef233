/*
 * Keeps a filter grid on a credit use configuration form in step with the chosen business type,
 * and stores the grid's condition as JSON. When data binds, initFilterBizType points the grid at
 * the entity numbered by biztype, and then any JSON held in filtercon_tag is read back into the
 * grid. A later biztype change points the grid at the new entity with an empty condition. On save,
 * the grid's current condition is written back into filtercon_tag as JSON before the operation
 * runs.
 */
package kd.tmc.creditm.formplugin.usecredit;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditUseConfigEdit extends AbstractBasePlugIn {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The grid is pointed at its entity before the stored condition is applied, because
        // initFilterBizType sets an empty condition and would wipe a restored one if it ran
        // afterwards.
        this.initFilterBizType();
        String filter = (String)this.getModel().getValue("filtercon_tag");
        if (EmptyUtil.isNoEmpty(filter)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filter, FilterCondition.class);
            if(filterCondition != null) {
                FilterGrid filterControl = this.getView().getControl("filtergridap");
                filterControl.SetValue(filterCondition);
            }
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        switch (prop) {
            case "biztype":
                initFilterBizType();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operate = formOperate.getOperateKey();
        if ("save".equals(operate)) {
            FilterGrid filterGrid = this.getView().getControl("filtergridap");
            FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
            this.getModel().setValue("filtercon_tag", SerializationUtils.toJsonString(condition));
        }
    }

    private void initFilterBizType() {
        FilterGrid filterGrid = this.getView().getControl("filtergridap");
        DynamicObject bizType = (DynamicObject)this.getModel().getValue("biztype");
        if (EmptyUtil.isNoEmpty(bizType)) {
            String number = bizType.getString("number");
            filterGrid.setEntityNumber(number);
            // A condition built on the previous entity's fields is dropped here, so changing
            // biztype loses any filter set so far.
            filterGrid.SetValue(new FilterCondition());
            this.getView().updateView("filtergridap");
        }
    }
}
