/*
 * Resolves exchange rates from the rate table and reads currency records. getExchangeRate first
 * asks getRate for the direct pair, then for the reverse pair and inverts it, so a table holding
 * only one direction serves both ways. getRate keeps the row with the latest effective date among
 * the matching rows.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 汇率与币种。汇率取自汇率表 bd_exrate：原币 orgcur、目标币 cur、汇率 excval（1 原币 = excval 目标币）、生效日期 effdate。
 */
public class RateHelper {

    private static final String ENTITY_EXRATE = "bd_exrate";

    /**
     * 原币兑目标币在 date 当日有效的汇率：取生效日期不晚于 date 的最新一条；没有直接汇率时用反向汇率的倒数；
     * 币种相同为 1，找不到返回 null。汇率表不分组织，orgId 只为调用方标明汇率所属组织
     */
    public static BigDecimal getExchangeRate(Long sourceCurrencyId, Long targetCurrencyId, Long orgId, Date date) {
        // sourceCurrencyId must not be null, since equals is called on it; identical currencies
        // never reach the table.
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = getRate(sourceCurrencyId, targetCurrencyId, date);
        if (rate != null) {
            return rate;
        }
        BigDecimal reverse = getRate(targetCurrencyId, sourceCurrencyId, date);
        // A zero reverse rate counts as missing, which keeps the division below from throwing.
        if (reverse == null || reverse.signum() == 0) {
            return null;
        }
        // Example: only 7.2 stored the other way gives 1 / 7.2 = 0.1388888889, at ten places
        // rounded half up.
        return BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
    }

    /**
     * 币种（含金额精度 amtprecision）
     */
    public static DynamicObject getCurrency(Long currencyId) {
        return QueryServiceHelper.queryOne("bd_currency", "id,number,name,amtprecision",
                new QFilter[]{new QFilter("id", "=", currencyId)});
    }

    /**
     * Without a date, every row of the pair is considered. A dated row always replaces an undated
     * one, and among equal dates the first row returned stays.
     */
    private static BigDecimal getRate(Long fromId, Long toId, Date date) {
        QFilter filter = new QFilter("orgcur", "=", fromId).and(new QFilter("cur", "=", toId));
        if (date != null) {
            filter.and(new QFilter("effdate", "<=", date));
        }
        DynamicObject latest = null;
        for (DynamicObject rate : QueryServiceHelper.query(ENTITY_EXRATE, "excval,effdate", new QFilter[]{filter})) {
            if (latest == null || (rate.getDate("effdate") != null && (latest.getDate("effdate") == null
                    || rate.getDate("effdate").after(latest.getDate("effdate"))))) {
                latest = rate;
            }
        }
        return latest == null ? null : latest.getBigDecimal("excval");
    }
}
