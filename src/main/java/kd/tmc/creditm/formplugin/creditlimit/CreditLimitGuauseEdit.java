/*
 * Edit-form plugin that controls how the gcontract base-data field links guarantee contracts. It
 * registers itself as both the F7 select listener and the view-detail consumer of that field, so
 * picking a contract runs beforeF7Select and viewing one runs accept. The F7 pick and the
 * guanewentry operation both rely on checkGuaWay, which reads guartype from the model. The pick
 * also gets a filter on the record's org. afterBindData marks four guarantee fields as required.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditLimitGuauseEdit extends AbstractBasePlugIn implements BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent> {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The plugin instance is passed twice because it implements both listener interfaces,
        // which ties beforeF7Select and accept to this one field.
        BasedataEdit gContract = this.getView().getControl("gcontract");
        gContract.addBeforeF7SelectListener(this);
        gContract.addBeforeF7ViewDetailListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 必录字段
        TmcViewInputHelper.registerMustInput(this.getView(), true, new String[]{"gcontract", "gamount", "gratio", "gexchrate"});
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent evt) {
        String key = ((BasedataEdit)evt.getSource()).getKey();
        if("gcontract".equals(key)){
            // Cancelling stops the default detail view; the contract is instead opened read-only
            // in a new main tab using the clicked primary key.
            evt.setCancel(true);
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("gm_guaranteecontract");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setPkId(evt.getPkId());
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // 1、关联担保合同前，校验担保方式；2、初始化过滤条件.
        String key = evt.getProperty().getName();
        if ("gcontract".equals(key)) {
            String guarType = (String) this.getModel().getValue("guartype");
            // An empty guartype does not block here, because the check only runs when a type is
            // set. With no type, the picker opens with just the org filter. The guanewentry
            // operation, by contrast, is refused when guartype is empty, because checkGuaWay
            // returns false for it.
            if (EmptyUtil.isNoEmpty(guarType) && !checkGuaWay()) {
                this.getView().showTipNotification(ResManager.loadKDString("担保方式不为保证、抵押、质押时，不支持关联担保合同。", "CreditLimitGuauseEdit_0", "tmc-creditm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            this.initGuaFilter(evt);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        switch(operate.getOperateKey()) {
            case "guanewentry":
                if (!this.checkGuaWay()) {
                    this.getView().showTipNotification(ResManager.loadKDString("担保方式不为保证、抵押、质押时，不支持关联担保合同。", "CreditLimitGuauseEdit_0", "tmc-creditm-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }

    }

    // 校验担保方式，只有保证、抵押、质押，才支持关联担保合同
    private boolean checkGuaWay() {
        String guaType = (String)this.getModel().getValue("guartype");
        if (EmptyUtil.isEmpty(guaType)) {
            return false;
        } else {
            // guartype may hold several ways separated by commas, and one match among the three
            // allowed ways is enough. For example, "x,y" splits into [x, y] and passes if either
            // part equals the ENSURE, MORTGAGE or PLEDGE value. Parts are not trimmed, so " x"
            // with a leading space would not match.
            List<String> guarTypes = Arrays.asList(guaType.split(","));
            return guarTypes.contains(GuaranteeWayEnum.ENSURE.getValue()) || guarTypes.contains(GuaranteeWayEnum.MORTGAGE.getValue()) || guarTypes.contains(GuaranteeWayEnum.PLEDGE.getValue());
        }
    }

    // 初始化过滤条件
    private void initGuaFilter(BeforeF7SelectEvent evt) {
        List<QFilter> filters = new ArrayList(2);
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        // Expects org to be set, since its primary key is read directly.
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        // 根据被担保方进行过滤
        filters.add(new QFilter("entry_guaranteedorg.b_guaranteedorg",  "in", org.getPkValue()));
        // The new filter is appended to the filters already on the list parameter rather than
        // replacing them.
        showParameter.getListFilterParameter().getQFilters().addAll(filters);
    }

}
