// Stand-in for the treasury base library's credit limit picker result: a plain JSON-friendly bean.
package kd.tmc.fbp.common.model;

import java.io.Serializable;
import java.math.BigDecimal;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
/**
 * The chosen limit, the amount taken in the business currency, that amount in the limit's currency
 * and the rate used. A plain serializable bean the picker returns as JSON.
 */
public class CreditLimitF7ResBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long creditLimitId;
    private BigDecimal realBizAmt;
    private BigDecimal exchangeAmt;
    private BigDecimal transScale;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public BigDecimal getRealBizAmt() {
        return realBizAmt;
    }

    public void setRealBizAmt(BigDecimal realBizAmt) {
        this.realBizAmt = realBizAmt;
    }

    public BigDecimal getExchangeAmt() {
        return exchangeAmt;
    }

    public void setExchangeAmt(BigDecimal exchangeAmt) {
        this.exchangeAmt = exchangeAmt;
    }

    public BigDecimal getTransScale() {
        return transScale;
    }

    public void setTransScale(BigDecimal transScale) {
        this.transScale = transScale;
    }
}
