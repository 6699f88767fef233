/*
 * Drives the credit limit agreement edit form. When a record is created it fills the end date.
 * After binding, it puts the header org into the first row of the org entry and locks that cell.
 * Before a lookup opens for an entry org or credit type, it narrows the list. Deleting any
 * org-entry row that holds the header org is blocked.
 */
package kd.tmc.creditm.formplugin.creditlimitagree;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * <p>授信协议单据编辑插件</p>
 */
public class CreditLimitAgreeEdit extends AbstractBasePlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Both lookups route to beforeF7Select on this plugin, which tells them apart by property
        // name, so a new lookup needs registering here and a case there.
        super.registerListener(e);
        BasedataEdit orgF7 = this.getControl("et_org");
        orgF7.addBeforeF7SelectListener(this);
        BasedataEdit typeF7 = this.getControl("e_credittype");
        typeF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getModel().setValue("enddate", DateUtils.getNextYear(new Date(), 1)); // 终止日期，默认为当前日期后一年
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // With an empty org entry nothing is filled; otherwise row 0 is forced to the header org
        // on every bind and cannot be edited.
        if (this.getModel().getEntryRowCount("entryentityorg")>0){
            this.getModel().setValue("et_org", this.getModel().getValue("org"), 0);
            this.getView().setEnable(false, 0, new String[] { "et_org" });
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)event.getFormShowParameter();
        switch (propName) {
            case "et_org": // 出账主体
                // The org lookup gets only this custom parameter and no filter of its own.
                formShowParameter.setCustomParam("orgFuncId", "08");
                break;
            // Each credit type may appear in only one row of the credit type entry.
            case "e_credittype":{
                Set<Long> entryTypes = this.getEntryType();
                // When no other row holds a type, no filter is added and the full list shows.
                if (entryTypes.size()>0){
                    // Example: rows 0 and 2 hold types {1,2} and {3} while row 1 is being edited,
                    // so ids 1, 2 and 3 are hidden from the list.
                    QFilter typeFilter = new QFilter("id", "not in", entryTypes);
                    formShowParameter.getListFilterParameter().getQFilters().add(typeFilter);
                }
                break;
            }
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        int[] rowIndexs = e.getRowIndexs();
        Object org = this.getModel().getValue("org"); // 统筹组织，下标0  的不变
        EntryProp entryProp = e.getEntryProp();
        if ("entryentityorg".equals(entryProp.getName())){
            // 若删除的组织是统筹组织则提示
            for (int rowIndex : rowIndexs){
                Object rowOrg = this.getModel().getValue("et_org", rowIndex);
                if (rowOrg != null && org !=null){
                    DynamicObject dyOrg = (DynamicObject)rowOrg;
                    // Orgs are matched by primary key, not by object identity, since the row and
                    // header values are separate objects.
                    if (dyOrg.getPkValue().equals(((DynamicObject)org).getPkValue())){
                        this.getView().showTipNotification(
                            ResManager.loadKDString("牵头组织不允许删除。", "CreditLimitAgreeEdit_0","tmc-creditm-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * 获取分录中的信用类型
     */
    public Set<Long> getEntryType(){
        int entryRowCount = this.getModel().getEntryRowCount("entryentity");
        // The current row is skipped so its own chosen types stay selectable and are not filtered
        // out of its lookup.
        int rowIdex = this.getModel().getEntryCurrentRowIndex("entryentity");
        Set<Long> setIds = new HashSet<>(entryRowCount);
        for (int i = 0 ; i < entryRowCount; i++){
            if (i != rowIdex){
                Object type = this.getModel().getValue("e_credittype", i);
                if (type != null){
                    DynamicObjectCollection types = (DynamicObjectCollection) type;
                    // The field is multi-select, so each element wraps the chosen type under
                    // fbasedataid and the id is read from there.
                    Set<Long> typeSet = types.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id"))
                        .collect(Collectors.toSet());
                    setIds.addAll(typeSet);
                }
            }
        }
        return setIds;
    }
}
