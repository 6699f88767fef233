/*
 * Drives the credit limit bill form through the runner against the JSON fixture. It covers change
 * mode (opened with "ischanging"), header and entry F7 filters, operations and refreshes, and the
 * rule that occupied orgs and types must stay selected. It also checks how used, pre-occupied and
 * available amounts are recomputed, and the fee, guarantee and version history tabs. records(form)
 * drains the runner's recorded output, so a call placed before an action isolates that action's
 * tips, forms and operations.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.DataStore;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

/**
 * The credit limit bill (cfm_creditlimit), run the way the runner runs it.
 */
public class CreditLimitBillTest extends FormTestBase {

    private static final String FORM = "cfm_creditlimit";

    @BeforeEach
    public void loadData() {
        load("creditlimit-data.json", 1L, 1L);
    }

    /**
     * Builds the selection an F7 returns from primary keys; returnData feeds it to the form as if
     * the user had picked those rows.
     */
    private static ListSelectedRowCollection rows(long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        return rows;
    }

    private static BigDecimal amt(FormRuntime form, String field, int row) {
        return (BigDecimal) form.getModel().getValue(field, row);
    }

    /**
     * compareTo ignores scale, so 200000 and 200000.00 are equal here, where equals would fail.
     */
    private static void assertAmt(long expected, BigDecimal actual) {
        assertEquals(0, BigDecimal.valueOf(expected).compareTo(actual), "expected " + expected + " but was " + actual);
    }

    @Test
    public void changeModeAndHeaderF7s() {
        // Change mode shows the change-save bar and hides unaudit, close and print. It also flags
        // existing rows as original: org rows 0 to 2, type row 3 and mult row 1.
        FormRuntime form = open(FORM, 100L, "ischanging", 1L);
        String shown = form.print();
        assertTrue(shown.contains("changed=false"), shown);
        assertTrue(shown.contains("barchangesave=true, barunaudit=false, barclosecredit=false, barprint=false"), shown);
        for (int i = 0; i < 3; i++) {
            assertEquals(true, form.getModel().getValue("orgorgin", i));
        }
        assertEquals(true, form.getModel().getValue("typeorgin", 3));
        assertEquals(true, form.getModel().getValue("multorgin", 1));

        // The same bill opened without the parameter hides the change-save bar, and its origin
        // flags are false.
        FormRuntime plain = open(FORM, 100L);
        assertTrue(plain.print().contains("barchangesave=false"));
        assertEquals(false, plain.getModel().getValue("orgorgin", 0));
        records(plain);
        plain.f7("credittype", -1);
        assertTrue(records(plain).contains("rows=[1:Comprehensive, 2:Loan, 3:Acceptance, 4:Guarantee, 5:Bond]"));
        plain.f7("creditlimitagree", -1);
        assertTrue(records(plain).contains("rows=[10:In force]"));
        // Picking agreement 10 narrows the credit type F7 from five types to 1 and 2.
        plain.setValue("creditlimitagree", 10L, -1);
        plain.f7("credittype", -1);
        assertTrue(records(plain).contains("rows=[1:Comprehensive, 2:Loan]"));
        plain.f7("bank", -1);
        assertTrue(records(plain).contains("rows=[1:First Bank, 2:First Bank Branch]"));
        // With the org cleared, the agreement F7 is cancelled and a tip is shown instead of a
        // list.
        plain.setValue("org", null, -1);
        plain.f7("creditlimitagree", -1);
        String tips = records(plain);
        assertTrue(tips.contains("tip: 请选择授信主体。") && tips.contains("f7 creditlimitagree: cancelled"), tips);
    }

