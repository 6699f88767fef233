/*
 * Fee-detail table for a credit limit bill, built on the shared fee-tab base. It names totalamt
 * and currency as the bill's amount and currency fields and adds a feeorg column, filled from each
 * fee bill's org when rows are loaded or a fee number is chosen. The feeorg picker and the
 * fee-bill lookup are both limited to the header org, and adding a fee row is blocked while that
 * org is empty. The term and the year basis come from the startdate and enddate fields.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.feedetail.AbstractBizBillFeeTabEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 费用计算表格
 */
public class CreditLimitFeeDetailEdit extends AbstractBizBillFeeTabEdit {

    /**
     * Key of the fee-org column, used for the table column, the row values and the picker.
     */
    private static final String FEEORG = "feeorg";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit feeOrg = getView().getControl(FEEORG);
        // Lets beforeF7Select in this class narrow the fee-org picker.
        feeOrg.addBeforeF7SelectListener(this);
    }

    @Override
    public Pair<String, String> getBizBillFeeAmtFieldProp() {
        return Pair.of("totalamt", ResManager.loadKDString("\u603b\u6388\u4fe1\u989d\u5ea6", "CreditLimitFeeDetailEdit_02", "tmc-creditm-formplugin", new Object[0]));
    }

    @Override
    public Pair<String, String> getBizBillCurrencyFieldProp() {
        return Pair.of("currency", ResManager.loadKDString("\u5e01\u79cd", "CreditLimitFeeDetailEdit_01", "tmc-creditm-formplugin", new Object[0]));
    }

    @Override
    public void addField(TableValueSetter vs) {
        super.addField(vs);
        // Adds the fee-org column after the base columns, so addRow can fill it per row.
        vs.addField(FEEORG, new Object[0]);
    }

    @Override
    public void addRow(TableValueSetter vs, DynamicObject feeBill) {
        super.addRow(vs, feeBill);
        // Writes the fee bill's org into the last row, index getCount() - 1, after the base has
        // filled that row.
        vs.set(FEEORG, feeBill.get("org"), vs.getCount() - 1);
    }

    /**
     * 设置手续费主体（本单据列表），取单据中的授信主体
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String propName = evt.getProperty().getName();
        if (FEEORG.equals(propName)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // The picker offers only the org currently set in the header "org" field.
            showParameter.getListFilterParameter().setFilter(new QFilter("id", "=", org.getPkValue()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (FEE_NUMBER.equals(propertyName)) {
            // A non-empty fee number keeps the row as is; clearing it also clears that row's fee
            // org without firing change events.
            if(EmptyUtil.isNoEmpty(newValue))
                return;
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), FEEORG, null, rowIndex);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 操作项
        AbstractOperate op = (AbstractOperate) args.getSource();
        // 操作标识
        String opKey = op.getOperateKey();
        // A new fee row needs the header org, since both the fee-org picker and the fee-bill
        // filter read it.
        if ("newentryfee".equals(opKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (EmptyUtil.isEmpty(org)) {
                getView().showTipNotification(ResManager.loadKDString("\u57fa\u672c\u4fe1\u606f\u4e2d\u7684\u6388\u4fe1\u4e3b\u4f53\u4e0d\u80fd\u4e3a\u7a7a\u3002", "CreditLimitFeeDetailEdit_03", "tmc-creditm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 【费用】手续费单据选完后，带出手续费单据的手续费主体
     */
    @Override
    public void setFeeValueAfterSelectFeeNumber(DynamicObject feeBill, int indexRow) {
        this.getModel().setValue(FEEORG, feeBill.getDynamicObject("org"), indexRow);
    }

    @Override
    public QFilter getFeeNumberQFilter() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        String number = (String)this.getModel().getValue("number");
        // Fee bills must share the header org, be audited and have a non-zero enpayamt, and either
        // have no entry or an entry whose srcbillno differs from this bill's number.
        QFilter qFilter = new QFilter("org", "in", new Object[]{org.getPkValue()});
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        qFilter.and("enpayamt", "!=", BigDecimal.ZERO);
        qFilter.and(new QFilter("entry.srcbillno", "!=", number).or("entry", "is null", null));
        return qFilter;
    }

    private String getStartDateFieldProp() {
        return "startdate";
    }

    private String getEndDateFieldProp() {
        return "enddate";
    }

    @Override
    public BigDecimal getTerm(boolean isShowErrorTip) {
        // The term is one less than the day difference DateUtils reports between startdate and
        // enddate; a difference of 31 gives 30.
        return BigDecimal.valueOf(DateUtils.getDiffDays((Date) this.getModel().getValue(getStartDateFieldProp()), (Date) this.getModel().getValue(getEndDateFieldProp())) - 1);
    }

    @Override
    public BigDecimal getYrBasis(boolean isShowErrorTip) {
        // The year basis comes from TermHelper for the same two dates under the Actual_365
        // convention.
        return BigDecimal.valueOf(TermHelper.getBasis_YearDay((Date) this.getModel().getValue(getStartDateFieldProp()), (Date) this.getModel().getValue(getEndDateFieldProp()), BasisEnum.Actual_365));
    }
}
