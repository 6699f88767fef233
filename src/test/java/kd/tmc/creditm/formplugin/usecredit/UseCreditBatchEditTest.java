/*
 * Drives the batch credit-use form cfm_use_credit_dynamic against the fixture usecredit-data.json,
 * using the open, load and records helpers that come from FormTestBase. Each test opens a fresh
 * batch through newBatch with a filter org and adds rows to the usecreditdetails grid with
 * newentry. It then sets values per row index and checks row entities, the printed form, the
 * recorded messages and the cfm_use_credit records in the DataStore. Records written by one batch
 * are found through the batch's groupid. The rows() selection helper is shared with
 * UseCreditBillEditTest.
 */
package kd.tmc.creditm.formplugin.usecredit;

import static kd.tmc.creditm.formplugin.usecredit.UseCreditBillEditTest.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.DataStore;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

public class UseCreditBatchEditTest extends FormTestBase {

    /**
     * Loads the fixture before each test; tests below change DataStore records it holds, such as
     * the enable flag of use config 202.
     */
    @BeforeEach
    public void setUp() {
        load("usecredit-data.json", 1L, 1L);
    }

    /**
     * Passes the org id as selectedFilterOrgs, the same params the list sends in
     * UseCreditListTest. takeRecords then takes what the open produced, so the exact-match check
     * after the first save sees only that save's message.
     */
    private static FormRuntime newBatch(String org) {
        FormRuntime form = open("cfm_use_credit_dynamic", null, "operateType", "new", "selectedFilterOrgs", org);
        form.takeRecords();
        return form;
    }

    /**
     * Row indexes are zero-based and move when rows are deleted or copied; later assertions depend
     * on that order.
     */
    private static DynamicObject row(FormRuntime form, int i) {
        return form.getModel().getEntryRowEntity("usecreditdetails", i);
    }

    /**
     * Every cfm_use_credit record whose groupid matches; the groupid is read from the batch before
     * saving and links stored records to the batch that wrote them.
     */
    private static List<DynamicObject> stored(String groupId) {
        return DataStore.get().rows("cfm_use_credit").stream().filter(o -> groupId.equals(o.getString("groupid")))
                .collect(Collectors.toList());
    }

    /**
     * Sets the three values the contract picker asks for on a row: institution by id, and the same
     * amount as both business and credit amount.
     */
    private static void fillOther(FormRuntime form, int i, long finOrg, int amount) {
        form.setValue("finorginfo", finOrg, i);
        form.setValue("businessamount", amount, i);
        form.setValue("creditamount", amount, i);
    }

    @Test
    public void newBatchTakesAuthorizedOrgAndDefaultRows() {
        FormRuntime form = newBatch("2");
        IDataModel model = form.getModel();
        assertEquals(2L, ((DynamicObject) model.getValue("companydy")).getLong("id"));
        assertTrue(form.print().contains("releaseamount=false, amountreleased=false"));
        form.itemClick(null, "save");
        // An empty grid makes save fail with the request to enter entry rows first.
        assertEquals("error: 请先录入分录数据。", records(form));
        form.doOperation("newentry");
        form.doOperation("newentry");
        DynamicObject first = row(form, 0);
        assertEquals("lock", first.getString("changetype"));
        assertEquals("other", first.getString("bizbilltype"));
        assertEquals(2L, first.getDynamicObject("currency").getLong("id"));
        // The two new rows get different bindid and uniquecode values; these keep their stored
        // records apart.
        assertNotEquals(first.getString("bindid"), row(form, 1).getString("bindid"));
        assertNotEquals(first.getString("uniquecode"), row(form, 1).getString("uniquecode"));
        // With filter org 3 the company is 1 instead, so a filter org is not always taken over.
        assertEquals(1L, ((DynamicObject) newBatch("3").getModel().getValue("companydy")).getLong("id"));
        // a config disabled since is no longer offered on the next open
        DataStore.get().find("creditm_useconfig", 202L).set("enable", "0");
        // The combo goes straight from loan contract to bond, so cfm_loanbill#sl, the type offered
        // while config 202 is enabled, is gone.
        String combo = newBatch("1").print();
        assertTrue(combo.contains("combo bizbilltype: [cfm_creditlimit=Credit limit, cfm_loancontractbill=Loan contract, cfm_loanbill_bond=Bond"), combo);
    }

