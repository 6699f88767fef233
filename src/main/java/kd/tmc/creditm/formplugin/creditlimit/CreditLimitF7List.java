/*
 * Picks one credit limit for a business bill when opened as a lookup, or acts as a plain
 * credit-limit list otherwise. In lookup mode, initialize turns the JSON custom parameter
 * KEY_F7PARAM into a CreditLimitUseBean, and setFilter uses that bean to narrow the rows.
 * beforeBindData fills the default ratio and amount and, if the bill already used the previous
 * limit, fills the previous-use entry and marks "isPre"; afterBindData then shows either that
 * panel or the list and input panels, and sets "switch" so this setup runs only once. Edits to
 * ratio, amount or exchange rate, and row clicks, rerun CreditChooseAction through the executor,
 * while OK runs ConfirmCreditAction.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.creditm.common.action.FormActionExecutor;
import kd.tmc.creditm.common.action.FormActionResult;
import kd.tmc.creditm.common.action.IFormAction;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.RateHelper;
import kd.tmc.creditm.formplugin.creditlimit.action.f7.ConfirmCreditAction;
import kd.tmc.creditm.formplugin.creditlimit.action.f7.CreditChooseAction;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 选择授信列表界面
 */
public class CreditLimitF7List extends AbstractListPlugin {

	/**
	 * Page-cache key read by rowClick: when present, the next row click only runs credit
	 * selection, then the key is removed.
	 */
	public static final String KEY_IS_FULL_USE = "KEY_IS_FULL_USE";
	/**
	 * Page-cache key holding the last accepted "amount" as a string; getBizAmt prefers it over the
	 * bean's bizAmt when a confirm box closes.
	 */
	public static final String KEY_REAL_BIZ_AMT = "KEY_REAL_BIZ_AMT";
	/**
	 * Set only in initialize, in lookup mode with a parameter present; setFilter closes the page
	 * when it is still null.
	 */
	private CreditLimitUseBean useBean;
	// 授信选择动作执行器
	private FormActionExecutor executor;

