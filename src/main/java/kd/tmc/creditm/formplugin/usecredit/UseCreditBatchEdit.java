/*
 * Drives the usecreditdetails rows of a batch credit-use bill; each row holds a bank type, a
 * business bill type taken from the enabled creditm_useconfig records, and a business document
 * picked from a list. When data binds, configs are loaded into the shared static maps.
 * loadBizTypeComItems then builds the bizbilltype dropdown in config order, adds an "other" item,
 * and records which bank types may use each type. beforeFieldPostBack rejects a code typed by hand
 * unless the type is "other", and rejects a type the row's bank type may not use. Clicking
 * businesscode opens a filtered document list, and closedCallBack fills rows from the chosen
 * document's details.
 */
package kd.tmc.creditm.formplugin.usecredit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.creditm.formplugin.usecredit.helper.UseCreditBatchHeper;
import kd.tmc.creditm.formplugin.usecredit.helper.UseCreditBean;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class UseCreditBatchEdit extends AbstractTmcBillEdit {

    /**
     * These maps are static, so every form instance in the JVM shares them. Each load fills new
     * maps and then puts them in place, so no one reads a map being filled and disabled configs
     * drop out.
     */
    private static volatile Map<String, DynamicObject> useConfigMap = new HashMap<>(); //业务类型和配置表内的信息
    private static volatile Map<String, String> bankBizType = new HashMap<>(); //金融机构允许录入的业务类型
    private static volatile Map<String, String> orgBizType = new HashMap<>(); //组织允许录入的业务类型
    private static volatile Map<String, String> partBizType = new HashMap<>();//外部客户允许录入的业务类型
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Routes a click on businesscode to click, which opens the document list.
        this.addClickListeners("businesscode");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Configs must be loaded first, because loadBizTypeComItems builds its items from
        // useConfigMap and does nothing while that map is empty.
        this.loadConfigMap();
        this.loadBizTypeComItems();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        switch (propName) {
            case "banktype":
                this.bankTypeChange();
                break;
            case "businesscode":
                this.businessCodeChange();
                break;
            case "bizbilltype":
                this.bizTypeChange();
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "businesscode":
                this.showBizBillList();
                break;
        }
    }

    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control)e.getSource();
        String key = source.getKey();
        switch (key) {
            case "businesscode":
                // The code is rejected only when it is non-empty and the row's type is not
                // "other": the cell is cleared and a tip is shown. Such rows get their code only
                // from the list handled in closedCallBack.
                int idx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
                if (EmptyUtil.isNoEmpty(e.getValue())
                        && !"other".equals(this.getModel().getValue("bizbilltype", idx))) {
                    e.setCancel(true);
                    this.getModel().setValue("businesscode", "", idx);
                    this.getView().updateView("businesscode", idx);
                    this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_3.loadKDString());
                }

                break;
            case "bizbilltype":
                idx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
                String bankType = (String) this.getModel().getValue("banktype", idx);
                // "other" and "cfm_creditlimit" are accepted for any bank type without checking
                // the three maps.
                if ("other".equals(e.getValue())
                        || "cfm_creditlimit".equals(e.getValue())) {
                    return;
                }
                DynamicObject config = this.getConfig((String)e.getValue());
                // A map stays empty when no config allows its bank type, so in that case this
                // reload runs again on every such postback.
                if(orgBizType.size() == 0 || bankBizType.size() == 0 || partBizType.size() == 0){
                    this.loadBizTypeComItems();
                }
                // The caption in the tip is the config's name; a type with no config gives an
                // empty name.
                String bizTypeName = config != null ? config.getString("name") : "";
                // A type missing from the map for the row's bank type cancels the posted value and
                // refreshes the cell. Example: the row's banktype is ORG and the config's
                // banktypecoms lacks ORG's value, so orgBizType has no key for that type and the
                // change is refused.
                if (CreditFinTypeEnum.ORG.getValue().equals(bankType)
                        && !orgBizType.containsKey(e.getValue())) {
                    e.setCancel(true);
                    this.getView().updateView("bizbilltype", idx);
                    this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_4.loadKDString(bizTypeName));
                    return;
                } else if (CreditFinTypeEnum.FINORG.getValue().equals(bankType)
                        && !bankBizType.containsKey(e.getValue())) {
                    e.setCancel(true);
                    this.getView().updateView("bizbilltype", idx);
                    this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_5.loadKDString(bizTypeName));
                }
                // A bank type that matches none of the three enum values passes without any check.
                if (CreditFinTypeEnum.BIZPARTNER.getValue().equals(bankType)
                         && !partBizType.containsKey(e.getValue())) {
                    e.setCancel(true);
                    this.getView().updateView("bizbilltype", idx);
                    this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_6.loadKDString(bizTypeName));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the list opened by showBizBillList returns this action id, and only its first
        // selected row is used.
        if ("showBizBillList".equals(evt.getActionId())) {
            ListSelectedRowCollection returnDatas = (ListSelectedRowCollection)evt.getReturnData();
            if (EmptyUtil.isNoEmpty(returnDatas)) {
                int currIdx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
                Object bizId = returnDatas.get(0).getPrimaryKeyValue();
                DynamicObject config = this.getConfig((String)this.getModel().getValue("bizbilltype"));
                // Without a config for the type, no row is filled.
                if(EmptyUtil.isEmpty(config))
                    return;
                IDataModel model = this.getModel();
                String bankType = (String) model.getValue("banktype", currIdx);
                DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("usecreditdetails");
                // 跳过分录中已存在的业务明细
                Set<Long> bizEntryIds = entryEntitys.parallelStream()
                        .filter(o -> EmptyUtil.isNoEmpty(o.getLong("bizentryid")))
                        .map(o -> o.getLong("bizentryid"))
                        .collect(Collectors.toSet());
                List<UseCreditBean> useCreditBeans = UseCreditBatchHeper.getUseCreditBeans(config, Long.parseLong(String.valueOf(bizId)));
                // Beans with no bizEntryId are always kept; the others are kept only if no row
                // holds that id yet. So picking the same document twice adds only the details not
                // already present.
                useCreditBeans = useCreditBeans.stream()
                        .filter(o -> EmptyUtil.isEmpty(o.getBizEntryId()) || !bizEntryIds.contains(o.getBizEntryId()))
                        .collect(Collectors.toList());
                // The first matching bean fills the current row; each later one gets a row from
                // createNewEntryRow, and currIdx then points at that new row.
                boolean isNeedNewRow = false;
                for (int i = 0; i < useCreditBeans.size(); i++) {
                    UseCreditBean bean = useCreditBeans.get(i);
                    // bankType is read once from the starting row, so beans for a different bank
                    // type are skipped, and beans with no bank type match. Example: with the row
                    // on FINORG and beans for ORG, FINORG and none, the ORG bean is dropped and
                    // the other two fill the current row plus one new row.
                    if(EmptyUtil.isNoEmpty(bean.getBankType()) && !bean.getBankType().equals(bankType))
                        continue;
                    if(isNeedNewRow)
                        currIdx = model.createNewEntryRow("usecreditdetails");
                    if(EmptyUtil.isNoEmpty(bean.getBankType())) {
                        // These three fields go through the helper rather than model.setValue,
                        // which would reach propertyChanged, whose handlers reset the row being
                        // filled.
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "banktype", bean.getBankType(), currIdx);
                    }
                    if(EmptyUtil.isNoEmpty(bean.getBizBillType())) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "bizbilltype", bean.getBizBillType(), currIdx);
                    }
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "businesscode", bean.getBusinessCode(), currIdx);
                    model.setValue("bindid", bean.getBindId(), currIdx);
                    model.setValue("currency", bean.getCurrencyId(), currIdx);
                    model.setValue("businessamount", bean.getBusinessAmount(), currIdx);
                    model.setValue("startdate", bean.getStartDate(), currIdx);
                    model.setValue("expiredate", bean.getExpireDate(), currIdx);
                    model.setValue("finorginfo", bean.getFinorgInfoId(), currIdx);
                    model.setValue("credittype", bean.getCreditTypeId(), currIdx);
                    model.setValue("creditproduct", bean.getCreditProduct(), currIdx);
                    model.setValue("bizentryid", bean.getBizEntryId(), currIdx);
                    this.getView().updateView("usecreditdetails", currIdx);
                    isNeedNewRow = true;
                }
            }
        }
    }

    private void businessCodeChange() {
        int idx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
        String businessCode = (String) this.getModel().getValue("businesscode", idx);
        String billType = (String)this.getModel().getValue("bizbilltype", idx);
        // Clearing the code on a row whose type is not "other" resets the row through
        // bizTypeChange, so values from the picked document do not stay behind without a code.
        if (!"other".equals(billType)
                && EmptyUtil.isEmpty(businessCode)) {
            this.bizTypeChange();
        }
    }

    private void bankTypeChange() {
        int idx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
        // A new bank type puts the row back to "other", clears the code, and sets the currency to
        // the standard currency of the company in companydy, if one is chosen.
        this.getModel().setValue("bizbilltype", "other", idx);
        DynamicObject fundOrg=(DynamicObject)this.getModel().getValue("companydy");
        if (fundOrg != null) {
            DynamicObject standardCurrency = TmcBusinessBaseHelper.getCasBaseCurrency((Long) fundOrg.getPkValue());
            this.getModel().setValue("currency", standardCurrency, idx);
        }
        this.getModel().setValue("businesscode", "", idx);
    }

    private void bizTypeChange() {
        int idx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
        // Collects empty or zero values for every detail field, plus a fresh bindid from
        // DB.genLongId on t_cfm_use_credit, so a reset never keeps the old document's bind id.
        Map<String, Object> valMap = new HashMap();
        valMap.put("businesscode", "");
        valMap.put("finorginfo", null);
        valMap.put("credittype", null);
        valMap.put("creditproduct", "");
        valMap.put("remark", "");
        valMap.put("startdate", "");
        valMap.put("expiredate", "");
        valMap.put("currency", null);
        valMap.put("businessamount", 0);
        valMap.put("creditamount", 0);
        valMap.put("contractno", null);
        valMap.put("creditcurrency", null);
        valMap.put("creditrate", 0);
        valMap.put("discreditamount", 0);
        valMap.put("bindid", DB.genLongId("t_cfm_use_credit"));
        valMap.put("bizentryid", 0);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), valMap);
        // Passes true to registerMustInput for expiredate only when the type is "other", where no
        // document supplies the dates.
        this.lockEntry("other".equals(this.getModel().getValue("bizbilltype", idx)));
    }

    private void loadBizTypeComItems() {
        ComboEdit comTypes = this.getView().getControl("bizbilltype");
        List<ComboItem> comboItems = new ArrayList<>();
        // While useConfigMap is empty, the dropdown and the three maps are left as they were.
        if (useConfigMap.size() > 0) {
            List<Map.Entry<String, DynamicObject>> filterConfigs = useConfigMap.entrySet().stream().collect(Collectors.toList());
            Map<String, String> orgTypes = new HashMap<>();
            Map<String, String> bankTypes = new HashMap<>();
            Map<String, String> partTypes = new HashMap<>();
            // Items follow each config's order value: orders 2, 1 and 3 put the captions in the
            // order 1, 2, 3, and "other" is appended last.
            filterConfigs.sort(Comparator.comparing(o -> o.getValue().getInt("order")));
            for (Map.Entry<String, DynamicObject> config : filterConfigs) {
                if (EmptyUtil.isEmpty(config.getValue()))
                    continue;
                ComboItem item = new ComboItem();
                item.setValue(config.getKey());
                item.setCaption(new LocaleString(config.getValue().getString("name")));
                comboItems.add(item);
                // banktypecoms is tested with contains on the raw string, so one config can land
                // in several of the three maps.
                String bankTypeComs = config.getValue().getString("banktypecoms");
                if (bankTypeComs.contains(CreditFinTypeEnum.ORG.getValue())) {
                    orgTypes.put(config.getKey(), config.getValue().getString("name"));
                }
                if (bankTypeComs.contains(CreditFinTypeEnum.FINORG.getValue())) {
                    bankTypes.put(config.getKey(), config.getValue().getString("name"));
                }
                if (bankTypeComs.contains(CreditFinTypeEnum.BIZPARTNER.getValue())) {
                    partTypes.put(config.getKey(), config.getValue().getString("name"));
                }
            }
            orgBizType = orgTypes;
            bankBizType = bankTypes;
            partBizType = partTypes;
            comboItems.add(new ComboItem(new LocaleString(CreditmFormResourceEnum.UseCreditBatchEdit_0.loadKDString()), "other"));
            comTypes.setComboItems(comboItems);
            this.getModel().setValue("bizbilltype", "other");
        }
    }

    private String getBizType() {
        int idx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
        return String.valueOf(this.getModel().getValue("bizbilltype", idx));
    }

    private void showBizBillList() {
        String bizBilltype = getBizType();
        // A company must be chosen before the list opens, because getBizFilter builds its base
        // filter from companydy.
        if (EmptyUtil.isEmpty(this.getModel().getValue("companydy"))) {
            this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_2.loadKDString());
            return;
        }
        if ("other".equals(bizBilltype)) {
            this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_1.loadKDString());
            return;
        }
        // The list form comes from the helper for this type; credit limits are also narrowed to
        // the row's bank type and are shown in bos_listf7 instead.
        String formId = UseCreditBatchHeper.getFormId(bizBilltype);
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(formId, false);
        QFilter bizFilter = this.getBizFilter(bizBilltype);
        String bankType = (String) this.getModel().getValue("banktype", this.getModel().getEntryCurrentRowIndex("usecreditdetails"));
        if ("cfm_creditlimit".equals(bizBilltype))
            bizFilter.and("banktype", "=", bankType);
        // Each extra filter is joined to the config-based one with AND, so the list hides
        // documents or details that other rows of the same type already use.
        QFilter selectedBillFilter = this.getSelectedBillFilter();
        if (selectedBillFilter != null)
            bizFilter.and(selectedBillFilter);
        QFilter customQfilter = UseCreditBatchHeper.getCustomQfilter(bankType, bizBilltype);
        if (customQfilter != null)
            bizFilter.and(customQfilter);
        showListForm.getListFilterParameter().getQFilters().add(bizFilter);
        showListForm.setCloseCallBack(new CloseCallBack(this, "showBizBillList"));
        if ("cfm_creditlimit".equals(bizBilltype)) {
            showListForm.setFormId("bos_listf7");
        }
        this.getView().showForm(showListForm);
    }

    /**
     * 针对不同的业务单据，需要过滤出选择框中尚未被选择过的数据
     */
    private QFilter getSelectedBillFilter() {
        int curIdx = getModel().getEntryCurrentRowIndex("usecreditdetails");
        String bizType = (String) this.getModel().getValue("bizbilltype", curIdx);
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("usecreditdetails");
        // When the type's config names a detail field, rows are excluded by detail id; otherwise
        // whole documents are excluded by bindid.
        QFilter entryBizFilter = getEntryBizFilter(entryEntitys, bizType, curIdx);
        if (entryBizFilter != null)
            return entryBizFilter;
        // Rows of the same type that have a code contribute their bindid. The current row's own id
        // is removed so it can pick its own document again. Example: rows bound to 11 and 12, with
        // the current row on 12, give id not in [11].
        Set<Long> bizIds = entryEntitys.parallelStream().filter(o -> bizType.equals(o.getString("bizbilltype")) && EmptyUtil.isNoEmpty(o.getString("businesscode")) && EmptyUtil.isNoEmpty(o.getLong("bindid")))
                .map(o -> o.getLong("bindid"))
                .collect(Collectors.toSet());
        Long currId = Long.valueOf((String) this.getModel().getValue("bindid", curIdx));
        if (EmptyUtil.isNoEmpty(currId)) {
            bizIds.remove(currId);
        }
        if (EmptyUtil.isNoEmpty(bizIds)) {
            return new QFilter("id", "not in", bizIds);
        }
        return null;
    }

    private QFilter getEntryBizFilter(DynamicObjectCollection entryEntitys, String bizType, int curIdx) {
        // Returns null for an empty or "other" type, a type without config, or a config without
        // creditentry, which sends the caller to the bindid path.
        if (EmptyUtil.isEmpty(bizType) || "other".equals(bizType))
        return null;
        DynamicObject config = this.getConfig(bizType);
        if(EmptyUtil.isEmpty(config))
            return null;
        String creditEntry = config.getString("creditentry");//明细字段
        if(EmptyUtil.isEmpty(creditEntry))
            return null;
        // Collects the bizentryid of every same-type row except the current one, and filters the
        // config's detail field against them.
        Set<Long> bizEntryIds = entryEntitys.parallelStream().filter(o -> bizType.equals(o.getString("bizbilltype")) && EmptyUtil.isNoEmpty(o.getLong("bizentryid")))
                                .map(o -> o.getLong("bizentryid"))
                                .collect(Collectors.toSet());
        long currEntryId = (long) this.getModel().getValue("bizentryid", curIdx);
        if (EmptyUtil.isNoEmpty(currEntryId)) {
            bizEntryIds.remove(currEntryId);
        }
        if (EmptyUtil.isNoEmpty(bizEntryIds)) {
            return new QFilter(creditEntry, "not in", bizEntryIds);
        }
        return null;
    }

    private QFilter getBizFilter(String bizBilltype) {
        DynamicObject config = this.getConfig(bizBilltype);
        // The base filter combines the type's config with the company chosen in companydy.
        return UseCreditHelper.getBizQfilter(config, (DynamicObject) this.getModel().getValue("companydy"));
    }

    private List<DynamicObject> getConfigArrs(){
        // Reads only configs whose enable field holds the enabled value, through a cached load.
        Map<Object, DynamicObject> configMap = TmcDataServiceHelper.loadFromCache("creditm_useconfig", new QFilter[]{new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
        return configMap.values().stream().collect(Collectors.toList());
    }

    private DynamicObject getConfig(String bizBilltype){
        // Loads the shared map lazily when it is empty; a type with no config returns null.
        if(useConfigMap.size() == 0) {
            this.loadConfigMap();
        }
        return useConfigMap.get(bizBilltype);
    }

    private void loadConfigMap() {
        List<DynamicObject> useConfigArrs = this.getConfigArrs();
        Map<String, DynamicObject> configMap = new HashMap<>();
        for (DynamicObject config : useConfigArrs) {
            // Keys each config by biztypenum, or by the number of its biztype object when
            // biztypenum is empty; a later config with the same key replaces an earlier one.
            String entityName = config.getString("biztypenum");
            if (EmptyUtil.isEmpty(entityName))
                entityName = config.getDynamicObject("biztype").getString(("number"));
            configMap.put(entityName, config);
        }
        useConfigMap = configMap;
    }

    private void lockEntry(boolean isLock) {
        TmcViewInputHelper.registerMustInput(this.getView(), isLock, "expiredate");
    }

}
