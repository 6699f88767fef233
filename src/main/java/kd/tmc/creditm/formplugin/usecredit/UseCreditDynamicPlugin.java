/*
 * Edits a batch of credit-use records as rows of the "usecreditdetails" entry, each row kept in
 * step with a stored "cfm_use_credit" record. A new page gets a fund organisation, a group id and,
 * on each row, a lock change type, base currency, bind id and unique code; afterAddRow does the
 * same for added rows. Field changes clear the chosen contract and values taken from it. F7
 * pickers are filtered by organisation, bank or row data, and the contract picker's close callback
 * writes the contract and amount back. Toolbar clicks copy rows into stored records by unique
 * code, run the operation, delete stored group records whose bind id is gone, and switch buttons
 * by status.
 */
package kd.tmc.creditm.formplugin.usecredit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.enums.UseCreditOperateTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Registered as its own before-F7 listener, so beforeF7Select receives the events of every field
 * hooked in registerListener.
 */
public class UseCreditDynamicPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(UseCreditDynamicPlugin.class);
    /**
     * Action id of the callback set on the contract picker by fillCreditLimitUseBean;
     * closedCallBack acts only on returns carrying this id.
     */
    private final static String CLOSE_CALLBACK_KEY = "closeCallbackKey";
    private final static String SAVE = "save";
    private final static String COMPANY_DY = "companydy";

    /**
     * Hooks eight basedata fields to beforeF7Select, five of which are tile fields later forced to
     * single selection there; toolbar clicks reach beforeItemClick and itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit finOrgEdit = this.getView().getControl("finorginfo");
        finOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit contractNofieldEdit = this.getView().getControl("contractno");
        contractNofieldEdit.addBeforeF7SelectListener(this);

        BasedataEdit contractNotileEdit = this.getView().getControl("contractnotile");
        contractNotileEdit.addBeforeF7SelectListener(this);
        BasedataEdit finOrgInfoTileEdit = this.getView().getControl("finorginfotile");
        finOrgInfoTileEdit.addBeforeF7SelectListener(this);
        BasedataEdit creditTypeTileEdit = this.getView().getControl("credittypetile");
        creditTypeTileEdit.addBeforeF7SelectListener(this);
        BasedataEdit creditBusinessTypeTileEdit = this.getView().getControl("creditbusinesstypetile");
        creditBusinessTypeTileEdit.addBeforeF7SelectListener(this);
        BasedataEdit currencyTileEdit = this.getView().getControl("currencytile");
        currencyTileEdit.addBeforeF7SelectListener(this);

        BasedataEdit companyEdit = this.getView().getControl(COMPANY_DY);
        companyEdit.addBeforeF7SelectListener(this);
        addItemClickListeners("toolbarap");
    }

    /**
     * Only an "operateType" custom parameter equal to the NEW value runs afterNewPage; other open
     * modes keep the loaded data as it is.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object operType = formShowParameter.getCustomParam("operateType");
        if (Objects.equals(UseCreditOperateTypeEnum.NEW.getValue(), operType)) {
            afterNewPage();
        }
        // These three buttons start hidden on every new page, and controlButton shows them after
        // submit.
        this.getView().setVisible(false,"unsubmit", "audit", "unaudit");
    }

    /**
     * A change to any input that decides which credit contract fits clears the row's contract,
     * credit currency, rate and discounted amount, so a contract chosen for old inputs does not
     * stay.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case COMPANY_DY:
            // Organisation and business date apply to the whole page, so every row is cleared;
            // businesscode is cleared too, except on rows whose bill type is "other".
            case "bizdate": {
                int entryRowCount = this.getModel().getEntryRowCount("usecreditdetails");
                for (int i = 0; i < entryRowCount; i++) {
                    this.getModel().setValue( "contractno",null,i);
                    this.getModel().setValue("creditcurrency",null,i);
                    this.getModel().setValue("creditrate",null,i);
                    this.getModel().setValue("discreditamount",null,i);
                    String bizBillType = (String) this.getModel().getValue("bizbilltype",i);
                    if (!"other".equals(bizBillType)) {
                        this.getModel().setValue("businesscode",null,i);
                    }
                }
                break;
            }
            case "creditamount":
            case "currency":
            case "finorginfo":
            case "credittype":
            case "startdate":
            // These fields belong to a single row, so only the entry's current row is cleared.
            case "expiredate":{
                int rowIdx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
                this.getModel().setValue("contractno",null,rowIdx);
                this.getModel().setValue("creditcurrency",null,rowIdx);
                this.getModel().setValue("creditrate",null,rowIdx);
                this.getModel().setValue("discreditamount",null,rowIdx);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Cancelling here stops save or submit when the entry has no rows, before itemClick would
     * build records for them.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (Objects.equals(itemKey, SAVE) || Objects.equals(itemKey, "submit")) {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("usecreditdetails");
            if (dynamicObjectCollection.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先录入分录数据。", "UseCreditDynamicPlugin_1", "tmc-creditm-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Save and submit copy every row into a stored record, run the operation, then delete group
     * records the entry no longer holds; audit, unaudit and unsubmit act on stored records found
     * by each row's unique code. Every key but save then switches the buttons to match the
     * resulting status.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity("usecreditdetails");
        // Sized to the row count so fillDynamicObjectArr can fill it by index; the audit, unaudit
        // and unsubmit paths leave it unused.
        DynamicObject[] dynamicObjectArr = new DynamicObject[dynamicObjectCollection.size()];
        switch (itemKey) {
            case SAVE:
                this.fillDynamicObjectArr(dynamicObjectArr, dynamicObjectCollection);
                this.execOperate(SAVE, dynamicObjectArr);
                // Runs after the save has written the current rows, so only records whose bind id
                // is no longer among the rows are removed.
                this.execDelete( dynamicObjectCollection);
                break;
            case "submit":
                this.fillDynamicObjectArr(dynamicObjectArr, dynamicObjectCollection);
                this.execOperate("submit", dynamicObjectArr);
                this.execDelete(dynamicObjectCollection);
                this.controlButton(BillStatusEnum.SUBMIT.getValue());
                break;
            case "audit":
                this.execOperate("audit");
                this.controlButton(BillStatusEnum.AUDIT.getValue());
                break;
            case "unaudit":
                this.execOperate("unaudit");
                // Unaudit and unsubmit both bring the buttons back to the saved state.
                this.controlButton(BillStatusEnum.SAVE.getValue());
                break;
            case "unsubmit":
                this.execOperate("unsubmit");
                this.controlButton(BillStatusEnum.SAVE.getValue());
                break;
            default:
                break;
        }
    }

    /**
     * Sets up an added row between beginInit and endInit so these values are not routed through
     * property-change handling, then refreshes that row in the view.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (EmptyUtil.isNoEmpty(e.getRowDataEntities())) {
            IFormView view = getView();
            IDataModel model = view.getModel();
            // Only the first row carried by the event is set up here.
            int insertRow = e.getRowDataEntities()[0].getRowIndex();
            int curRowIdx = model.getEntryCurrentRowIndex("usecreditdetails");
            model.beginInit();
            model.setValue("changetype", UseCreditChangeTypeEnum.LOCK.getValue(), insertRow);
            // The bill type is read from the entry's current row, not from the inserted row.
            String bizType = (String)model.getValue("bizbilltype",curRowIdx);
            // The "copyentry" flag from beforeDoOperation marks a copy: copies of rows whose bill
            // type is not "other" lose bank, credit type, product, dates and amounts, while copies
            // of "other" rows keep them. A row added without the flag gets bill type "other".
            if (getPageCache().get("copyentry") != null) {
                if (!"other".equals(bizType)) {
                    model.setValue("finorginfo", null, insertRow);
                    model.setValue("credittype", null, insertRow);
                    model.setValue("creditproduct", null, insertRow);
                    model.setValue("startdate", null, insertRow);
                    model.setValue("expiredate", null, insertRow);
                    model.setValue("businessamount", 0,insertRow);
                    model.setValue("creditamount", 0, insertRow);
                }
            } else {
                model.setValue("bizbilltype","other",insertRow);
            }
            // Removing the flag here keeps it from applying to the next plain add.
            getPageCache().remove("copyentry");
            // Copied or new, every row gets a fresh bind id and unique code, so
            // fillDynamicObjectArr builds a new stored record for it instead of reusing the source
            // row's.
            model.setValue("bindid", DB.genLongId("t_cfm_use_credit"), insertRow);
            DynamicObject fundOrg = model.getDataEntity().getDynamicObject(COMPANY_DY);
            // Currency defaults to the base currency of the page's fund organisation, read through
            // its primary key, so companydy has to be set first, as afterNewPage does.
            DynamicObject standardCurrency = TmcBusinessBaseHelper.getCasBaseCurrency((Long) fundOrg.getPkValue());
            model.setValue("currency", standardCurrency, insertRow);
            model.setValue("uniquecode", UUID.randomUUID().toString(), insertRow);
            model.endInit();
            view.updateView("usecreditdetails", insertRow);
        }
    }

    /**
     * Records a row copy in the page cache so afterAddRow, which runs for the copied row, can tell
     * it apart from a plain new row.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("copyentryrow".equals(key)) {
            getPageCache().put("copyentry", "1");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Each hooked field is routed by its control key; fields without a case here only get the
        // single-select step below.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "finorginfo": {
                bankF7(evt);
                break;
            }
            case COMPANY_DY:{
                companyF7(evt);
                break;
            }
            case "contractno":
            case "contractnotile": {
                contractF7(evt);
                break;
            }
            default:
                break;
        }
        //平铺字段的F7设为单选
        List<String> multiSelectTileField = Arrays.asList("contractnotile", "finorginfotile", "credittypetile", "creditbusinesstypetile", "currencytile");
        if (multiSelectTileField.contains(key)) {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            sp.setMultiSelect(false);
        }
    }

    /**
     * Handles the contract picker opened by fillCreditLimitUseBean: the JSON string is parsed into
     * a CreditLimitF7ResBean, its real business amount and TransScale value are stored in the page
     * cache as strings, and the contract goes onto the current row.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (Objects.equals(actionId, CLOSE_CALLBACK_KEY)) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A return value that is not a String leaves the row unchanged.
            if (returnData instanceof String) {
                CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
                IDataModel model = getModel();
                Long creditLimitId = res.getCreditLimitId();
                int rowIndex = getModel().getEntryCurrentRowIndex("usecreditdetails");
                getPageCache().put("creditamount", String.valueOf(res.getRealBizAmt()));
                getPageCache().put("creditrate", String.valueOf(res.getTransScale()));
                model.setValue("contractno", creditLimitId, rowIndex);
                // Written without a change event because propertyChanged clears the contract on
                // any creditamount change, which would undo the line above.
                TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), "creditamount", res.getRealBizAmt(), rowIndex);
            }
        }
    }

    /**
     * @Description 资金组织F7按授权组织过滤
     */
    private void companyF7(BeforeF7SelectEvent evt) {
        // The filter is added to the picker's existing list filters rather than replacing them.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // Uses the same four arguments as afterNewPage, so the picker offers the organisations the
        // default was chosen from.
        QFilter qFilter = TmcOrgDataHelper.getAuthorizedBankOrgFilter(
                RequestContext.get().getCurrUserId(),
                "creditm",
                "cfm_use_credit",
                "47156aff000000ac");
        showParameter.getListFilterParameter().getQFilters().add(qFilter);
    }

    /**
     * Without a bank type value the picker opens with no extra filter.
     */
    private void bankF7(BeforeF7SelectEvent evt) {
        String bankType = (String) getModel().getValue("banktype");
        if (EmptyUtil.isEmpty(bankType)) {
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // 查询未禁用当前已审核的数据
        QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()).and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));
        // The ORG bank type also passes an orgFuncId custom parameter to the picker.
        if (CreditFinTypeEnum.ORG.getValue().equals(bankType)) {
            // 内部机构
            showParameter.setCustomParam("orgFuncId", "08");
        }
        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * Chooses the page's fund organisation and stamps the rows present at creation with their
     * defaults.
     */
    protected void afterNewPage() {
        String selectCompany = (String) getView().getFormShowParameter().getCustomParam("selectedFilterOrgs");

        List<Long> authorizedOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(
                RequestContext.get().getCurrUserId(),
                "creditm",
                "cfm_use_credit",
                "47156aff000000ac"
        );
        // A missing "selectedFilterOrgs" parameter, or one the user is not authorised for, falls
        // back to the first authorised id: for example "100" with authorised ids [200, 300] gives
        // 200.
        if ((selectCompany != null && !authorizedOrgIds.contains(Long.parseLong(selectCompany))) || selectCompany == null) {
            selectCompany = String.valueOf(authorizedOrgIds.get(0));
        }
        getModel().setValue(COMPANY_DY, Long.parseLong(selectCompany));

        // One group id ties together every stored record saved from this page; execDelete loads
        // records by it.
        getModel().setValue("groupid", UUID.randomUUID().toString());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("usecreditdetails");

        // Rows present at creation are set directly on their data objects rather than through the
        // model, so no change events run for them.
        DynamicObject fundOrg = getModel().getDataEntity().getDynamicObject(COMPANY_DY);
        DynamicObject standardCurrency = TmcBusinessBaseHelper.getCasBaseCurrency((Long) fundOrg.getPkValue());
        for (DynamicObject dynamicObject : entryEntity) {
            dynamicObject.set("changetype", UseCreditChangeTypeEnum.LOCK.getValue());
            dynamicObject.set("currency", standardCurrency);
            dynamicObject.set("bindid", DB.genLongId("t_cfm_use_credit"));
            dynamicObject.set("uniquecode", UUID.randomUUID().toString());
        }
        //新建不显示已解锁额度相关字段
        getView().setVisible(false, "releaseamount", "amountreleased");
    }

    /**
     * The contract picker opens only once a fund organisation is chosen and
     * UseCreditHelper.checkRow returns an empty message for the row; any message is shown and
     * cancels the picker.
     */
    private void contractF7(BeforeF7SelectEvent evt) {
        if (EmptyUtil.isEmpty(getModel().getValue(COMPANY_DY))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择资金组织。", "UseCreditDynamicPlugin_0", "tmc-creditm-formplugin"));
            evt.setCancel(true);
            return;
        }
        // The row whose contract field was opened, used to read that row's data.
        int rowIdx = evt.getRow();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("usecreditdetails");
        DynamicObject entry = entryEntity.get(rowIdx);
        // 校验必填不为空
        String errorMessage = UseCreditHelper.checkRow(entry);
        if (errorMessage.length() > 0) {
            this.getView().showErrorNotification(errorMessage);
            evt.setCancel(true);
            return;
        }
        // Rows of bill type cfm_creditlimit pick a framework limit from a filtered list; any other
        // type goes through the parameter bean and close callback.
        if ("cfm_creditlimit".equals(entry.getString("bizbilltype"))) {
            // 融资框架
            this.showCreditLimit(evt, entry);
        } else {
            // 其他单据
            this.fillCreditLimitUseBean(entry, evt);
        }
    }

    /**
     * @Description 融资框架 合同号F7过滤
     */
    private void showCreditLimit(BeforeF7SelectEvent evt, DynamicObject dataEntity) {
        DynamicObject creditType = dataEntity.getDynamicObject("credittype");
        DynamicObject org = (DynamicObject) this.getModel().getValue(COMPANY_DY);
        String bankType = dataEntity.getString("banktype");
        DynamicObject bank = dataEntity.getDynamicObject("finorginfo");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        BigDecimal totalAmt = dataEntity.getBigDecimal("creditamount");
        // 获取融资框架控制过滤条件
        QFilter frameFilter = CreditFrameworkHelper.getFrameLimitFilter(org.getLong("id"), bank, bankType, creditType, currency.getLong("id"), totalAmt);
        // The framework filter is built from organisation, bank, bank type, credit type, currency
        // and amount; the amount, organisation id and credit type id are also passed to the picker
        // as custom parameters.
        ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
        parameter.getListFilterParameter().getQFilters().add(frameFilter);

        parameter.setCaption(CreditmFormResourceEnum.UseCreditDynamicPlugin_2.loadKDString());
        parameter.setFormId("bos_listf7");
        parameter.setCustomParam("isframework", true);
        parameter.getCustomParams().put("totalamt", totalAmt); // 占用金额
        parameter.getCustomParams().put("org", org.getLong("id")); // 资金组织
        parameter.getCustomParams().put("credittype", creditType.getLong("id")); // 授信类型ID
    }

    /**
     * 组装授信额度占用参数对象
     */
    private void fillCreditLimitUseBean(DynamicObject row, BeforeF7SelectEvent evt) {
        // For bill type "other" the bean names cfm_use_credit with no pre-occupation; otherwise
        // the use config for the bill type gives the entity number and ispre flag, and a missing
        // config cancels the picker with a tip.
        CreditLimitUseBean creditLimitUseBean = new CreditLimitUseBean();
        creditLimitUseBean.setPkId(row.getLong("bindid"));
        String entityName = "cfm_use_credit";
        boolean isPre = false;
        // 非其他单据则获取实体和预占相关配置数据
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
        creditLimitUseBean.setEntityName(entityName);
        creditLimitUseBean.setOrgId((Long) ((DynamicObject) this.getModel().getValue(COMPANY_DY)).getPkValue());
        creditLimitUseBean.setFinOrgId((Long) row.getDynamicObject("finorginfo").getPkValue());
        Long currencyId = (Long) row.getDynamicObject("currency").getPkValue();
        creditLimitUseBean.setCurrencyId(currencyId);
        DynamicObject creditType = row.getDynamicObject("credittype");
        // A row without a credit type is sent with credit type id 0.
        creditLimitUseBean.setCreditTypeId(creditType != null ? creditType.getLong("id") : 0L);
        creditLimitUseBean.setCreditVariety(row.getString("businesscode"));
        creditLimitUseBean.setBizAmt(row.getBigDecimal("creditamount"));
        creditLimitUseBean.setMaxAmt(row.getBigDecimal("businessamount"));
        creditLimitUseBean.setStartDate(row.getDate("startdate"));
        creditLimitUseBean.setEndDate(row.getDate("expiredate"));
        creditLimitUseBean.setRealScale(row.getBigDecimal("creditrate"));
        // 占用比例计算
        creditLimitUseBean.setCreditRatio(row.getBigDecimal("creditamount").multiply(Constants.ONE_HUNDRED).divide(row.getBigDecimal("businessamount"), 8, RoundingMode.DOWN));
        creditLimitUseBean.setPreOccupy(isPre);
        creditLimitUseBean.setCreditFinType(row.getString("banktype"));
        // This second setCreditVariety call is the one that stays, so the bean carries
        // creditproduct rather than businesscode.
        creditLimitUseBean.setCreditVariety(row.getString("creditproduct"));
        creditLimitUseBean.setSourceBillEntryId(row.getLong("bizentryid"));
        DynamicObject credit = row.getDynamicObject("contractno");
        // A contract already on the row goes into the bean; without one the limit id is left
        // unset.
        if (credit != null) {
            creditLimitUseBean.setCreditLimitId(credit.getLong("id"));
        }
        // 传入授信额度占用参数并设置回调
        FormShowParameter sp = evt.getFormShowParameter();
        sp.setCustomParam("KEY_F7PARAM", creditLimitUseBean);
        sp.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_KEY));
    }

    /**
     * Deletes stored records with this page's group id whose bind id is no longer among the rows:
     * stored bind ids {1, 2, 3} with rows {1, 3} deletes the record of 2. Nothing is deleted for a
     * null collection or when the first row's change type is RELEASE.
     */
    private void execDelete( DynamicObjectCollection colls) {
        if (colls == null || Objects.equals(colls.get(0).getString("changetype"), UseCreditChangeTypeEnum.RELEASE.getValue())) {
            return;
        }
        String groupId = (String) getModel().getValue("groupid");
        DynamicObject[] creditGroupObjs = UseCreditHelper.loadUseCreditsByGroupId(groupId);
        // 找到绑定id集合
        Set<Object> currentSubmitBindIdSet = colls.stream().map(d -> d.get("bindid")).collect(Collectors.toSet());
        Set<DynamicObject> fromDbDynamicObjectSet = Arrays.stream(creditGroupObjs).collect(Collectors.toSet());
        fromDbDynamicObjectSet.removeIf(r -> currentSubmitBindIdSet.contains(r.get("bindid")));
        //删除分录中已移除的占用记录
        if (!fromDbDynamicObjectSet.isEmpty()) {
            // Primary keys are de-duplicated before being passed to the delete operation.
            TmcOperateServiceHelper.execOperate("delete", "cfm_use_credit", fromDbDynamicObjectSet.stream().map(f -> f.getPkValue()).distinct().toArray(), this.getOperateOption());
        }
    }

    /**
     * Logs a failure with its operation key, then rethrows it so the click fails as it would
     * without the wrapper.
     */
    private void execOperate(String operationKey, DynamicObject[] creditUseArr) {
        try {
            TmcOperateServiceHelper.execOperate(operationKey, "cfm_use_credit", creditUseArr, this.getOperateOption());
        } catch (Exception e) {
            logger.error(operationKey + "异常", e);
            throw e;
        }
    }

    /**
     * Maps each row by its unique code to its stored record and runs the operation on those
     * primary keys in row order, so every row has to have been stored by an earlier save or
     * submit.
     */
    private void execOperate(String operationKey) {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("usecreditdetails");
        Object[] pkIds = new Object[dynamicObjectCollection.size()];
        for (int i = 0; i < pkIds.length; i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            DynamicObject useCredit = UseCreditHelper.loadSingleUseCreditByUniqueCode(dynamicObject.getString("uniquecode"));
            pkIds[i] = useCredit.getPkValue();
        }
        TmcOperateServiceHelper.execOperate(operationKey, "cfm_use_credit", pkIds, this.getOperateOption());
    }

    /**
     * Fills each slot with the stored record matching the row's unique code or, when none exists,
     * a new one stamped with creator and create time. Page values (organisation, group id,
     * business date, registrant, description) and row values are copied in, and billstatus is
     * reset to the saved value each time.
     */
    private void fillDynamicObjectArr(DynamicObject[] dynamicObjectArr, DynamicObjectCollection colls) {
        IDataModel model = getModel();
        for (int i = 0; i < colls.size(); i++) {
            DynamicObject entry = colls.get(i);
            DynamicObject storedUseCredit = UseCreditHelper.loadUseCreditByUniqueCode(colls.get(i).getString("uniquecode"));
            DynamicObject useCredit = storedUseCredit == null ? BusinessDataServiceHelper.newDynamicObject("cfm_use_credit") : storedUseCredit;
            if (storedUseCredit == null) {
                useCredit.set("creator", RequestContext.get().getCurrUserId());
                useCredit.set("createtime", new Date());
            }
            useCredit.set("bindid", entry.get("bindid"));
            useCredit.set("bizentryid", entry.get("bizentryid"));
            useCredit.set("rootid", entry.get("rootid"));
            useCredit.set("billstatus", BillStatusEnum.SAVE.getValue());
            useCredit.set("org", model.getValue(COMPANY_DY));
            useCredit.set("groupid", model.getValue("groupid"));
            useCredit.set("uniquecode", entry.get("uniquecode"));
            useCredit.set("bizdate", model.getValue("bizdate"));
            useCredit.set("banktype", entry.get("banktype"));
            useCredit.set("finorginfo", entry.get("finorginfo"));
            useCredit.set("credittype", entry.get("credittype"));
            useCredit.set("changetype", entry.get("changetype"));
            useCredit.set("bizbilltype", entry.get("bizbilltype"));
            useCredit.set("businesscode", entry.get("businesscode"));
            useCredit.set("startdate", entry.get("startdate"));
            useCredit.set("expiredate", entry.get("expiredate"));
            useCredit.set("currency", entry.get("currency"));
            useCredit.set("businessamount", entry.get("businessamount"));
            useCredit.set("creditamount", entry.get("creditamount"));
            useCredit.set("contractno", entry.get("contractno"));
            DynamicObject creditLimit = entry.getDynamicObject("contractno");
            // Credit currency comes from the chosen contract; with no contract the record keeps
            // whatever value it already had.
            if (creditLimit != null) {
                useCredit.set("creditcurrency", creditLimit.getDynamicObject("currency"));
            }
            useCredit.set("creditrate", entry.get("creditrate"));
            useCredit.set("discreditamount", entry.get("discreditamount"));
            useCredit.set("registrant", model.getValue("registrant"));
            useCredit.set("creditbusinesstype", entry.get("creditbusinesstype"));
            useCredit.set("creditproduct", entry.get("creditproduct"));
            useCredit.set("remark", entry.get("remark"));
            useCredit.set("description", model.getValue("description"));
            useCredit.set("releaseamount", entry.get("releaseamount"));
            dynamicObjectArr[i] = useCredit;
        }
    }

    /**
     * Each call builds a fresh option with strictvalidation and isDynamicBillOp set to the string
     * "true".
     */
    private OperateOption getOperateOption() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("strictvalidation", String.valueOf(true));
        option.setVariableValue("isDynamicBillOp", String.valueOf(true));
        return option;
    }

    /**
     * 根据状态切换按钮显示
     */
    private void controlButton(String billStatus) {
        // 已提交
        if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            // Submitted: editing and entry buttons hide, unsubmit and audit show, and the entry
            // and field panel are disabled.
            getView().setVisible(false, SAVE, "submit", "unaudit", "newentry", "deleteentry", "copyentryrow");
            getView().setVisible(true, "unsubmit", "audit");
            getView().setEnable(false,"usecreditdetails", "fieldsetpanelap");
        } else if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            // Audited: unaudit shows while audit and unsubmit hide; the buttons hidden and the
            // entry disabled on submit stay that way.
            getView().setVisible(true, "unaudit");
            getView().setVisible(false, "audit", "unsubmit");
        } else if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            // Saved: editing and entry buttons return, and the entry and field panel are enabled
            // again.
            getView().setVisible(true, SAVE, "submit", "newentry", "deleteentry", "copyentryrow");
            getView().setVisible(false, "unaudit", "unsubmit", "audit");
            getView().setEnable(true,"usecreditdetails", "fieldsetpanelap");
        }
    }

}