    @Test
    public void operationsRefreshAndCloseDateOnlyForSavedBill() {
        FormRuntime form = open(FORM, 100L);
        form.setValue("contractno", "HT009", -1);
        records(form);
        // Unaudit stores status "A" and then refreshes, so the unsaved contract number edit is
        // dropped and the model reports no change.
        form.doOperation("unaudit");
        assertTrue(records(form).contains("op refresh (refresh): ok"));
        assertEquals("A", DataStore.get().find(FORM, 100L).getString("status"));
        assertFalse(form.getModel().getDataChanged());

        // The close dialog gets the bill's id, and closing the dialog refreshes the bill.
        form.doOperation("closecreditbtn");
        String shown = records(form);
        assertTrue(shown.contains("show form creditm_closedate") && shown.contains("selectedId=100"), shown);
        FormRuntime dialog = form.openShown(-1);
        dialog.getView().close();
        assertTrue(records(form).contains("op refresh (refresh): ok"));

        // A bill with no primary key opens no close dialog.
        FormRuntime unsaved = open(FORM, null);
        records(unsaved);
        unsaved.doOperation("closecreditbtn");
        assertFalse(records(unsaved).contains("show form"));
    }

    @Test
    public void mergeSaveShowsSubmitAndDeleteIgnoresUsage() {
        FormRuntime merge = open(FORM, 101L);
        // Saving merge bill 101 shows the submit button, while saving plain bill 100 leaves
        // bar_submit out of the print entirely.
        merge.doOperation("save");
        assertTrue(merge.print().contains("bar_submit=true"));
        FormRuntime plain = open(FORM, 100L);
        plain.doOperation("save");
        assertFalse(plain.print().contains("bar_submit"));

        // 101 is referenced only by a usage record: deleted
        assertTrue(merge.doOperation("delete").isSuccess());
        assertNull(DataStore.get().find(FORM, 101L));
        // with 101 back in the store, 100 is its source and the delete is refused
        load("creditlimit-data.json", 1L, 1L);
        assertFalse(open(FORM, 100L).doOperation("delete").isSuccess());
        assertNotNull(DataStore.get().find(FORM, 100L));
    }

    @Test
    public void usedIdsMustStayAndCarryTheirAmounts() {
        FormRuntime form = open(FORM, 100L);
        // Row 0 is selected before clicking the org text, so the returned selection applies to
        // that row.
        form.selectRows("entry_org", 0);
        form.click("o_orgtext");
        records(form);
        // Returning only id 1 leaves out an occupied org, so the tip is shown and all 3 org rows
        // remain.
        form.returnData("o_orgtext", rows(1L));
        assertTrue(records(form).contains("资金组织[SUB ONE]已被占用，必须选择！"));
        assertEquals(3, form.getModel().getEntryRowCount("entry_org"));

        // Returning id 2 is accepted. The entry shrinks to one row that carries 200000 used and
        // 50000 pre-occupied, and its org text is locked.
        form.returnData("o_orgtext", rows(2L));
        assertEquals(1, form.getModel().getEntryRowCount("entry_org"));
        assertAmt(200000, amt(form, "o_useamt", 0));
        assertAmt(50000, amt(form, "o_preamt", 0));
        assertTrue(form.print().contains("o_orgtext[0]=false"));

        form.selectTab("tabap", "tabentry_type");
        form.selectRows("entry_type", 0);
        form.click("t_credittypetext");
        records(form);
        // Ids 3 and 4 leave out the occupied LOAN type, so the selection is refused the same way.
        form.returnData("t_credittypetext", rows(3L, 4L));
        assertTrue(records(form).contains("授信类别[LOAN]已被占用，必须选择！"));
    }

    @Test
    public void changeModeSingleTypeReloadsUsage() {
        FormRuntime form = open(FORM, 100L, "ischanging", 1L);
        form.selectRows("entry_type", 2);
        // The type row picks up its usage on return. Available is 500000 - 30000 - 10000 = 460000,
        // and parent row 0 becomes 230000 used, 60000 pre-occupied and 1000000 - 290000 = 710000
        // available.
        form.f7("t_credittype", 2);
        form.returnData("t_credittype", rows(5L));
        assertAmt(30000, amt(form, "t_useamt", 2));
        assertAmt(10000, amt(form, "t_preamt", 2));
        assertAmt(500000 - 30000 - 10000, amt(form, "t_avaramt", 2));
        // the parent sums its children: Loan 200000/50000 and Bond 30000/10000
        assertAmt(230000, amt(form, "t_useamt", 0));
        assertAmt(60000, amt(form, "t_preamt", 0));
        assertAmt(1000000 - 230000 - 60000, amt(form, "t_avaramt", 0));
    }

