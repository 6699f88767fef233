/*
 * Opens the credit limit list with various parameters and checks what it shows, which columns and
 * filters it offers, and what its toolbar items and row clicks open or refuse, as recorded
 * messages. Tests select rows by primary key before clicking. Several also change the data store
 * directly, so that the row count afterwards reveals whether the form reloaded. Each test reloads
 * the shared data file first.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.DataStore;
import kd.bos.list.BillList;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

/**
 * The credit limit list (cfm_creditlimit_list) and its operations on a selected limit.
 */
public class CreditLimitListTest extends FormTestBase {

    private static final String LIST = "cfm_creditlimit_list";

    @BeforeEach
    public void loadData() {
        load("creditlimit-list-data.json", 1L, 1L);
    }

    /**
     * Counts the rows the list control currently holds; the count only changes when the form
     * reloads the list.
     */
    private static int rowCount(FormRuntime form) {
        return ((BillList) form.getView().getControl("billlistap")).getRows().size();
    }

    @Test
    public void listColumnsFiltersAndOperations() {
        FormRuntime form = open(LIST, null);
        String shown = form.print();
        // framework limits are kept out; the org filter has no default
        assertTrue(shown.contains("3 rows") && !shown.contains("FW103") && !shown.contains("filter org.name"), shown);
        // The normal list shows the total, used, pre-used and available columns, but not the
        // per-bill available column.
        assertTrue(shown.contains("totalamt, useamt, preuseamt, avaramt,") && !shown.contains("curravaamt"), shown);
        // bank filter column and its F7: only banks used on some limit (bank 2 is on none)
        assertEquals("[id in (1), id in (1)]", form.filterColumn("bank.name").toString());
        // The org filter column yields no filters at all.
        assertTrue(form.filterColumn("org.name").isEmpty());
        // save and submit set the check flag
        for (String key : new String[]{"save", "submit"}) {
            // Drained on each round, so the check option found belongs to this operation alone.
            form.takeRecords();
            form.doOperation(key);
            assertTrue(records(form).contains("option {check=1}"), key);
        }
        // delete ignores the usage records that point to the limit
        form.selectListRows(102L);
        form.takeRecords();
        // Delete must succeed; the records serve as the failure message.
        assertTrue(form.doOperation("delete").isSuccess(), records(form));
        // Limit 102 is gone from the store itself, not only from the list.
        assertEquals(null, DataStore.get().find("cfm_creditlimit", 102L));
        // a bill opened from the list gets ismergerows
        form.rowDoubleClick(100L);
        assertTrue(records(form).contains("show form cfm_creditlimit pk=100 status=VIEW params={ismergerows=true}"));
    }

    @Test
    public void lookupAndFrameworkParameters() {
        // Lookup mode hides every amount column, including the per-bill one.
        FormRuntime lookup = open(LIST, null, "lookup", "true");
        String shown = lookup.print();
        assertFalse(shown.contains("totalamt") || shown.contains("useamt") || shown.contains("avaramt")
                || shown.contains("curravaamt"), shown);
        lookup.takeRecords();
        lookup.rowDoubleClick(100L);
        assertTrue(records(lookup).contains("show form cfm_creditlimit"), "no KEY_F7PARAM: double-click still opens");
        // Lookup with a KEY_F7PARAM carrying a finance org brings the per-bill available column
        // back. It also cancels row double-clicks instead of opening the bill.
        FormRuntime f7 = open(LIST, null, "lookup", "true", "KEY_F7PARAM", "{\"finOrgId\":1}");
        assertTrue(f7.print().contains("curravaamt"));
        f7.takeRecords();
        f7.rowDoubleClick(100L);
        assertEquals("double click cancelled", records(f7));
        // a framework picker passes isframework: the preset filter is dropped
        assertEquals(4, rowCount(open(LIST, null, "isframework", true)));
    }

    @Test
    public void usageAndReleaseOpenTheDetail() {
        FormRuntime form = open(LIST, null);
        // Usage and release open the same detail form for limit 100 and differ only in the
        // isrelease flag.
        form.selectListRows(100L);
        form.itemClick(null, "checkuse");
        assertTrue(records(form).contains("show form cfm_creditusedetail status=ADDNEW params={id=100, isrelease=false}"));
        form.itemClick(null, "releasecreditamt");
        assertTrue(records(form).contains("params={id=100, isrelease=true}"));
        // Limit 101 is refused with a tip, and no form is shown.
        form.selectListRows(101L);
        form.itemClick(null, "releasecreditamt");
        String rec = records(form);
        assertTrue(rec.contains("tip: 授信已关闭，不允许手工释放额度。") && !rec.contains("show form"), rec);
    }

    @Test
    public void changeNeedsTheApplyPermissionOnTheLimitsOrg() {
        FormRuntime form = open(LIST, null);
        // Limit 100's org passes the permission check, so the apply form opens as a new bill
        // carrying the limit id.
        form.selectListRows(100L);
        form.itemClick(null, "change");
        assertTrue(records(form).contains("show form creditm_apply status=ADDNEW params={limitid=100}"));
        // Limit 102 fails the check: the error names its org, and nothing opens.
        form.selectListRows(102L);
        form.itemClick(null, "change");
        String rec = records(form);
        assertTrue(rec.contains("error: ") && rec.contains("[Sub One]") && !rec.contains("show form"), rec);
    }

    @Test
    public void viewGuaranteeOneManyOrNone() {
        FormRuntime form = open(LIST, null);
        // A single linked contract is opened directly as a bill in view mode.
        form.selectListRows(100L);
        form.itemClick(null, "viewgua");
        assertTrue(records(form).contains("show form gm_guaranteecontract pk=61 status=VIEW"));
        // Two linked contracts are shown as a list of their keys instead.
        form.selectListRows(102L);
        form.itemClick(null, "viewgua");
        assertTrue(records(form).contains("bill=gm_guaranteecontract pks=[61, 62]"));
        // A limit with no contract only gets a tip.
        form.selectListRows(101L);
        form.itemClick(null, "viewgua");
        assertTrue(records(form).contains("tip: 授信额度单未关联担保合同。"));
    }

    @Test
    public void closeReopenAndMerge() {
        FormRuntime form = open(LIST, null);
        form.selectListRows(100L);
        // Closing asks for a date in a modal dialog, whose result comes back under the closedate
        // callback.
        form.itemClick(null, "closecreditbtn");
        assertTrue(records(form).contains("show form creditm_closedate status=ADDNEW params={selectedId=100} callback=closedate Modal"));
        FormRuntime dialog = form.openShown(-1);
        // Limit 102 is deleted from the store before the dialog closes. The drop from three rows
        // to two then shows that the list reloads when the callback runs.
        DataStore.get().delete("cfm_creditlimit", 102L);
        dialog.getView().close();
        assertEquals(2, rowCount(form));
        // The same check is used for reopening: with 101 removed, the list drops to one row only
        // if it reloads.
        DataStore.get().delete("cfm_creditlimit", 101L);
        form.itemClick(null, "unclosecredit");
        assertEquals(1, rowCount(form));
        form.takeRecords();
        // Merge runs as a push operation of the donothing kind, and its result must be the last
        // thing recorded.
        form.itemClick(null, "merge");
        assertTrue(records(form).endsWith("op push (donothing): ok"));
    }
}
