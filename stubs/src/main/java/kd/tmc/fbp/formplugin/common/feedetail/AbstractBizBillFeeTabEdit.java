// Stand-in for the treasury base library's fee tab plug-in base: fee bills of a business bill and their rates.
package kd.tmc.fbp.formplugin.common.feedetail;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The fee entry (entry_fee) lists fee bills (cfm_feebill):
 * picking a fee number (F7 limited by the subclass's filter, after the bill's amount and currency
 * are filled) brings in its payable amount and currency and the annualised fee rate = fee / bill
 * amount * year basis / term * 100; on opening, audited fee bills that name this bill
 * (entry.srcbillno) and are not yet listed are added.
 */
public abstract class AbstractBizBillFeeTabEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    protected static final String FEE_ENTRY = "entry_fee";
    protected static final String FEE_NUMBER = "feenumber";
    protected static final String FEE_AMOUNT = "feeamount";
    protected static final String FEE_CURRENCY = "feecurrency";
    protected static final String FEE_RATE = "feerate";
    protected static final String FEE_BILL_ENTITY = "cfm_feebill";

    /** The bill's amount field and its caption. */
    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    /** The bill's currency field and its caption. */
    public abstract Pair<String, String> getBizBillCurrencyFieldProp();

    /** The filter of the fee number F7. */
    public abstract QFilter getFeeNumberQFilter();

    /** The bill's term in days. */
    public abstract BigDecimal getTerm(boolean isShowErrorTip);

    /** The days of the bill's interest year. */
    public abstract BigDecimal getYrBasis(boolean isShowErrorTip);

    /** Called after a fee number is picked on the row, for the subclass's own columns. */
    public void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int indexRow) {
    }

    /** Declares the columns of the rows added from fee bills. */
    public void addField(TableValueSetter vs) {
        vs.addField(FEE_NUMBER, new Object[0]);
        vs.addField(FEE_AMOUNT, new Object[0]);
        vs.addField(FEE_CURRENCY, new Object[0]);
        vs.addField(FEE_RATE, new Object[0]);
    }

    /** Appends one row for the fee bill. */
    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        DynamicObject currency = feeBill.getDynamicObject("currency");
        BigDecimal amount = feeBill.getBigDecimal("enpayamt");
        vs.addRow(feeBill.getPkValue(), amount, currency == null ? null : currency.getPkValue(), feeRate(amount, false));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control feeNumber = getView().getControl(FEE_NUMBER);
        if (feeNumber instanceof BasedataEdit) {
            ((BasedataEdit) feeNumber).addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        addLinkedFeeBills();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if (!FEE_NUMBER.equals(evt.getProperty().getName())) {
            return;
        }
        List<String> empty = new ArrayList<>();
        if (EmptyUtil.isEmpty(getModel().getValue(getBizBillFeeAmtFieldProp().getLeft()))) {
            empty.add(getBizBillFeeAmtFieldProp().getRight());
        }
        if (EmptyUtil.isEmpty(getModel().getValue(getBizBillCurrencyFieldProp().getLeft()))) {
            empty.add(getBizBillCurrencyFieldProp().getRight());
        }
        if (!empty.isEmpty()) {
            getView().showTipNotification(String.format("请先填写%s。", String.join("、", empty)));
            evt.setCancel(true);
            return;
        }
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        sp.getListFilterParameter().setFilter(getFeeNumberQFilter());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (FEE_NUMBER.equals(name)) {
            int row = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            feeNumberChanged(newValue instanceof DynamicObject ? (DynamicObject) newValue : null, row);
        } else if (name.equals(getBizBillFeeAmtFieldProp().getLeft())) {
            refreshRates();
        }
    }

    private void feeNumberChanged(DynamicObject feeRef, int row) {
        IDataModel model = getModel();
        DynamicObject feeBill = feeRef == null ? null : TmcDataServiceHelper.loadSingle(feeRef.getPkValue(), FEE_BILL_ENTITY);
        BigDecimal amount = feeBill == null ? null : feeBill.getBigDecimal("enpayamt");
        DynamicObject currency = feeBill == null ? null : feeBill.getDynamicObject("currency");
        model.beginInit();
        try {
            model.setValue(FEE_AMOUNT, amount, row);
            model.setValue(FEE_CURRENCY, currency == null ? null : currency.getPkValue(), row);
            model.setValue(FEE_RATE, amount == null ? null : feeRate(amount, true), row);
        } finally {
            model.endInit();
        }
        getView().updateView(FEE_ENTRY);
        if (feeBill != null) {
            setFeeValueAfterSelectFeeNumber(feeBill, row);
        }
    }

    private void refreshRates() {
        IDataModel model = getModel();
        int count = model.getEntryRowCount(FEE_ENTRY);
        model.beginInit();
        try {
            for (int row = 0; row < count; row++) {
                Object amount = model.getValue(FEE_AMOUNT, row);
                if (amount instanceof BigDecimal) {
                    model.setValue(FEE_RATE, feeRate((BigDecimal) amount, false), row);
                }
            }
        } finally {
            model.endInit();
        }
        getView().updateView(FEE_ENTRY);
    }

    /**
     * fee / bill amount * year basis / term * 100, 4 decimals; 0 when the amount or term is missing.
     */
    private BigDecimal feeRate(BigDecimal fee, boolean isShowErrorTip) {
        Object bizAmtValue = getModel().getValue(getBizBillFeeAmtFieldProp().getLeft());
        BigDecimal bizAmt = bizAmtValue instanceof BigDecimal ? (BigDecimal) bizAmtValue : BigDecimal.ZERO;
        BigDecimal term = getTerm(isShowErrorTip);
        BigDecimal basis = getYrBasis(isShowErrorTip);
        if (fee == null || bizAmt.signum() == 0 || term == null || term.signum() <= 0 || basis == null) {
            return BigDecimal.ZERO;
        }
        return fee.multiply(basis).multiply(Constants.ONE_HUNDRED)
                .divide(bizAmt.multiply(term), 4, RoundingMode.HALF_UP);
    }

    /**
     * Adds the audited fee bills naming this bill's number that the fee entry does not list yet;
     * the bill's data-changed flag is kept.
     */
    private void addLinkedFeeBills() {
        IDataModel model = getModel();
        if (!model.getDataEntityType().getAllEntities().containsKey(FEE_ENTRY)) {
            return;
        }
        String numberField = model.getDataEntityType().getProperties().containsKey("billno") ? "billno" : "number";
        Object number = model.getDataEntityType().getProperties().containsKey(numberField) ? model.getValue(numberField) : null;
        if (EmptyUtil.isEmpty(number)) {
            return;
        }
        List<Object> listed = new ArrayList<>();
        int count = model.getEntryRowCount(FEE_ENTRY);
        for (int row = 0; row < count; row++) {
            Object fee = model.getValue(FEE_NUMBER, row);
            if (fee instanceof DynamicObject) {
                listed.add(String.valueOf(((DynamicObject) fee).getPkValue()));
            }
        }
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("entry.srcbillno", "=", number));
        TableValueSetter vs = new TableValueSetter();
        addField(vs);
        for (DynamicObject feeBill : TmcDataServiceHelper.load(FEE_BILL_ENTITY, null, new QFilter[]{filter})) {
            if (!listed.contains(String.valueOf(feeBill.getPkValue()))) {
                addRow(vs, feeBill);
            }
        }
        if (vs.getCount() == 0) {
            return;
        }
        boolean changed = model.getDataChanged();
        model.beginInit();
        try {
            model.batchCreateNewEntryRow(FEE_ENTRY, vs);
        } finally {
            model.endInit();
        }
        model.setDataChanged(changed);
        getView().updateView(FEE_ENTRY);
    }
}