	@Override
	public void initialize() {
		super.initialize();
		if (isLookUp()) {
			// The executor exists only in lookup mode; the button listeners, propertyChanged and
			// confirmCallBack all run actions through it.
			executor = new FormActionExecutor(this, this.getModel());

			// 参数
			ListShowParameter sp = (ListShowParameter) this.getView().getFormShowParameter();
			Object param = sp.getCustomParam("KEY_F7PARAM");
			if (param != null) {
				useBean = SerializationUtils.fromJsonString(param.toString(), CreditLimitUseBean.class);
				// Passing a parameter forces single-row selection.
				sp.setMultiSelect(false);
			}
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		String parentFormId = e.getFormShowParameter().getParentFormId();
		Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
		// 来源为列表或指定了selectF7时，以F7列表形式打开
		if ("bos_list".equals(parentFormId) || customParams.containsKey("selectF7")) {
			e.getFormShowParameter().setFormId("bos_listf7");
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		String parentFormId = this.getView().getFormShowParameter().getParentFormId();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// 如果是在授信列表打开的，则为授信列表查询
		if ("bos_list".equals(parentFormId) || customParams.containsKey("selectF7")) {
			return;
		}
		// 参数缺失时关闭页面
		if (useBean == null) {
			this.getView().getParentView().showTipNotification(ResManager.loadKDString("\u4f20\u9012\u53c2\u6570\u4e0d\u6ee1\u8db3\u8981\u6c42\uff0c\u6253\u5f00\u9875\u9762\u5931\u8d25\u3002",
					"CreditLimitF7List_7", "tmc-creditm-formplugin", new Object[0]));
			this.getView().close();
			return;
		}

		Long finOrgId = useBean.getFinOrgId();
		if (EmptyUtil.isEmpty(finOrgId)) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u6388\u4fe1\u673a\u6784\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CreditLimitF7List_5", "tmc-creditm-formplugin", new Object[0]));
			// "1 = 2" matches nothing, so the list stays empty while the tip explains why.
			e.getQFilters().add(QFilter.of("1 = 2"));
			return;
		}

		QFilter filter = CreditLimitHelper.getCreditLimitFilter(useBean);
		// 此处需要移除默认的授信主体条件
		e.getQFilters().removeIf(o -> "org".equals(o.getProperty()));
		// The bean-based filter replaces the removed org condition, and the other default filters
		// stay in place.
		e.getQFilters().add(filter);
		return;
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// A plain list with no F7 parameter gets no default values.
		if (getParam() == null) {
			return;
		}
		// beforeBindData可能重复进入
		if (EmptyUtil.isNoEmpty(getPageCache().get("switch"))) {
			// afterBindData writes "switch" at the end of the first bind, so later binds leave the
			// fields and the entry as the user changed them.
			return;
		}

		FieldEdit etUseAmt = this.getView().getControl("et_useamt");
		String title = ResManager.loadKDString("\u5360\u7528\u989d\u5ea6", "CreditLimitF7List_3", "tmc-creditm-formplugin", new Object[0]);
		// 由于不同单据存在预占机制，此处动态改变字段标题
		if (useBean.getPreOccupy() != null && useBean.getPreOccupy()) {
			title = ResManager.loadKDString("\u9884\u5360\u989d\u5ea6", "CreditLimitF7List_4", "tmc-creditm-formplugin", new Object[0]);
		}
		etUseAmt.setCaption(new LocaleString(title));

		// 使用授信单据，授信比例改为授信占比标题
		if ("cfm_use_credit".equals(useBean.getEntityName())) {
			FieldEdit creditratio = this.getView().getControl("creditratio");
			creditratio.setCaption(new LocaleString(ResManager.loadKDString("\u6388\u4fe1\u5360\u6bd4(%)",
					"CreditLimitF7List_2", "tmc-creditm-formplugin", new Object[0])));
		}

		// 设置默认值
		BigDecimal creditRatio = useBean.getCreditRatio();
		BigDecimal bizCreditAmount = useBean.getMaxAmt();
		// Example: bizAmt 30, maxAmt 120 gives ratio 25.000000 (6 decimals, rounded down), then
		// amount 120 * 0.25 = 30. An empty maxAmt makes the ratio 100 and the amount 0.
		if (EmptyUtil.isEmpty(creditRatio)) {
			// 基础币种占比 = 实际占用授信额度(基础币种) / 可用授信(基础币种) * 100
			creditRatio = EmptyUtil.isEmpty(useBean.getMaxAmt()) ? Constants.ONE_HUNDRED
					: useBean.getBizAmt().multiply(Constants.ONE_HUNDRED).divide(useBean.getMaxAmt(), 6, RoundingMode.DOWN);
			// 实际占用授信额度(业务币种) = 可用授信额度(业务币种) * 授信占比(%)
			bizCreditAmount = EmptyUtil.isEmpty(useBean.getMaxAmt()) ? BigDecimal.ZERO
					: useBean.getMaxAmt().multiply(creditRatio.divide(Constants.ONE_HUNDRED));
		} else {
			// 实际占用授信额度(业务币种) = 可用授信额度(业务币种) * 授信占比(%)
			bizCreditAmount = bizCreditAmount.multiply(creditRatio).divide(Constants.ONE_HUNDRED);
		}

		// 占用授信币种为当前做单币种
		this.getModel().setValue("curencybiz", useBean.getCurrencyId());
		// 授信占比
		this.getModel().setValue("creditratio", creditRatio);
		// 实际占用授信额度(业务币种)
		this.getModel().setValue("amount", bizCreditAmount);

		// Only a bill already tied to a credit limit gets the previous-use panel;
		// getPrevCreditUseRec returns its use records against that limit.
		Long prevCreditLimitId = useBean.getCreditLimitId();
		if (prevCreditLimitId != null) {
			// 授信详情设置默认值
			DynamicObject prevCreditLimit = TmcDataServiceHelper.loadSingle(prevCreditLimitId,
					"cfm_creditlimit");
			List<DynamicObject> prevUseRecList = CreditLimitHelper.getPrevCreditUseRec(useBean.getEntityName(),
					useBean.getPkId(), prevCreditLimitId);
			// 如果当前单据曾经占用过授信额度
			if (!CollectionUtils.isEmpty(prevUseRecList)) {
				// 上次的授信额度为非空的标识
				this.getPageCache().put("isPre", "true");
				// 清空授信详情
				this.getModel().deleteEntryData("entryentity");
				// amt sums preamount plus amount over all records, and bizAmt sums
				// bizcreditamount; records (pre 10, amt 5) and (pre 0, amt 20) give amt 35.
				BigDecimal amt = BigDecimal.ZERO;
				BigDecimal bizAmt = BigDecimal.ZERO;
				// 可用额度
				BigDecimal avaAmt = CreditLimitHelper.getCreditLimitAvarAmt(prevCreditLimit, useBean.getCreditTypeId(),
						useBean.getOrgId(), null);
				// Each use record becomes entry row i, in list order.
				for (int i = 0; i < prevUseRecList.size(); i++) {
					DynamicObject useRec = prevUseRecList.get(i);
					this.getModel().insertEntryRow("entryentity", i);
					DynamicObject creditType = useRec.getDynamicObject("credittype");
					this.getModel().setValue("et_credittype",
							creditType != null ? creditType.getPkValue() : Long.valueOf(0), i);
					this.getModel().setValue("et_ctrltype", useRec.get("ctrltype"), i);
					BigDecimal preAmount = useRec.getBigDecimal("preamount");
					BigDecimal amount = useRec.getBigDecimal("amount");
					this.getModel().setValue("et_useamt", preAmount.add(amount), i);
					String billStatus = useRec.getString("billstatus");
					// For a pre-occupying bill with an audited record, the row adds that record's
					// preamount to the available amount (avaAmt 100, preamount 30 shows 130);
					// otherwise it shows avaAmt as is.
					this.getModel().setValue("et_avaamt",
							Boolean.TRUE.equals(useBean.getPreOccupy()) && BillStatusEnum.AUDIT.getValue().equals(billStatus)
									? avaAmt.add(preAmount) : avaAmt,
							i);
					amt = amt.add(preAmount.add(amount));
					bizAmt = bizAmt.add(useRec.getBigDecimal("bizcreditamount"));
				}
				// 取第1行记录的授信占比
				BigDecimal ratio = prevUseRecList.get(0).getBigDecimal("creditratio");
				// 用于判断该条记录被占用额度情况
				useBean.setCreditRatio(ratio);
				// 设置可用授信部分
				this.getModel().setValue("prev_creditratio", ratio);
				this.getModel().setValue("prev_curencybiz", useBean.getCurrencyId());
				this.getModel().setValue("prev_targetcurrency", prevCreditLimit.get("currency"));
				this.getModel().setValue("targetcurrency", prevCreditLimit.get("currency"));
				this.getModel().setValue("prev_amount", bizAmt);
				// Like the ratio, the exchange rate comes from the first record only.
				this.getModel().setValue("prev_exchangerate", prevUseRecList.get(0).get("creditrate"));
				this.getModel().setValue("prev_examt", amt);
				this.getModel().setValue("prev_creditlimit", prevCreditLimitId);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 仅在授信选择调用
		if (isLookUp()) {
			// beforeBindData sets "isPre" only when the bill had previous use records, so it alone
			// decides which panel shows first.
			Boolean isPreList = Boolean.FALSE;
			if (EmptyUtil.isNoEmpty(getPageCache().get("isPre"))) {
				isPreList = Boolean.TRUE;
			}

			// 取消第二次进入该事件后的默认行为
			if (EmptyUtil.isEmpty(getPageCache().get("switch"))) {
				// 显示或隐藏上次授信列表
				switchShowingStatus(isPreList);
			}
			// Written on every lookup bind, so switchShowingStatus and the defaults in
			// beforeBindData run only on the first pass.
			this.getPageCache().put("switch", "true");
		}
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// 授信明细不可修改
		if (customParams.containsKey("islock")) {
			// Any "islock" key, whatever its value, locks the ratio and amount fields.
			this.getView().setEnable(false, new String[] { "creditratio", "amount" });
		}
	}

	// 选择模式下取消超链接跳转
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		if (isLookUp()) {
			args.setCancel(true);
		}
	}

	/**
	 * A non-null value means the list was opened to pick a limit for a bill; defaults, listeners
	 * and panel switching all depend on it.
	 */
	private Object getParam() {
		ListShowParameter sp = (ListShowParameter) this.getView().getFormShowParameter();
		return sp.getCustomParam("KEY_F7PARAM");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The buttons and row-click handling are wired only when picking for a bill, so useBean
		// and the executor are set by then.
		if (isLookUp() && getParam() != null) {
			Button okBtn = this.getControl("btnok");
			okBtn.addClickListener(new ClickListener() {
				@Override
				public void click(EventObject evt) {
					executor.execute(new IFormAction[] { new ConfirmCreditAction(useBean) });
				}
			});

			Button modifyBtn = this.getControl("btmodify");
			modifyBtn.addClickListener(new ClickListener() {
				@Override
				public void click(EventObject evt) {
					// Modify drops the previous-use rows and brings back the list, input panel and
					// OK button so a new limit can be chosen.
					getModel().deleteEntryData("entryentity");
					switchShowingStatus(false);
				}
			});

			BillList billList = this.getControl("billlistap");
			billList.addListRowClickListener(new ListRowClickListener() {
				@Override
				public void listRowClick(ListRowClickEvent evt) {
					// rowClick may cancel the row selection through evt.
					rowClick(evt);
				}
			});

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propName = e.getProperty().getName();
		switch (propName) {
		case "creditratio":
			Object newVal = e.getChangeSet()[0].getNewValue();
			BigDecimal creditRatio = newVal == null ? BigDecimal.ZERO : (BigDecimal) newVal;
			// A ratio above 100 is reset to 100 and the method returns without computing the
			// amount in this pass.
			if (Constants.ONE_HUNDRED.compareTo(creditRatio) < 0) {
				this.getModel().setValue("creditratio", Constants.ONE_HUNDRED);
				return;
			}

			// Example: maxAmt 500 and ratio 12.5 give 62.5. The division keeps the product's scale
			// and rounds down. An empty maxAmt gives 0.
			BigDecimal amount = EmptyUtil.isEmpty(useBean.getMaxAmt()) ? BigDecimal.ZERO
					: useBean.getMaxAmt().multiply(creditRatio).divide(Constants.ONE_HUNDRED, RoundingMode.DOWN);

			// The amount follows the ratio, and credit selection then reruns with that amount,
			// read back by getRealAmt.
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "amount", amount);
			chooseCreditLimit();
			break;
		case "exchangerate":
			// Marks the rate as typed by hand; rowClick later decides whether that mark survives a
			// row change.
			this.getModel().setValue("ismanualrate", true);
			chooseCreditLimit();
			break;
		case "amount":
			BigDecimal oldValue = (BigDecimal) e.getChangeSet()[0].getOldValue();
			// A cleared amount counts as 0, as a cleared ratio does.
			Object newAmt = e.getChangeSet()[0].getNewValue();
			BigDecimal newValue = newAmt == null ? BigDecimal.ZERO : (BigDecimal) newAmt;
			// An amount above maxAmt is refused; the tip shows maxAmt rounded half-up to the
			// currency's amtprecision.
			if (newValue.compareTo(useBean.getMaxAmt()) > 0) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("\u5b9e\u9645\u5360\u7528\u6388\u4fe1\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e%s\u3002", "CreditLimitF7List_1",
								"tmc-creditm-formplugin", new Object[0]),
								useBean.getMaxAmt().setScale(RateHelper
										.getCurrency(useBean.getCurrencyId()).getInt("amtprecision"), RoundingMode.HALF_UP)));
				// Puts back the old amount and rederives the ratio at the scale of oldValue times
				// 100, rounding down; old 30.00 with max 120 gives 3000.00 / 120 = 25.00.
				ParamMap paramMap = new ParamMap().put("amount", oldValue);
				// 占用金额超限后，设置回原值，重新计算比例
				paramMap.put("creditratio",
						oldValue.multiply(Constants.ONE_HUNDRED).divide(useBean.getMaxAmt(), RoundingMode.DOWN));
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), paramMap.getParams());
				return;
			}

			// 设置额度占用比例
			BigDecimal ratio = newValue.multiply(Constants.ONE_HUNDRED).divide(useBean.getMaxAmt(), 8, BigDecimal.ROUND_DOWN);
			TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditratio", ratio);

			// Caches the accepted amount so confirmCallBack passes it instead of the bean's
			// original bizAmt.
			getPageCache().put(KEY_REAL_BIZ_AMT, newValue.toString());
			// 按新的占用金额重新选择授信
			chooseCreditLimit();
			break;
		default:
			break;
		}
	}

	// 选择模式下，为列表数据填充可用授信额度
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		if (!isLookUp()) {
			return;
		}
		// Wraps the default data provider only in lookup mode, so each loaded page gets its
		// available amounts.
		args.setListDataProvider(new ListDataProvider() {

			@Override
			public DynamicObjectCollection getData(int start, int size) {
				DynamicObjectCollection dataList = super.getData(start, size);
				if (dataList.isEmpty()) {
					return dataList;
				}

				// Empty pages, and rows whose type has no "curravaamt" property, come back
				// unchanged.
				if (!dataList.get(0).getDataEntityType().getProperties().containsKey("curravaamt")) {
					return dataList;
				}

				// 填充可用授信额度
				CreditLimitHelper.fillCanUseCreditLimitAmt(useBean, dataList);
				return dataList;
			}

		});
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		// The message-box answer goes to the executor together with a new CreditChooseAction built
		// from getBizAmt.
		executor.confirmCallBack(new CreditChooseAction(useBean, getBizAmt()), messageBoxClosedEvent);
	}

	/**
	 * Runs one CreditChooseAction with the current "amount" and returns the success flag of the
	 * first result; rowClick treats true as a reason to cancel the row selection.
	 */
	private boolean chooseCreditLimit() {
		List<FormActionResult> resList = executor.execute(new IFormAction[] { new CreditChooseAction(useBean, getRealAmt()) });
		FormActionResult res = resList.get(0);
		return res.isSuccess();
	}

	private boolean isLookUp() {
		ListShowParameter sp = (ListShowParameter) this.getView().getFormShowParameter();
		return sp.isLookUp();
	}

	// 优先取修改后的实际业务金额
	private BigDecimal getBizAmt() {
		String realBizAmt = getPageCache().get(KEY_REAL_BIZ_AMT);
		BigDecimal bizAmt;
		// Without a cached amount from an accepted "amount" edit, the bean's bizAmt is used.
		if (realBizAmt != null) {
			bizAmt = new BigDecimal(realBizAmt);
		} else {
			bizAmt = useBean.getBizAmt();
		}
		return bizAmt;
	}

	private BigDecimal getRealAmt() {
		// Returns null while "amount" is empty.
		return (BigDecimal) this.getModel().getValue("amount");
	}

	// 切换为展示上次授信时，隐藏原有控件，反之显示
	private void switchShowingStatus(boolean isShowPrevRec) {
		// A plain list has none of these panels to switch.
		if (getParam() == null) {
			return;
		}
		if (!isShowPrevRec) {
			this.getModel().deleteEntryData("entryentity");
		}
		// The list, input panel and OK button are always shown opposite to the previous-use panel
		// and Modify button.
		this.getView().setVisible(!isShowPrevRec, "listap", "inputap", "btnok");
		this.getView().setVisible(isShowPrevRec, "previnfoap", "btmodify");
	}

	private void rowClick(ListRowClickEvent evt) {
		// An auto-select marker runs selection once, leaves the row click in place and removes the
		// marker.
		String isAutoSelect = getPageCache().get(KEY_IS_FULL_USE);
		if (isAutoSelect != null) {
			// 自动选择时仅执行授信选择
			chooseCreditLimit();
			getPageCache().remove(KEY_IS_FULL_USE);
		} else {
			// 还原手工汇率设置
			boolean isManualPrev = (boolean) this.getModel().getValue("ismanualrate");
			this.getModel().setValue("ismanualrate", false);
			// rollback意味着发生了取消行选择行为
			boolean needRollback = chooseCreditLimit();
			if (needRollback) {
				this.getModel().setValue("ismanualrate", isManualPrev);
			} else {
				this.getModel().setValue("ismanualrate", false);
			}
			// A true result from chooseCreditLimit cancels the row click, so the earlier row stays
			// selected.
			evt.setCancel(needRollback);
		}
	}
}
