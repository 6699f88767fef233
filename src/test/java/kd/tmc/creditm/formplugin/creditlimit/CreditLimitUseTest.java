/*
 * Opens the usage detail of one credit limit by id and checks the header amounts, which usage
 * records are listed, and the release and remove toolbar actions. Release and remove go through a
 * helper that selects one usage record, clicks the item, accepts a confirmation when one is asked,
 * and returns the recorded messages. Each outcome is checked on screen and in the data store. The
 * amounts on the usage record, the limit and the referencing bill must move together, or not at
 * all when an action is refused.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.DataStore;
import kd.bos.list.BillList;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

/**
 * Usage of one credit limit (cfm_creditusedetail): header, audited records, release and remove.
 */
public class CreditLimitUseTest extends FormTestBase {

    private static final String FORM = "cfm_creditusedetail";

    @BeforeEach
    public void loadData() {
        load("creditlimit-list-data.json", 1L, 1L);
    }

    /**
     * Drains old records first, so the result holds only this action. If the first message is a
     * confirmation, the helper accepts it and returns the records made after that instead.
     */
    private static String release(FormRuntime form, String item, long useId) {
        form.takeRecords();
        form.selectListRows(useId);
        form.itemClick("toolbarap", item);
        String rec = records(form);
        if (rec.startsWith("confirm")) {
            form.confirm(true);
            rec = records(form);
        }
        return rec;
    }

    /**
     * Reads a decimal straight from the store; find gives null for a missing record, and the call
     * then throws.
     */
    private static BigDecimal stored(String entity, long id, String field) {
        return DataStore.get().find(entity, id).getBigDecimal(field);
    }

    @Test
    public void headerAndAuditedRecords() {
        // Limit 100 opened for release shows 200 used and 800 available, with the release button
        // visible. Only audited records are listed, so the saved U501 is absent from the five
        // rows.
        FormRuntime form = open(FORM, null, "id", 100L, "isrelease", "true");
        String shown = form.print();
        assertTrue(shown.contains("billno=CL100") && shown.contains("useamt=200") && shown.contains("avaramt=800"), shown);
        assertTrue(shown.contains("tbrelease=true, useamt=true"), shown);
        assertTrue(shown.contains("5 rows") && !shown.contains("501:U501"), shown);
        // The framework limit 103 hides release and the used, pre-used and available amounts. It
        // shows its 5000 total and lists U500, which belongs to limit 100.
        FormRuntime frame = open(FORM, null, "id", 103L, "isframework", "true");
        shown = frame.print();
        assertTrue(shown.contains("tbrelease=false, useamt=false, preamt=false, avaramt=false"), shown);
        assertTrue(shown.contains("totalamt=5000") && shown.contains("500:U500"), shown);
        // Setting U501 to audited directly in the store and refreshing raises the framework list
        // to six rows.
        DataStore.get().find("cfm_credituse", 501L).set("billstatus", "C");
        frame.itemClick("toolbarap", "refresh");
        assertEquals(6, ((BillList) frame.getView().getControl("billlistap")).getRows().size());
    }

