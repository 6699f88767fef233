// Stand-in for the treasury base library's credit return request and result bean.
package kd.tmc.fbp.common.model.interest;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * Which source bill's usage to give back to the limit, how much (per entry when the map is set),
 * and afterwards whether it succeeded and why not.
 */
public class ReturnCreditLimitInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String entityName;
    private String preEntityName;
    private Long bizBillId;
    private BigDecimal returnAmt;
    private boolean preOccupy;
    private Map<Long, BigDecimal> entryReturnAmtMap;
    private boolean success;
    private String message;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getPreEntityName() {
        return preEntityName;
    }

    public void setPreEntityName(String preEntityName) {
        this.preEntityName = preEntityName;
    }

    /**
     * This setter ignores its argument, and so do setReturnTime and setLast. The library bean
     * keeps these values; this stub keeps none of the three.
     */
    public void setReturnBillId(Long returnBillId) {
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public void setReturnTime(Date returnTime) {
    }

    public BigDecimal getReturnAmt() {
        return returnAmt;
    }

    public void setReturnAmt(BigDecimal returnAmt) {
        this.returnAmt = returnAmt;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public Map<Long, BigDecimal> getEntryReturnAmtMap() {
        return entryReturnAmtMap;
    }

    public void setEntryReturnAmtMap(Map<Long, BigDecimal> entryReturnAmtMap) {
        this.entryReturnAmtMap = entryReturnAmtMap;
    }

    public void setLast(boolean last) {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
