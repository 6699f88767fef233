/*
 * Mutable data holder for one credit-use record built by UseCreditBatchHeper.getUseCreditBeans.
 * The constructor fills the header values shared by every record of a bill, including bill number,
 * bill id, currency, dates and credit type. Amount, creditor, entry id, bill type and bank type
 * are set afterwards through setters, so until then the longs are 0 and the references null.
 */
package kd.tmc.creditm.formplugin.usecredit.helper;

import java.math.BigDecimal;
import java.util.Date;

/**
 * No equals or hashCode is defined, so instances compare by identity.
 */
public class UseCreditBean {
    /**
     * Base data form key from creditorTypeMap; set only for bond bills built from entry rows,
     * otherwise null.
     */
    private String bankType;
    /**
     * Taken from the configuration's biztypenum, and set only for beans built from entry rows.
     */
    private String bizBillType;
    //业务单号
    private String businessCode;

    //绑定id
    private String bindId;
    //业务分录id
    private long bizEntryId;
    //币别id
    private long currencyId;
    //业务金额
    private BigDecimal businessAmount;
    //起始日期
    private Date startDate;
    //到期日
    private Date expireDate;
    //金融机构主体(授信对象)
    private long finorgInfoId;
    //授信品种Id
    private long creditTypeId;
    //授信品种名称
    private String creditProduct;


    /**
     * businessCode receives the bill number and bindId the business bill's id as text.
     * creditProduct is "" when the credit type is not a reference field.
     */
    public UseCreditBean(String businessCode, String bindId, long currencyId, Date startDate, Date expireDate, long creditTypeId, String creditProduct) {
        this.businessCode = businessCode;
        this.bindId = bindId;
        this.currencyId = currencyId;
        this.startDate = startDate;
        this.expireDate = expireDate;
        this.creditTypeId = creditTypeId;
        this.creditProduct = creditProduct;
    }

    public String getBankType() {
        return bankType;
    }

    public void setBankType(String bankType) {
        this.bankType = bankType;
    }

    public String getBizBillType() {
        return bizBillType;
    }

    public void setBizBillType(String bizBillType) {
        this.bizBillType = bizBillType;
    }

    public String getBusinessCode() {
        return businessCode;
    }

    public void setBusinessCode(String businessCode) {
        this.businessCode = businessCode;
    }

    public String getBindId() {
        return bindId;
    }

    public void setBindId(String bindId) {
        this.bindId = bindId;
    }

    public BigDecimal getBusinessAmount() {
        return businessAmount;
    }

    public void setBusinessAmount(BigDecimal businessAmount) {
        this.businessAmount = businessAmount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public long getFinorgInfoId() {
        return finorgInfoId;
    }

    public void setFinorgInfoId(long finorgInfoId) {
        this.finorgInfoId = finorgInfoId;
    }

    public long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public String getCreditProduct() {
        return creditProduct;
    }

    public void setCreditProduct(String creditProduct) {
        this.creditProduct = creditProduct;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getBizEntryId() {
        return bizEntryId;
    }

    public void setBizEntryId(long bizEntryId) {
        this.bizEntryId = bizEntryId;
    }
}
