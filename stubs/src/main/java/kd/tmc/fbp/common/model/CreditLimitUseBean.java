// Stand-in for the treasury base library's credit-use request to the limit picker: a plain JSON-friendly bean.
package kd.tmc.fbp.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
/**
 * What a business bill asks of the credit limit picker. A plain serializable bean; toString() gives
 * its JSON, which is how the picker reads it back from its custom parameter.
 */
public class CreditLimitUseBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long pkId;
    private Long sourceBillEntryId;
    private String entityName;
    private Long orgId;
    private Long finOrgId;
    private Long currencyId;
    private Long creditTypeId;
    private String creditVariety;
    private BigDecimal bizAmt;
    private BigDecimal maxAmt;
    private BigDecimal realAmt;
    private BigDecimal realScale;
    private Date startDate;
    private Date endDate;
    private BigDecimal creditRatio;
    private Boolean preOccupy;
    private String creditFinType;
    private Long creditLimitId;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public String getCreditVariety() {
        return creditVariety;
    }

    public void setCreditVariety(String creditVariety) {
        this.creditVariety = creditVariety;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public BigDecimal getRealAmt() {
        return realAmt;
    }

    public void setRealAmt(BigDecimal realAmt) {
        this.realAmt = realAmt;
    }

    public BigDecimal getRealScale() {
        return realScale;
    }

    public void setRealScale(BigDecimal realScale) {
        this.realScale = realScale;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(BigDecimal creditRatio) {
        this.creditRatio = creditRatio;
    }

    public Boolean getPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(Boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public String getCreditFinType() {
        return creditFinType;
    }

    public void setCreditFinType(String creditFinType) {
        this.creditFinType = creditFinType;
    }

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    /**
     * The bean as JSON (dates as epoch milliseconds).
     */
    @Override
    public String toString() {
        try {
            return new ObjectMapper().writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
