/*
 * Static helpers that turn a business bill into UseCreditBean credit-use records, following a
 * configuration object. getUseCreditBeans loads the bill and a property map through
 * UseCreditHelper and reads the header values every bean shares. It then builds either one bean
 * for the whole bill or one bean per qualifying entry row. creditorTypeMap maps creditor type
 * values to the base data form holding them, and getCustomQfilter uses that map in reverse.
 * isDynamicObject decides whether a field is read as a referenced object or as a raw long.
 */
package kd.tmc.creditm.formplugin.usecredit.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Stateless holder of static methods.
 */
public class UseCreditBatchHeper {
    /**
     * 获取金融机构类型对应单据类型映射关系
     *
     * @return
     */
    public static Map<String, String> creditorTypeMap() {
        Map<String, String> creditTypeMap = new HashMap<>();
        // Three bank-like creditor types share "bd_finorginfo", so a reverse lookup on that form
        // yields three keys.
        creditTypeMap.put(CreditorTypeEnum.BANK.getValue(), "bd_finorginfo");
        creditTypeMap.put(CreditorTypeEnum.FINORG.getValue(), "bd_finorginfo");
        creditTypeMap.put(CreditorTypeEnum.SETTLECENTER.getValue(), "bd_finorginfo");
        creditTypeMap.put(CreditorTypeEnum.INNERUNIT.getValue(), "bos_org");
        creditTypeMap.put(CreditorTypeEnum.CUSTOM.getValue(), "bd_bizpartner");
        return creditTypeMap;
    }

    /**
     * 自定义过滤条件
     *
     * @return
     */
    public static QFilter getCustomQfilter(String finType, String billType) {
        // Only these six bill types get a creditor-type filter; any other type, or an empty
        // finType, returns null.
        List<String> finOrgTypes = Arrays.asList("cfm_loancontract_ic_l", "cfm_loanbill_e_l", "cim_invest_contract", "cim_invest_loanbill", "cfm_loan_apply", "cfm_loanbill_bond");
        if (finOrgTypes.contains(billType) && !EmptyUtil.isEmpty(finType)) {
            Map<String, String> creditorTypeMap = creditorTypeMap();
            // Reverse lookup: finType "bd_finorginfo" yields the BANK, FINORG and SETTLECENTER
            // values, while "bos_org" yields only INNERUNIT. The list follows HashMap iteration
            // order.
            List<String> creditorTypes = creditorTypeMap.entrySet().stream().filter(o -> finType.equals(o.getValue())).map(o -> o.getKey()).collect(Collectors.toList());
            // A finType that is not one of the map's values gives no filter.
            if (creditorTypes.size() == 0) {
                return null;
            }
            // On bond bills the creditor type sits on investor_entry rows, so the filter targets
            // e_investortype there; the other five types filter the header field creditortype.
            if ("cfm_loanbill_bond".equals(billType)) {
                //债券
                return new QFilter("investor_entry.e_investortype", "in", creditorTypes);
            }
            return new QFilter("creditortype", "in", creditorTypes);

        }
        return null;
    }

