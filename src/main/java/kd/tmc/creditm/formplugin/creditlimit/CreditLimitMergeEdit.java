/*
 * Form plugin for a credit limit in change or merge mode: it keeps available amounts current,
 * locks fields on rows that already carry used or pre-used amounts, and adjusts the toolbar per
 * tab. The model flags ischanging and ismergenew gate most handlers, with the per-row
 * recalculations running only while ischanging is true. Edits to total, single or cross-entry
 * fields flow through propertyChanged into the setAvaAmt overloads or setAmtMergeOrChange.
 * Deleting credit-type rows hands the affected top-level row ids to CreditLimitHelper to recompute
 * parent amounts.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 授信生效单合并变更编辑单据插件
 */
public class CreditLimitMergeEdit extends AbstractBasePlugIn implements TabSelectListener {

    /**
     * Subscribes to tab switches on the "tabap" container so tabSelected can toggle the insert-row
     * button; the form must contain that control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }


    /**
     * Runs the row-locking pass after the model is filled, because it reads stored used and
     * pre-used amounts from each row.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        controlRowEnableByMerge();
    }

    /**
     * When the form is opened with an openHistoryId parameter, the toolbar is left as it is.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        if (getView().getFormShowParameter().getCustomParams().containsKey("openHistoryId")) {
            return;
        }
        String subTabKey = event.getTabKey();
        // The button is shown first and hidden only for tabentry_mult, so switching back to any
        // other tab restores it.
        getView().setVisible(true, "insertrow");
        if ("tabentry_mult".equals(subTabKey)) {
            getView().setVisible(false, "insertrow");
        }

    }

    /**
     * Acts only on credit-type rows and only in merge or change mode; other entries and plain
     * edits are ignored.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entry = e.getEntryProp().getName();
        if ("entry_type".equals(entry)) {
            boolean isMerge = (boolean) this.getModel().getValue("ismergenew");
            boolean isChange = (boolean)this.getModel().getValue("ischanging");
            if (!isMerge && !isChange) {
                return;
            }
            // The deleted indexes are mapped to the top-level row above each one, and the ids of
            // those rows are what the helper receives.
            int[] rowIndexs = e.getRowIndexs();
            Set<Long> pids = new HashSet<>();
            for (int rowIndex : rowIndexs) {
                // Example: rows 0 (no pid) and 1 (child of 0); deleting near index 1 walks back to
                // index 0, whose id is collected.
                rowIndex = this.getSelectMainRowIndex("entry_type", rowIndex);
                DynamicObject rowObject = this.getModel().getEntryRowEntity("entry_type", rowIndex);
                if (rowObject != null && EmptyUtil.isEmpty(rowObject.getLong("pid"))) {
                    pids.add(rowObject.getLong("id"));
                }
            }
            // Called even when no id was collected, so the helper receives an empty set in that
            // case.
            CreditLimitHelper.setCreditTypeParentAmt(getModel(), getView(), pids);
        }
    }

    /**
     * After a save or changesave in change or merge mode, the credit-type grid and the header
     * amount fields are refreshed on screen.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("changesave".equals(operateKey) || "save".equals(operateKey)) {
            Boolean change = (Boolean) getModel().getValue("ischanging");
            Boolean merge = (Boolean) getModel().getValue("ismergenew");
            if (change || merge) {
                getView().updateView("entry_type");
                getView().updateView("avaramt");
                getView().updateView("useamt");
                getView().updateView("preuseamt");
            }
        }
    }

    /**
     * Walks backward from index until it finds a row with an empty pid, meaning a top-level row,
     * and returns that row's index. The post-decrement means the comparison sees the old index.
     * Example: row 2 with a pid, row 1 without gives 1.
     */
    protected int getSelectMainRowIndex(String entry, int index) {
        DynamicObject row;
        do {
            row = this.getModel().getEntryRowEntity(entry, index);
        } while ((row == null || !EmptyUtil.isEmpty(row.getLong("pid"))) && index-- >= 0);

        return index;
    }

