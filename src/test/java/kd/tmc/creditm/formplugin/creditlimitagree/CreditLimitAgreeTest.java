/*
 * Checks the credit limit agreement bill and its list. It covers the default end date, the org
 * entry whose lead row cannot be removed, credit type pickers that leave out types used on other
 * rows, and the track query from an agreement to its limits. Pickers and operations are checked
 * through the recorded messages, and each test reloads the agreement data.
 */
package kd.tmc.creditm.formplugin.creditlimitagree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

public class CreditLimitAgreeTest extends FormTestBase {

    @BeforeEach
    public void setUp() {
        load("creditlimitagree-data.json", 1L, 1L);
    }

    /**
     * Compares by calendar day only, so the time of day does not matter.
     */
    private static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    public void newAgreement() {
        // A new agreement ends one year from today. Row 0 of the org entry is org 1, and that row
        // is locked.
        FormRuntime form = open("cfm_creditlimitagree", null);
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        assertEquals(day(nextYear.getTime()), day((Date) form.getModel().getValue("enddate")));
        assertEquals(1L, ((DynamicObject) form.getModel().getValue("et_org", 0)).getPkValue());
        assertTrue(form.print().contains("et_org[0]=false"), "lead org row locked");

        // The org picker lists only orgs 1 to 3.
        form.f7("et_org", 0);
        assertTrue(records(form).contains("rows=[1:Group, 2:OrgA, 3:OrgB]"), "only fund orgs");

        // Row 0 takes types 21 and 22, so the picker on the new row 1 offers only 23.
        form.setValue("e_credittype", new Object[] {21L, 22L}, 0);
        form.doOperation("newentry");
        form.f7("e_credittype", 1);
        assertTrue(records(form).contains("rows=[23:Guar]"));

        form.doOperation("newentryorg");
        form.setValue("et_org", 2L, 1);
        // Deleting row 0, the lead org, is refused and both rows remain. Row 1, set to org 2, can
        // be deleted.
        form.selectRows("entryentityorg", 0);
        form.doOperation("deleteentryorg");
        assertTrue(records(form).contains("tip: 牵头组织不允许删除。"));
        assertEquals(2, form.getModel().getEntryRowCount("entryentityorg"));
        form.selectRows("entryentityorg", 1);
        form.doOperation("deleteentryorg");
        assertEquals(1, form.getModel().getEntryRowCount("entryentityorg"));
    }

    @Test
    public void savedAgreementKeepsLeadRowAndOwnTypesSelectable() {
        FormRuntime form = open("cfm_creditlimitagree", 500L);
        assertTrue(form.print().contains("et_org[0]=false"));
        // the row being edited keeps its own types; the other row's types are left out
        form.f7("e_credittype", 1);
        assertTrue(records(form).contains("rows=[23:Guar]"));
        form.f7("e_credittype", 0);
        assertTrue(records(form).contains("rows=[21:Loan, 22:Bill]"));
        // a lead org moved to another row is still refused
        form.setValue("org", 2L, -1);
        // Row 1 carries org 2, which is now the header org, so its delete is refused even though
        // it is not row 0.
        form.selectRows("entryentityorg", 1);
        form.doOperation("deleteentryorg");
        assertTrue(records(form).contains("tip: 牵头组织不允许删除。"));
        assertEquals(2, form.getModel().getEntryRowCount("entryentityorg"));
    }

    @Test
    public void trackQuery() {
        FormRuntime list = open("cfm_creditlimitagree_list", null);
        // Agreement 500 links a single limit, which opens directly as bill 100.
        list.selectListRows(500L);
        list.doOperation("trackquery");
        String shown = records(list);
        assertTrue(shown.contains("show form cfm_creditlimit pk=100 "), shown);
        FormRuntime bill = list.openShown(-1);
        // The opened bill shows no toolbar.
        assertTrue(bill.print().contains("toolbarap=false"));
        bill.getView().close();

        // Agreement 501 links limits 102 and 103, so a list filtered to their ids opens instead.
        // L104 is left out, and the list has no toolbar either.
        list.selectListRows(501L);
        list.doOperation("trackquery");
        assertTrue(records(list).contains("filters=[id in (102, 103)] status=VIEW"));
        FormRuntime limits = list.openShown(-1);
        String rows = limits.print();
        assertTrue(rows.contains("102:L102") && rows.contains("103:L103") && !rows.contains("L104"), rows);
        assertTrue(rows.contains("toolbarap=false"));
    }

    @Test
    public void trackQueryNeedsExactlyOneAgreement() {
        FormRuntime list = open("cfm_creditlimitagree_list", null);
        // Two selected rows and no selected row both give the same tip.
        list.selectListRows(500L, 501L);
        list.doOperation("trackquery");
        assertTrue(records(list).contains("tip: 请选择一条数据进行操作"));
        list.selectListRows();
        list.doOperation("trackquery");
        assertTrue(records(list).contains("tip: 请选择一条数据进行操作"));
    }
}
