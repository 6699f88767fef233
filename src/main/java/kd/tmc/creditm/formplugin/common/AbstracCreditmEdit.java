/*
 * Keeps a credit bill's two tree-shaped share entries, organisations (entry_org) and credit types
 * (entry_type), plus the entry_mult rows, in step with header fields such as totalamt,
 * isgrouplimit, orgsharetype and credittype. A row whose pid is empty is a parent, and the rows
 * after it with a pid set are its details up to the next parent. Picking several organisations or
 * types on a parent, through a custom F7 list opened in click and returned in closedCallBack,
 * fills its multi-basedata column; setCreditMult and createDetailEntry then create one detail row
 * per item, and createMultParent rebuilds a parent after its details change. Handlers share
 * page-cache keys ("del", "isgrouplimit", "credittype", KEY_ORGTREEENTRY) and depend on call
 * order. Subclasses override isCreditLimtBill to switch off handling of used and pre-occupied
 * amounts.
 */
package kd.tmc.creditm.formplugin.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.tmc.creditm.common.enums.CreditmApplyTypeEnum;
import kd.tmc.creditm.common.enums.OrgShareTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信编辑公共类
 */
public abstract class AbstracCreditmEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /** Confirm callback ids. */
    private static final String KEY_CHANGECREDITTYPE = "KEY_CHANGECREDITtYPE";
    /**
     * Callback id for the confirm shown when isgrouplimit is switched on an org entry that already
     * holds data; confirmCallBack matches on it to rebuild the entry or restore the old value.
     */
    private static final String KEY_CHANGEISGROUP = "KEY_CHANGEISGROUP";
    /**
     * Page-cache key; any non-empty value hides the o_singleamt column and makes setEntryVal write
     * one org per row instead of building detail rows.
     */
    private static final String KEY_ORGTREEENTRY = "KEY_ORGTREEENTRY";

    /**
     * Routes events to this class: clicks on the two text columns open the custom F7 lists,
     * toolbar items of advcontoolbarap go to beforeItemClick/itemClick, and the three basedata
     * fields get their F7 lists narrowed in beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("o_orgtext", "t_credittypetext");
        this.addItemClickListeners("advcontoolbarap");
        BasedataEdit bankF7 = this.getControl("bank");
        bankF7.addBeforeF7SelectListener(this);
        BasedataEdit orgF7 = this.getControl("m_org");
        orgF7.addBeforeF7SelectListener(this);
        BasedataEdit typeF7 = this.getControl("m_credittype");
        typeF7.addBeforeF7SelectListener(this);
    }

    /**
     * New bills get the header org's base currency, an empty guaranteeorg, an end date one year
     * after the start date and a default org entry; the header values are set without marking the
     * model dirty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject comp = (DynamicObject) this.getModel().getValue("org");
        if (comp != null) {
            DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency((Long) comp.getPkValue());
            if (baseCurrency != null) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "currency", baseCurrency.getPkValue());
            }
        }
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "guaranteeorg", null);

        this.setDefaultEndDate();
        this.setDetaultOrgEntry();
    }

    /**
     * Adds list filters before the platform F7 opens, chosen by the basedata field that triggered
     * it.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        switch (key) {
            case "bank":
                bankF7(evt);
                break;
            case "m_org":
                mOrgF7(evt);
                break;
            case "m_credittype":
                // Credit types already present in entry_type; when none are chosen, no filter is
                // added and the full list is shown.
                Set<Long> baseTypeIds = CreditLimitHelper.getBaseIds(this.getModel(), "entry_type", "t_credittype");
                if (baseTypeIds.size() > 0) {
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", baseTypeIds));
                }
                break;
        }
    }

    /**
     * A copied bill keeps its entries and only gets its end date recomputed from the start date.
     */
    @Override
    public void afterCopyData(EventObject e) {
        this.setDefaultEndDate();
    }

    /**
     * Rebuilding text columns and order numbers writes to the model, so the dirty flag read first
     * is restored at the end; a freshly loaded bill is therefore not seen as changed.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean dataChanged = this.getModel().getDataChanged();
        // Text columns are display strings rebuilt here from each row's multi-basedata ids.
        this.setColumnText("entry_org", "o_orgtext", "o_org");
        this.setColumnText("entry_type", "t_credittypetext", "t_credittype");

        // Besides numbering, refeshOrderNum zeroes the total on detail rows and the single amount
        // on parent rows, and locks fields to match.
        refeshOrderNum("entry_org", "ordernumorg");
        refeshOrderNum("entry_type", "ordernumtype");
        // 控制分录状态
        setDefaultCon();
        // 加载树型数据时 隐藏单项限额
        String orgTree = this.getPageCache().get(KEY_ORGTREEENTRY);
        if (EmptyUtil.isNoEmpty(orgTree)) {
            this.getView().setVisible(false, "o_singleamt");
        }
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * Opens a custom multi-select list for the clicked text column; the callback key equals the
     * column key, which closedCallBack uses to know which entry to fill.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("o_orgtext".equals(key)) {
            // orgFuncId "08" is passed to the org list as a custom parameter; bankF7 and mOrgF7
            // use the same code.
            Map<String, String> param = new HashMap(1);
            param.put("orgFuncId", "08");
            int idx = this.getModel().getEntryCurrentRowIndex("entry_org");
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_org", idx);
            // Excludes disabled orgs and orgs picked on other rows of entry_org; the current row's
            // own picks stay selectable.
            QFilter noFilter = getNoFilter("entry_org", "o_org");
            DynamicObject framework = (DynamicObject) this.getModel().getValue("framework");
            // When a framework is set, the choice is further limited to the header org's
            // subordinates from CreditFrameworkHelper.
            if (EmptyUtil.isNoEmpty(framework)) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                List<Long> subOrgIds = CreditFrameworkHelper.getAllSubOrgs(Collections.singletonList(org.getLong("id")));
                QFilter orgFilter = new QFilter("id", "in", subOrgIds);
                noFilter = noFilter != null ? noFilter.and(orgFilter) : orgFilter;
            }
            // Multi-select is allowed only on a parent row (empty pid); the row's current ids are
            // passed as preselected rows.
            this.showF7Form("bos_org", EmptyUtil.isEmpty(rowEntity.get("pid")), noFilter, param, key, getCurrBaseIds(rowEntity, "o_org"));
        } else if ("t_credittypetext".equals(key)) {
            // Credit type rows depend on the header credit category, so nothing opens until one is
            // chosen.
            Object creditType = this.getModel().getValue("credittype");
            if (EmptyUtil.isEmpty(creditType)) {
                this.getView().showTipNotification((String.format(ResManager.loadKDString("请先选择授信类别！", "CreditLimitDetailEdit_0", "tmc-creditm-formplugin", new Object[0]))));
                return;
            }
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject framework = (DynamicObject) this.getModel().getValue("framework");
            // The base filter comes from the framework and header org; the enable/duplicate filter
            // from getNoFilter is ANDed onto it.
            QFilter filter = CreditFrameworkHelper.getFrameTypeFilter(framework, org);
            QFilter noFilter = getNoFilter("entry_type", "t_credittype");
            if (noFilter != null) {
                filter.and(noFilter);
            }
            int idx = this.getModel().getEntryCurrentRowIndex("entry_type");
            DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_type", idx);
            this.showF7Form("cfm_credittype", EmptyUtil.isEmpty(rowEntity.get("pid")), filter, null, key, getCurrBaseIds(rowEntity, "t_credittype"));
        }
    }

    /**
     * 弹窗时获取过滤条件
     */
    private QFilter getNoFilter(String entry, String field) {
        // Builds the F7 filter for a share entry: enabled items only, minus ids used on other
        // rows. Example: rows hold {A,B} and {C}, current row holds {C}; all ids {A,B,C} minus {C}
        // leave {A,B}, so the filter is enable = enabled and id not in {A,B}.
        QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue());
        Set<Long> typeIds = CreditLimitHelper.getBaseIds(this.getModel(), entry, field);
        int currIdx = this.getModel().getEntryCurrentRowIndex(entry);
        Object entryCreditType = this.getModel().getValue(field, currIdx);
        if (entryCreditType != null) {
            // The current row's own ids are removed so they remain pickable when the row is
            // edited.
            Set<Long> ids = CreditLimitHelper.getCollIds((DynamicObjectCollection) entryCreditType);
            typeIds.removeAll(ids);
        }
        if (EmptyUtil.isNoEmpty(typeIds)) {
            return filter.and(new QFilter("id", "not in", typeIds));
        } else {
            return filter;
        }
    }

    /**
     * 获取当前行已选的基础资料id
     */
    private Object[] getCurrBaseIds(DynamicObject rowEntity, String baseField) {
        // Each element of the multi-basedata collection wraps the real record under "fbasedataid";
        // its primary key is what the list marks as preselected.
        DynamicObjectCollection bases = rowEntity.getDynamicObjectCollection(baseField);
        return bases.stream().map(o -> o.getDynamicObject("fbasedataid").getPkValue()).toArray();
    }


    /**
     * Guards the row buttons before they run: cancels any row change on the org tab of a non-group
     * bill, on the type tab when the header credit type is not comprehensive, and inserts on the
     * org tab under down sharing.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("newrow".equals(itemKey) || "insertrow".equals(itemKey) || "delrow".equals(itemKey)) {
            Object creditType = this.getModel().getValue("credittype");
            Object isGroup = this.getModel().getValue("isgrouplimit");
            // getTabName returns the key of the tab the user is on, so the checks apply only to
            // the entry the button would act on.
            if ("tabentry_org".equals(this.getTabName()) && !(Boolean) isGroup) {
                this.getView().showTipNotification(ResManager.loadKDString("非集团授信不能操作组织共享分录！", "CreditLimitDetailEdit_1", "tmc-creditm-formplugin", new Object[0]));
                evt.setCancel(true);
            }

            if ("tabentry_type".equals(this.getTabName()) && creditType != null && !((DynamicObject) creditType).getBoolean("iscomprehensive")) {
                this.getView().showTipNotification(ResManager.loadKDString("专项授信不能操作类别共享分录！", "CreditLimitDetailEdit_2", "tmc-creditm-formplugin", new Object[0]));
                evt.setCancel(true);
            }

            boolean isDownShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(this.getModel().getValue("orgsharetype"));
            if (isDownShare && "tabentry_org".equals(this.getTabName()) && "insertrow".equals(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("组织共享方式为向下共享，不能插入明细！", "CreditLimitDetailEdit_8", "tmc-creditm-formplugin", new Object[0]));
                evt.setCancel(true);
            }

        }
    }

    /**
     * After rows leave a share entry, parents whose details changed are rebuilt and numbering
     * refreshed, except under org down sharing, where rows have no detail structure and are only
     * renumbered.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entry = e.getEntryProp().getName();
        if ("entry_org".equals(entry) || "entry_type".equals(entry)) {
            // Parent indexes are found by scanning upward from each deleted index in the entry as
            // it now stands.
            Set<Integer> pRowIndex = getRowIndex(entry, e.getRowIndexs());
            boolean isOrg = "entry_org".equals(entry);
            if (isOrg && OrgShareTypeEnum.DOWNSHARE.getValue().equals(this.getModel().getValue("orgsharetype"))) {
                refeshOrderNum(entry, "ordernumorg");
                return;
            }
            // "del" is set only by the toolbar delete in itemClick, so deletions made by this
            // class's own code skip the parent rebuild; the flag is cleared after use.
            if (this.getPageCache().get("del") != null) {
                this.createMultParent(entry, isOrg ? "o_org" : "t_credittype", isOrg ? "o_orgtext" : "t_credittypetext", pRowIndex);
                this.getPageCache().remove("del");
                refeshOrderNum(entry, "entry_org".equals(entry) ? "ordernumorg" : "ordernumtype");
            }
        }
    }

    /**
     * Toolbar buttons are turned into entry operations by rowBtnClick; delete first sets the "del"
     * flag that afterDeleteRow checks.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "newrow":
                this.rowBtnClick("new_");
                break;
            case "insertrow":
                this.rowBtnClick("insert_");
                break;
            case "delrow":
                this.getPageCache().put("del", "1");
                this.rowBtnClick("delete_");
                break;
        }
    }

    /**
     * Dispatches field changes; only the first ChangeData is read, for the old value and row
     * index, so single-cell edits are assumed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object oldValue = changeData[0].getOldValue();
        switch (prop) {
            case "credittype":
                this.changeTypeEntry(oldValue);
                break;
            case "isgrouplimit":
                this.changeOrgEntry(oldValue);
                break;
            case "orgsharetype":
                this.changeOrgShareType();
                break;
            // A new header total cascades into all three entries; entry_mult has no single-amount
            // column, hence the null field name.
            case "totalamt":
                BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("totalamt");
                this.setEntryAmt("entry_org", "o_totalamt", "o_singleamt", totalAmt);
                this.setEntryAmt("entry_type", "t_totalamt", "t_singleamt", totalAmt);
                this.setEntryAmt("entry_mult", "m_totalamt", null, totalAmt);
                break;
            case "o_totalamt":
                this.checkDetailSingleAmt("entry_org", "o_totalamt", "o_singleamt");
                break;
            case "t_totalamt":
                this.checkDetailSingleAmt("entry_type", "t_totalamt", "t_singleamt");
                break;
            case "o_singleamt":
                this.checkSingelAmt("entry_org", "o_totalamt", "o_singleamt", "o_useamt", "o_preamt", "o_avaramt");
                break;
            case "t_singleamt":
                this.checkSingelAmt("entry_type", "t_totalamt", "t_singleamt", "t_useamt", "t_preamt", "t_avaramt");
                break;
            case "m_totalamt":
                this.checkMultAmt();
                break;
            // Text columns and basedata columns are handled in pairs: editing text can clear the
            // ids, and changing ids rebuilds the text and detail rows.
            case "o_orgtext":
                this.changeTextField("entry_org", "o_org", "o_orgtext", oldValue);
                break;
            case "o_org":
                this.setCreditMult("entry_org", "o_orgtext", "o_org", changeData[0].getRowIndex());
                break;
            case "t_credittypetext":
                this.changeTextField("entry_type", "t_credittype", "t_credittypetext", oldValue);
                break;
            case "t_credittype":
                this.setCreditMult("entry_type", "t_credittypetext", "t_credittype", changeData[0].getRowIndex());
                break;
        }
    }

    /**
     * Both insert operations go through createDetail, which may cancel the standard insert or
     * replace it with an insert under the parent row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case "insert_entry_org":
                this.createDetail("entry_org", args);
                break;

            case "insert_entry_type":
                this.createDetail("entry_type", args);
                break;
        }
    }

    /**
     * Handles the answers to the two confirms: Yes rebuilds the default entry; No writes the
     * cached old value back without firing propertyChanged, so the confirm is not raised again.
     * Enable and visibility are then set from whatever value is now in the model.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (KEY_CHANGEISGROUP.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.setDetaultOrgEntry();
            } else {
                // The cached value is the string form of the old Boolean, stored by
                // changeOrgEntry.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "isgrouplimit", this.getPageCache().get("isgrouplimit"));
            }

            boolean isGroup = (Boolean) this.getModel().getValue("isgrouplimit");
            this.getView().setEnable(isGroup, "entry_org");
            this.getView().setVisible(isGroup, "o_singleamt", "orgsharetype");
        } else if (KEY_CHANGECREDITTYPE.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.setDefaultTypeEntry();
            } else {
                // The cached value is the old credit type's primary key, stored by
                // changeTypeEntry.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "credittype", this.getPageCache().get("credittype"));
            }

            DynamicObject creditType = (DynamicObject) this.getModel().getValue("credittype");
            if (creditType != null) {
                this.getView().setEnable(creditType.getBoolean("iscomprehensive"), "entry_type");
                this.getView().setVisible(creditType.getBoolean("iscomprehensive"), "t_singleamt");
            }
        }

    }

    /**
     * Receives the rows picked in the custom F7 list opened by click; the action id is the text
     * column key, which selects the entry.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (EmptyUtil.isNoEmpty(evt.getReturnData()) && ("o_orgtext".equals(evt.getActionId()) || "t_credittypetext".equals(evt.getActionId()))) {
            String entry = "o_orgtext".equals(evt.getActionId()) ? "entry_org" : "entry_type";
            // The target row is the grid's first selected row, not the model's current row.
            int rowIndex = getSelectedRowIndex(entry);
            ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) evt.getReturnData();
            if (EmptyUtil.isEmpty(returnDatas)) {
                return;
            }
            Set<Object> collectIds = returnDatas.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            if ("o_orgtext".equals(evt.getActionId())) {
                // Non-credit-limit bills pass an empty map, so setEntryVal carries no amounts.
                Map<Long, Pair<BigDecimal, BigDecimal>> detailAmtMap = new HashMap();
                if (isCreditLimtBill()) {
                    // Ids on the current parent's detail rows that already carry used or
                    // pre-occupied amounts; if the helper reports one of them against the new
                    // selection, the selection is refused with a tip naming that org.
                    detailAmtMap = getHasUseDetails("entry_org", "o_org", "o_useamt","o_preamt");
                    Long orgId = CreditLimitHelper.checkExist(collectIds, detailAmtMap.keySet());
                    if (EmptyUtil.isNoEmpty(orgId)) {
                        DynamicObject org = TmcOrgDataHelper.getOrgById(orgId);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("资金组织[%S]已被占用，必须选择！", "CreditLimitDetailEdit_5", "tmc-creditm-formplugin", new Object[0]), org != null ? org.getString("name") : ""));
                        return;
                    }
                }
                this.setEntryVal(evt.getActionId(), returnDatas, detailAmtMap, rowIndex);
            }

            if ("t_credittypetext".equals(evt.getActionId())) {
                Map<Long, Pair<BigDecimal, BigDecimal>> detailAmtMap = new HashMap();
                if (isCreditLimtBill()) {
                    detailAmtMap = getHasUseDetails("entry_type", "t_credittype", "t_useamt","t_preamt");
                    Long typeId = CreditLimitHelper.checkExist(collectIds, detailAmtMap.keySet());
                    if (EmptyUtil.isNoEmpty(typeId)) {
                        DynamicObject creditType = CreditLimitHelper.getCreditTypeById(typeId);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("授信类别[%S]已被占用，必须选择！", "CreditLimitDetailEdit_6", "tmc-creditm-formplugin", new Object[0]), creditType != null ? creditType.getString("name") : ""));
                        return;
                    }
                }

                this.setEntryVal(evt.getActionId(), returnDatas, detailAmtMap, rowIndex);
            }

        }
    }

    /**
     * Writes the F7 result into a row. Down sharing or a tree load puts one org per row: the
     * target row takes the first, and a new row is appended for each further org, with the header
     * total and any carried amounts. Otherwise the names and ids go into the row, and for credit
     * limit bills the used/pre amounts of every row are recomputed.
     */
    private void setEntryVal(String field, ListSelectedRowCollection returnDatas, Map<Long, Pair<BigDecimal, BigDecimal>> detailAmtMap, int rowIndex) {
        boolean isOrg = "o_orgtext".equals(field);
        String entry = isOrg ? "entry_org" : "entry_type";
        String idField = isOrg ? "o_org" : "t_credittype";
        String preField = isOrg ? "o_preamt" : "t_preamt";
        String useField = isOrg ? "o_useamt" : "t_useamt";
        IDataModel model = this.getModel();
        //加载的树型数据 隐藏单项限额
        String orgTree = this.getPageCache().get(KEY_ORGTREEENTRY);
        if (EmptyUtil.isNoEmpty(orgTree)) {
            this.getView().setVisible(false, "o_singleamt");
        }

        Object shareType = model.getValue("orgsharetype");
        if (isOrg && (OrgShareTypeEnum.DOWNSHARE.getValue().equals(shareType) || EmptyUtil.isNoEmpty(orgTree))) {
            int i = 0;
            for(ListSelectedRow returnData : returnDatas){
                if(i > 0){
                    rowIndex = model.createNewEntryRow(entry);
                }
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), model, field, returnData.getName(), rowIndex);
                model.setValue("o_totalamt",getModel().getValue("totalamt"),rowIndex);
                // On this path each row holds exactly one org id.
                model.setValue("o_org", new Object[]{returnData.getPrimaryKeyValue()}, rowIndex);
                // The map pair is (pre-occupied, used), as built by getHasUseDetails.
                Pair<BigDecimal, BigDecimal> amtPair = detailAmtMap.get(returnData.getPrimaryKeyValue());
                if (amtPair != null) {
                    model.setValue(preField,amtPair.getLeft(),rowIndex);
                    model.setValue(useField,amtPair.getRight(),rowIndex);
                }
                i++;
            }
            return;
        }

        // Names are collected into a hash set, so their order in the joined text need not follow
        // the selection order.
        Set<String> collectNames = returnDatas.stream().map(ListSelectedRow::getName).collect(Collectors.toSet());
        Set<Object> collectIds = returnDatas.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
        model.setValue(field, String.join(",", collectNames), rowIndex);
        // Setting the ids fires propertyChanged for the basedata column and so setCreditMult,
        // which can add or remove detail rows; the row count below is read after that.
        model.setValue(idField, collectIds.toArray(new Object[0]), rowIndex);

        if (!isCreditLimtBill()) {
            return;
        }
        int entryRowCount = getModel().getEntryRowCount(entry);
        // 默认全部清空
        for (int i = 0; i < entryRowCount; i++) {
            model.setValue(preField, BigDecimal.ZERO, i);
            model.setValue(useField, BigDecimal.ZERO, i);
        }
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject rowEntity = model.getEntryRowEntity(entry,i);
            Set<Long> collIds = CreditLimitHelper.getCollIds(rowEntity.getDynamicObjectCollection(idField));
            // Each row gets the summed map amounts of the ids it holds; its text column stays
            // editable only when that sum is zero, so rows carrying amounts cannot be re-picked.
            Pair<BigDecimal, BigDecimal> sumAmt = CreditLimitHelper.getSumAmt(detailAmtMap, collIds);
            model.setValue(preField, sumAmt.getLeft(), i);
            model.setValue(useField, sumAmt.getRight(), i);
            this.getView().setEnable(sumAmt.getLeft().add(sumAmt.getRight()).compareTo(BigDecimal.ZERO) == 0, i, field);
        }

    }

    /**
     * 获取已占用明细
     */
    private Map<Long, Pair<BigDecimal, BigDecimal>> getHasUseDetails(String entry, String baseField, String useField, String preField) {
        int currIdx = this.getModel().getEntryCurrentRowIndex(entry);
        Map<Long, Pair<BigDecimal, BigDecimal>> baseIdAmtMap = new HashMap();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entry,currIdx);
        if (EmptyUtil.isEmpty(entryRowEntity.getLong("pid"))) {
            int entryRowCount = this.getModel().getEntryRowCount(entry);

            // Details are the rows directly after the parent; the first row with an empty pid ends
            // the group.
            for (int i = currIdx + 1; i < entryRowCount; ++i) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity(entry,i);
                if (EmptyUtil.isEmpty(rowEntity.getLong("pid"))) {
                    break;
                }
                BigDecimal useAmt = (BigDecimal) this.getModel().getValue(useField, i);
                BigDecimal preAmt = (BigDecimal) this.getModel().getValue(preField, i);
                if (useAmt.add(preAmt).compareTo(BigDecimal.ZERO) > 0) {
                    DynamicObjectCollection colls = (DynamicObjectCollection) this.getModel().getValue(baseField, i);
                    if (EmptyUtil.isNoEmpty(colls)) {
                        baseIdAmtMap.put(colls.get(0).getDynamicObject("fbasedataid").getLong("id"), Pair.of(preAmt, useAmt));
                    }
                }
            }

            return baseIdAmtMap;
        } else {
            return baseIdAmtMap;
        }
    }

    /**
     * 设置子行单项限额值
     */
    protected void setSingleAmt(String entry, int index, String totalField, String singleField) {
        DynamicObject row = this.getModel().getEntryRowEntity(entry, index);
        if (!EmptyUtil.isEmpty(row.getLong("pid"))) {
            int parentRowIndex = getSelectMainRowIndex(entry);
            this.getModel().setValue(singleField, this.getModel().getValue(totalField, parentRowIndex), index);
        }
        refeshOrderNum(entry, "entry_org".equals(entry) ? "ordernumorg" : "ordernumtype");
    }

    /**
     * 创建子行数据
     */
    protected void createDetail(String entry, BeforeDoOperationEventArgs args) {
        EntryGrid entryGrid = this.getControl(entry);
        int[] select = entryGrid.getSelectRows();
        if (EmptyUtil.isNoEmpty(select) && select.length == 1) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entry, select[0]);
            if (entryRowEntity != null && EmptyUtil.isNoEmpty(entryRowEntity.getLong("pid"))) {
                args.setCancel(true);
                this.getModel().insertEntryRow(entry, getSelectMainRowIndex(entry));
            } else {
                Object baseId = this.getModel().getValue("entry_org".equals(entry) ? "o_org" : "t_credittype", select[0]);
                if (EmptyUtil.isEmpty(baseId)) {
                    args.setCancel(true);
                    this.getView().showTipNotification("entry_org".equals(entry) ? CreditmFormResourceEnum.AbstracCreditmEdit_3.loadKDString(new Object[]{select[0] + 1}) : CreditmFormResourceEnum.AbstracCreditmEdit_4.loadKDString(new Object[]{select[0] + 1}));
                }
            }
        }
    }

    /**
     * 修改组织或类别
     */
    private void setCreditMult(String entry, String text, String baseField, int currentRowIdx) {
        Map<Long, String> multMap = null;
        DynamicObjectCollection mults = (DynamicObjectCollection) this.getModel().getValue(baseField, currentRowIdx);
        if (EmptyUtil.isNoEmpty(mults)) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entry,currentRowIdx);
            Object pid = entryRowEntity.get("pid");
            if (EmptyUtil.isNoEmpty(pid)) {
                // No row index is given, so the value goes to the current row.
                this.getModel().setValue(text, CreditLimitHelper.getMultCollectIdOrName(mults, false));

                Set<Integer> rowIndex = getRowIndex(entry, new int[]{currentRowIdx});
                boolean isOrg = "entry_org".equals(entry);
                this.createMultParent(entry, isOrg ? "o_org" : "t_credittype", isOrg ? "o_orgtext" : "t_credittypetext", rowIndex);
            }
            if (isCreditLimtBill()) {
                boolean isChange = (Boolean) this.getModel().getValue("ischanging");
                if (isChange && mults.size() == 1) {
                    setCreditUseAmt(entry, mults, pid, currentRowIdx, isChange);
                    return;
                }
            }
            // Written without a change event so changeTextField is not triggered by this rebuild.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), text, CreditLimitHelper.getMultCollectName(mults), currentRowIdx);
            multMap = CreditLimitHelper.getMultFromDyn(mults);
            createDetailEntry(multMap, entry, baseField, text, currentRowIdx);
        } else {
            this.getModel().setValue(text, "");
        }
        refeshOrderNum(entry, "entry_org".equals(entry) ? "ordernumorg" : "ordernumtype");
    }

    /**
     * 多选时 创建明细分录
     */
    private void createDetailEntry(Map<Long, String> multMap, String entry, String baseField, String textField, int currRowIndex) {
        String totalField = "entry_org".equals(entry) ? "o_totalamt" : "t_totalamt";
        Object amt = this.getModel().getValue(totalField, currRowIndex);
        BigDecimal entryTotalAmt = BigDecimal.ZERO;
        if (amt != null) {
            entryTotalAmt = (BigDecimal) amt;
        }
        // A zero or empty row total takes the header total, and that value becomes the detail
        // rows' single amount.
        if (entryTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("totalamt");
            this.getModel().setValue(totalField, totalAmt, currRowIndex);
            entryTotalAmt = totalAmt;
        }

        IDataModel model = this.getModel();
        int entryRowCount = this.getModel().getEntryRowCount(entry);
        // 组织共享分录时 向下共享时无需创建子行
        Object shareType = model.getValue("orgsharetype");
        if ("entry_org".equals(entry) && OrgShareTypeEnum.DOWNSHARE.getValue().equals(shareType)) {
            return;
        }

        // 如果选择单条数据
        if (multMap.size() == 1) {
            // 删除子行
            deleteDetail(entry, currRowIndex, entryRowCount);
            return;
        }
        // 覆盖删除其他行保留已有行
        if (entryRowCount > currRowIndex + 1) {
            // deleteOtherEntry removes kept ids from multMap, so the insert below creates rows
            // only for ids not already present.
            deleteOtherEntry(multMap, entry, currRowIndex, entryRowCount, baseField);
        }
        int parentIdx = currRowIndex;
        if (multMap.size() > 0) {
            // New rows are filled from parentIdx + 1 onward, one per remaining map entry, without
            // change events so setCreditMult does not run again for them.
            this.getModel().batchInsertEntryRow(entry, parentIdx, multMap.size());
            for (Map.Entry<Long, String> mult : multMap.entrySet()) {
                ++currRowIndex;
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), baseField, new Object[]{mult.getKey()}, currRowIndex);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), textField, mult.getValue(), currRowIndex);
                // 单项限额取父行金额
                model.setValue("entry_org".equals(entry) ? "o_singleamt" : "t_singleamt", entryTotalAmt, currRowIndex);
                if (isCreditLimtBill()) {
                    this.setEntryAvaAmt(entry, currRowIndex);
                }
            }
            // 打开父行
            TreeEntryGrid treeEntry = this.getView().getControl(entry);
            // Expands the parent so the new detail rows are visible.
            treeEntry.expand(parentIdx);
        }
        if ("entry_type".equals(entry) && isCreditLimtBill()) {
            creditTypeMerge();
        }
    }

    /**
     * 删除其他明细 保留已有数据
     */
    private void deleteOtherEntry(Map<Long, String> multMap, String entry, int currRowIndex, int entryRowCount, String baseField) {

        Set<Integer> delRow = new HashSet();
        for (int i = currRowIndex + 1; i < entryRowCount; ++i) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entry,i);
            if (entryRowEntity != null && EmptyUtil.isEmpty(entryRowEntity.get("pid"))) {
                break;
            }

            DynamicObjectCollection colls = (DynamicObjectCollection) this.getModel().getValue(baseField, i);
            String id;
            if (EmptyUtil.isNoEmpty(colls) && EmptyUtil.isNoEmpty(id = CreditLimitHelper.getMultCollectIdOrName(colls, true)) && multMap != null && multMap.containsKey(Long.parseLong(id))) {
                multMap.remove(Long.parseLong(id));
                ++currRowIndex;
            } else {
                delRow.add(i);
            }
        }
        boolean dataChanged = this.getModel().getDataChanged();
        this.getModel().beginInit();
        this.getModel().deleteEntryRows(entry, delRow.stream().mapToInt(Integer::intValue).toArray());
        this.getModel().endInit();
        this.getView().updateView(entry);
        this.getModel().setDataChanged(dataChanged);
    }

    /**
     * 删除子行
     */
    private void deleteDetail(String entry, int currRowIndex, int entryRowCount) {
        Set<Integer> delRow = new HashSet();
        DynamicObject currEntry = this.getModel().getEntryRowEntity(entry,currRowIndex);

        for (int i = currRowIndex + 1; i < entryRowCount; ++i) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(entry,i);
            Object pid = rowEntity.get("pid");
            if (!EmptyUtil.isNoEmpty(pid) || !currEntry.getPkValue().equals(pid)) {
                break;
            }

            delRow.add(i);
        }

        if (delRow.size() > 0) {
            this.getModel().deleteEntryRows(entry, delRow.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * In change mode only, gathers the type ids of detail rows of entry_type that are not marked
     * typeorgin and have no positive used or pre-occupied amount, then loads their amounts
     * recorded against this bill's id and applies them through setCreditTypeAmt. Nothing happens
     * while the bill has no primary key.
     */
    public void creditTypeMerge(){
        boolean isChange = (Boolean) this.getModel().getValue("ischanging");
        if (!isChange) {
            return;
        }
        int entryRowCount = this.getModel().getEntryRowCount("entry_type");
        Set<Long> typeIds = new HashSet();
        for (int i = 0; i < entryRowCount; ++i) {
            boolean typeorgin = (Boolean) this.getModel().getValue("typeorgin", i);
            BigDecimal useAmt = (BigDecimal) this.getModel().getValue("t_useamt", i);
            BigDecimal preAmt = (BigDecimal) this.getModel().getValue("t_preamt", i);
            if (!typeorgin && useAmt.compareTo(BigDecimal.ZERO) <= 0 && preAmt.compareTo(BigDecimal.ZERO) <= 0) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_type",i);
                if (!EmptyUtil.isEmpty(rowEntity.getLong("pid"))) {
                    DynamicObjectCollection types = (DynamicObjectCollection) this.getModel().getValue("t_credittype",i);
                    String typeId = CreditLimitHelper.getMultCollectIdOrName(types, true);
                    if (!EmptyUtil.isEmpty(typeId)) {
                        typeIds.add(Long.parseLong(typeId));
                    }
                }
            }
        }
        if (typeIds.size() > 0) {
            Set<Long> creditIds = null;
            Object id = this.getModel().getDataEntity().getPkValue();
            if (EmptyUtil.isNoEmpty(id)) {
                // The set only ever holds this bill's own id.
                creditIds = new HashSet<Long>() {
                    {
                        this.add(Long.parseLong(String.valueOf(id)));
                    }
                };
            }
            if(creditIds != null && creditIds.size() > 0){
                Map<Long, Pair<BigDecimal, BigDecimal>> creditTypeAmtMap = CreditLimitHelper.getCreditTypeAmt(creditIds.iterator().next(), typeIds,"credittype");
                setCreditTypeAmt(creditTypeAmtMap);
            }
        }
    }

    /**
     * Applies per-type amounts to detail rows picked by the same rule as creditTypeMerge. The pair
     * here is (used, pre-occupied); available = single minus pre minus used, e.g. single 1000,
     * used 300, pre 200 gives 500. The parents of updated rows are then passed to the helper for
     * their totals.
     */
    public void setCreditTypeAmt(Map<Long, Pair<BigDecimal, BigDecimal>> creditTypeAmtMap){
        Set<Long> pids = new HashSet<>();
        int entryRowCount = this.getModel().getEntryRowCount("entry_type");
        for (int i = 0; i < entryRowCount; ++i) {
            boolean typeorgin = (Boolean) this.getModel().getValue("typeorgin", i);
            BigDecimal useAmt = (BigDecimal) this.getModel().getValue("t_useamt", i);
            BigDecimal preAmt = (BigDecimal) this.getModel().getValue("t_preamt", i);
            if (!typeorgin && useAmt.compareTo(BigDecimal.ZERO) <= 0 && preAmt.compareTo(BigDecimal.ZERO) <= 0) {
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_type",i);
                if (!EmptyUtil.isEmpty(rowEntity.getLong("pid"))) {
                    DynamicObjectCollection types = (DynamicObjectCollection) this.getModel().getValue("t_credittype",i);
                    String typeId =  CreditLimitHelper.getMultCollectIdOrName(types, true);
                    if (!EmptyUtil.isEmpty(typeId) && creditTypeAmtMap.containsKey(Long.parseLong(typeId))) {
                        Pair<BigDecimal, BigDecimal> amtPair = creditTypeAmtMap.get(Long.parseLong(typeId));
                        this.getModel().setValue("t_useamt", amtPair.getLeft(), i);
                        this.getModel().setValue("t_preamt", amtPair.getRight(), i);
                        this.getModel().setValue("t_avaramt", ((BigDecimal) this.getModel().getValue("t_singleamt", i)).subtract(amtPair.getRight()).subtract(amtPair.getLeft()), i);
                        pids.add(rowEntity.getLong("pid"));
                    }
                }
            }
        }
        CreditLimitHelper.setCreditTypeParentAmt(this.getModel(), this.getView(), pids);
    }

    /**
     * 设置可用金额
     */
    private void setEntryAvaAmt(String entry, int rowIdx) {
        String avaField = "entry_org".equals(entry) ? "o_avaramt" : "t_avaramt";
        BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("entry_org".equals(entry) ? "o_totalamt" : "t_totalamt", rowIdx);
        BigDecimal singleAmt = (BigDecimal) this.getModel().getValue("entry_org".equals(entry) ? "o_singleamt" : "t_singleamt", rowIdx);
        BigDecimal useAmt = (BigDecimal) this.getModel().getValue("entry_org".equals(entry) ? "o_useamt" : "t_useamt", rowIdx);
        BigDecimal preAmt = (BigDecimal) this.getModel().getValue("entry_org".equals(entry) ? "o_preamt" : "t_preamt", rowIdx);
        BigDecimal avaAmount = totalAmt.add(singleAmt).subtract(useAmt).subtract(preAmt);
        this.getModel().setValue(avaField, BigDecimal.ZERO.compareTo(avaAmount) > 0 ? BigDecimal.ZERO : avaAmount, rowIdx);
    }

    /**
     * 手动输入值时 清空已选值（分录）
     */
    private void changeTextField(String entry, String baseField, String textField, Object oldValue) {
        if (EmptyUtil.isEmpty(oldValue)) {
            return;
        }
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(entry);
        Object textVal = this.getModel().getValue(textField, entryCurrentRowIndex);
        if (EmptyUtil.isEmpty(textVal)) {
            DynamicObject rowEntity = this.getModel().getEntryRowEntity(entry,entryCurrentRowIndex);
            Set<Integer> detailRowIdxs = getDetailRowIdxs(entry, baseField, entryCurrentRowIndex);
            boolean isParent = EmptyUtil.isEmpty(rowEntity.getLong("pid"));
            if (isParent && EmptyUtil.isNoEmpty(detailRowIdxs)) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), textField, oldValue, entryCurrentRowIndex);
                this.getView().showTipNotification(ResManager.loadKDString("请先删除子行，再删除父行。", "CreditLimitDetailEdit_3", "tmc-creditm-formplugin", new Object[0]));
                return;
            }
            // Clearing the ids fires setCreditMult with empty ids, which also blanks the text.
            this.getModel().setValue(baseField, null, entryCurrentRowIndex);
            if (isParent) {
                return;
            }
            Set<Integer> rowIdxs = new HashSet();
            rowIdxs.add(getParentIndex(entry, entryCurrentRowIndex));
            this.createMultParent(entry, baseField, textField, rowIdxs);
        }

        refeshOrderNum(entry, "entry_org".equals(entry) ? "ordernumorg" : "ordernumtype");
    }

    /**
     * 校验单项限额
     */
    protected void checkSingelAmt(String entry, String totalField, String singleField, String useField, String preField, String avaField) {
        int parentIdx = getSelectMainRowIndex(entry);
        int currIdx = getSelectedRowIndex(entry);
        BigDecimal totalParentAmt = (BigDecimal) this.getModel().getValue(totalField, parentIdx);
        BigDecimal singleAmt = (BigDecimal) this.getModel().getValue(singleField, currIdx);
        if (singleAmt != null && totalParentAmt != null && singleAmt.compareTo(totalParentAmt) > 0) {
            BigDecimal useAmt = (BigDecimal) this.getModel().getValue(useField, currIdx);
            BigDecimal preAmt = (BigDecimal) this.getModel().getValue(preField, currIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), singleField, totalParentAmt, currIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), avaField, totalParentAmt.subtract(useAmt).subtract(preAmt), currIdx);
        }
    }

    /**
     * 校验entry_mult分录总限额不超过表头总额
     */
    private void checkMultAmt() {
        int currIdx = this.getModel().getEntryCurrentRowIndex("entry_mult");
        BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("totalamt");
        BigDecimal mAmt = (BigDecimal) this.getModel().getValue("m_totalamt");
        if (mAmt != null && totalAmt != null && mAmt.compareTo(totalAmt) > 0) {
            if ("creditm_apply".equals(this.getModel().getDataEntityType().getName())) {
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "m_totalamt", totalAmt, currIdx);
                return;
            }
            BigDecimal useAmt = (BigDecimal) this.getModel().getValue("m_useamt", currIdx);
            BigDecimal preAmt = (BigDecimal) this.getModel().getValue("m_preamt", currIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "m_totalamt", totalAmt, currIdx);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "m_avaramt", totalAmt.subtract(useAmt).subtract(preAmt), currIdx);
        }
    }

    /**
     * 获取当前选中主行行号
     */
    protected int getSelectMainRowIndex(String entry) {
        DynamicObject entryRowEntity = null;
        int index = getSelectedRowIndex(entry);
        do {
            entryRowEntity = this.getModel().getEntryRowEntity(entry, index);
        } while ((entryRowEntity == null || !EmptyUtil.isEmpty(entryRowEntity.getLong("pid"))) && index-- >= 0);
        return index;
    }

    /**
     * 获取当前选中的行号
     */
    protected int getSelectedRowIndex(String entry) {
        EntryGrid entryGrid = this.getControl(entry);
        int[] select = entryGrid.getSelectRows();
        if (select.length > 0) {
            return select[0];
        }
        return -1;
    }

    /**
     * 校验明细行单项限额值
     */
    protected void checkDetailSingleAmt(String entry, String totalField, String singleField) {
        if ("entry_mult".equals(entry)) {
            return;
        }
        if (!isCreditLimtBill()) {
            String applyType = (String) this.getModel().getValue("applytype");
            if (!CreditmApplyTypeEnum.isAddChange(applyType)) {
                return;
            }
        }
        int rowIndex = this.getModel().getEntryCurrentRowIndex(entry);
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(entry,rowIndex);
        if (EmptyUtil.isNoEmpty(rowEntity.get("pid"))) {
            return;
        }
        int entryRowCount = this.getModel().getEntryRowCount(entry);
        BigDecimal totalAmt = rowEntity.getBigDecimal(totalField);
        BigDecimal headTotalAmt = (BigDecimal) this.getModel().getValue("totalamt");
        if (totalAmt.compareTo(headTotalAmt) > 0) {
            this.getModel().setValue(totalField, headTotalAmt, rowIndex);
            totalAmt = headTotalAmt;
        }

        for (int i = rowIndex + 1; i < entryRowCount; ++i) {
            DynamicObject rowEntry = this.getModel().getEntryRowEntity(entry,i);
            if (rowEntry == null || EmptyUtil.isEmpty(rowEntry.getLong("pid"))) {
                break;
            }

            BigDecimal singleAmt = (BigDecimal) this.getModel().getValue(singleField, i);
            if (singleAmt.compareTo(BigDecimal.ZERO) == 0 || singleAmt.compareTo(totalAmt) > 0) {
                this.getModel().setValue(singleField, totalAmt, i);
            }
        }

    }

    /**
     * 切换组织共享方式时 删除明细重新根据数据默认生成
     */
    private void changeOrgShareType() {
        if (isChangeVersion()) {
            return;
        }

        int entryRowCount = this.getModel().getEntryRowCount("entry_org");
        if (entryRowCount > 0) {
            getModel().deleteEntryData("entry_org");
        }
        this.setDetaultOrgEntry();
    }

    /**
     * 设置分录总金额[总限额 单项限额]
     */
    protected void setEntryAmt(String entry, String totalField, String singleField, BigDecimal totalAmt) {
        if (totalAmt != null) {
            if (totalAmt.compareTo(BigDecimal.ZERO) < 0) {
                return;
            }
        }
        int entryRowCount = this.getModel().getEntryRowCount(entry);

        for (int i = 0; i < entryRowCount; ++i) {
            if (!"entry_mult".equals(entry)) {
                BigDecimal entryTotalAmt = (BigDecimal) this.getModel().getValue(totalField, i);
                long pid = this.getModel().getEntryRowEntity(entry,i).getLong("pid");
                BigDecimal entrySingleAmt = (BigDecimal) this.getModel().getValue(singleField, i);
                // 非集团授信，或向下共享且超出表头总额时，组织分录直接取表头总额
                if ("entry_org".equals(entry)
                        && (!(Boolean) this.getModel().getValue("isgrouplimit")
                        || (OrgShareTypeEnum.DOWNSHARE.getValue().equals(this.getModel().getValue("orgsharetype"))
                        && entryTotalAmt.compareTo(totalAmt) > 0)
                )) {
                    this.getModel().setValue(totalField, totalAmt, i);
                } else {
                    DynamicObject type = (DynamicObject) this.getModel().getValue("credittype");
                    // 专项授信时 类别共享分录直接取表头总额
                    if ("entry_type".equals(entry) && type != null && !type.getBoolean("iscomprehensive")) {
                        // 单据上的类别不用设置 只设置合计金额
                        this.getModel().setValue(totalField, totalAmt, i);
                    } else {
                        if (EmptyUtil.isNoEmpty(pid)) {
                            if (entrySingleAmt.compareTo(totalAmt) > 0 || entrySingleAmt.compareTo(BigDecimal.ZERO) == 0) {
                                this.getModel().setValue(singleField, totalAmt, i);
                            }
                        } else if (entryTotalAmt.compareTo(totalAmt) > 0 || entryTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                            this.getModel().setValue(totalField, totalAmt, i);
                        }
                    }
                }
            } else {

                // entry_mult rows have no parent/detail split, so the zero-or-above-header rule
                // applies to each row's total.
                BigDecimal entryTotalAmt = (BigDecimal) this.getModel().getValue(totalField, i);
                if (!isCreditLimtBill()) {
                    String applyType = (String) this.getModel().getValue("applytype");
                    if (!CreditmApplyTypeEnum.isAddChange(applyType)) {
                        return;
                    }
                }
                if (entryTotalAmt.compareTo(totalAmt) > 0 || entryTotalAmt.compareTo(BigDecimal.ZERO) == 0) {
                    this.getModel().setValue(totalField, totalAmt, i);
                }
            }
        }

    }

    /**
     * 切换集团授信
     */
    protected void changeOrgEntry(Object oldValue) {
        if (isChangeVersion()) {
            return;
        }

        if (oldValue != null && (Boolean) oldValue == false) {
            return;
        }

        int entryRowCount = this.getModel().getEntryRowCount("entry_org");
        if (entryRowCount <= 1 || !EmptyUtil.isNoEmpty(this.getModel().getValue("o_org"))) {
            this.setDetaultOrgEntry();
        } else {
            this.getPageCache().put("isgrouplimit", String.valueOf(oldValue == null ? false : oldValue));
            this.getView().showConfirm(ResManager.loadKDString("切换[是否集团授信]将丢失组织共享分录数据, 确定操作吗?", "AbstracCreditmEdit_3", "tmc-creditm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_CHANGEISGROUP, this));
        }

        // For non-credit-limit bills any real switch also resets isframework to "0".
        if (!isCreditLimtBill() && oldValue != null) {
            this.getModel().setValue("isframework", "0");
        }
    }

    /**
     * 切换授信类别
     */
    private void changeTypeEntry(Object oldValue) {
        if (isChangeVersion()) {
            return;
        }
        int entryRowCount = this.getModel().getEntryRowCount("entry_type");
        Object creditType = this.getModel().getValue("credittype");
        if (entryRowCount > 0 && EmptyUtil.isNoEmpty(this.getModel().getValue("t_credittype", 0)) && (creditType == null || !((DynamicObject) creditType).getBoolean("iscomprehensive"))) {
            this.getPageCache().put("credittype", String.valueOf(((DynamicObject) oldValue).getPkValue()));
            this.getView().showConfirm(ResManager.loadKDString("切换[授信类别]将丢失类别共享分录数据, 确定操作吗?", "CreditLimitDetailEdit_4", "tmc-creditm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_CHANGECREDITTYPE, this));
        } else {
            this.setDefaultTypeEntry();
        }

    }

    /**
     * 判断是否历史版本界面
     */
    private boolean isChangeVersion() {
        return this.getView().getFormShowParameter().getCustomParams().containsKey("openHistoryId");
    }

    /**
     * 分录按钮执行
     */
    private void rowBtnClick(String opKey) {
        this.getView().invokeOperation(this.getTabName().replace("tab", opKey));
    }

    /**
     * 多选创建父行
     */
    protected void createMultParent(String entry, String baseField, String textField, Set<Integer> pRowIndex) {
        if (pRowIndex.size() == 0) {
            return;
        }
        Set<Integer> delRows = new HashSet(pRowIndex.size());

        for (Integer index : pRowIndex) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entry,index);
            DynamicObjectCollection parentBases = entryRowEntity.getDynamicObjectCollection(baseField);
            if (!EmptyUtil.isNoEmpty(entryRowEntity.getLong("pid")) && parentBases.size() != 0) {
                Set<Integer> detailRowIdxs = getDetailRowIdxs(entry, baseField, index);
                Set<Long> detailIds = getDetailIds(entry, baseField, index);
                if (detailRowIdxs.size() == 1) {
                    if (parentBases.size() == 1 && detailIds.size() == 1 && !parentBases.get(0).getDynamicObject("fbasedataid").getPkValue().equals(detailIds.iterator().next())) {
                        int idx = this.getModel().insertEntryRow(entry, index);
                        DynamicObject newEntry = parentBases.get(0).getDynamicObject("fbasedataid");
                        this.getModel().setValue(textField, newEntry.getString("name"), idx);
                        this.getModel().setValue(baseField, new Object[]{newEntry.getPkValue()}, idx);
                    } else {
                        delRows.addAll(detailRowIdxs);
                    }
                }

                detailIds = getDetailIds(entry, baseField, index);
                // A parent holding one id with no details is already in its final form and is left
                // alone.
                if (parentBases.size() != 1 || detailIds.size() != 0) {
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), baseField, detailIds.toArray(new Object[0]), index);
                    DynamicObjectCollection colls = (DynamicObjectCollection) this.getModel().getValue(baseField, index);
                    if (EmptyUtil.isEmpty(colls)) {
                        int entryRowCount = this.getModel().getEntryRowCount(entry);
                        // With no ids left and a single row, the entry is reset to one blank row.
                        if (entryRowCount == 1) {
                            // 明细全部删除，父行也删除
                            this.getModel().deleteEntryData(entry);
                            this.getModel().createNewEntryRow(entry);
                        } else {
                            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), textField, CreditLimitHelper.getMultCollectName(colls), index);
                        }
                    } else {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), textField, CreditLimitHelper.getMultCollectName(colls), index);
                    }
                }
            }
        }

        if (delRows.size() > 0) {
            // "del" is cleared before deleting so the afterDeleteRow this delete triggers does not
            // call this method again.
            this.getPageCache().remove("del");
            this.getModel().deleteEntryRows(entry, delRows.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * 获取父行对应的所有明细行索引
     */
    private Set<Integer> getDetailRowIdxs(String entry, String baseField, int idx) {
        int entryRowCount = this.getModel().getEntryRowCount(entry);
        Set<Integer> rowIdxs = new HashSet(entryRowCount);

        for (int i = idx + 1; i < entryRowCount; ++i) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entry,i);
            if (EmptyUtil.isEmpty(entryRowEntity.getLong("pid"))) {
                break;
            }
            if (!EmptyUtil.isEmpty(entryRowEntity.getDynamicObjectCollection(baseField))) {
                rowIdxs.add(i);
            }
        }

        return rowIdxs;
    }

    /**
     * 获取父行对应所有明细行Id(去重)
     */
    private Set<Long> getDetailIds(String entry, String baseField, int idx) {
        int entryRowCount = this.getModel().getEntryRowCount(entry);
        Set<Long> ids = new HashSet(entryRowCount);

        for (int i = idx + 1; i < entryRowCount; ++i) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entry,i);
            if (EmptyUtil.isEmpty(entryRowEntity.getLong("pid"))) {
                break;
            }

            DynamicObjectCollection colls = (DynamicObjectCollection) this.getModel().getValue(baseField, i);
            Set<Long> collIds = CreditLimitHelper.getCollIds(colls);
            ids.addAll(collIds);
        }

        return ids;
    }

    /**
     * 刷新序号
     */
    protected void refeshOrderNum(String entry, String orderNum) {
        int size = this.getModel().getEntryRowCount(entry);
        int group = 0;
        int groupDetail = 1;

        for (int index = 0; index < size; ++index) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entry,index);
            Long pid = entryRowEntity.getLong("pid");
            boolean isChild = EmptyUtil.isNoEmpty(pid);
            if (isChild) {
                this.getModel().setValue(orderNum, group + "." + groupDetail, index);
                this.getModel().setValue("entry_org".equals(entry) ? "o_totalamt" : "t_totalamt", 0, index);
                ++groupDetail;
            } else {
                this.getModel().setValue("entry_org".equals(entry) ? "o_singleamt" : "t_singleamt", 0, index);
                ++group;
                this.getModel().setValue(orderNum, group, index);
                groupDetail = 1;
            }

            this.getView().updateView(orderNum, index);
            this.getView().setEnable(!isChild, index, "entry_org".equals(entry) ? "o_totalamt" : "t_totalamt");
            this.getView().setEnable(isChild, index, "entry_org".equals(entry) ? "o_singleamt" : "t_singleamt");
        }

    }

    /**
     * 获取父行索引
     */
    protected Set<Integer> getRowIndex(String entry, int[] indexs) {
        Set<Integer> rowIndexs = new HashSet(indexs.length);
        int entryRowCount = this.getModel().getEntryRowCount(entry);
        if (entryRowCount == 0) {
            return rowIndexs;
        }

        for (int currIdx : indexs) {
            int parentIndex = getParentIndex(entry, currIdx);
            if (parentIndex >= 0) {
                rowIndexs.add(parentIndex);
            }
        }

        return rowIndexs;
    }

    /**
     * Scans upward from the row above currIdx for the nearest row with an empty pid, returning −1
     * when none exists; a parent index therefore yields the previous parent.
     */
    protected int getParentIndex(String entry, int currIdx) {
        for (int i = currIdx - 1; i >= 0 && this.getModel().getEntryRowCount(entry) != 0; --i) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(entry,i);
            if (entryRowEntity != null && EmptyUtil.isEmpty(entryRowEntity.getLong("pid"))) {
                return i;
            }
        }

        return -1;
    }

    protected String getTabName() {
        Tab tab = this.getView().getControl("tabap");
        return tab.getCurrentTab();
    }

    /**
     * Opens a list form through ShowFormHelper with optional custom parameters, a close callback
     * keyed by callBackKey, an optional filter and preselected ids.
     */
    protected void showF7Form(String formId, boolean isMultiSelect, QFilter filter, Map param, String callBackKey, Object[] selectRows) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, isMultiSelect, 0, true);
        if (EmptyUtil.isNoEmpty(param)) {
            parameter.getCustomParams().putAll(param);
        }

        if (EmptyUtil.isNoEmpty(callBackKey)) {
            CloseCallBack callBack = new CloseCallBack(this, callBackKey);
            parameter.setCloseCallBack(callBack);
        }

        if (EmptyUtil.isNoEmpty(filter)) {
            parameter.getListFilterParameter().setFilter(filter);
        }

        parameter.setSelectedRows(selectRows);
        this.getView().showForm(parameter);
    }

    /**
     * 根据授信类别和是否集团授信控制分录状态
     */
    private void setDefaultCon() {
        DynamicObject creditType = (DynamicObject) this.getModel().getValue("credittype");
        if (creditType != null) {
            this.getView().setEnable(creditType.getBoolean("iscomprehensive"), "entry_type");
            this.getView().setVisible(creditType.getBoolean("iscomprehensive"), "t_singleamt");
        }
        boolean isGroup = (boolean) this.getModel().getValue("isgrouplimit");
        this.getView().setEnable(isGroup, "entry_org");
        this.getView().setVisible(isGroup, "o_singleamt", "orgsharetype");
    }

    /**
     * Text is set directly on the row objects rather than through the model, so no propertyChanged
     * fires; updateView then shows it.
     */
    private void setColumnText(String entryName, String textField, String baseField) {
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue(entryName);
        entrys.forEach((o) -> {
            o.set(textField, CreditLimitHelper.getMultCollectName(o.getDynamicObjectCollection(baseField)));
        });
        this.getView().updateView(entryName);
    }

    /**
     * 设置默认结束日期
     */
    private void setDefaultEndDate() {
        Date startDate = (Date) this.getModel().getValue("startdate");
        if (startDate != null) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "enddate", DateUtils.addYears(startDate, 1));
        }
    }

    /**
     * m_org F7，可选范围取自组织共享分录
     */
    private void mOrgF7(BeforeF7SelectEvent evt) {
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        Object orgShareType = this.getModel().getValue("orgsharetype");
        Set<Long> baseOrgIds = CreditLimitHelper.getBaseIds(this.getModel(), "entry_org", "o_org");

        if (!OrgShareTypeEnum.DOWNSHARE.getValue().equals(orgShareType)) {
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", baseOrgIds));
        } else {
            // 向下共享情况下 是选择所有下级资金组织
            List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("08", new ArrayList<>(baseOrgIds), true);
            formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", subOrgIds));
        }
    }

    /**
     * 银行F7
     */
    private void bankF7(BeforeF7SelectEvent evt) {
        String bankType = (String) this.getModel().getValue("banktype");
        if (EmptyUtil.isEmpty(bankType)) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter filter = (new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())).and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        if (CreditFinTypeEnum.ORG.getValue().equals(bankType)) {
            showParameter.setCustomParam("orgFuncId", "08");
        }

        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * Rebuilds entry_org as one row. A non-group bill forces appoint sharing and fills the row
     * with the header org, its name, the header total and order number 1, without change events; a
     * group bill leaves the row blank for the user. With no header org it returns before setting
     * enable and visibility.
     */
    protected void setDetaultOrgEntry() {
        getModel().deleteEntryData("entry_org");
        int newEntryRow = this.getModel().createNewEntryRow("entry_org");
        boolean isGroup = (Boolean) this.getModel().getValue("isgrouplimit");
        if (!isGroup) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "orgsharetype", OrgShareTypeEnum.APPOINTSHARE.getValue());
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org == null) {
                return;
            }
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "o_org", new Object[]{org.getPkValue()}, newEntryRow);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "o_orgtext", org.getString("name"), newEntryRow);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "o_totalamt", this.getModel().getValue("totalamt"), newEntryRow);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "ordernumorg", 1, newEntryRow);
        }

        this.getView().setEnable(isGroup, "entry_org");
        this.getView().setVisible(isGroup, "o_singleamt", "orgsharetype");
    }


    /**
     * Clears entry_type; a non-comprehensive category gets one row holding the category itself
     * with the header total, while a comprehensive one leaves the entry empty and editable. An
     * empty category only clears the entry.
     */
    protected void setDefaultTypeEntry() {
        getModel().deleteEntryData("entry_type");
        DynamicObject creditType = (DynamicObject) this.getModel().getValue("credittype");
        if (creditType != null) {
            boolean isCom = creditType.getBoolean("iscomprehensive");
            if (!isCom) {
                int newEntryRow = this.getModel().createNewEntryRow("entry_type");
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "t_credittype", new Object[]{creditType.getPkValue()}, newEntryRow);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "t_credittypetext", creditType.getString("name"), newEntryRow);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "t_totalamt", this.getModel().getValue("totalamt"), newEntryRow);
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "ordernumtype", 1, newEntryRow);
            }

            this.getView().setEnable(isCom, "entry_type");
            this.getView().setVisible(isCom, "t_singleamt");
        }
    }

    /**
     * 变更时重新设置已占用和预占用金额
     */
    private void setCreditUseAmt(String entry, DynamicObjectCollection mults, Object pid, int currentRowIdx, boolean isChange) {
        Long sourcebillId = 0L;
        if (isChange) {
            sourcebillId = this.getModel().getDataEntity().getLong("id");
        } else {
            DynamicObjectCollection sourceBillIds = (DynamicObjectCollection) this.getModel().getValue("sourcebillids");
            Set<Long> creditIds = CreditLimitHelper.getCollIds(sourceBillIds);
            if (creditIds.isEmpty()) {
                return;
            }
            sourcebillId = creditIds.iterator().next();
        }
        if (EmptyUtil.isEmpty(sourcebillId) || EmptyUtil.isEmpty(mults)) {
            return;
        }
        boolean isOrg = "entry_org".equals(entry);
        String selField = isOrg ? "org" : "credittype";
        Set<Long> allIds = CreditLimitHelper.getCollIds(mults);
        boolean isDownShare = OrgShareTypeEnum.DOWNSHARE.getValue().equals(this.getModel().getValue("orgsharetype"));
        if (isOrg) {
            allIds = CreditLimitHelper.getAllOrgIds(mults, isDownShare);
        }
        Map<Long, Pair<BigDecimal, BigDecimal>> creditTypeAmtMap = CreditLimitHelper.getCreditTypeAmt(sourcebillId, allIds, selField);
        // The pair here is (used, pre-occupied); without down sharing only the row's own id is
        // looked up.
        Pair<BigDecimal, BigDecimal> amtPair = creditTypeAmtMap.get(mults.get(0).getDynamicObject("fbasedataid").getLong("id"));

        if (isDownShare) {
            BigDecimal useAmt = creditTypeAmtMap.values().stream().map(o -> o.getLeft()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal preAmt = creditTypeAmtMap.values().stream().map(o -> o.getRight()).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            amtPair = Pair.of(useAmt, preAmt);
        }
        if (amtPair == null) {
            return;
        }
        this.getModel().setValue(isOrg ? "o_useamt" : "t_useamt", amtPair.getLeft(), currentRowIdx);
        this.getModel().setValue(isOrg ? "o_preamt" : "t_preamt", amtPair.getRight(), currentRowIdx);
        BigDecimal totalAmt = (BigDecimal) this.getModel().getValue(isOrg ? "o_totalamt" : "t_totalamt", currentRowIdx);
        BigDecimal singleAmt = (BigDecimal) this.getModel().getValue(isOrg ? "o_singleamt" : "t_singleamt", currentRowIdx);
        // Unlike setEntryAvaAmt, this available amount is not floored at zero.
        this.getModel().setValue(isOrg ? "o_avaramt" : "t_avaramt", totalAmt.add(singleAmt).subtract(amtPair.getLeft()).subtract(amtPair.getRight()), currentRowIdx);
        // For type rows with amounts, the parent identified by pid has its totals refreshed by the
        // helper.
        if (!isOrg && amtPair.getLeft().add(amtPair.getRight()).compareTo(BigDecimal.ZERO) > 0) {
            Set<Long> pidSet = new HashSet<>();
            pidSet.add((Long) pid);
            CreditLimitHelper.setCreditTypeParentAmt(this.getModel(), this.getView(), pidSet);
        }
    }

    /**
     * 是否授信额度单据，子类可覆盖
     */
    protected boolean isCreditLimtBill() {
        return true;
    }

}