    /**
     * In change mode only, disables the identifying fields of any row whose used plus pre-used
     * amount is above zero.
     */
    private void controlRowEnableByMerge() {
        boolean isChange = (boolean) this.getModel().getValue("ischanging");
        if(!isChange){
            return;
        }
        int orgRowCount = this.getModel().getEntryRowCount("entry_org");
        Object shareType = this.getModel().getValue("orgsharetype");
        for(int i=0; i<orgRowCount; i++){
            DynamicObject row = this.getModel().getEntryRowEntity("entry_org", i);
            // An organization row is locked if it is a child row, or if the share type is anything
            // other than APPOINTSHARE, and it already has usage.
            if (((!EmptyUtil.isEmpty(row.getLong("pid"))) || !OrgShareTypeEnum.APPOINTSHARE.getValue().equals(shareType))){
                if(getUseAmt("o_useamt", "o_preamt", i).compareTo(BigDecimal.ZERO) > 0){
                    getView().setEnable(false, i, "o_orgtext");
                }
            }
        }
        // Credit-type rows are locked only when they are child rows with usage; top-level type
        // rows stay editable.
        int typeRowCount = this.getModel().getEntryRowCount("entry_type");
        for(int i=0; i<typeRowCount; i++){
            DynamicObject row = this.getModel().getEntryRowEntity("entry_type", i);
            if (!EmptyUtil.isEmpty(row.getLong("pid"))){
                if(getUseAmt("t_useamt", "t_preamt", i).compareTo(BigDecimal.ZERO) > 0){
                    getView().setEnable(false, i, "t_credittypetext");
                }
            }
        }
        // Every cross row with usage has both its organization and credit-type selectors locked.
        int mutRowCount = this.getModel().getEntryRowCount("entry_mult");
        for(int i=0; i<mutRowCount; i++){
            if(getUseAmt("m_useamt", "m_preamt", i).compareTo(BigDecimal.ZERO) > 0){
                this.getView().setEnable(false, i, "m_org", "m_credittype");
            }
        }
    }

    /**
     * Returns the row's used amount plus pre-used amount, e.g. 30 + 20 = 50; both fields must hold
     * values for the addition.
     */
    private BigDecimal getUseAmt(String useAmtField, String preAmtField, int rowIndex){
        BigDecimal useAmt = (BigDecimal)this.getModel().getValue(useAmtField, rowIndex);
        BigDecimal preAmt = (BigDecimal)this.getModel().getValue(preAmtField, rowIndex);
        return useAmt.add(preAmt);
    }