    @Test
    public void releaseRefusalsAndSuccess() {
        FormRuntime form = open(FORM, null, "id", 100L, "isrelease", "true");
        // Release with no selected row is refused before any record is looked at.
        form.itemClick("toolbarap", "tbrelease");
        assertEquals("tip: 请在授信使用情况中选择需要释放的占用明细数据。", records(form));
        // 501 is still only saved, and its release is refused.
        assertEquals("tip: 授信额度占用数据已发生变化，请刷新。", release(form, "tbrelease", 501));
        // 503, 504 and 502 each hit a different refusal. 504 is the bond record with a real amount
        // of 0, and 502 sits on limit 102, which does not allow release at all.
        assertEquals("tip: 单据类型为用信登记，请前往用信登记列表释放额度。", release(form, "tbrelease", 503));
        assertEquals("tip: Bond[BD800]的实际占用额度为0。", release(form, "tbrelease", 504));
        FormRuntime fixed = open(FORM, null, "id", 102L);
        assertEquals("tip: 非循环授信，不需要释放占用额度。", release(fixed, "tbrelease", 502));

        // LB700's second usage record (U509 on CL101) gives back its own amount, not U500's
        FormRuntime other = open(FORM, null, "id", 101L);
        String rec = release(other, "tbrelease", 509);
        assertTrue(rec.contains("success: 额度释放成功。"), rec);
        // Success zeroes U509's real amount and takes the same amount off limit 101. Its used
        // amount drops to 0, and the screen shows 500 available.
        assertEquals(0, stored("cfm_credituse", 509, "realamt").signum());
        assertEquals(0, stored("cfm_creditlimit", 101, "useamt").signum());
        assertEquals(0, new BigDecimal(500).compareTo((BigDecimal) other.getModel().getValue("avaramt")));
        // Nothing moves on limit 100: U500 keeps 150, the limit keeps 200 used, and bill 700 still
        // points at limit 100.
        assertEquals(0, new BigDecimal(150).compareTo(stored("cfm_credituse", 500, "realamt")));
        assertEquals(0, new BigDecimal(200).compareTo(stored("cfm_creditlimit", 100, "useamt")));
        assertEquals(100L, ((DynamicObject) DataStore.get().find("cfm_loanbill", 700L).get("creditlimit")).getPkValue());
    }

    @Test
    public void removeClearsTheBillsReference() {
        FormRuntime form = open(FORM, null, "id", 100L);
        // a return that fails without an exception also rolls back the cleared reference
        form.selectListRows(500L);
        form.itemClick("toolbarap", "tbremove");
        // U500 is set back to saved while the confirmation is pending, so the confirmed remove
        // cannot find an audited record.
        DataStore.get().find("cfm_credituse", 500L).set("billstatus", "A");
        form.takeRecords();
        form.confirm(true);
        assertTrue(records(form).startsWith("tip: No credit usage record"), records(form));
        // Bill 700 still references limit 100, so the reference cleared during the failed remove
        // was put back.
        assertEquals(100L, ((DynamicObject) DataStore.get().find("cfm_loanbill", 700L).get("creditlimit")).getPkValue());
        // Once audited again, the remove succeeds, clears bill 700's limit and gives back U500's
        // 150: 200 - 150 = 50 used.
        DataStore.get().find("cfm_credituse", 500L).set("billstatus", "C");
        assertTrue(release(form, "tbremove", 500).contains("success: 解除授信成功。"));
        assertNull(DataStore.get().find("cfm_loanbill", 700L).get("creditlimit"));
        assertEquals(0, new BigDecimal(50).compareTo(stored("cfm_creditlimit", 100, "useamt")));
        // 505 belongs to bill 701, where the reference sits on the first bank syndicate entry
        // instead of the header.
        assertTrue(release(form, "tbremove", 505).contains("success: 解除授信成功。"));
        DynamicObject syndicate = DataStore.get().find("cfm_loanbill", 701L).getDynamicObjectCollection("banksyndicate_entry").get(0);
        assertNull(syndicate.get("e_bankcreditlimit"));
        // a zero real amount: only the reference is cleared
        assertTrue(release(form, "tbremove", 504).contains("success: 解除授信成功。"));
        assertNull(DataStore.get().find("cfm_loanbill_bond", 800L).getDynamicObjectCollection("investor_entry").get(0)
                .get("e_creditlimit"));
        // A second remove of 504 is refused.
        assertEquals("tip: 业务单据[BD800]已解除授信，请勿重复操作。", release(form, "tbremove", 504));
        // 506 keeps its 5 both before and after the refused remove, so a refusal leaves the amount
        // untouched.
        assertEquals(0, new BigDecimal(5).compareTo(stored("cfm_credituse", 506, "realamt")));
        assertTrue(release(form, "tbremove", 506).contains("tip: 业务单据[LB702]已解除授信，请勿重复操作。"));
        assertEquals(0, new BigDecimal(5).compareTo(stored("cfm_credituse", 506, "realamt")));
    }
}
