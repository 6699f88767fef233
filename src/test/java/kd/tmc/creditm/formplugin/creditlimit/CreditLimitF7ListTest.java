/*
 * Drives the credit limit picker through a JSON parameter bean. openF7 fills BEAN with the bill's
 * id, entity, finance org, maximum amount, pre-occupy flag and any extra JSON, then opens the form
 * with it as KEY_F7PARAM, followed by optional extra parameter pairs. Each test reloads the same
 * data file, so store changes do not carry over between tests. The checks read list rows, header
 * model values and recorded messages, covering ratio and amount linking, captions, a missing
 * parameter and the locked view of a previous use.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

/**
 * Choosing a credit limit for a business bill (cfm_creditlimit_f7 opened as F7 with KEY_F7PARAM).
 */
public class CreditLimitF7ListTest extends FormTestBase {

    private static final String F7 = "cfm_creditlimit_f7";
    /**
     * The six placeholders are, in order, pkId, entityName, finOrgId, maxAmt, preOccupy and a raw
     * tail pasted just inside the closing brace, so extra fields must begin with a comma, as in
     * the lock test. bizAmt is fixed at 30, which is the amount the form starts with.
     */
    private static final String BEAN = "{\"pkId\":%d,\"entityName\":\"%s\",\"orgId\":2,\"finOrgId\":%d,\"currencyId\":1,"
            + "\"creditTypeId\":1,\"bizAmt\":30,\"maxAmt\":%s,\"preOccupy\":%s%s}";

    @BeforeEach
    public void loadData() {
        load("creditlimit-list-data.json", 1L, 1L);
    }

    /**
     * Builds the parameters as key/value pairs: KEY_F7PARAM and the formatted bean come first,
     * then params are copied after them. A null maxAmt or pre is formatted by %s as the bare word
     * null, so the JSON gets a null value instead of a number or boolean.
     */
    private static FormRuntime openF7(long pkId, String entity, long finOrg, Long maxAmt, Boolean pre, String more,
                                      Object... params) {
        Object[] all = new Object[params.length + 2];
        all[0] = "KEY_F7PARAM";
        all[1] = String.format(BEAN, pkId, entity, finOrg, maxAmt, pre, more);
        System.arraycopy(params, 0, all, 2, params.length);
        return open(F7, null, all);
    }

    /**
     * Rows currently loaded in the picker's bill list control.
     */
    private static List<DynamicObject> rows(FormRuntime form) {
        return ((BillList) form.getView().getControl("billlistap")).getRows();
    }

    /**
     * Casts a header field straight to BigDecimal, so it only suits decimal fields; a null value
     * passes through as null.
     */
    private static BigDecimal dec(FormRuntime form, String field) {
        return (BigDecimal) form.getModel().getValue(field);
    }

    @Test
    public void chooseALimitAndHandItBack() {
        // Bill 702 has 30 against a maximum of 120, with pre-occupy on. The starting ratio is 30 /
        // 120 = 25%, shown with six decimals, and the amount starts at the bill's 30.
        FormRuntime form = openF7(702, "cfm_loanbill", 1, 120L, true, "");
        assertEquals("25.000000", dec(form, "creditratio").toPlainString());
        assertEquals(0, new BigDecimal(30).compareTo(dec(form, "amount")));
        String shown = form.print();
        // With preOccupy true, the print must show this usage column caption and a visible list
        // panel.
        assertTrue(shown.contains("et_useamt=\u9884\u5360\u989d\u5ea6") && shown.contains("listap=true"), shown);
        // only open, audited, non-framework limits of bank 1 shared to org 2; available amount excludes bill 702's own use
        assertEquals(2, rows(form).size());
        assertEquals(100L, rows(form).get(0).getPkValue());
        assertEquals(0, new BigDecimal(800).compareTo(rows(form).get(0).getBigDecimal("curravaamt")));
        assertEquals(0, new BigDecimal(90).compareTo(rows(form).get(1).getBigDecimal("curravaamt")));

        // Picking limit 100 fills the limit and its currency 1, which is the same as the bean's
        // currencyId. The rate is therefore 1, and the converted amount is 30 × 1 = 30.
        form.rowClick(100L);
        assertEquals(100L, ((DynamicObject) form.getModel().getValue("creditlimit")).getPkValue());
        assertEquals(1L, ((DynamicObject) form.getModel().getValue("targetcurrency")).getPkValue());
        assertEquals(0, BigDecimal.ONE.compareTo(dec(form, "exchangerate")));
        assertEquals(0, new BigDecimal(30).compareTo(dec(form, "examt")));

        // A ratio of 150 is cut to 100, and the amount follows as 120 × 100% = 120.
        form.setValue("creditratio", new BigDecimal(150), -1);
        assertEquals(0, new BigDecimal(100).compareTo(dec(form, "creditratio")));
        assertEquals(0, new BigDecimal(120).compareTo(dec(form, "amount")));
        // 60 is accepted and kept. The records are drained so that the next check sees only what
        // setting 200 produced.
        form.setValue("amount", new BigDecimal(60), -1);
        form.takeRecords();
        // 200 is above the 120 maximum, so it is refused with a tip. The amount stays at 60 and
        // the ratio at 60 / 120 = 50%.
        form.setValue("amount", new BigDecimal(200), -1);
        assertEquals("tip: \u5b9e\u9645\u5360\u7528\u6388\u4fe1\u91d1\u989d\u4e0d\u80fd\u5927\u4e8e120.00\u3002", records(form));
        assertEquals(0, new BigDecimal(60).compareTo(dec(form, "amount")));
        assertEquals(0, new BigDecimal(50).compareTo(dec(form, "creditratio")));

        // Confirming hands the chosen limit id and the 60 actually used back to the parent, and
        // closing must be the last thing recorded.
        form.click("btnok");
        String rec = records(form);
        assertTrue(rec.contains("return to parent: {\"creditLimitId\":100,\"realBizAmt\":60") && rec.endsWith("close"), rec);
    }