    /**
     * Routes each edited field to the recalculation for its entry; any other field does nothing
     * here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        switch (prop) {
            case "o_totalamt":
            case "o_singleamt":
                // 文档单额度明细可用额度=if（文档单额度明细总额度+调增额度-已用额度-预用额度>0, 文档单额度明细总额度+调增额度-已用额度-预用额度,0）
                setAvaAmt("entry_org", "o_avaramt", "o_preamt", "o_useamt", "o_singleamt", "o_totalamt");
                break;
            case "t_totalamt":
            case "t_singleamt":
                // 文档单额度明细可用额度=if（文档单额度明细总额度+调增额度-已用额度-预用额度>0, 文档单额度明细总额度+调增额度-已用额度-预用额度,0）
                setAvaAmt("entry_type", "t_avaramt", "t_preamt", "t_useamt", "t_singleamt", "t_totalamt");
                break;
            case "m_totalamt":
                // 交叉额度明细可用额度=if（交叉额度明细总额度-已用额度-预用额度>0, 交叉额度明细总额度-已用额度-预用额度,0）
                setAvaAmt("entry_mult", "m_avaramt", "m_preamt", "m_useamt", "m_singleamt", "m_totalamt");
                break;
            case "totalamt":
                // 文档单额度可用额度=if（文档单额度总额度-已用额度-预用额度>0, 文档单额度总额度-已用额度-预用额度,0）
                setAvaAmt();
                break;
            case "m_org":
            case "m_credittype":
                setAmtMergeOrChange();
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes usage and availability for the current cross row after its organization or
     * credit-type selection changes, only in change mode.
     */
    private void setAmtMergeOrChange() {
        int multIdx = this.getModel().getEntryCurrentRowIndex("entry_mult");
        boolean isChange = (boolean) this.getModel().getValue("ischanging");
        if (!isChange) {
            return;
        }
        // Usage is looked up only when both selections are non-empty; otherwise used and pre-used
        // are reset to zero.
        DynamicObjectCollection orgs = (DynamicObjectCollection) this.getModel().getValue("m_org", multIdx);
        DynamicObjectCollection types = (DynamicObjectCollection) this.getModel().getValue("m_credittype", multIdx);
        if (EmptyUtil.isNoEmpty(orgs) && EmptyUtil.isNoEmpty(types)) {
            Long creditLimitId = this.getModel().getDataEntity().getLong("id");
            Pair<BigDecimal, BigDecimal> multAmt = CreditLimitHelper.getMultAmt(creditLimitId,
                    CreditLimitHelper.getCollIds(orgs),
                    CreditLimitHelper.getCollIds(types));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "m_useamt", multAmt.getLeft(), multIdx);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "m_preamt", multAmt.getRight(), multIdx);
        } else {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "m_useamt", 0, multIdx);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "m_preamt", 0, multIdx);
        }
        BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("m_totalamt", multIdx);
        BigDecimal useAmt = (BigDecimal) this.getModel().getValue("m_useamt", multIdx);
        BigDecimal preAmt = (BigDecimal) this.getModel().getValue("m_preamt", multIdx);
        // Example: total 100 − used 30 − pre-used 20 gives 50; below zero, 0 is stored.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "m_avaramt",
                totalAmt.subtract(useAmt).subtract(preAmt).max(BigDecimal.ZERO), multIdx);
    }

    /**
     * Header version: runs in change or merge-new mode and floors the result at zero, e.g. 100 −
     * 60 − 50 stores 0.
     */
    private void setAvaAmt() {
        boolean isChange = (boolean) this.getModel().getValue("ischanging");
        boolean isMergeNew = (boolean) this.getModel().getValue("ismergenew");
        if (isChange || isMergeNew) {
            BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("totalamt");
            BigDecimal useAmt = (BigDecimal) this.getModel().getValue("useamt");
            BigDecimal preAmt = (BigDecimal) this.getModel().getValue("preuseamt");
            BigDecimal avaAmt = totalAmt.subtract(useAmt).subtract(preAmt);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "avaramt",
                    avaAmt.compareTo(BigDecimal.ZERO) > 0 ? avaAmt : BigDecimal.ZERO);
        }
    }

    /**
     * Recomputes every row of the given entry, not just the edited one, and only in change mode.
     */
    public void setAvaAmt(String entry, String avaField, String preField, String useField, String singField, String totalField) {
        boolean isChange = (boolean) this.getModel().getValue("ischanging");
        if (!isChange) {
            return;
        }
        int indexCount = this.getModel().getEntryRowCount(entry);
        for (int i = 0; i < indexCount; i++) {
            BigDecimal totalAmt = (BigDecimal) this.getModel().getValue(totalField, i);
            // Cross rows have no single-amount term, so zero is used for entry_mult.
            BigDecimal singleAmt = "entry_mult".equals(entry) ? BigDecimal.ZERO : (BigDecimal) this.getModel().getValue(singField, i);
            BigDecimal useAmt = (BigDecimal) this.getModel().getValue(useField, i);
            BigDecimal preAmt = (BigDecimal) this.getModel().getValue(preField, i);
            // Example: total 100 + single 20 − used 50 − pre-used 30 = 40; a negative result is
            // stored as 0.
            BigDecimal avaAmt = totalAmt.add(singleAmt).subtract(useAmt).subtract(preAmt);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), avaField,
                    avaAmt.compareTo(BigDecimal.ZERO) > 0 ? avaAmt : BigDecimal.ZERO, i);
        }
    }

}