    @Test
    public void saveAndStatusOperationsWriteOneRecordPerRow() {
        FormRuntime form = newBatch("1");
        String groupId = (String) form.getModel().getValue("groupid");
        form.doOperation("newentry");
        form.doOperation("newentry");
        fillOther(form, 0, 1L, 1000);
        fillOther(form, 1, 2L, 500);
        form.itemClick(null, "save");
        assertEquals(2, stored(groupId).size());
        // Row 0's uniquecode is kept so the same record can be found after row 1 is removed.
        String kept = row(form, 0).getString("uniquecode");

        // Row 1 (institution 2, amount 500) is deleted, and row 0's credit amount is lowered from
        // 1000 to 900 before submit.
        form.selectRows("usecreditdetails", 1);
        form.doOperation("deleteentry");
        form.setValue("creditamount", 900, 0);
        form.itemClick(null, "submit");
        // Submit writes the batch again. One record is left: the one with row 0's uniquecode, now
        // in status B with 900. So the existing record is updated and the deleted row's record is
        // removed.
        List<DynamicObject> records = stored(groupId);
        assertEquals(1, records.size());
        assertEquals(kept, records.get(0).getString("uniquecode"));
        assertEquals("B", records.get(0).getString("billstatus"));
        assertEquals(900, records.get(0).getBigDecimal("creditamount").intValue());
        // Once submitted, only unsubmit and audit are offered.
        assertTrue(form.print().contains("unsubmit=true, audit=true, unaudit=false, save=false, submit=false"));

        // Audit moves the record to C, and unaudit takes it straight back to A rather than B; save
        // and submit are then offered again.
        form.itemClick(null, "audit");
        assertEquals("C", stored(groupId).get(0).getString("billstatus"));
        assertTrue(form.print().contains("unsubmit=false, audit=false, unaudit=true"));
        form.itemClick(null, "unaudit");
        assertEquals("A", stored(groupId).get(0).getString("billstatus"));
        assertTrue(form.print().contains("save=true, submit=true"));
    }

    @Test
    public void businessBillFillsRowsNotYetInGrid() {
        FormRuntime form = newBatch("1");
        form.doOperation("newentry");
        // Bank type bos_org is internal credit, as the tip says, so the syndicated loan type is
        // refused and the row stays at other.
        form.setValue("banktype", "bos_org", 0);
        form.setValue("bizbilltype", "cfm_loanbill#sl", 0);
        assertTrue(records(form).endsWith("tip: 授信机构类别为内部授信，不支持用信单据类型为[Syndicated loan]，请重新选择。"));
        assertEquals("other", row(form, 0).getString("bizbilltype"));
        form.setValue("banktype", "bd_finorginfo", 0);
        form.setValue("bizbilltype", "cfm_loanbill#sl", 0);
        form.click("businesscode");
        // Bill 310 has entries 3101 and 3102 in banksyndicate_entry, so the single row becomes
        // two; row 1 takes entry 3102's amount of 200000.
        form.returnData("showBizBillList", rows(310L));
        assertEquals(2, form.getModel().getEntryRowCount("usecreditdetails"));
        assertEquals(3101L, row(form, 0).getLong("bizentryid"));
        assertEquals(3102L, row(form, 1).getLong("bizentryid"));
        assertEquals(200000, row(form, 1).getBigDecimal("businessamount").intValue());

        // Copying row 0 inserts the copy at index 1 and pushes the 3102 row to index 2. The copy
        // keeps bizbilltype but not institution or amount, and gets its own uniquecode and a
        // bindid other than the bill id 310.
        form.selectRows("usecreditdetails", 0);
        form.doOperation("copyentryrow");
        DynamicObject copy = row(form, 1);
        assertEquals("cfm_loanbill#sl", copy.getString("bizbilltype"));
        assertNull(copy.getDynamicObject("finorginfo"));
        assertEquals(0, copy.getBigDecimal("businessamount").signum());
        assertNotEquals(row(form, 0).getString("uniquecode"), copy.getString("uniquecode"));
        assertNotEquals("310", copy.getString("bindid"));

        // With the 3102 row selected, the picker filter excludes 3101, which is held by row 0, but
        // not the selected row's own entry. Returning bill 310 again leaves three rows.
        form.selectRows("usecreditdetails", 2);
        form.takeRecords();
        form.click("businesscode");
        assertTrue(records(form).contains("(banksyndicate_entry not in (3101))"));
        form.returnData("showBizBillList", rows(310L));
        assertEquals(3, form.getModel().getEntryRowCount("usecreditdetails"));

        // an entry without a creditor is skipped
        DataStore.get().find("cfm_loanbill", 310L).getDynamicObjectCollection("banksyndicate_entry").get(1).set("e_bank", null);
        // Index 1 of the entry collection is 3102, so a fresh batch picking bill 310 gets only the
        // 3101 row.
        FormRuntime other = newBatch("1");
        other.doOperation("newentry");
        other.setValue("bizbilltype", "cfm_loanbill#sl", 0);
        other.click("businesscode");
        other.returnData("showBizBillList", rows(310L));
        assertEquals(1, other.getModel().getEntryRowCount("usecreditdetails"));
        assertEquals(3101L, row(other, 0).getLong("bizentryid"));
    }