    @Test
    public void labelsNoMaximumAndNoInstitution() {
        // There is no maximum (null) and finance org 0. The ratio starts at 100, no limits are
        // listed, and a tip is raised about the institution.
        FormRuntime form = openF7(702, "cfm_use_credit", 0, null, false, "");
        assertEquals(0, new BigDecimal(100).compareTo(dec(form, "creditratio")));
        String shown = form.print();
        // With preOccupy false, the usage column gets a different caption; the ratio caption is
        // checked as well.
        assertTrue(shown.contains("et_useamt=\u5360\u7528\u989d\u5ea6") && shown.contains("creditratio=\u6388\u4fe1\u5360\u6bd4(%)"), shown);
        assertTrue(shown.contains("0 rows"), shown);
        assertTrue(records(form).contains("tip: \u6388\u4fe1\u673a\u6784\u4e0d\u80fd\u4e3a\u7a7a\u3002"));
    }

    @Test
    public void missingParameterTipsTheParentAndCloses() {
        // Opened with no parameters at all, the picker sends its tip to the parent and closes
        // itself.
        FormRuntime form = open(F7, null);
        String rec = records(form);
        assertTrue(rec.contains("parent tip: \u4f20\u9012\u53c2\u6570\u4e0d\u6ee1\u8db3\u8981\u6c42\uff0c\u6253\u5f00\u9875\u9762\u5931\u8d25\u3002") && rec.contains("close"), rec);
        assertTrue(form.getView().isClosed());
        // the available-amount column is gone, so the rows carry no curravaamt and none is filled
        assertTrue(!rows(form).isEmpty() && !rows(form).get(0).containsProperty("curravaamt"));
    }

    @Test
    public void previousUseLockAndLookupLinks() {
        // Bill 700 already holds limit 100, passed as creditLimitId in the extra JSON, and islock
        // is passed as 1. The form therefore opens on the previous-use panel, with the list, input
        // and OK button hidden and both editable fields disabled.
        FormRuntime form = openF7(700, "cfm_loanbill", 1, 120L, null, ",\"creditLimitId\":100", "islock", 1L);
        String shown = form.print();
        assertTrue(shown.contains("listap=false, inputap=false, btnok=false, previnfoap=true, btmodify=true"), shown);
        assertTrue(shown.contains("enable: {creditratio=false, amount=false}"), shown);
        // The two entry rows are the bill's earlier usage records.
        assertEquals(2, form.getModel().getEntryRowCount("entryentity"));
        // audited U500 (150) and saved U501 (10); available 1000 - 205 audited on limit 100
        assertEquals(0, new BigDecimal(160).compareTo(dec(form, "prev_examt")));
        assertEquals(0, new BigDecimal(795).compareTo((BigDecimal) form.getModel().getValue("et_avaamt", 0)));
        // Modify swaps the panels back, re-enables picking and empties the previous-use entries.
        form.click("btmodify");
        assertTrue(form.print().contains("listap=true, inputap=true, btnok=true, previnfoap=false, btmodify=false"));
        assertEquals(0, form.getModel().getEntryRowCount("entryentity"));
        form.takeRecords();
        // Draining first lets the empty result show that clicking row 0's number, with no entry
        // rows left, records nothing.
        form.hyperLink("number", 0);
        assertEquals("", records(form));
    }
}
