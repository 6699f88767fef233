/*
 * Draws a bar chart of available and used credit for each credit type, drawn from credit limit
 * bills (`cfm_creditlimit`) and narrowed by company, bank, credit type, currency and currency unit
 * fields on the form. When the form opens, it picks an authorised company, then defaults the
 * currency and the banks, then draws the chart. Later filter changes and the refresh button redraw
 * it through `updateCreditChart`. That method checks the filters and loads matching limits. It
 * converts each limit's amounts into the chosen currency with cached rates and scales them by the
 * unit. It then sums them by credit type, keeps the eight largest types plus an "other" bar, and
 * sets up the axes and two bar series.
 */
package kd.tmc.creditm.formplugin.home;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.helper.RateHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Form plugin that listens to F7 selection on the company and bank fields, so it can restrict what
 * those lookups offer.
 */
public class CreditCardPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private final static Log logger = LogFactory.getLog(CreditCardPlugin.class);

    /**
     * Keys of the filter fields on the form. `propertyChanged` switches on these same strings, so
     * they must match the form's field keys.
     */
    public final static String Q_COMPANY = "filter_company";

    public final static String Q_BANK = "filter_bank";

    public final static String Q_CREDITTYPE = "filter_credittype";

    public final static String Q_CURRENCY = "filter_currency";

    public final static String Q_CURRENCYUNIT = "filter_currencyunit";

    public final static String BTN_REFRESH = "refresh_btn";

    public final static String CREDIT_CHART = "creditchart";

    /**
     * Fields loaded for each credit limit. The `entry_type.*` fields feed `getEntryAvaAmtMap`, and
     * the `entry_mult.*` fields feed `getMultEntryAmt`. The set is joined with commas for the load
     * call, so its order does not matter.
     */
    private Set<String> getSelectProps() {
        Set<String> props = new HashSet<>(16);
        props.add("totalamt");
        props.add("useamt");
        props.add("currency");
        props.add("avaramt");
        props.add("entry_type");
        props.add("entry_mult");
        props.add("entry_type.t_credittype");
        props.add("entry_type.t_useamt");
        props.add("entry_type.t_preamt");
        props.add("entry_type.t_avaramt");
        props.add("entry_type.pid");
        props.add("entry_mult.m_avaramt");
        props.add("entry_mult.m_credittype");
        props.add("org");
        return props;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering this plugin on both lookups makes `beforeF7Select` run before either list
        // opens.
        BasedataEdit companyF7 = getControl(Q_COMPANY);
        companyF7.addBeforeF7SelectListener(this);
        BasedataEdit bankF7 = getControl(Q_BANK);
        bankF7.addBeforeF7SelectListener(this);
        // The refresh button is handled in `click`; the chart key is registered as well but
        // `click` only acts on the button.
        this.addClickListeners(new String[] { CREDIT_CHART, BTN_REFRESH });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String propName = event.getProperty().getName();
        switch (propName) {
            // The company list gets a "range" custom parameter holding the org ids this user may
            // access in the current app, for the credit limit entity and the given permission item
            // id.
            case Q_COMPANY:
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                Long userPK = Long.valueOf(RequestContext.get().getUserId());
                String appId = this.getView().getFormShowParameter().getAppId();
                // 获取授权范围内的主体
                List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userPK, appId, "cfm_creditlimit", "47150e89000000ac");
                showParameter.setCustomParam("range", orgIds);
                break;
            // The bank list is limited to banks that appear on credit limits of the selected
            // company. See `getBank` for the case with no company.
            case Q_BANK:
                Set<Long> banks = getBank();
                ListShowParameter bankShowParameter = (ListShowParameter) event.getFormShowParameter();
                bankShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", banks));
                break;
            default:
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        // Uses the same authorisation lookup as the company F7, so the default company is always
        // one the user could also pick by hand.
        List<Long> authorizedOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(Long.valueOf(RequestContext.get().getUserId()), appId, "cfm_creditlimit", "47150e89000000ac");
        // Prefers the login org when it is authorised, otherwise the first authorised org. With no
        // authorised org the company stays empty, and `verifyQuery` will later show a tip instead
        // of drawing.
        if(authorizedOrgIds.size()>0){
            long orgId = RequestContext.get().getOrgId();
            if(authorizedOrgIds.contains(orgId)){
                this.getModel().setValue(Q_COMPANY,orgId);
            }else{
                this.getModel().setValue(Q_COMPANY,authorizedOrgIds.get(0));
            }
        }
        // Currency and bank defaults both read the company, so they must run after it is set. The
        // chart is drawn last so that it sees those defaults.
        defaultCurrency();
        defaultBank();
        updateCreditChart();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            // A new company resets the currency to the company's base currency (without a change
            // event), redraws the chart, and then replaces the bank selection with that company's
            // banks.
            case Q_COMPANY:
                defaultCurrency();
                updateCreditChart();
                defaultBank();
                break;
            case Q_CURRENCY:
            case Q_CURRENCYUNIT:
            case Q_BANK:
            case Q_CREDITTYPE:
                updateCreditChart();
                break;
            default:
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // The success notice appears only when `updateCreditChart` returns true. That means the
        // filters were complete and real data was found, not the zero placeholder.
        if (BTN_REFRESH.equals(source.getKey())) {
            if (this.updateCreditChart()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "CreditCardPlugin_10",
                        "tmc-creditm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 更新数据
     */
    private Boolean updateCreditChart() {
        // Returns `FALSE` without touching the chart when a filter is missing. When no data is
        // found, it still redraws the chart with a zero placeholder, but it also returns `FALSE`.
        if (!verifyQuery()) {
            return Boolean.FALSE;
        }
        List<String> xDimensions = new ArrayList<>();
        List<BigDecimal[]> charDataList = new ArrayList<>();
        // `getCharData` fills both lists in place. On a `FALSE` result they may already hold
        // partial data, and `getDefaultData` then appends to them.
        Boolean hasData = getCharData(xDimensions, charDataList);
        if (!hasData) {
            getDefaultData(xDimensions, charDataList);
        }
        Chart customchart = this.getControl(CREDIT_CHART);
        // Clearing first stops the new axes and series from stacking on top of the previous draw.
        customchart.clearData();
        customchart.setMargin(Position.top, "35px");
        customchart.setMargin(Position.left, "5%");
        customchart.setMargin(Position.bottom, "35px");
        customchart.setLegendAlign(XAlign.center, YAlign.bottom);
        customchart.setShowTooltip(true);
        setCreditchartXaxisTick(customchart, xDimensions);
        setCreditChartData(customchart, charDataList);
        return hasData;
    }

    /**
     * 构造图表数据，第一个是y轴信用可用额度，第二个是y轴取信用已用额度
     */
    private Boolean getCharData(List<String> xDimensions, List<BigDecimal[]> charDataList) {
        // Divisor for the chosen unit, for example 10000 for "TenThousand". Each amount below is
        // divided by it after conversion.
        Long divideCount = this.getCurrencyUnit();

        QFilter companyFilter = this.getOrgFilter();
        QFilter bankFilter = this.getBankFilter();
        // Only limits that are not closed, have the audit status and are not framework limits
        // count. The company or bank filter may be null when that field is empty; for banks, that
        // means no bank restriction.
        QFilter statusFilter = new QFilter("isclose", "=", "0").and("status", "=", BillStatusEnum.AUDIT.getValue())
                .and("isframework", "=", "0");
        DynamicObject[] creditLimits = TmcDataServiceHelper.load("cfm_creditlimit", String.join(",", getSelectProps()),
                new QFilter[] { statusFilter, companyFilter, bankFilter });
        if (EmptyUtil.isEmpty(creditLimits)) {
            return Boolean.FALSE;
        }
        // `verifyQuery` has already ensured a currency is selected. Its amount precision sets the
        // scale of every converted amount.
        DynamicObject toCurrency = (DynamicObject) this.getModel().getValue(Q_CURRENCY);
        int amtPrecision = toCurrency.getInt("amtprecision");
        Long targetCurrencyID = (Long) toCurrency.getPkValue(); // 统计币种
        Map<String, BigDecimal> currencyRateMap = new HashMap(creditLimits.length);
        Map<Long, Pair<BigDecimal, BigDecimal>> amtMap = new HashMap(creditLimits.length);
        for (DynamicObject creditLimit : creditLimits) {
            DynamicObject currency = creditLimit.getDynamicObject("currency"); // 币种
            DynamicObject company = creditLimit.getDynamicObject("org"); // 授信主体

            Long sourceCurrencyID = (Long) currency.getPkValue(); // 单据币种
            // 币种相同时汇率为1
            BigDecimal rate = BigDecimal.ONE;
            if (sourceCurrencyID.compareTo(targetCurrencyID) != 0) {

                // 获取汇率
                String key = String.valueOf(sourceCurrencyID) + targetCurrencyID;
                if (currencyRateMap.containsKey(key)) {
                    rate = currencyRateMap.get(key);
                } else {
                    try {
                        // The rate is fetched for the limit's company at the current date. A
                        // business exception is logged and treated as a missing rate.
                        rate = RateHelper.getExchangeRate(sourceCurrencyID, targetCurrencyID,
                                (Long) company.getPkValue(), new Date());
                    } catch (KDBizException e) {
                        logger.error(e);
                        rate = null;
                    }
                    // One missing rate abandons the whole chart with a tip naming the company and
                    // both currencies. `updateCreditChart` then draws the placeholder.
                    if (rate == null) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "%1$s找不到%2$s兑%3$s汇率", "CreditCardPlugin_4", "tmc-creditm-formplugin", new Object[0]),
                                company.getString("name"), currency.getString("name"), toCurrency.getString("name")));
                        return Boolean.FALSE;
                    }
                    currencyRateMap.put(key, rate);
                }
            }

            // Caps from multi-type entries, keyed by credit type. `getEntryAvaAmtMap` uses them to
            // lower a type's available amount.
            Map<Long, BigDecimal> multEntryAmt = getMultEntryAmt(creditLimit);// 有明细的信用额度

            // An empty credit type selection yields an empty set, which `getEntryAvaAmtMap` treats
            // as "all types".
            Set<Long> creditTypes = getCreditTypes();
            Map<Long, Pair<BigDecimal, BigDecimal>> typeAmtMap = getEntryAvaAmtMap(creditLimit, multEntryAmt,
                    creditTypes);
            for (Map.Entry<Long, Pair<BigDecimal, BigDecimal>> entry : typeAmtMap.entrySet()) {
                Pair<BigDecimal, BigDecimal> amtPair = entry.getValue();
                // Example: an available amount of 1,500,000 at rate 1, with unit TenThousand and
                // precision 2, gives 1500000 / 10000 = 150.00, rounded half up.
                BigDecimal avaAmt = amtPair.getLeft().multiply(rate).divide(new BigDecimal(divideCount),
                        amtPrecision, RoundingMode.HALF_UP);
                BigDecimal useAmt = amtPair.getRight().multiply(rate).divide(new BigDecimal(divideCount),
                        amtPrecision, RoundingMode.HALF_UP);
                Long key = entry.getKey();
                // The same credit type on several limits is summed across limits, for both the
                // available and the used amount.
                if (amtMap.containsKey(key)) {
                    amtMap.put(key,
                            Pair.of(amtMap.get(key).getLeft().add(avaAmt), amtMap.get(key).getRight().add(useAmt)));
                } else {
                    amtMap.put(entry.getKey(), Pair.of(avaAmt, useAmt));
                }
            }
        }
        int i = 0;
        Object[] typeIds = amtMap.keySet().toArray();
        Map<Long, String> creditTypeMap = getCreditTypeMap(typeIds);
        BigDecimal otherUseAmt = BigDecimal.ZERO, otherAvrAmt = BigDecimal.ZERO;
        // `sortMap` holds at most eight types. When `amtMap` has more, one extra slot is reserved
        // for the "other" bar. For example, 11 types gives 8 + 1 = 9 slots.
        Map<Long, BigDecimal> sortMap = sortAmount(amtMap);
        int arrLen = amtMap.size() > sortMap.size() ? sortMap.size() + 1 : sortMap.size();
        BigDecimal[] totalArr = new BigDecimal[arrLen];
        BigDecimal[] useArr = new BigDecimal[arrLen];
        // Bars follow `amtMap`'s hash iteration order, not the ranking. The ranking only decides
        // which types get their own bar.
        for (Map.Entry<Long, Pair<BigDecimal, BigDecimal>> entry : amtMap.entrySet()) {
            Long key = entry.getKey();
            BigDecimal leftVal = entry.getValue().getLeft();
            BigDecimal rightVal = entry.getValue().getRight();
            // Null amounts count as zero, so they neither break the sums nor the chart.
            BigDecimal avrAmt = EmptyUtil.isEmpty(leftVal) ? BigDecimal.ZERO : leftVal;
            BigDecimal useAmt = EmptyUtil.isEmpty(rightVal) ? BigDecimal.ZERO : rightVal;
            // Types outside the top eight are folded into the "other" totals instead of getting
            // their own bar.
            if (!sortMap.containsKey(key)) {
                otherAvrAmt = otherAvrAmt.add(avrAmt);
                otherUseAmt = otherUseAmt.add(useAmt);
                continue;
            }
            xDimensions.add(creditTypeMap.get(key));
            useArr[i] = useAmt;
            totalArr[i] = avrAmt;
            i++;

        }
        // The "other" bar is added only when its total is positive. If the folded types sum to
        // zero, the reserved slot stays null, and `getMaxAmt` skips nulls.
        if (otherAvrAmt.add(otherUseAmt).compareTo(BigDecimal.ZERO) > 0) {
            xDimensions.add(ResManager.loadKDString("其他", "CreditCardPlugin_11", "tmc-creditm-formplugin", new Object[0]));
            useArr[i] = otherUseAmt;
            totalArr[i] = otherAvrAmt;
        }
        // Order matters: index 0 is available and index 1 is used, as `setCreditChartData`
        // expects.
        charDataList.add(totalArr);
        charDataList.add(useArr);
        return Boolean.TRUE;
    }

    private Set<Long> getCreditTypes() {
        Set<Long> creditTypes = new HashSet<>();
        // Reads the selected credit types from a multi-select field, whose rows wrap each type in
        // `fbasedataid`.
        DynamicObjectCollection creditTypeFilters = (DynamicObjectCollection) this.getModel().getValue(Q_CREDITTYPE);
        for (DynamicObject creditType : creditTypeFilters) {
            creditTypes.add(creditType.getDynamicObject("fbasedataid").getLong("id"));
        }
        return creditTypes;
    }

    /**
     * 信用类型金额排序
     */
    private Map<Long, BigDecimal> sortAmount(Map<Long, Pair<BigDecimal, BigDecimal>> amountMap) {
        // Ranks types by available plus used. With eight or fewer types the unsorted map is
        // returned and every type gets a bar.
        Map<Long, BigDecimal> typeAmt = new HashMap<>(amountMap.size());
        for (Map.Entry<Long, Pair<BigDecimal, BigDecimal>> entry : amountMap.entrySet()) {
            typeAmt.put(entry.getKey(), entry.getValue().getLeft().add(entry.getValue().getRight()));
        }
        if (amountMap.size() <= 8) {
            return typeAmt;
        }
        // Sorts descending by that sum into a `LinkedHashMap`, so the first eight entries are the
        // largest. The merge function never runs because the keys are already unique.
        Map<Long, BigDecimal> sortDescAmt = typeAmt.entrySet().stream().sorted(Collections.reverseOrder(Map.Entry.comparingByValue()))
                .collect(Collectors.toMap(x -> x.getKey(), x -> x.getValue(), (x1, x2) -> x2, LinkedHashMap::new));
        typeAmt.clear();
        int i = 0;
        for (Map.Entry<Long, BigDecimal> entry : sortDescAmt.entrySet()) {
            if (i == 8) {
                break;
            }
            typeAmt.put(entry.getKey(), entry.getValue());
            i++;
        }
        return typeAmt;
    }

    /**
     * Maps type ids to display names, loaded through the cache, for the x-axis labels.
     */
    private Map<Long, String> getCreditTypeMap(Object[] typeIds) {
        Map<Long, String> typeNames = new HashMap(typeIds.length);
        Map<Object, DynamicObject> typeMap = TmcDataServiceHelper.loadFromCache(typeIds, "cfm_credittype");
        for (DynamicObject type : typeMap.values()) {
            typeNames.put(type.getLong("id"), type.getString("name"));
        }
        return typeNames;
    }

    /**
     * 计算信用额度明细的可用和已用额度
     *
     * @param creditLimit 信用额度
     * @return Map<Long, Pair < BigDecimal, BigDecimal>> 按信用类型统计的可用和已用额度
     */
    public static Map<Long, Pair<BigDecimal, BigDecimal>> getEntryAvaAmtMap(DynamicObject creditLimit,
                                                                            Map<Long, BigDecimal> multAvaMap,
                                                                            Set<Long> creditTypes) {
        // For each `entry_type` row, available is `t_avaramt` and used is `t_useamt` plus
        // `t_preamt`. A type's available amount is the lowest of the row amount, any multi-type
        // cap and the header `avaramt`. Example: header 100, a row for type X with available 80
        // and used 10, and a cap of 60 on X give (60, 10). A second X row with available 50 and
        // used 5 gives (min(60, 50) = 50, 15).
        Map<Long, Pair<BigDecimal, BigDecimal>> amtMap = new HashMap<>(16);
        DynamicObjectCollection entryTypes = creditLimit.getDynamicObjectCollection("entry_type");
        BigDecimal headAvaAmt = creditLimit.getBigDecimal("avaramt");
        for (DynamicObject entry : entryTypes) {
            BigDecimal avaAmt = entry.getBigDecimal("t_avaramt");
            BigDecimal useAmt = entry.getBigDecimal("t_useamt").add(entry.getBigDecimal("t_preamt"));
            DynamicObjectCollection colls = entry.getDynamicObjectCollection("t_credittype");
            // Used amounts count only for saved rows tied to exactly one credit type. A row shared
            // by several types adds zero used, so the same usage is not counted for each type.
            boolean isUse = EmptyUtil.isNoEmpty(entry.getPkValue()) && colls.size() == 1;
            colls.forEach(o -> {
                DynamicObject type = o.getDynamicObject("fbasedataid");
                // Rows whose type is empty are skipped, as are types outside a non-empty filter.
                if (EmptyUtil.isNoEmpty(type) && (creditTypes.size() == 0 || creditTypes.contains(type.getLong("id")))) {
                    long typeId = type.getLong("id");
                    BigDecimal typeAvaAmt = avaAmt; // 初始值取明细上的可用额度，有多类型明细额度时取最小的额度
                    if (multAvaMap.containsKey(typeId)) {
                        typeAvaAmt = multAvaMap.get(typeId).min(avaAmt);
                    }
                    BigDecimal typeUseAmt = isUse ? useAmt : BigDecimal.ZERO;
                    if (amtMap.containsKey(typeId)) {
                        // A repeated type keeps the lowest available amount seen so far and adds
                        // up its used amounts.
                        typeAvaAmt = amtMap.get(typeId).getLeft().min(avaAmt);
                        typeUseAmt = amtMap.get(typeId).getRight().add(typeUseAmt);
                    }
                    amtMap.put(typeId, Pair.of(typeAvaAmt.min(headAvaAmt), typeUseAmt));
                }
            });
        }
        return amtMap;
    }

    /**
     * For each multi-type entry, every type listed gets that entry's `m_avaramt`. A type listed in
     * several entries keeps the smallest amount. With no entries the map is empty, so no cap
     * applies.
     */
    private Map<Long, BigDecimal> getMultEntryAmt(DynamicObject creditLimit) {
        DynamicObjectCollection multEntrys = creditLimit.getDynamicObjectCollection("entry_mult");
        Map<Long, BigDecimal> typeMap = new HashMap<>(multEntrys.size());
        if (EmptyUtil.isEmpty(multEntrys)) {
            return typeMap;
        }
        for (DynamicObject multEntry : multEntrys) {
            DynamicObjectCollection types = multEntry.getDynamicObjectCollection("m_credittype");
            Set<Long> typeCollIds = getCollId(types);
            typeCollIds.forEach(o -> {
                BigDecimal avaAmt = multEntry.getBigDecimal("m_avaramt");
                if (typeMap.containsKey(o)) {
                    typeMap.put(o, typeMap.get(o).min(avaAmt));
                } else {
                    typeMap.put(o, avaAmt);
                }
            });
        }
        return typeMap;
    }

    /**
     * 获取信用类型主键id
     */
    public static Set<Long> getCollId(DynamicObjectCollection colls) {
        Set<Long> ids = new HashSet<>(colls.size());
        if (EmptyUtil.isEmpty(colls)) {
            return ids;
        }
        colls.forEach(o -> ids.add(o.getDynamicObject("fbasedataid").getLong("id")));
        return ids;
    }

    /**
     * 设置图表x轴刻度
     */
    private Axis setCreditchartXaxisTick(Chart customchart, List<String> xDimensions) {
        // Category x axis labelled with the credit type names. The tick settings are passed as raw
        // chart properties, and the ticks themselves are hidden.
        Axis xaxis = customchart.createXAxis(null, AxisType.category);
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        xaxis.setPropValue("axisTick", axisTick);
        xaxis.setCategorys(xDimensions);
        setLineColor(xaxis, "#666666");
        return xaxis;
    }

    /**
     * 设置图表数据
     */
    private void setCreditChartData(Chart customchart, List<BigDecimal[]> charDataList) {
        // Uses only the first two arrays. The third zero array added by `getDefaultData` is
        // ignored here.
        BigDecimal[] avaData = charDataList.get(0);
        BigDecimal[] useData = charDataList.get(1);
        // =========Y轴 ===============
        Axis yAxis = customchart.createYAxis(ResManager.loadKDString("授信额度",
                "CreditCardPlugin_0", "tmc-creditm-formplugin", new Object[0]), AxisType.value);
        BarSeries avaSeries = customchart.createBarSeries(ResManager.loadKDString("可用额度",
                "CreditCardPlugin_2", "tmc-creditm-formplugin", new Object[0]));
        // Both series share one hidden label, so no values are printed on the bars.
        avaSeries.setBarWidth("20%");
        avaSeries.setColor("#00CCCC");
        avaSeries.setData(avaData);
        Label lab = new Label();
        lab.setShow(false);
        avaSeries.setLabel(lab);

        BarSeries useSeries = customchart.createBarSeries(ResManager.loadKDString("已用额度",
                "CreditCardPlugin_3", "tmc-creditm-formplugin", new Object[0]));
        useSeries.setBarWidth("20%");
        useSeries.setColor("#098BFF");
        useSeries.setData(useData);
        useSeries.setLabel(lab);
        List<Object> path = new ArrayList<>();
        path.add("label");
        path.add("normal");
        path.add("formatter");
        useSeries.addFuncPath(path);
        // The y-axis maximum comes from the largest available amount only. It is rounded to a
        // whole number and then raised to the next multiple of the step from `getBaseParam`.
        // Example: 237.6 rounds to 238, the step is 50, and (4 + 1) × 50 = 250.
        if (EmptyUtil.isNoEmpty(avaData)) {
            // y轴最大值
            BigDecimal maxData = getMaxAmt(avaData);
            long maxValue = maxData.setScale(0, RoundingMode.HALF_UP).longValue();
            int baseParam = EmptyUtil.isEmpty(maxValue) ? 1 : getBaseParam(maxValue);
            long yMaxValue = maxValue != 0 && maxValue % baseParam == 0 ? maxValue
                    : ((Math.floorDiv(maxValue, baseParam)) + 1) * baseParam;
            // Aims at five grid intervals, using integer division: 250 gives 50. A result of zero
            // is replaced by 1 so the axis still has a step.
            long interval = yMaxValue / 5;
            yAxis.setMax(yMaxValue);
            yAxis.setInterval(EmptyUtil.isEmpty(interval) ? 1 : interval);
        }
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        yAxis.setPropValue("axisTick", axisTick);
        setLineColor(yAxis, "#666666");
        customchart.bindData(null);
    }

    /**
     * 获取数据最大值
     */
    private BigDecimal getMaxAmt(BigDecimal[] amounts) {
        // Null slots, such as an unused "other" slot, are filtered out. With no values left the
        // result is zero.
        BigDecimal maxAmt = BigDecimal.ZERO;
        List<BigDecimal> sumDatas = Arrays.stream(amounts).filter(o -> o != null).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(sumDatas)) {
            Iterator<BigDecimal> ites = sumDatas.iterator();
            maxAmt = ites.next();
            while (ites.hasNext()) {
                BigDecimal amt = ites.next();
                if (amt != null && maxAmt.compareTo(amt) < 0) {
                    maxAmt = amt;
                }
            }
        }
        return maxAmt;
    }

    /**
     * 匹配图表坐标系数值最大值
     */
    private int getBaseParam(long maxValue) {
        // Step used to round the axis maximum up. Below 10 the value itself is the step, so 7
        // gives a maximum of 7 and an interval of 7 / 5 = 1. Larger ranges use fixed steps from 25
        // up to 50000.
        int baseParam = 0;
        if (maxValue < 10) {
            baseParam = (int) maxValue;
        } else if (maxValue <= 100) {
            baseParam = 25;
        } else if (maxValue <= 500) {
            baseParam = 50;
        } else if (maxValue <= 1000) {
            baseParam = 100;
        } else if (maxValue <= 5000) {
            baseParam = 500;
        } else if (maxValue <= 10000) {
            baseParam = 1000;
        } else if (maxValue <= 50000) {
            baseParam = 5000;
        } else if (maxValue <= 100000) {
            baseParam = 10000;
        } else {
            baseParam = 50000;
        }
        return baseParam;
    }

    /**
     * 返回空数据
     */
    private void getDefaultData(List<String> xDimensions, List<BigDecimal[]> charDataList) {
        // Placeholder chart: one blank category with zero bars, so the chart still renders when
        // there is no data.
        xDimensions.add(" ");
        charDataList.add(new BigDecimal[] { BigDecimal.ZERO });
        charDataList.add(new BigDecimal[] { BigDecimal.ZERO });
        charDataList.add(new BigDecimal[] { BigDecimal.ZERO });
    }

    /**
     * 设置坐标轴颜色
     */
    private void setLineColor(Axis axix, String color) {
        // Sets the axis line colour through the nested `axisLine.lineStyle.color` property map.
        Map<String, Object> axisLineMap = new HashMap<>(1);
        Map<String, Object> lineStyleMap = new HashMap<>(1);
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }

    /**
     * 校验查询条件完整性
     */
    private Boolean verifyQuery() {
        // Checks company, then currency, then currency unit. It stops at the first missing one
        // with a tip naming it, so only one tip shows at a time.
        DynamicObject company = (DynamicObject) this.getModel().getValue(Q_COMPANY);
        if (EmptyUtil.isEmpty(company)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择授信主体。", "CreditCardPlugin_7",
                    "tmc-creditm-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        DynamicObject currency = (DynamicObject) this.getModel().getValue(Q_CURRENCY);
        if (EmptyUtil.isEmpty(currency)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择统计币种。", "CreditCardPlugin_8",
                    "tmc-creditm-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        String currencyUnit = (String) this.getModel().getValue(Q_CURRENCYUNIT);
        if (StringUtils.isBlank(currencyUnit)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择货币单位。", "CreditCardPlugin_9",
                    "tmc-creditm-formplugin", new Object[0]));
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Returns null when no company is chosen.
     */
    private QFilter getOrgFilter() {
        DynamicObject company = (DynamicObject) this.getModel().getValue(Q_COMPANY);
        QFilter ofilter = null;
        if (company != null) {
            ofilter = new QFilter("org", "=", company.getPkValue());
        }
        return ofilter;
    }

    /**
     * Reads the bank multi-select. An empty selection returns null, so the load is not limited by
     * bank.
     */
    private QFilter getBankFilter() {
        List<Object> bankIds = new ArrayList<>();
        DynamicObjectCollection banks = (DynamicObjectCollection) this.getModel().getValue(Q_BANK);
        for (DynamicObject bank : banks) {
            bankIds.add(bank.getDynamicObject("fbasedataid").getLong("id"));
        }
        QFilter ofilter = null;
        if (bankIds.size() > 0) {
            ofilter = new QFilter("bank", "in", bankIds);
        }
        return ofilter;
    }

    /**
     * Maps the unit code to a divisor. A blank or unknown code falls back to 1, which means
     * original amounts.
     */
    private Long getCurrencyUnit() {
        String currencyUnit = (String) this.getModel().getValue(Q_CURRENCYUNIT);
        Long divideCount = 1L;
        if ("Billion".equals(currencyUnit)) {
            divideCount = 100000000L;
        } else if ("TenThousand".equals(currencyUnit)) {
            divideCount = 10000L;
        } else if ("Million".equals(currencyUnit)) {
            divideCount = 1000000L;
        } else if ("Thousand".equals(currencyUnit)) {
            divideCount = 1000L;
        } else if ("Original".equals(currencyUnit)) {
            divideCount = 1L;
        }
        return divideCount;
    }

    /**
     * Sets the company's base currency without firing a property change, so this does not trigger
     * a second chart redraw. `updateView` then refreshes the field on screen.
     */
    private void defaultCurrency() {
        DynamicObject company = (DynamicObject) this.getModel().getValue(Q_COMPANY);
        if (EmptyUtil.isEmpty(company)) {
            return;
        }
        DynamicObject currency = TmcBusinessBaseHelper.getBaseCurrency(company.getLong("id"));
        if (EmptyUtil.isNoEmpty(currency)) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), Q_CURRENCY,
                    currency.getPkValue());
            this.getView().updateView(Q_CURRENCY);
        }
    }

    /**
     * Distinct non-empty bank ids from every credit limit of the company, with no status filter,
     * unlike `getCharData`. Returns an empty set when no company is selected.
     */
    private Set<Long> getBank() {
        Set<Long> bankIds = new HashSet<>(16);
        DynamicObject company = (DynamicObject) this.getModel().getValue(Q_COMPANY);
        if (EmptyUtil.isNoEmpty(company)) {
            DynamicObjectCollection creditLimits = QueryServiceHelper.query("cfm_creditlimit", "id,bank",
                    new QFilter[] { new QFilter("org", "=", company.getPkValue()) });
            bankIds = creditLimits.stream().filter(t -> EmptyUtil.isNoEmpty(t.get("bank")))
                    .map(d -> d.getLong("bank")).collect(Collectors.toSet());
        }
        return bankIds;
    }

    /**
     * Selects all of the company's banks in the bank multi-select. An empty set leaves the field
     * with no banks, which the bank filter treats as "all banks".
     */
    private void defaultBank() {
        Set<Long> bankIds = getBank();
        this.getModel().setValue(Q_BANK, bankIds.toArray(new Object[bankIds.size()]));
    }
}