    @Test
    public void changeAmountsRecomputeAvailable() {
        FormRuntime form = open(FORM, 100L, "ischanging", 1L);
        String shown = form.print();
        assertTrue(shown.contains("o_orgtext[2]=false") && shown.contains("t_credittypetext[1]=false")
                && shown.contains("m_org[0]=false, m_credittype[0]=false"), shown);
        // Row 1's available is zeroed on the entity directly. The row 2 edit then rewrites it to
        // 1000000, so one edit recomputes available on every org row, not just the edited one.
        form.getModel().getEntryRowEntity("entry_org", 1).set("o_avaramt", BigDecimal.ZERO);
        form.selectRows("entry_org", 2);
        form.setValue("o_singleamt", new BigDecimal("100000"), 2);
        assertAmt(0, amt(form, "o_avaramt", 2));
        assertAmt(1000000, amt(form, "o_avaramt", 1));
        assertAmt(750000, amt(form, "o_avaramt", 0));

        // Header available follows the total: 900000 - 200000 - 50000 = 650000.
        form.setValue("totalamt", new BigDecimal("900000"), -1);
        assertAmt(900000 - 200000 - 50000, (BigDecimal) form.getModel().getValue("avaramt"));

        // A mult row with type 2 and org 2 takes that pair's 200000 used and 50000 pre-occupied,
        // and its available is 0.
        form.setValue("m_credittype", new Object[]{2L}, 1);
        form.setValue("m_org", new Object[]{2L}, 1);
        assertAmt(200000, amt(form, "m_useamt", 1));
        assertAmt(50000, amt(form, "m_preamt", 1));
        assertAmt(0, amt(form, "m_avaramt", 1));

        // Row insertion is hidden on the mult tab and shown again on the type tab.
        form.selectTab("tabap", "tabentry_mult");
        assertTrue(form.print().contains("insertrow=false"));
        form.selectTab("tabap", "tabentry_type");
        assertTrue(form.print().contains("insertrow=true"));

        // Merge bill 101 recomputes: 400000 - 100000 - 20000 = 280000. Plain bill 100 outside
        // change mode keeps 750000 after the same kind of edit.
        FormRuntime merge = open(FORM, 101L);
        merge.setValue("totalamt", new BigDecimal("400000"), -1);
        assertAmt(400000 - 100000 - 20000, (BigDecimal) merge.getModel().getValue("avaramt"));
        FormRuntime plain = open(FORM, 100L);
        plain.setValue("totalamt", new BigDecimal("900000"), -1);
        assertAmt(750000, (BigDecimal) plain.getModel().getValue("avaramt"));
    }

    @Test
    public void deletedTypeRowsRecomputeTheirParent() {
        FormRuntime form = open(FORM, 100L, "ischanging", 1L);
        form.selectTab("tabap", "tabentry_type");
        // Deleting type row 1 leaves 3 rows and resets parent row 0 to 0 used, 0 pre-occupied and
        // 1000000 available, so the deleted child's usage no longer counts.
        form.selectRows("entry_type", 1);
        form.itemClick("advcontoolbarap", "delrow");
        assertEquals(3, form.getModel().getEntryRowCount("entry_type"));
        assertAmt(0, amt(form, "t_useamt", 0));
        assertAmt(0, amt(form, "t_preamt", 0));
        assertAmt(1000000, amt(form, "t_avaramt", 0));
    }