    @Test
    public void contractF7OfRows() {
        FormRuntime form = newBatch("1");
        form.doOperation("newentry");
        form.doOperation("newentry");
        form.f7("contractno", 0);
        // Here the picker asks for institution, business amount and credit amount; unlike the
        // single bill, it does not ask for currency.
        assertTrue(records(form).contains("error: 请先录入：授信机构、业务金额、占用金额。"));
        fillOther(form, 0, 1L, 1000);
        form.f7("contractno", 0);
        String f7 = records(form);
        // pkId is row 0's bindid. closeCallbackKey is the callback id that returnData answers
        // next.
        assertTrue(f7.contains("\"pkId\":" + row(form, 0).getString("bindid") + ",") && f7.contains("\"orgId\":1,\"finOrgId\":1")
                && f7.contains("callback=closeCallbackKey"), f7);
        // The reply names limit 100 with a real amount of 700, so the row's credit amount drops
        // from 1000 to 700.
        form.returnData("closeCallbackKey", "{\"creditLimitId\":100,\"realBizAmt\":700,\"transScale\":1}");
        assertEquals(100L, row(form, 0).getDynamicObject("contractno").getLong("id"));
        assertEquals(700, row(form, 0).getBigDecimal("creditamount").intValue());

        // Row 1 uses credit limit bill 100 as its business bill. Its contract picker then offers
        // only framework id 102, with totalamt 1000, org 1 and credittype 2.
        form.setValue("bizbilltype", "cfm_creditlimit", 1);
        form.click("businesscode");
        form.returnData("showBizBillList", rows(100L));
        form.setValue("creditamount", 1000, 1);
        form.takeRecords();
        form.f7("contractno", 1);
        assertTrue(records(form).contains("filters=[id in (102)] status=ADDNEW params={isframework=true, totalamt=1000, org=1, credittype=2}"));
        assertTrue(form.openShown(-1).print().contains("(cfm_creditlimit, 1 rows)"), "the picker lists the framework");
        form.returnData("contractno", rows(102L));
        assertEquals(102L, row(form, 1).getDynamicObject("contractno").getLong("id"));

        // Changing row 1's credit amount from 1000 to 900 clears only row 1's contract; row 0
        // keeps 100.
        form.setValue("creditamount", 900, 1);
        assertNull(row(form, 1).getDynamicObject("contractno"));
        assertEquals(100L, row(form, 0).getDynamicObject("contractno").getLong("id"));
        // Moving the header bizdate back one day clears row 0's contract and row 1's businesscode.
        form.setValue("bizdate", java.time.LocalDate.now().minusDays(1).toString(), -1);
        assertNull(row(form, 0).getDynamicObject("contractno"));
        assertEquals("", row(form, 1).getString("businesscode"));
        form.setValue("companydy", null, -1);
        form.takeRecords();
        form.f7("contractno", 0);
        // With no company, the picker asks for the fund organization first.
        assertTrue(records(form).startsWith("error: 请先选择资金组织。"));
        // with no company a new bank type still puts the row back to "other"
        form.setValue("banktype", "bos_org", 1);
        assertEquals("other", row(form, 1).getString("bizbilltype"));
    }
}
