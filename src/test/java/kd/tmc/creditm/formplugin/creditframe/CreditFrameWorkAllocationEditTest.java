/*
 * Tests the allocation view form, which lists the limits and sub-frameworks hanging under a credit
 * framework bill. Each test loads the shared JSON fixture and opens the form on a bill id. It then
 * compares the sorted bill numbers in the "billlistap" list. The "isdirect" switch narrows the
 * list to direct children. A status change made in the store shows up only after the refresh
 * toolbar item. Hyperlinks on the number column open the framework or limit form in view mode.
 */
package kd.tmc.creditm.formplugin.creditframe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.DataStore;
import kd.bos.list.BillList;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

public class CreditFrameWorkAllocationEditTest extends FormTestBase {

    private static final String FORM = "creditm_frameworkalloc";

    @BeforeEach
    public void setUp() {
        load("creditframe-data.json", 1L, 1L);
    }

    /**
     * Numbers are sorted before joining, so the expected string does not depend on the list's row
     * order; an empty list gives "".
     */
    private static String rows(FormRuntime form) {
        BillList list = form.getView().getControl("billlistap");
        return list.getRows().stream().map(o -> o.getString("number")).sorted().collect(Collectors.joining(","));
    }

    @Test
    public void allocationViewListsLimitsUnderFramework() {
        FormRuntime form = open(FORM, null, "id", 200L);
        assertEquals("FW1", form.getModel().getValue("billno"));
        assertEquals("bd_finorginfo", form.getModel().getValue("banktype"));
        assertEquals(1L, ((DynamicObject) form.getModel().getValue("bank")).getLong("id"));
        assertEquals(1L, ((DynamicObject) form.getModel().getValue("currency")).getLong("id"));
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) form.getModel().getValue("totalamt")));
        // audited limits at any depth; L2b is not audited, LX hangs under no framework
        assertEquals("FW2,FW3,L1,L2,L3", rows(form));
        form.setValue("isdirect", true, -1);
        assertEquals("FW2,L1", rows(form));
        // The list is rebuilt from the stored status on refresh. Moving record 201 to status "A"
        // in the store therefore removes L1 from the direct list only after the tb_fresh click.
        DataStore.get().find("cfm_creditlimit", 201L).set("status", "A");
        form.itemClick("toolbarap", "tb_fresh");
        assertEquals("FW2", rows(form));

        // Drains the recorded output, so the next assertion sees only what the hyperlink produced.
        records(form);
        // Row 0 of the direct list opens the framework form (pk 210), while a plain limit row
        // opens cfm_creditlimit.
        form.hyperLink("number", 0);
        assertEquals("show form creditm_limit_framework pk=210 status=VIEW MainNewTabPage", records(form));
        form.setValue("isdirect", false, -1);
        BillList list = form.getView().getControl("billlistap");
        // hyperLink takes a list row index, so L2's position is looked up in the unsorted rows
        // rather than taken from rows().
        int l2 = list.getRows().stream().map(o -> o.getString("number")).collect(Collectors.toList()).indexOf("L2");
        form.hyperLink("number", l2);
        assertEquals("show form cfm_creditlimit pk=211 status=VIEW MainNewTabPage", records(form));
    }

    @Test
    public void filterRules() {
        // a merge bill lists the limits of its source framework
        FormRuntime form = open(FORM, null, "id", 240L);
        // Merge bill 240 yields the same list as framework 200.
        assertEquals("FW2,FW3,L1,L2,L3", rows(form));
        // direct children only
        form.setValue("isdirect", true, -1);
        assertEquals("FW2,L1", rows(form));
    }
}
