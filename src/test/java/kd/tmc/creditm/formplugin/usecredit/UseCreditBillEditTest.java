/*
 * Drives the single credit-use bill cfm_use_credit against the same fixture in three forms: lock
 * bills started from the bar_new button, release bills opened with operateType release, and stored
 * bills reopened by id. Tests pick business bills and contracts through click, f7 and returnData.
 * They then check model values, the printed combo and flags, and the messages records gives back.
 * The static rows helper at the end builds a one-row selection and is also imported by
 * UseCreditBatchEditTest.
 */
package kd.tmc.creditm.formplugin.usecredit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.DataStore;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

public class UseCreditBillEditTest extends FormTestBase {

    @BeforeEach
    public void setUp() {
        load("usecredit-data.json", 1L, 1L);
    }

    /**
     * Clicking bar_new starts a lock bill; takeRecords afterwards lets each test's records(form)
     * begin at its own first action.
     */
    private static FormRuntime newLock() {
        FormRuntime form = open("cfm_use_credit", null);
        form.itemClick(null, "bar_new");
        form.takeRecords();
        return form;
    }

    /**
     * Takes the bizbilltype combo line from the printed form and strips every =caption up to the
     * next comma or bracket, so "[a=A, b=B]" becomes "[a, b]".
     */
    private static String comboValues(FormRuntime form) {
        return form.print().split("combo bizbilltype: ")[1].split("\n")[0].replaceAll("=[^,\\]]*", "");
    }

    /**
     * An empty reference gives 0, so a cleared field compares as 0L instead of failing on null.
     */
    private static long id(IDataModel model, String field) {
        DynamicObject value = (DynamicObject) model.getValue(field);
        return value == null ? 0L : value.getLong("id");
    }

    @Test
    public void lockBillTakesBusinessBill() {
        FormRuntime form = newLock();
        IDataModel model = form.getModel();
        assertEquals("[cfm_creditlimit, cfm_loancontractbill, cfm_loanbill#sl, cfm_loanbill_bond, other]",
                comboValues(form));
        // Bond is set through the model, then bank type bos_org through the form. The combo loses
        // cfm_loanbill#sl, and the type resets to other even though bond is still listed.
        model.setValue("bizbilltype", "cfm_loanbill_bond");
        form.setValue("banktype", "bos_org", -1);
        assertEquals("[cfm_creditlimit, cfm_loancontractbill, cfm_loanbill_bond, other]", comboValues(form));
        assertEquals("other", model.getValue("bizbilltype"));
        // a config disabled since is no longer offered on the next open
        DataStore.get().find("creditm_useconfig", 202L).set("enable", "0");
        assertEquals("[cfm_creditlimit, cfm_loancontractbill, cfm_loanbill_bond, other]", comboValues(newLock()));

        form.click("businesscode");
        // For type other no list is shown; the tip says the code is entered by hand.
        assertEquals("tip: 用信单据类型为其他，请手工输出。", records(form));
        model.setValue("businessamount", 10);
        String oldBind = (String) model.getValue("bindid");
        // Leaving other for loan contract gives a new bindid and clears the business amount of 10.
        // finorginfo then prints false, where the entry-bill pick in
        // entryBillsPickTheRowOfTheInstitution prints true.
        form.setValue("bizbilltype", "cfm_loancontractbill", -1);
        assertNotEquals(oldBind, model.getValue("bindid"));
        assertEquals(0, model.getDataEntity().getBigDecimal("businessamount").signum());
        assertTrue(form.print().contains("finorginfo=false"));

        form.click("businesscode");
        String shown = records(form);
        // Only audited (billstatus C) contracts of org 1 whose creditlimit is 0 or null are
        // offered.
        assertTrue(shown.contains("bill=cfm_loancontractbill filters=[id is not null and (billstatus = C) and (org = 1)"
                + " and (creditlimit = 0 or (creditlimit is null))]"), shown);
        // Contract 300 sets bindid to its id as a string, institution, credit type and currency to
        // 2, and credit amount to 500000.
        form.returnData("showBizBillList", rows(300L));
        assertEquals("LC001", model.getValue("businesscode"));
        assertEquals("300", model.getValue("bindid"));
        assertEquals(2L, id(model, "finorginfo"));
        assertEquals(2L, id(model, "credittype"));
        assertEquals(2L, id(model, "currency"));
        assertEquals(500000, model.getDataEntity().getBigDecimal("creditamount").intValue());

        form.setValue("businesscode", "TYPED", -1);
        // A typed code is refused for a type other than other, and the picked LC001 stays.
        assertEquals("tip: 用信单据类型非其他类型，不能直接输入，请通过点击选择。", records(form));
        assertEquals("LC001", model.getValue("businesscode"));

        form.setValue("org", null, -1);
        form.click("businesscode");
        // With the org cleared, the pick asks for the fund organization first.
        assertEquals("tip: 请先选择资金组织。", records(form));
    }

