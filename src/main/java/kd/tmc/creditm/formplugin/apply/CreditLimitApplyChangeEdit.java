/*
 * Fills and maintains a credit limit application bill, mainly for change applications started from
 * an existing credit limit whose id comes in the custom parameter limitid. When that parameter is
 * present, new data is switched to the change type, the limit is assigned and its header values,
 * org allocation rows, credit type rows and share rows are copied into the model. After binding,
 * the org and totalamt captions are taken from the entity metadata that matches the apply type,
 * and the key header fields are locked. Editing applytype redoes the captions, and editing
 * creditlimit redoes the copy, which acts only for the change type.
 */
package kd.tmc.creditm.formplugin.apply;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.FieldEdit;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.formplugin.helper.CreditlimitApplyHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <h3>授信额度申请单变更整单维护,表单操作插件</h3>
 */
public class CreditLimitApplyChangeEdit extends AbstractBasePlugIn {
    /**
     * fill the new data from the credit limit passed in the custom parameter <code>limitid</code>
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs once the new data exists, so the values set here land on the fresh bill rather than
        // being overwritten by defaults.
        createNewData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setOrgCaption();
        changeLock();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Any other property name falls through with no action.
        switch (key) {
            case "applytype":
                setOrgCaption();
                break;
            case "creditlimit":
                creditLimitChange();
                break;
        }

    }

    private void createNewData() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Without limitid the form is an ordinary new bill and keeps its defaults.
        if (!customParams.containsKey("limitid")) {
            return;
        }
        // The apply type is set before the limit so that isChangeFromLimit is true when
        // creditLimitChange runs below.
        getModel().setValue("applytype", CreditmApplyTypeEnum.CHANGE.getValue());
        getModel().setValue("creditlimit", customParams.get("limitid"));
        creditLimitChange();
    }

    /**
     * change to <code>lock</code>
     * 从授信额度发起变更时锁定关键字段
     */
    private void changeLock() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (!customParams.containsKey("limitid")) {
            return;
        }
        // Once the bill is opened from a limit, the limit, org, bank and currency cannot be
        // edited, so the change stays tied to that limit.
        getView().setEnable(false, "applytype", "org", "banktype", "bank", "currency", "creditlimit");
    }

    /**
     * set the Label of the Organization
     * 根据申请类型设置组织字段和授信额度字段的Label
     */
    private void setOrgCaption() {
        String applyType = (String) getModel().getValue("applytype");
        FieldEdit orgField = this.getView().getControl("org");
        FieldEdit totalAmtField = this.getView().getControl("totalamt");

        MainEntityType entityType = null;
        // Add, change and renewal types take their captions from the credit limit entity; every
        // other type takes them from the apply entity.
        if (CreditmApplyTypeEnum.isAddChangeRenewal(applyType)) {
            entityType = EntityMetadataCache.getDataEntityType("cfm_creditlimit");
        } else {
            entityType = EntityMetadataCache.getDataEntityType("creditm_apply");
        }
        if (entityType != null) {
            LocaleString caption = entityType.getProperties().get("org").getDisplayName();
            orgField.setCaption(caption);
            totalAmtField.setCaption(entityType.getProperties().get("totalamt").getDisplayName());
            // 同步模型中org字段的displayName
            Map<String, IDataEntityProperty> allFields = getModel().getDataEntityType().getAllFields();
            IDataEntityProperty orgProperty = allFields.get("org");
            orgProperty.getDisplayName().setLocaleValue(caption.getLocaleValue());
        }
    }

    private void creditLimitChange() {
        // For apply types other than change, picking a limit leaves the rest of the form
        // untouched.
        if (!isChangeFromLimit()) {
            return;
        }

        IDataModel model = getModel();
        DynamicObject limit = (DynamicObject) model.getValue("creditlimit");
        // 清空了授信额度
        if (EmptyUtil.isEmpty(limit)) {
            // These fields are cleared without property-changed events, so their own handlers do
            // not fire. The remaining header fields go back to defaults and all three entries are
            // emptied.
            TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), model,
                    "credittype", "contractno", "totalamt", "startdate", "enddate");
            model.setValue("creditprop", CreditPropEnum.CIRCLE.getValue());
            model.setValue("isgrouplimit", false);
            model.setValue("isframework", false);
            model.setValue("framework", null);
            model.setValue("guaranteeorg", null);
            model.setValue("orgsharetype", OrgShareTypeEnum.APPOINTSHARE.getValue());
            model.deleteEntryData("entry_org");
            model.deleteEntryData("entry_type");
            model.deleteEntryData("entry_mult");
            return;
        }

        // The bound value is reloaded by id from cfm_creditlimit to get the full record with its
        // entry collections. If nothing loads, the form keeps its current values.
        limit = TmcDataServiceHelper.loadSingle(limit.getLong("id"), "cfm_creditlimit");
        if (EmptyUtil.isEmpty(limit)) {
            return;
        }

        model.setValue("org", limit.get("org"));
        model.setValue("banktype", limit.getString("banktype"));
        model.setValue("bank", limit.get("bank"));
        model.setValue("currency", limit.get("currency"));
        model.setValue("totalamt", limit.getBigDecimal("totalamt"));

        CreditlimitApplyHelper.setLimitHeadVal(model, limit);
        // The limit is written back by id without a change event, so this method is not entered
        // again.
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditlimit", limit.getLong("id"));

        // The unboxing cast needs isgrouplimit to be non-null. The single-amount column and share
        // type are shown, and the org allocation entry is editable, only for a group limit.
        boolean isGroup = (boolean) getModel().getValue("isgrouplimit");
        getView().setVisible(isGroup, "o_singleamt", "orgsharetype");
        getView().setEnable(isGroup, "entry_org");

        setLimitOrgAndCreditTypeEntry(limit, "entry_org");
        // Order numbers are refreshed only after each entry has been fully rebuilt.
        CreditlimitApplyHelper.refeshOrderNum(model, this.getView(), "entry_org", "ordernumorg");

        setLimitOrgAndCreditTypeEntry(limit, "entry_type");
        CreditlimitApplyHelper.refeshOrderNum(model, this.getView(), "entry_type", "ordernumtype");

        // 设置授信余额共享关系
        setLimitMultEntry(limit);
    }

    private void setLimitMultEntry(DynamicObject limit) {
        DynamicObjectCollection multEntrys = limit.getDynamicObjectCollection("entry_mult");
        // Existing share rows are removed first, so choosing another limit replaces the rows
        // instead of appending to them.
        getModel().deleteEntryData("entry_mult");
        for (DynamicObject multEntry : multEntrys) {
            int newEntryRow = getModel().createNewEntryRow("entry_mult");
            DynamicObjectCollection colls = multEntry.getDynamicObjectCollection("m_org");
            // 组织
            getModel().setValue("m_org", CreditLimitHelper.getCollIds(colls).toArray(), newEntryRow);
            // 授信品种
            getModel().setValue("m_credittype", multEntry.get("m_credittype"), newEntryRow);
            // 分配授信额度
            getModel().setValue("m_totalamt", multEntry.get("m_totalamt"), newEntryRow);
        }
    }

    /**
     * 设置集团授信额度组织分配 和 授信品种分配
     */
    private void setLimitOrgAndCreditTypeEntry(DynamicObject limit, String entryName) {
        DynamicObjectCollection entrys = limit.getDynamicObjectCollection(entryName);
        // Old rows are removed even when the limit has none, so the entry then ends up empty.
        getModel().deleteEntryData(entryName);
        if (EmptyUtil.isEmpty(entrys)) {
            return;
        }
        // Row writes are bracketed by beginInit and endInit, and the grid is refreshed with
        // updateView afterwards.
        getModel().beginInit();
        // Rows with an empty pid are top-level. Each gets a new row, and the rows whose pid equals
        // its id are inserted under it. For example, with A (id 5, empty pid) and B, C (pid 5), A
        // is created and B and C are inserted below A's row. A row whose pid matches no top-level
        // id is not copied.
        List<DynamicObject> parentEntrys = entrys.stream()
                .filter(o -> EmptyUtil.isEmpty(o.getLong("pid"))).collect(Collectors.toList());
        for (DynamicObject parentEntry : parentEntrys) {
            long pid = parentEntry.getLong("id");
            int parentIdx = getModel().createNewEntryRow(entryName);
            setDefaultEntry(parentEntry, parentIdx, "entry_org".equals(entryName));
            List<DynamicObject> entryDetails = entrys.stream().filter(o -> pid == o.getLong("pid")).collect(Collectors.toList());
            for (DynamicObject entryDetail : entryDetails) {
                int detailIdx = getModel().insertEntryRow(entryName, parentIdx);
                setDefaultEntry(entryDetail, detailIdx, "entry_org".equals(entryName));
            }
        }
        getModel().endInit();
        this.getView().updateView(entryName);
    }

    private void setDefaultEntry(DynamicObject entry, int idx, boolean isOrgEntry) {
        // One method fills both entries: the org entry uses o_-prefixed fields and the credit type
        // entry uses t_-prefixed fields.
        String baseField = isOrgEntry ? "o_org" : "t_credittype";
        DynamicObjectCollection baseColls = entry.getDynamicObjectCollection(baseField);
        getModel().setValue(baseField, baseColls, idx);
        String textField = isOrgEntry ? "o_orgtext" : "t_credittypetext";
        // The text column holds the names built from the same multi-select collection by
        // getMultCollectName.
        getModel().setValue(textField, CreditLimitHelper.getMultCollectName(entry.getDynamicObjectCollection(baseField)), idx);

        String totalAmtField = isOrgEntry ? "o_totalamt" : "t_totalamt";
        getModel().setValue(totalAmtField, entry.get(totalAmtField), idx);
        String singleAmtField = isOrgEntry ? "o_singleamt" : "t_singleamt";
        getModel().setValue(singleAmtField, entry.get(singleAmtField), idx);
    }

    private boolean isChangeFromLimit() {
        // The apply type is read from the model at call time, so the check follows whatever type
        // is currently selected.
        String applyType = (String) getModel().getValue("applytype");
        return CreditmApplyTypeEnum.isChange(applyType);
    }
}
