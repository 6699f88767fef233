package kd.tmc.creditm.formplugin.creditframe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.DataStore;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

public class CreditFrameWorkEditTest extends FormTestBase {

    private static final String FORM = "creditm_limit_framework";

    @BeforeEach
    public void setUp() {
        load("creditframe-data.json", 1L, 1L);
    }

    /** used, pre-occupied, available of a row ("o", "t", "m") or of the header (row -1). */
    private static void assertAmts(FormRuntime form, String p, int row, int use, int pre, int ava) {
        String[] f = row < 0 ? new String[]{"useamt", "preuseamt", "avaramt"}
                : new String[]{p + "_useamt", p + "_preamt", p + "_avaramt"};
        int[] expected = {use, pre, ava};
        for (int i = 0; i < 3; i++) {
            Object v = row < 0 ? form.getModel().getValue(f[i]) : form.getModel().getValue(f[i], row);
            assertEquals(0, BigDecimal.valueOf(expected[i]).compareTo((BigDecimal) v), f[i] + " row " + row + ": " + v);
        }
    }

    private static BigDecimal amt(FormRuntime form, String field, int row) {
        return (BigDecimal) (row < 0 ? form.getModel().getValue(field) : form.getModel().getValue(field, row));
    }

    @Test
    public void auditedFrameworkShowsAmountsOfAllLimitsUnderIt() {
        FormRuntime form = open(FORM, 200L);
        // L1 (org 4, type 3) hangs right under the framework; L2 under FW2 and L3 under FW3 (under FW2)
        // count for FW2's org 2 and type 2; unaudited usage and usage of other limits do not count
        assertAmts(form, "o", 0, 180, 30, 790);   // org 1, down-share: all subordinates
        assertAmts(form, "o", 1, 130, 20, 550);   // org 2 (+ org 3): 600 + 100 - 150
        assertAmts(form, "o", 2, 50, 10, 140);
        assertAmts(form, "t", 0, 130, 20, 350);
        assertAmts(form, "t", 1, 50, 10, 340);
        assertAmts(form, "m", 0, 130, 20, 150);
        assertAmts(form, "m", 1, 180, 30, 0);     // both pairs, 100 - 210 floors at 0
        assertAmts(form, null, -1, 180, 30, 790);
        assertFalse(form.getModel().getDataChanged());
    }

    @Test
    public void amountRules() {
        // no limits under it: zero, available = totals
        FormRuntime form = open(FORM, 230L);
        assertAmts(form, "o", 0, 0, 0, 800);
        assertAmts(form, "t", 0, 0, 0, 700);
        assertAmts(form, "m", 0, 0, 0, 500);
        assertAmts(form, null, -1, 0, 0, 800);
        // a new merge bill counts the limits of its source framework, L3 under FW3 for FW2's org and type
        form = open(FORM, 240L);
        assertAmts(form, null, -1, 180, 30, 790);
        assertAmts(form, "o", 0, 130, 20, 550);
        assertAmts(form, "t", 0, 130, 20, 350);
        assertFalse(form.getModel().getDataChanged());
        // appointed share: an org row counts only its own orgs
        DataStore.get().find("cfm_creditlimit", 200L).set("orgsharetype", "appointshare");
        form = open(FORM, 200L);
        assertAmts(form, "o", 0, 0, 0, 1000);
        assertAmts(form, "o", 1, 130, 20, 550);
        // a fourth-level framework (under FW3) takes FW2's org and type too
        DataStore.loadJson("{\"cfm_creditlimit\": [{\"id\": 250, \"status\": \"C\", \"org\": 4, \"credittype\": 3,"
                + " \"isframework\": true, \"framework\": 220}, {\"id\": 251, \"status\": \"C\", \"org\": 4,"
                + " \"credittype\": 3, \"framework\": 250}], \"cfm_credituse\": [{\"id\": 506, \"billstatus\": \"C\","
                + " \"org\": 4, \"creditlimit\": 251, \"credittype\": 3, \"amount\": 7}]}");
        form = open(FORM, 200L);
        assertAmts(form, "o", 1, 137, 20, 543);
        assertAmts(form, "o", 2, 50, 10, 140);
        assertAmts(form, "t", 0, 137, 20, 343);
        // a saved bill that is not a merge bill is not computed
        DataStore.get().find("cfm_creditlimit", 200L).set("status", "A");
        form = open(FORM, 200L);
        assertAmts(form, "o", 1, 0, 0, 0);
    }

    @Test
    public void mergeBillGuardsAllocatedAmounts() {
        FormRuntime form = open(FORM, 240L);
        records(form);
        form.setValue("totalamt", new BigDecimal(600), -1);
        assertEquals("tip: 总授信额度不能小于已分配额度[700]。", records(form));
        assertEquals(0, amt(form, "totalamt", -1).compareTo(new BigDecimal(1000)));
        assertEquals(0, amt(form, "notallocationamt", -1).compareTo(new BigDecimal(300)));
        form.setValue("totalamt", new BigDecimal(900), -1);
        assertEquals(0, amt(form, "notallocationamt", -1).compareTo(new BigDecimal(200)));

        form.setValue("o_totalamt", new BigDecimal(300), 0);
        assertEquals("tip: 分配额度不能小于已分配额度[400]。", records(form));
        assertEquals(0, amt(form, "o_totalamt", 0).compareTo(new BigDecimal(500)));
        assertEquals(0, amt(form, "o_notallocationamt", 0).compareTo(new BigDecimal(100)));
        form.setValue("o_totalamt", new BigDecimal(450), 0);
        assertEquals(0, amt(form, "o_notallocationamt", 0).compareTo(new BigDecimal(50)));
        form.setValue("o_singleamt", new BigDecimal(50), 0);
        assertEquals("tip: 限定额度不能小于已分配额度[150]。", records(form));
        assertEquals(0, amt(form, "o_singleamt", 0).compareTo(new BigDecimal(200)));

        form.setValue("framework", 230L, -1);
        assertEquals(1, form.getModel().getEntryRowCount("entry_org"));
        assertTrue(((DynamicObjectCollection) form.getModel().getValue("o_org", 0)).isEmpty());

        records(form);
        form.doOperation("save");
        form.doOperation("submit");
        assertEquals("op save (save): ok option {op_from_list_form=1}\n"
                + "op submit (submit): ok option {op_from_list_form=1}", records(form));
    }

    @Test
    public void guardRules() {
        // a saved bill that is not a new merge bill is not guarded
        DataStore.get().find("cfm_creditlimit", 240L).set("ismergenew", false);
        FormRuntime form = open(FORM, 240L);
        records(form);
        form.setValue("totalamt", new BigDecimal(100), -1);
        form.setValue("o_totalamt", new BigDecimal(1), 0);
        assertEquals("", records(form));
        assertEquals(0, amt(form, "totalamt", -1).compareTo(new BigDecimal(100)));
        assertEquals(0, amt(form, "o_notallocationamt", 0).compareTo(new BigDecimal(100)));
    }
}