    @Test
    public void lockBillContractF7() {
        FormRuntime form = newLock();
        IDataModel model = form.getModel();
        form.f7("contractno", -1);
        assertTrue(records(form).startsWith("error: 请先录入：授信机构、币别、业务金额、占用金额。"));
        form.setValue("finorginfo", 1L, -1);
        form.setValue("currency", 1L, -1);
        form.setValue("businessamount", 1000, -1);
        form.setValue("creditamount", 1200, -1);
        form.f7("contractno", -1);
        // A credit amount of 1200 against a business amount of 1000 is refused.
        assertTrue(records(form).startsWith("error: 占用金额不能大于业务金额。"));
        form.setValue("creditamount", 800, -1);
        form.f7("contractno", -1);
        String f7 = records(form);
        // 800 of 1000 gives bizAmt 800, maxAmt 1000 and creditRatio 800 / 1000 * 100 = 80, printed
        // with eight decimals.
        assertTrue(f7.contains("\"bizAmt\":800,\"maxAmt\":1000") && f7.contains("\"creditRatio\":80.00000000"), f7);
        // exchangeAmt 112.68 is kept exactly in lockamount, and creditcurrency becomes 2 while the
        // bill currency stays 1.
        form.returnData("closeCallbackKey", "{\"creditLimitId\":101,\"realBizAmt\":800,\"exchangeAmt\":112.68}");
        assertEquals(101L, id(model, "contractno"));
        assertEquals(2L, id(model, "creditcurrency"));
        assertEquals(800, model.getDataEntity().getBigDecimal("creditamount").intValue());
        assertEquals("112.68", model.getDataEntity().getBigDecimal("lockamount").toPlainString());
        // The contract is set back before each change, so currency and institution are each shown
        // to clear both contract and credit currency on their own.
        for (String field : new String[]{"currency", "finorginfo"}) {
            model.setValue("contractno", 101L);
            form.setValue(field, 2L, -1);
            assertNull(model.getValue("contractno"), field);
            assertNull(model.getValue("creditcurrency"), field);
        }
    }

    @Test
    public void openedLockBillShowsLockedAmount() {
        // Stored bill 800 reopens with lockamount 14000; the release test shows the same 14000 as
        // its remaining credit amount.
        FormRuntime form = open("cfm_use_credit", 800L);
        assertEquals(14000, form.getModel().getDataEntity().getBigDecimal("lockamount").intValue());
        assertEquals(2L, id(form.getModel(), "creditcurrency"));
    }