    @Test
    public void feeTab() {
        FormRuntime form = open(FORM, 100L);
        // The new fee row is the last one, hence the count minus one.
        form.doOperation("newentryfee");
        int row = form.getModel().getEntryRowCount("entry_fee") - 1;
        records(form);
        form.f7("feeorg", row);
        // The fee org F7 is filtered to org id 1.
        assertTrue(records(form).contains("filters=[id = 1]"));
        form.f7("feenumber", row);
        assertTrue(records(form).contains("rows=[50:FE1, 54:FE5]"));
        // Picking fee 50 fills the fee org with 1 and derives the rate.
        form.returnData("feenumber", rows(50L));
        DynamicObject feeOrg = (DynamicObject) form.getModel().getValue("feeorg", row);
        assertEquals(1L, feeOrg.getPkValue());
        // Term is the day count between the two dates minus one: 364 - 1 = 363. The rate is 1000 ×
        // 365 × 100 / (1000000 × 363) at 4 places HALF_UP, which is 0.1006.
        long term = ChronoUnit.DAYS.between(LocalDate.of(2026, 1, 1), LocalDate.of(2026, 12, 31)) - 1;
        BigDecimal rate = new BigDecimal(1000 * 365 * 100).divide(BigDecimal.valueOf(1000000L * term), 4, RoundingMode.HALF_UP);
        assertEquals(0, rate.compareTo(amt(form, "feerate", row)));

        // Clearing the fee number also clears its fee org.
        form.setValue("feenumber", null, row);
        assertNull(form.getModel().getValue("feeorg", row));

        // Without an org the new fee row operation fails and a tip is recorded.
        form.setValue("org", null, -1);
        records(form);
        assertFalse(form.doOperation("newentryfee").isSuccess());
        assertTrue(records(form).contains("tip: \u57fa\u672c\u4fe1\u606f\u4e2d\u7684\u6388\u4fe1\u4e3b\u4f53\u4e0d\u80fd\u4e3a\u7a7a\u3002"));
    }

    @Test
    public void guaranteeTab() {
        FormRuntime form = open(FORM, 100L);
        // The four guarantee columns are must-input on open.
        assertTrue(form.print().contains("must-input: {gcontract=true, gamount=true, gratio=true, gexchrate=true}"));
        String tip = "tip: 担保方式不为保证、抵押、质押时，不支持关联担保合同。";
        records(form);
        // The initial guarantee type refuses a new guarantee row, and "credit" alone still cancels
        // the contract F7 with the same tip. "credit,pledge" is accepted.
        assertFalse(form.doOperation("guanewentry").isSuccess());
        assertTrue(records(form).contains(tip));
        form.setValue("guartype", "credit", -1);
        form.f7("gcontract", -1);
        String shown = records(form);
        assertTrue(shown.contains(tip) && shown.contains("f7 gcontract: cancelled"), shown);

        form.setValue("guartype", "credit,pledge", -1);
        assertTrue(form.doOperation("guanewentry").isSuccess());
        records(form);
        form.f7("gcontract", 0);
        assertTrue(records(form).contains("rows=[60:GC1]"));
        // The contract value is set directly, and the detail link opens that contract in view
        // mode.
        form.setValue("gcontract", 61L, 0);
        form.viewDetail("gcontract", 0);
        assertTrue(records(form).contains("show form gm_guaranteecontract pk=61 status=VIEW MainNewTabPage"));
    }

    @Test
    public void versionHistoryComparesWithNextVersionOrCurrentBill() {
        // The history entry has two versions, and the z_ fields of row 0 carry that version's
        // header values.
        FormRuntime form = open(FORM, 100L);
        assertEquals(2, form.getModel().getEntryRowCount("entry_history"));
        assertEquals("HT000", form.getModel().getValue("z_contractno", 0));
        assertEquals("First Bank", form.getModel().getValue("z_bank", 0));
        assertEquals(1L, form.getModel().getValue("z_org", 0));

        // Version 0 is compared with the next version. The shown form colours the org rows, marks
        // changed tabs in their captions, and hides saving, row deletion and the history tab.
        form.hyperLink("h_version", 0);
        String first = form.openShown(-1).print();
        assertTrue(first.contains("contractno=HT000"), first);
        assertTrue(first.contains("row colours entry_org: {0="), first);
        assertTrue(first.contains("captions: {tabentry_org=tabentry_org（有变更）}"), first);
        assertTrue(first.contains("bar_save=false") && first.contains("barchangesave=false")
                && first.contains("delrow=false") && first.contains("tabpageap_history=false"), first);

        // the latest version against the current bill: same rows but fewer of them, so no colours
        form.hyperLink("h_version", 1);
        String latest = form.openShown(-1).print();
        // The type tab caption is absent, so the type entries match between the latest version and
        // the current bill.
        assertTrue(latest.contains("tabentry_org=tabentry_org（有变更）, tabentry_mult=tabentry_mult（有变更）"), latest);
        assertFalse(latest.contains("row colours"), latest);
        assertFalse(latest.contains("tabentry_type="), latest);
    }
}
