/*
 * Opens the home page credit card for a given current org and reads its bar chart as printed text.
 * The tests check the default filters, the ranges the company and bank pickers offer, and how
 * available and used amounts are grouped by credit type, capped, converted and folded. openCard
 * loads the card data with the org before opening, so each test builds its own state.
 */
package kd.tmc.creditm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

public class CreditCardTest extends FormTestBase {

    private static FormRuntime openCard(long orgId) {
        load("home-card.json", 1L, orgId);
        return open("creditm_creditcard", null);
    }

    /**
     * Cuts the chart line out of the print, from its marker to the next newline. If either is
     * missing, indexOf gives -1 and substring throws.
     */
    private static String chart(FormRuntime form) {
        String print = form.print();
        int at = print.indexOf("chart creditchart: ");
        return print.substring(at, print.indexOf('\n', at));
    }

    /**
     * Expects the field to hold an object whose key is a Long; a null field throws.
     */
    private static long pk(FormRuntime form, String field) {
        return (Long) ((DynamicObject) form.getModel().getValue(field)).getPkValue();
    }

    @Test
    public void openShowsCompanyLimitsByType() {
        FormRuntime form = openCard(2L);
        // Org 2 is the default company, its currency 1 is the default currency, and both banks are
        // preselected.
        assertEquals(2L, pk(form, "filter_company"));
        assertEquals(1L, pk(form, "filter_currency"));
        assertTrue(form.print().contains("filter_bank=[11:Bank1, 12:Bank2]"));
        // only limit 100 counts (101 saved, 102 closed, 103 framework); Bill is capped by the head,
        // the two-type row adds no used amount
        String chart = chart(form);
        assertTrue(chart.contains("categories=[Loan, Bill]"), chart);
        assertTrue(chart.contains("bars 可用额度 [400000.00, 800000.00]"), chart);
        assertTrue(chart.contains("bars 已用额度 [200000.00, 0]"), chart);
    }

    @Test
    public void companyDefaultsAndF7Ranges() {
        // For org 1, the first authorized org 3 and its currency 2 become the defaults, and the
        // company picker lists orgs 2 to 4.
        FormRuntime form = openCard(1L);
        assertEquals(3L, pk(form, "filter_company"), "first authorized org");
        assertEquals(2L, pk(form, "filter_currency"), "its base currency");
        form.f7("filter_company", -1);
        assertTrue(records(form).contains("rows=[2:OrgA, 3:OrgB, 4:OrgC]"));
        // Switching the company to org 2 moves the currency to its currency 1.
        form.setValue("filter_company", 2L, -1);
        assertEquals(1L, pk(form, "filter_currency"));
        form.f7("filter_bank", -1);
        assertTrue(records(form).contains("rows=[11:Bank1, 12:Bank2]"));
    }

    @Test
    public void conversionUnitAndCrossCap() {
        FormRuntime form = openCard(3L);
        // 90000 available capped by the cross row's 50000
        assertTrue(chart(form).contains("bars 可用额度 [50000.00]"), chart(form));
        // Viewing in currency 1 and in thousands gives 356.17 available and 71.23 used.
        form.setValue("filter_currency", 1L, -1);
        form.setValue("filter_currencyunit", "Thousand", -1);
        String chart = chart(form);
        assertTrue(chart.contains("bars 可用额度 [356.17]") && chart.contains("bars 已用额度 [71.23]"), chart);
        // Refresh with chart data reports success.
        form.click("refresh_btn");
        assertTrue(records(form).contains("success: 刷新成功。"));
    }

    @Test
    public void conditionsRedrawAndMissingOnes() {
        FormRuntime form = openCard(2L);
        // Keeping only type 22 leaves only the Bill category; then keeping only bank 12 leaves no
        // category at all.
        form.setValue("filter_credittype", new Object[] {22L}, -1);
        assertTrue(chart(form).contains("categories=[Bill]"), chart(form));
        form.setValue("filter_bank", new Object[] {12L}, -1);
        assertTrue(chart(form).contains("categories=[ ]"), chart(form));
        // Refresh with an empty chart reports no success.
        form.click("refresh_btn");
        assertFalse(records(form).contains("success"), "no data, no success");

        // Clearing the unit and clearing the company each raise their own tip.
        form.setValue("filter_currencyunit", null, -1);
        assertTrue(records(form).contains("tip: 请选择货币单位。"));
        form.setValue("filter_company", null, -1);
        assertTrue(records(form).contains("tip: 请选择授信主体。"));
    }

    @Test
    public void missingRateGivesEmptyChart() {
        FormRuntime form = openCard(3L);
        // Currency 3 has no rate from the company's currency, so a tip is raised, the chart is
        // empty and refresh reports no success.
        form.setValue("filter_currency", 3L, -1);
        assertTrue(records(form).contains("tip: OrgB找不到Dollar兑Euro汇率"));
        assertTrue(chart(form).contains("categories=[ ]"), chart(form));
        form.click("refresh_btn");
        assertFalse(records(form).contains("success"));
    }

    @Test
    public void moreThanEightTypesFoldIntoOther() {
        // For org 4, the first eight types keep their own bars, and the last category sums the
        // rest: 10.00 available and 5.00 used.
        FormRuntime form = openCard(4L);
        String chart = chart(form);
        assertTrue(chart.contains("categories=[T32, T33, T34, T35, T36, T37, T38, T39, 其他]"), chart);
        assertTrue(chart.contains("bars 可用额度 [20.00, 30.00, 40.00, 50.00, 60.00, 70.00, 80.00, 90.00, 10.00]"), chart);
        assertTrue(chart.contains("bars 已用额度 [0, 0, 0, 0, 0, 0, 0, 0, 5.00]"), chart);
    }
}