    @Test
    public void handMadeOtherLockBillSavesReopensAndReleases() {
        FormRuntime form = newLock();
        form.setValue("finorginfo", 1L, -1);
        form.setValue("currency", 1L, -1);
        form.setValue("businessamount", 5000, -1);
        form.setValue("creditamount", 4000, -1);
        form.setValue("businesscode", "OT-NEW", -1);
        form.f7("contractno", -1);
        String bindId = (String) form.getModel().getValue("bindid");
        // The picker's pkId is already the bill's bindid before the first save.
        assertTrue(records(form).contains("\"pkId\":" + bindId + ","), bindId);
        form.returnData("closeCallbackKey", "{\"creditLimitId\":100,\"realBizAmt\":4000,\"exchangeAmt\":4000}");
        form.doOperation("save");
        assertTrue(records(form).endsWith("op refresh (refresh): ok"));
        Object pk = form.getModel().getDataEntity().getPkValue();
        FormRuntime reopened = open("cfm_use_credit", pk);
        // Reopened, lockamount shows the 4000 that the callback returned.
        assertEquals(4000, reopened.getModel().getDataEntity().getBigDecimal("lockamount").intValue());
        FormRuntime list = open("cfm_use_credit_list", null);
        list.selectListRows(pk);
        list.doOperation("release");
        FormRuntime release = list.openShown(-1);
        assertEquals(bindId, release.getModel().getValue("bindid"));
        assertEquals(5000, release.getModel().getDataEntity().getBigDecimal("releaseamount").intValue());
    }

    @Test
    public void releaseBillPrefilledFromLock() {
        // A release of bill 800 takes bindid 9001, contract 101, credit currency 2 and the
        // remaining 14000 from it. rootid points at 800, and the release gets a uniquecode other
        // than the lock's u800.
        FormRuntime form = open("cfm_use_credit", null, "operateType", "release", "useCreditId", 800L);
        IDataModel model = form.getModel();
        DynamicObject bill = model.getDataEntity();
        assertEquals("release", bill.getString("changetype"));
        assertEquals("9001", bill.getString("bindid"));
        assertEquals(800L, bill.getLong("rootid"));
        assertEquals(60000, bill.getBigDecimal("releaseamount").intValue());
        assertEquals(101L, id(model, "contractno"));
        assertEquals(2L, id(model, "creditcurrency"));
        assertEquals(14000, bill.getBigDecimal("creditamount").intValue());
        assertNotEquals("u800", bill.getString("uniquecode"));
        // On a release, the credit amount caption reads remaining occupied amount.
        assertTrue(form.print().contains("creditamount=剩余占用金额"));
    }

    @Test
    public void entryBillsPickTheRowOfTheInstitution() {
        FormRuntime form = newLock();
        IDataModel model = form.getModel();
        form.setValue("banktype", "bos_org", -1);
        form.setValue("bizbilltype", "cfm_loanbill_bond", -1);
        form.click("businesscode");
        // Bank type bos_org limits bond bills to those with an investor entry of type innerunit.
        assertTrue(records(form).contains("(investor_entry.e_investortype in (innerunit))"));
        // Bond bill 320 gives entry 3202, institution 3 and amount 30000.
        form.returnData("showBizBillList", rows(320L));
        assertEquals(3202L, model.getValue("bizentryid"));
        assertEquals(3L, id(model, "finorginfo"));
        assertEquals(30000, model.getDataEntity().getBigDecimal("businessamount").intValue());
        assertTrue(form.print().contains("finorginfo=true"));

        form.setValue("banktype", "bd_finorginfo", -1);
        form.setValue("bizbilltype", "cfm_loanbill#sl", -1);
        form.click("businesscode");
        form.returnData("showBizBillList", rows(310L));
        assertEquals(3101L, model.getValue("bizentryid"));
        assertEquals(300000, model.getDataEntity().getBigDecimal("businessamount").intValue());
        form.takeRecords();
        form.f7("finorginfo", -1);
        assertTrue(records(form).contains("rows=[1:First Bank, 2:Second Bank, 3:Third Bank]"));
        // Picking institution 2 moves the bill to entry 3102 and its amount of 200000.
        form.setValue("finorginfo", 2L, -1);
        assertEquals(3102L, model.getValue("bizentryid"));
        assertEquals(200000, model.getDataEntity().getBigDecimal("businessamount").intValue());
    }

    /**
     * One-row selection for pk, as returnData takes for list pickers; package-private so the batch
     * test can import it statically.
     */
    static ListSelectedRowCollection rows(Object pk) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(pk));
        return rows;
    }
}