    /**
     * 获取批量事务用额度bean
     *
     * @param config 配置
     * @param bizId  单据id
     * @return 额度集合
     */
    public static List<UseCreditBean> getUseCreditBeans(DynamicObject config, long bizId) {
        List<UseCreditBean> beans = new ArrayList<>();
        //加载业务单据
        DynamicObject bizBill = UseCreditHelper.getBizBill(config, bizId);
        //创建属性映射关系
        Map<String, String> selPropMap = UseCreditHelper.getSelectProps(config);
        // creditentry names the entry collection holding per-row credit data; when it is empty,
        // the bill is treated as a single record.
        String entry = selPropMap.get("creditentry");
        String billNo = bizBill.getString(selPropMap.get("billnoprop"));
        String id = bizBill.getString("id");
        DynamicObject currency = bizBill.getDynamicObject(selPropMap.get("currencyprop"));
        // A missing currency reference gives currencyId 0.
        long currencyId = currency != null ? currency.getLong("id") : 0L;
        Date startDate = bizBill.getDate(selPropMap.get("startdateprop"));
        Date endDate = bizBill.getDate(selPropMap.get("enddateprop"));
        UseCreditBean bean = null;
        String creditTypeProp = selPropMap.get("credittype");
        Object creditProduct = bizBill.get(creditTypeProp);
        long creditTypeId = 0L;
        String creditProductStr = "";
        // credittype_T holds the field's type and credittype_P the property to read from the
        // referenced object. For a reference field, both the id and its "name" are taken.
        // Otherwise the raw value is parsed as a long (for example "123" becomes 123) and the
        // product name stays "".
        if (EmptyUtil.isNoEmpty(creditProduct)) {
            String fieldType = selPropMap.get("credittype_T");
            String fieldProp = selPropMap.get("credittype_P");
            if (isDynamicObject(fieldType) && EmptyUtil.isNoEmpty(fieldProp)) {
                creditTypeId = ((DynamicObject) creditProduct).getLong(fieldProp);
                creditProductStr = ((DynamicObject) creditProduct).getString("name");
            } else {
                creditTypeId = Long.parseLong(String.valueOf(creditProduct));
            }
        }
        // The creditor field's type and path are read from the map keys "creditot_T" and
        // "creditot".
        String creditorType = selPropMap.get("creditot_T");
        String creditorField = selPropMap.get("creditot");
        if (EmptyUtil.isEmpty(entry)) {
            //不包含分录的情况
            bean = new UseCreditBean(billNo, id, currencyId, startDate, endDate, creditTypeId, creditProductStr);
            // The whole-bill amount comes from UseCreditHelper.getCreditAmount. This bean is added
            // with no check on the amount or the creditor id, unlike the entry branch.
            BigDecimal creditAmount = UseCreditHelper.getCreditAmount(config, bizBill);
            bean.setBusinessAmount(creditAmount);
            setCreditor(bean, bizBill, creditorField, creditorType);
            beans.add(bean);
        } else {
            //包含分录的情况
            DynamicObjectCollection entryRows = bizBill.getDynamicObjectCollection(entry);
            // Collects every mapped property path containing the entry key; it is used below to
            // tell whether the creditor field lives on the entry rows or on the header.
            Set<String> entryFields = selPropMap.values().stream().filter(o -> o.contains(entry)).collect(Collectors.toSet());
            Map<String, String> creditorTypeMap = creditorTypeMap();
            // Amounts are keyed by creditor id, not by row.
            Map<Long, BigDecimal> entryCreditAmount = UseCreditHelper.getEntryCreditAmount(config, bizBill);
            for (DynamicObject entryRow : entryRows) {
                //跳过已经生成额度的分录
                String creditProp = config.getString("creditprop").replace(entry, "").replace(".", "");
                // The row-level key is creditprop with the entry name and all dots removed, so
                // "loanentry.creditid" with entry "loanentry" becomes "creditid". A row that
                // already has a value there already has credit generated and is skipped.
                if (EmptyUtil.isNoEmpty(entryRow.get(creditProp))) {
                    continue;
                }
                bean = new UseCreditBean(billNo, id, currencyId, startDate, endDate, creditTypeId, creditProductStr);
                // 金融机构类型，特殊处理
                bean.setBizBillType(config.getString("biztypenum"));
                // bizBillType is set only in this branch. For bond bills, bankType is the form key
                // mapped from the row's e_investortype, and an unmapped type gives null.
                if ("cfm_loanbill_bond".equals(bean.getBizBillType())) {
                    bean.setBankType(creditorTypeMap.get(entryRow.getString("e_investortype")));
                }
                // When the creditor path belongs to the entry, it is stripped the same way and
                // read from the row. Otherwise every row takes the header's creditor.
                if (entryFields.contains(creditorField)) {
                    String entryCreditorField = creditorField.replace(entry, "").replace(".", "");
                    setCreditor(bean, entryRow, entryCreditorField, creditorType);
                } else {
                    setCreditor(bean, bizBill, creditorField, creditorType);
                }
                // A row is skipped before the amount lookup when EmptyUtil.isEmpty accepts its
                // creditor id.
                if(EmptyUtil.isEmpty(bean.getFinorgInfoId())){
                    continue;
                }
                // Because the lookup is by creditor id, two rows sharing a creditor both receive
                // the amount stored for that creditor; a missing or zero amount skips the row.
                BigDecimal amount = entryCreditAmount.getOrDefault(bean.getFinorgInfoId(), BigDecimal.ZERO);
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                bean.setBusinessAmount(amount);
                // Links the bean back to its row; beans for a whole bill keep the default 0.
                bean.setBizEntryId(entryRow.getLong("id"));
                beans.add(bean);
            }
        }
        return beans;

    }


    /**
     * 设置授信对象
     *
     * @param bean         额度
     * @param bizBill      业务单据
     * @param creditorField 授信对象字段
     * @param creditorType 授信对象类型
     */
    private static void setCreditor(UseCreditBean bean, DynamicObject bizBill, String creditorField,
                                    String creditorType) {
        // A reference field is read as an object, and an empty reference gives id 0.
        if (isDynamicObject(creditorType)) {
            // For a reference field, an empty reference gives creditor id 0.
            DynamicObject creditor = bizBill.getDynamicObject(creditorField);
            bean.setFinorgInfoId(creditor != null ? creditor.getLong("id") : 0L);
        } else {
            // A non-reference creditor field is read directly as a long id.
            bean.setFinorgInfoId(bizBill.getLong(creditorField));
        }
    }
    /**
     * 获取表单id
     *
     * @param bizType 业务类型
     * @return 表单id
     */
    public static String getFormId(String bizType) {
        // Cuts at the first '#', so "cfm_loanbill#x" gives "cfm_loanbill"; text without '#' comes
        // back unchanged.
        if (bizType.contains("#")) {
            return bizType.substring(0, bizType.indexOf("#"));
        }
        return bizType;
    }
    /**
     * 是否是动态对象
     *
     * @param fieldType 字段类型
     * @return 是否
     */
    public static boolean isDynamicObject(String fieldType) {
        // Exact, case-sensitive match against the type name "DynamicObject"; null gives false.
        return "DynamicObject".equals(fieldType);
    }
}
