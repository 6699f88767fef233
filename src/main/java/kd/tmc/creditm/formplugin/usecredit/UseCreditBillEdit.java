/*
 * Drives the edit form of a credit lock or release bill, filling its fields from a configured
 * business bill and from a chosen credit limit. The user picks a bank type and business bill type,
 * then opens a business bill list from the businesscode field. The list's close callback copies
 * currency, dates, financial institution, amount and credit type from that bill, driven by
 * per-type configs held in a static cache. The contract number picker either filters framework
 * limits or sends a CreditLimitUseBean, and its callback writes the credit amounts back. The
 * bindid field links the bill to its business bill, and many setValue calls here fire
 * propertyChanged again, so the order of assignments matters.
 */
package kd.tmc.creditm.formplugin.usecredit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.enums.UseCreditOperateTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.creditm.formplugin.usecredit.helper.UseCreditBatchHeper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @description 占用释放单表单插件
 *
 */
public class UseCreditBillEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

    /**
     * Action id for the credit limit picker's callback: set in fillCreditLimitUseBean and routed
     * to creditNocloseBack by closedCallBack. The business bill list uses the literal
     * "showBizBillList" instead.
     */
    private static final String CLOSE_CALLBACK_KEY = "closeCallbackKey";

    /**
     * Static, so one map is shared by every instance of this form in the process. Each load fills a
     * new map and then puts it in place, so no one reads a map being filled and disabled configs
     * drop out; getConfig loads only when the map is empty.
     */
    private static volatile Map<String, DynamicObject> useConfigMap = new HashMap<>();

    /**
     * Makes this plugin the F7 listener of contractno and finorginfo, so beforeF7Select can filter
     * or cancel those pickers. It also makes businesscode clickable, so click can open the
     * business bill list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit conEdit = this.getView().getControl("contractno");
        conEdit.addBeforeF7SelectListener(this);
        BasedataEdit finEdit = this.getView().getControl("finorginfo");
        finEdit.addBeforeF7SelectListener(this);
        addClickListeners("businesscode");
    }

    /**
     * After this runs, initReleaseValue may overwrite both bindid and uniquecode, but only when
     * the form was opened with operateType RELEASE.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new lock bill is bound and coded from the start, as a new batch row is; a release
        // takes the bindid of its lock bill in initReleaseValue.
        this.getModel().setValue("bindid", DB.genLongId("t_cfm_use_credit"));
        this.getModel().setValue("uniquecode", UUID.randomUUID().toString());
        initReleaseValue();
    }

    /**
     * lockByBillType runs in every mode, so the enabled fields follow the stored bizbilltype even
     * on a bill reopened from the database.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object changeType = this.getModel().getValue("changetype");
        if (UseCreditChangeTypeEnum.LOCK.getValue().equals(changeType)) {
            // Lock mode only. The config map must be loaded before the combo items are built,
            // since loadBizTypeCombos reads it.
            setCreditAmt();
            loadConfigMap();
            loadBizTypeCombos();
        }else {
            // Any change type other than LOCK only relabels creditamount with a resource caption;
            // the combo items stay as the form defined them.
            FieldEdit creditAmount = this.getView().getControl("creditamount");
            creditAmount.setCaption(new LocaleString(CreditmFormResourceEnum.UseCreditBillEdit_0.loadKDString()));
        }
        lockByBillType();
    }

    /**
     * The bar_new item resets org and change type through afterNewPage, after the base class has
     * handled the click.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (Objects.equals(itemKey, "bar_new")) {
            afterNewPage();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Only businesscode has a click action; every other key falls through.
        switch (source.getKey()) {
            case "businesscode":
                showBizBillList();
                break;
            default:
                break;
        }
    }

    /**
     * In lock mode, a change to amount, currency, credit type, org or date wipes the chosen credit
     * limit, because the contract picker is filtered or priced by these values.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "creditamount":
            case "currency":
            case "credittype":
            case "org":
            case "bizdate":
                clearVal();
                break;
            // A new financial institution also re-derives bizentryid and businessamount from the
            // bound business bill's entry row for that institution.
            case "finorginfo":
                clearVal();
                setEntryIdFromFinorg();
                break;
            case "banktype":
                loadBizTypeCombos();
                // Reset to "other" because loadBizTypeCombos always appends that item, so the value
                // is valid for any bank type. The change then fires the bizbilltype handler, which
                // clears the bound fields.
                this.getModel().setValue("bizbilltype", "other");
                break;
            case "businesscode":
                businessCodeProp();
                break;
            case "bizbilltype":
                bizBillTypeChange();
                this.getModel().setValue("businesscode", "");
                break;
            // The chain runs on: businessAmountChange copies the value into creditamount, and the
            // creditamount case then clears the chosen credit limit in lock mode.
            case "businessamount":
                businessAmountChange();
                break;
            case "contractno":
                contractnoProp();
                break;
            default:
                break;
        }
    }

    /**
     * Only the "other" type allows a hand-typed business code. For any other type, a non-empty
     * typed value is cancelled, the field is redrawn with its old value and a tip is shown, so
     * codes come only from the list picker.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key){
            case "businesscode":
                if (EmptyUtil.isNoEmpty(e.getValue()) && !"other".equals(this.getModel().getValue("bizbilltype"))){
                    e.setCancel(true);
                    this.getView().updateView("businesscode");
                    this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_3.loadKDString());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Routes each picker to its own filter builder; pickers on other controls open unchanged.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "contractno":
                creditConF7(evt);
                break;
            case "finorginfo":
                bankF7(evt);
                break;
            default:
                break;
        }
    }

    /**
     * Routes each callback by the action id given when the child form was opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            // 业务编码
            case "showBizBillList":
                bizBusinessCodeCloseBack(evt);
                break;
            case CLOSE_CALLBACK_KEY:
                creditNocloseBack(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 操作成功后刷新页面，刷新和删除操作除外
        if (!args.getOperateKey().equals("refresh") && args.getOperationResult().isSuccess()
                && !"delete".equals(args.getOperateKey())) {
            // Leaving refresh out of the test above keeps this invoked refresh from starting yet
            // another one.
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 初始化释放方式下，默认值
     */
    public void initReleaseValue() {
        // The custom params come from whoever opened the form. Only RELEASE copies a lock bill, so
        // a plain new bill keeps the values from afterCreateNewData.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object operType = customParams.get("operateType");
        if (UseCreditOperateTypeEnum.RELEASE.getValue().equals(operType)) {
            // For release, useCreditId must be present as a Long. The lock bill loaded here is the
            // source of every value copied below.
            DynamicObject creBill = UseCreditHelper.loadSingleUseCreditById((Long) customParams.get("useCreditId"));
            IDataModel model = this.getView().getModel();
            model.setValue("bindid", creBill.get("bindid"));
            // rootid keeps the lock bill's primary key. The shared bindid ties the release to the
            // same business bill and usage rows.
            model.setValue("rootid", creBill.getPkValue());
            model.setValue("org", creBill.get("org"));
            model.setValue("banktype", creBill.getString("banktype"));
            model.setValue("finorginfo", creBill.getDynamicObject("finorginfo"));
            model.setValue("credittype", creBill.getDynamicObject("credittype"));
            model.setValue("changetype", UseCreditChangeTypeEnum.RELEASE.getValue());
            // 页面释放金额的默认值为 实占金额 - 已释放金额
            BigDecimal creditAmt = creBill.getBigDecimal("businessamount").subtract(creBill.
                    getBigDecimal("amountreleased"));
            // Example: businessamount 1000 and amountreleased 300 give a default releaseamount of
            // 700.
            model.setValue("releaseamount", creditAmt);

            model.setValue("creditproduct", creBill.get("creditproduct"));
            model.setValue("bizbilltype", creBill.get("bizbilltype"));
            model.setValue("businesscode", creBill.get("businesscode"));
            model.setValue("startdate", creBill.get("startdate"));
            model.setValue("expiredate", creBill.get("expiredate"));
            model.setValue("currency", creBill.getDynamicObject("currency"));
            model.setValue("businessamount", creBill.get("businessamount"));
            model.setValue("remark", creBill.get("remark"));
            model.setValue("description", creBill.get("description"));
            // Replaces the code generated in afterCreateNewData; the lock bill's uniquecode is
            // never copied.
            model.setValue("uniquecode", UUID.randomUUID().toString());
            //根据授信额度，获取关联授信或框架
            DynamicObject creditLimit = creBill.getDynamicObject("contractno");
            DynamicObject realCreditLimit = CreditLimitHelper.getRealCreditLimit(creditLimit);
            model.setValue("contractno", realCreditLimit);
            //设置释放方式下，原授信占用币别及金额
            DynamicObjectCollection creditUses = CreditLimitHelper.queryCreditUses(Long.parseLong(creBill.getString("bindid")), null,
                    null, "realamt,currency,creditlimit");
            if (EmptyUtil.isNoEmpty(creditUses) && realCreditLimit != null) {
                DynamicObject creditUse = creditUses.stream().filter(o -> o.getLong("creditlimit") == realCreditLimit.getLong("id"))
                        .findFirst().orElse(null);
                if (EmptyUtil.isEmpty(creditUse)) {
                    // With no matching usage row, creditcurrency and creditamount keep their
                    // current values; nothing else follows in the method.
                    return;
                }
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditcurrency", creditUse.get("currency"));
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditamount", creditUse.get("realamt"));
            }
        }
    }

    /**
     * 设置授信占用的币别及金额
     */
    private void setCreditAmt() {
        // Lock mode counterpart of the release lookup. It shows the currency and realamt of the
        // usage row for this bindid and the resolved limit, putting realamt into lockamount rather
        // than creditamount.
        Object bindId = this.getModel().getValue("bindid");
        DynamicObject contractNo = (DynamicObject)this.getModel().getValue("contractno");
        if (EmptyUtil.isEmpty(contractNo)) {
            return;
        }
        DynamicObject realCreditLimit = CreditLimitHelper.getRealCreditLimit(contractNo);
        // The cast needs bizentryid to hold a Long. The entry id narrows the query only when
        // EmptyUtil counts it as non-empty, and null is passed otherwise.
        long bizEntryId = (long) getModel().getValue("bizentryid");
        // bindid goes through String.valueOf, so it must be a number or numeric text.
        DynamicObjectCollection creditUses = CreditLimitHelper.queryCreditUses(Long.parseLong(String.valueOf(bindId)), null,
                EmptyUtil.isNoEmpty(bizEntryId) ? bizEntryId : null, "realamt,currency,creditlimit");
        if (EmptyUtil.isNoEmpty(creditUses)) {
            if (realCreditLimit != null) {
                DynamicObject creditUse = creditUses.stream().filter(o -> o.getLong("creditlimit") == realCreditLimit.getLong("id"))
                        .findFirst().orElse(null);
                if (EmptyUtil.isEmpty(creditUse)) {
                    return;
                }
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditcurrency", creditUse.get("currency"));
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "lockamount", creditUse.get("realamt"));
            }
        }
    }
    /**
     * 业务类型变化
     */
    private void bizBillTypeChange() {
        // lockByBillType runs first, so enabling matches the new type. The blanking below then
        // detaches the bill from the earlier business bill: a fresh bindid is generated and
        // bizentryid returns to 0.
        lockByBillType();
        IDataModel model = this.getModel();
        model.setValue("finorginfo", null);
        model.setValue("credittype", null);
        model.setValue("creditproduct", "");
        model.setValue("startdate", null);
        model.setValue("expiredate", null);
        model.setValue("currency", null);
        model.setValue("businessamount", BigDecimal.ZERO);
        model.setValue("creditamount", BigDecimal.ZERO);
        model.setValue("contractno", null);
        model.setValue("bizentryid", 0);
        model.setValue("bindid", DB.genLongId("t_cfm_use_credit"));
    }

    /**
     * 锁定信息，根据业务类型控制
     */
    private void lockByBillType() {
        // The seven listed fields are enabled only for "other"; for every other type they are
        // locked and filled from the business bill.
        String bizBillType = (String) this.getModel().getValue("bizbilltype");
        // 其他业务可手工录入，其余业务锁定字段，由业务单据带出
        this.getView().setEnable("other".equals(bizBillType), "finorginfo", "credittype",
                "creditproduct", "startdate", "expiredate", "currency",
                "businessamount");
        // Bond loan bills and any type ending in "#sl" keep finorginfo editable. For those types
        // bankF7 limits the choices to creditors on the bound bill, and setEntryIdFromFinorg maps
        // the chosen one to its entry.
        if ("cfm_loanbill_bond".equals(bizBillType) || bizBillType.endsWith("#sl")) {
            this.getView().setEnable(true, "finorginfo");
        }
    }

    /**
     * 业务编码，弹出业务单据列表
     */
    private void showBizBillList() {
        // Two guards come first: an org is required, and "other" has no business bill list to
        // show.
        String bizBilltype = (String) this.getModel().getValue("bizbilltype");
        if (EmptyUtil.isEmpty(this.getModel().getValue("org"))) {
            this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_2.loadKDString());
            return;
        }
        if ("other".equals(bizBilltype)) {
            this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_1.loadKDString());
            return;
        }
        String formId = UseCreditBatchHeper.getFormId(bizBilltype);
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(formId, false);
        // The base filter comes from this type's cached config and the chosen org; getConfig fills
        // the cache if it is empty.
        QFilter filter = UseCreditHelper.getBizQfilter(this.getConfig(bizBilltype), (DynamicObject) this.getModel().getValue("org"));
        // 筛选授信额度，银行类型过滤数据，框架&授信
        String bankType = (String) this.getModel().getValue("banktype");
        // For the credit limit type, the list is also restricted to the form's bank type and shown
        // in the bos_listf7 form.
        if ("cfm_creditlimit".equals(bizBilltype)) {
            filter.and("banktype", "=", bankType);
            showListForm.setFormId("bos_listf7");
        }
        //额外的过滤规则
        QFilter customQfilter = UseCreditBatchHeper.getCustomQfilter(bankType, bizBilltype);
        if (customQfilter != null) {
            filter.and(customQfilter);
        }
        showListForm.getListFilterParameter().getQFilters().add(filter);
        // The "showBizBillList" id brings the selection back to bizBusinessCodeCloseBack.
        showListForm.setCloseCallBack(new CloseCallBack(this, "showBizBillList"));
        this.getView().showForm(showListForm);
    }

    /**
     * 授信额度选择回调
     *
     * @param evt
     */
    private void creditNocloseBack(ClosedCallBackEvent evt) {
        // The picker returns a JSON string that deserializes to CreditLimitF7ResBean. Any
        // non-string return, such as null, changes nothing.
        Object returnData = evt.getReturnData();
        if (returnData instanceof String) {
            CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
            IDataModel model = this.getModel();

            Long creditLimitId = res.getCreditLimitId();
            // 获取授信的币别信息
            DynamicObject creditLimitDynamicObject = getCreditLimitById(creditLimitId);

            // Order matters. Setting creditamount first fires clearVal, which in lock mode blanks
            // contractno and creditcurrency. Setting contractno then fires contractnoProp, which
            // copies creditamount into lockamount. lockamount is written last, so the exchanged
            // amount wins.
            model.setValue("creditamount", res.getRealBizAmt());
            model.setValue("contractno", creditLimitId);
            model.setValue("creditcurrency", creditLimitDynamicObject.get("currency"));
            model.setValue("lockamount", res.getExchangeAmt());
        }
    }

    /**
     * 业务编号选择回调实现
     *
     * @param evt
     */
    private void bizBusinessCodeCloseBack(ClosedCallBackEvent evt) {
        // Only the first selected row is used.
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) evt.getReturnData();
        if (EmptyUtil.isNoEmpty(returnDatas)) {
            Object bizId = returnDatas.get(0).getPrimaryKeyValue();
            //选择同一个业务单据回调，直接返回
            String bindId = (String) this.getModel().getValue("bindid");
            if (bindId != null && bindId.equals(String.valueOf(bizId))) {
                return;
            }
            // A type with no cached config stops here, leaving businesscode and the other fields
            // unchanged.
            DynamicObject config = getConfig((String) this.getModel().getValue("bizbilltype"));
            if (EmptyUtil.isEmpty(config)) {
                return;
            }
            // 对方科目entryentity
            String creditEntry = config.getString("creditentry");
            // selectProps maps logical keys such as billnoprop, currencyprop and creditprop to
            // field paths on the business bill.
            Map<String, String> selectProps = UseCreditHelper.getSelectProps(config);
            //获取业务单据
            DynamicObject bizBill = UseCreditHelper.getBizBill(config, bizId);
            IDataModel model = this.getModel();
            //自动带出业务流水号
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "businesscode",
                    bizBill.get(selectProps.get("billnoprop")));
            //设置单据ID
            TmcViewInputHelper.setValWithoutDataChanged(model, "bindid", bizBill.getPkValue());
            //设置币别
            model.setValue("currency", bizBill.get(selectProps.get("currencyprop")));
            //起始日期
            String startProp = selectProps.get("startdateprop");
            // Start and expiry dates are copied only when the config maps a property for them;
            // otherwise they are left untouched.
            if(EmptyUtil.isNoEmpty(startProp)){
                model.setValue("startdate", bizBill.get(startProp));
            }
            //到期日期
            String endProp = selectProps.get("enddateprop");
            if(EmptyUtil.isNoEmpty(endProp)){
                model.setValue("expiredate", bizBill.get(endProp));
            }
            String creditorField = selectProps.get("creditot");
            if (EmptyUtil.isNoEmpty(creditEntry)){ //有对方科目entryentity
                DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection(creditEntry);
                // A bill with no creditor entries stops here, so finorginfo, businessamount and
                // the credit type stay unset.
                if (EmptyUtil.isEmpty(entrys)){
                    return;
                }
                // 引入银行类型为表体匹配字段
                String bankType = (String) this.getModel().getValue("banktype");
                //取用信银行类型对应的投资类型；
                Map<String, String> creditorTypeMap = UseCreditBatchHeper.creditorTypeMap();
                // A reverse lookup: it keeps the keys whose value equals the bank type. Example:
                // map {A→X, B→X, C→Y} with bank type X gives {A, B}.
                Set<String> creditTypes = creditorTypeMap.entrySet().stream()
                        .filter(o -> o.getValue().equals(bankType)).map(o -> o.getKey()).collect(Collectors.toSet());

                // Reduces the entry path to a bare field name by removing the entry name and the
                // dots. Example: creditEntry "entry" and creditprop "entry.cl" give "cl".
                String creditProp = selectProps.get("creditprop").replace(creditEntry, "").replace(".", "");
                //获取对方科目中授信额度为空数据
                DynamicObject entry = entrys.stream().filter(o -> EmptyUtil.isEmpty(o.get(creditProp)))
                        .findFirst().orElse(null);
                // For bond loan bills the choice narrows further to entries whose e_investortype
                // is in the investor types found for the form's bank type.
                if ("cfm_loanbill_bond".equals(bizBill.getDynamicObjectType().getName())){
                    //保证金放款单，取用信银行类型对应投资类型
                    entry = entrys.stream().
                            filter(o -> creditTypes.contains(o.getString("e_investortype"))
                                    && EmptyUtil.isEmpty(o.get(creditProp)))
                            .findFirst().orElse(null);
                }
                if (EmptyUtil.isEmpty(entry)) {
                    return;
                }
                //设置业务对方科目ID
                TmcViewInputHelper.setValWithoutDataChanged(model, "bizentryid", entry.getPkValue());
                // 获取对方科目 业务金额 数据集合
                Map<Long, BigDecimal> entryCreditAmount = UseCreditHelper.getEntryCreditAmount(config, bizBill);
                // The creditor field is read from the entry after removing the entry prefix. Its
                // value may be a DynamicObject or a raw long id, and both are turned into
                // finOrgId.
                Object finOrg = entry != null ? entry.get(creditorField.replace(creditEntry, "").replace(".", "")) : null;
                //设置金融机构
                long finOrgId = 0;
                if (finOrg != null) {
                    if (finOrg instanceof DynamicObject){
                        finOrgId =  ((DynamicObject) finOrg).getLong("id");
                    }else {
                        finOrgId = (long)finOrg;
                    }
                }
                // Written without a property change event, so setEntryIdFromFinorg and clearVal do
                // not run while the bill is being copied.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finorginfo", finOrgId);
                //业务金额
                model.setValue("businessamount",
                        EmptyUtil.isNoEmpty(finOrgId) ? entryCreditAmount.getOrDefault(finOrgId, BigDecimal.ZERO) : BigDecimal.ZERO);
            }else {
                //设置金融机构
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finorginfo",
                        bizBill.get(creditorField));
                //业务金额
                model.setValue("businessamount",
                        UseCreditHelper.getCreditAmount(config, bizBill));
            }

            // When the mapped field is a reference and a sub-property is configured, credittype
            // takes that sub-property and creditproduct takes the referenced object's name.
            // Otherwise the raw value goes into credittype.
            String creditTypeProp = selectProps.get("credittype");
            Object creditProduct = bizBill.get(creditTypeProp);
            if (EmptyUtil.isNoEmpty(creditProduct)) {
                String fieldType = selectProps.get("credittype_T");
                String fieldProp = selectProps.get("credittype_P");
                if ((UseCreditBatchHeper.isDynamicObject(fieldType)) && EmptyUtil.isNoEmpty(fieldProp)) {
                    model.setValue("credittype", ((DynamicObject) creditProduct).get(fieldProp));
                    model.setValue("creditproduct", ((DynamicObject) creditProduct).get("name"));
                } else {
                    model.setValue("credittype", creditProduct);
                }
            }
        }
    }

    /**
     * 按银行类型加载业务类型下拉项
     */
    private void loadBizTypeCombos() {
        // With an empty config cache nothing is built, and the combo keeps its existing items.
        ComboEdit comTypes = this.getView().getControl("bizbilltype");
        List<ComboItem> comboItems = new ArrayList<>();
        if (useConfigMap.size() > 0) {
            // A config is kept when its banktypecoms string contains the current bank type as a
            // substring.
            List<Map.Entry<String, DynamicObject>> filterConfigs = useConfigMap.entrySet().stream()
                    .filter(o -> ((String) o.getValue().get("banktypecoms"))
                            .contains((String) this.getModel().getValue("banktype")))
                    .collect(Collectors.toList());
            // Items are ordered by each config's order value, ascending.
            filterConfigs.sort(Comparator.comparing((Map.Entry<String, DynamicObject> o) -> o.getValue().getInt("order")));
            for (Map.Entry<String, DynamicObject> config : filterConfigs) {
                ComboItem item = new ComboItem();
                item.setValue(config.getKey());
                item.setCaption(new LocaleString(config.getValue().getString("name")));
                comboItems.add(item);
            }
            // "other" is always appended last, so the reset to "other" on a bank type change is
            // valid for any bank type.
            comboItems.add(new ComboItem(new LocaleString(CreditmFormResourceEnum.UseCreditBatchEdit_0.loadKDString()),
                    "other"));
            comTypes.setComboItems(comboItems);
        }
    }

    /**
     * 新增页面，设置默认组织及占用方式
     */
    protected void afterNewPage() {
        // The org defaults to the user's permitted org for this app, entity and permission item
        // id. The change type becomes LOCK, and the release-only fields are hidden.
        DynamicObject currentPermOrg = TmcOrgDataHelper.getCurrentPermOrg("creditm", "cfm_use_credit_dynamic",
                "47156aff000000ac");
        this.getModel().setValue("org", currentPermOrg.getPkValue());
        this.getModel().setValue("changetype", UseCreditChangeTypeEnum.LOCK.getValue());
        this.getView().setVisible(false, "releaseamount", "amountreleased");
    }

    /**
     * 加载业务单据配置
     */
    private void loadConfigMap() {
        // Each config's key is biztypenum, or the biztype number when that is empty. If two
        // configs share a key, the later one in the array wins.
        DynamicObject[] useConfigArrs = getConfigArrs();
        Map<String, DynamicObject> configMap = new HashMap<>();
        for (DynamicObject config : useConfigArrs) {
            String entityName = config.getString("biztypenum");
            if (EmptyUtil.isEmpty(entityName)) {
                entityName = config.getDynamicObject("biztype").getString("number");
            }
            configMap.put(entityName, config);
        }
        // The finished map replaces the old one in a single assignment.
        useConfigMap = configMap;
    }

    /**
     * 获取启用的占用配置
     *
     * @return
     */
    private DynamicObject[] getConfigArrs() {
        // Works in two steps: it queries the ids of enabled configs, then loads the full objects
        // by id with the config entity type.
        DynamicObjectCollection configs = QueryServiceHelper.query("creditm_useconfig", "id",
                new QFilter[]{new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
        return TmcDataServiceHelper.load(configs.parallelStream().map(o -> o.getLong("id")).toArray(),
                MetadataServiceHelper.getDataEntityType("creditm_useconfig"));

    }

    private DynamicObject getConfig(String bizBilltype) {
        // The cache is refilled here only when it is empty. A type with no config returns null,
        // and callers treat that as a reason to stop.
        if (useConfigMap.size() == 0) {
            loadConfigMap();
        }
        return useConfigMap.get(bizBilltype);
    }

    //清除val
    private void clearVal() {
        // Acts only in lock mode. creditrate and discreditamount are cleared without events, while
        // contractno and creditcurrency go through setValue.
        Object changeType = this.getModel().getValue("changetype");
        if (UseCreditChangeTypeEnum.LOCK.getValue().equals(changeType)) {
            TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(),
                    new String[]{"creditrate", "discreditamount"});
            this.getModel().setValue("contractno", null);
            this.getModel().setValue("creditcurrency", null);
        }
    }

    /**
     * 获取投资主体字段名
     * @param config
     * @return
     */
    private String getCreditorField(DynamicObject config){
        // Returns the fieldname of the config entry row whose field is "creditot", or an empty
        // string when no such row exists.
        DynamicObjectCollection configEntrys = config.getDynamicObjectCollection("entryentity");
        //金融机构投资主体字段，e_xxx.xxx
        DynamicObject configEntry = configEntrys.stream().filter(o -> "creditot".equals(o.getString("field")))
                .findFirst().orElse(null);
        return configEntry != null ? configEntry.getString("fieldname") : "";
    }

    /**
     * 金融机构变化，对方科目 赋值
     */
    private void setEntryIdFromFinorg() {
        // Applies only to configs with a creditor entry table; other types return without change.
        String bizType = (String) this.getModel().getValue("bizbilltype");
        DynamicObject config = getConfig(bizType);
        if (EmptyUtil.isEmpty(config)) {
            return;
        }
        String creditEntry = config.getString("creditentry");
        if (EmptyUtil.isEmpty(creditEntry)) {
            return;
        }
        // bindid must parse as a long, because it is the business bill id in the query below.
        String bindId = (String) this.getModel().getValue("bindid");
        DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorginfo");
        // Clearing the institution resets bizentryid to 0 and leaves businessamount as it was.
        if (EmptyUtil.isEmpty(finOrg)) {
            this.getModel().setValue("bizentryid", 0);
            return;
        }
        //金额字段
        String amtProp = config.getString("amtprop");
        String creditorField = getCreditorField(config);
        String entityName = config.getDynamicObject("biztype").getString("number");

        // Selects the entry id and amount for rows whose bill id is bindid and whose creditor is
        // the chosen institution; the first row wins.
        DynamicObjectCollection bills = QueryServiceHelper.query(entityName, creditEntry + "," + amtProp,
                new QFilter[]{new QFilter("id", "=", Long.parseLong(bindId))
                        .and(creditorField, "=", finOrg.getPkValue())});
        if (EmptyUtil.isNoEmpty(bills)) {
            DynamicObject bill = bills.get(0);
            this.getModel().setValue("bizentryid", bill.getLong(creditEntry));
            // This setValue sets off the businessamount chain, so creditamount follows and the
            // chosen credit limit is cleared.
            this.getModel().setValue("businessamount", bill.getBigDecimal(amtProp));
        }
    }

    /**
     * 业务金额发生变化
     */
    private void businessAmountChange() {
        //占用金额等于业务金额
        BigDecimal amount = (BigDecimal) getModel().getValue("businessamount");
        getModel().setValue("creditamount", amount);
    }

    /**
     * 业务编码变化
     */
    private void businessCodeProp(){
        // For "other", a typed code changes nothing else. For other types, any code change that
        // reaches here resets all business fields and the bindid.
        if ("other".equals(this.getModel().getValue("bizbilltype"))) {
            return;
        }
        bizBillTypeChange();
    }

    /**
     * 授信额度
     */
    private void contractnoProp(){
        // Copies creditamount into lockamount one to one, with no currency conversion. Example:
        // creditamount 500 gives lockamount 500.
        Object creditLimit = getModel().getValue("contractno");
        if (EmptyUtil.isNoEmpty(creditLimit)){
            //带出授信币别
            getModel().setValue("creditcurrency", ((DynamicObject) creditLimit).getDynamicObject("currency"));
            //带出的授信占用金额
            getModel().setValue("lockamount", getModel().getValue("creditamount"));
        }
    }
    //授信额度选择事件
    private void creditConF7(BeforeF7SelectEvent evt) {
        // checkRow validates the whole bill, and any message it returns cancels the picker.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String errorMessage = UseCreditHelper.checkRow(this.getModel().getDataEntity());
        if (errorMessage.length() > 0 ) {
            this.getView().showErrorNotification(errorMessage);
            evt.setCancel(true);
            return;
        }
        // 如果选择的是授信额度
        if ("cfm_creditlimit".equals(dataEntity.getString("bizbilltype"))){
            showCreditLimit(evt, dataEntity);
            return;
        }
        // 其余业务单据选择授信额度
        CreditLimitUseBean creditLimitUseBean = new CreditLimitUseBean();
        fillCreditLimitUseBean(creditLimitUseBean, dataEntity, evt);
    }

    /**
     * 展示可用授信列表
     * @param evt
     * @param dataEntity
     */
    private void showCreditLimit(BeforeF7SelectEvent evt, DynamicObject dataEntity) {
        // credittype, org and currency must be set, since their ids are read directly below.
        DynamicObject creditType = dataEntity.getDynamicObject("credittype");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String bankType = dataEntity.getString("banktype");
        DynamicObject bank = dataEntity.getDynamicObject("finorginfo");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        BigDecimal totalAmt  = dataEntity.getBigDecimal("creditamount");
        //获得可用的授信额度列表
        QFilter frameFilter = CreditFrameworkHelper.getFrameLimitFilter(org.getLong("id"), bank, bankType, creditType, currency.getLong("id"), totalAmt);
        // Unlike fillCreditLimitUseBean, no close callback is set here; the picker's flags and
        // totals go in as custom params.
        ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
        parameter.getListFilterParameter().getQFilters().add(frameFilter);
        parameter.setCaption(CreditmFormResourceEnum.UseCreditDynamicPlugin_2.loadKDString());
        parameter.setFormId("bos_listf7");
        parameter.setCustomParam("isframework",true);
        parameter.getCustomParams().put("totalamt",totalAmt);
        parameter.getCustomParams().put("org",org.getLong("id"));
        parameter.getCustomParams().put("credittype",creditType.getLong("id"));
    }

    /**
     * 根据业务类型，动态设置金融机构
     *
     * @param evt
     */
    private void bankF7(BeforeF7SelectEvent evt) {
        // With an empty bank type the picker opens without any filter.
        String bankType = (String) this.getModel().getValue("banktype");
        // 银行类型为空时，不设置过滤条件
        if (EmptyUtil.isEmpty(bankType)) {
            return;
        }
        String bizBillType = (String) this.getModel().getValue("bizbilltype");
        String code = (String) getModel().getValue("businesscode");
        //非其他业务类型，要先选择业务单据
        if (!"other".equals(bizBillType) && EmptyUtil.isEmpty(code)) {
            evt.setCancel(true);
            this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBillEdit_1.loadKDString());
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Only enabled, audited institutions are listed.
        QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())
                .and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        // The ORG bank type passes a fixed orgFuncId to the picker.
        if (CreditFinTypeEnum.ORG.getValue().equals(bankType)) {
            showParameter.setCustomParam("orgFuncId", "08");
        }
        if ("cfm_loanbill_bond".equals(bizBillType) || bizBillType.endsWith("#sl")) {
            String bindId = (String) this.getModel().getValue("bindid");
            DynamicObject config = this.getConfig((String) this.getModel().getValue("bizbilltype"));
            String creditProp = config.getString("creditprop");
            String creditorField = getCreditorField(config);
            QFilter bizQfilter = UseCreditHelper.getBizQfilter(config,
                    (DynamicObject) this.getModel().getValue("org"));
            // bindid must parse as a long. The query runs on the config's business bill entity.
            DynamicObjectCollection bills = QueryServiceHelper.query(config.getDynamicObject("biztype").getString("number"), creditProp + "," + creditorField,
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(bindId)).and(bizQfilter)});
            // If the bound bill yields no creditor ids, no id restriction is added and every
            // enabled, audited institution is listed.
            Set<Long> creditorIds = bills.stream().map(o -> o.getLong(creditorField)).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(creditorIds)) {
                filter.and(new QFilter("id", "in", creditorIds));
            }
        }
        DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorginfo");
        if (EmptyUtil.isNoEmpty(finOrg)) {
            // Preselects the current institution in the list.
            showParameter.setSelectedRow(finOrg.getPkValue());
        }
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 组装关联授信请求参数
     *
     * @param bean
     * @param row
     * @param evt
     */
    private void fillCreditLimitUseBean(CreditLimitUseBean bean, DynamicObject row, BeforeF7SelectEvent evt) {
        // bindid and bizentryid identify the source bill and entry; the entry id is sent only when
        // EmptyUtil counts it as non-empty.
        bean.setPkId(row.getLong("bindid"));
        long bizEntryId = row.getLong("bizentryid");
        if (EmptyUtil.isNoEmpty(bizEntryId)) {
            bean.setSourceBillEntryId(bizEntryId);
        }
        // For "other" the entity stays cfm_use_credit with no pre-occupation. Otherwise the config
        // comes from UseCreditHelper rather than the local cache.
        String entityName = "cfm_use_credit";
        boolean isPre = false;
        if (!"other".equals(row.getString("bizbilltype"))) {
            DynamicObject useConfig = UseCreditHelper.getUseConfig(row.getString("bizbilltype"));
            if (EmptyUtil.isEmpty(useConfig)) {
                evt.setCancel(true);
                this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditDynamicPlugin_0.loadKDString());
                return;
            }
            entityName = useConfig.getDynamicObject("biztype").getString("number");
            isPre = useConfig.getBoolean("ispre");
        }
        bean.setEntityName(entityName);
        bean.setOrgId((long) ((DynamicObject) this.getModel().getValue("org")).getPkValue());
        // finorginfo and currency must both be set, since their primary keys are unboxed directly.
        bean.setFinOrgId((long) row.getDynamicObject("finorginfo").getPkValue());
        Long currencyId = (long) row.getDynamicObject("currency").getPkValue();
        bean.setCurrencyId(currencyId);
        DynamicObject creditType = row.getDynamicObject("credittype");
        // A missing credit type is sent as 0.
        Long creditTypeId = creditType != null ? (long)row.getDynamicObject("credittype").getPkValue() : 0;
        bean.setCreditTypeId(creditTypeId);
        bean.setCreditVariety(row.getString("creditproduct"));
        bean.setBizAmt(row.getBigDecimal("creditamount"));
        bean.setMaxAmt(row.getBigDecimal("businessamount"));
        bean.setRealAmt(row.getBigDecimal("discreditamount"));
        bean.setRealScale(row.getBigDecimal("creditrate"));
        bean.setStartDate(row.getDate("startdate"));
        bean.setEndDate(row.getDate("expiredate"));
        // Ratio = creditamount × 100 ÷ businessamount, truncated to 8 decimals. Example: 250 and
        // 1000 give 25.00000000.
        bean.setCreditRatio(row.getBigDecimal("creditamount").multiply(Constants.ONE_HUNDRED)
                .divide(row.getBigDecimal("businessamount"), 8, RoundingMode.DOWN));
        bean.setPreOccupy(isPre);
        bean.setCreditFinType(row.getString("banktype"));

        //设置已选授信额度
        DynamicObject credit = row.getDynamicObject("contractno");
        if (credit != null) {
            bean.setCreditLimitId(credit.getLong("id"));
        }
        FormShowParameter sp = evt.getFormShowParameter();
        // The bean travels under KEY_F7PARAM. The picker's result returns to creditNocloseBack
        // through CLOSE_CALLBACK_KEY.
        sp.setCustomParam("KEY_F7PARAM", bean);
        sp.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_KEY));
    }

    /**
     * 按授信额度ID获取授信
     *
     * @param creditLimitId
     * @return
     */
    private DynamicObject getCreditLimitById(Long creditLimitId) {
        // Loads only id, currency and creditprop, which is enough for creditNocloseBack to read
        // the currency.
        return BusinessDataServiceHelper.loadSingle(creditLimitId, "cfm_creditlimit", "id, currency.id, creditprop");
    }

}
