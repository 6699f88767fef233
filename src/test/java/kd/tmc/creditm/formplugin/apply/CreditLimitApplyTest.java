/*
 * Drives the credit application form and its list through FormRuntime on apply-data.json, each
 * test opening a fresh form. act turns short text commands into form events and returns the form's
 * records. line, value and ids read back printed state, field values and multi-select base data,
 * so assertions compare plain strings and sets. Tests cover defaults, apply type switching, credit
 * limit lookup, org and credit type share entries, confirmations, pushing of header totals, change
 * from an existing limit and list track-down.
 */
package kd.tmc.creditm.formplugin.apply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

/**
 * The credit application, run as the runner runs it on apply-data.json.
 */
public class CreditLimitApplyTest extends FormTestBase {

    private static FormRuntime apply(long orgId, Object... params) {
        // User 1 in the given organisation; a null key opens a new bill.
        load("apply-data.json", 1L, orgId);
        return open("creditm_apply", null, params);
    }

    /** Runner-like actions: set f v [row], select entry rows.., click k, item k, f7 f, return id ids.., confirm yes|no, tab k. */
    private static String act(FormRuntime form, String... lines) {
        for (String line : lines) {
            // Words are split on single spaces, so a value cannot contain a space.
            String[] w = line.split(" ");
            switch (w[0]) {
                case "set":
                    // The word null sets a null value; a fourth word gives the entry row,
                    // otherwise -1 targets the header.
                    form.setValue(w[1], "null".equals(w[2]) ? null : w[2], w.length > 3 ? Integer.parseInt(w[3]) : -1);
                    break;
                case "select":
                    // The remaining words are row indexes, e.g. select entry_org 0 2.
                    form.selectRows(w[1], Arrays.stream(w, 2, w.length).mapToInt(Integer::parseInt).toArray());
                    break;
                case "click":
                    form.click(w[1]);
                    break;
                case "item":
                    // Item clicks always go to the advcontoolbarap toolbar.
                    form.itemClick("advcontoolbarap", w[1]);
                    break;
                case "f7":
                    form.f7(w[1], -1);
                    break;
                case "return":
                    ListSelectedRowCollection rows = new ListSelectedRowCollection();
                    // Each id after the field name becomes one selected row, as a Long.
                    for (int i = 2; i < w.length; i++) {
                        rows.add(new ListSelectedRow(Long.valueOf(w[i])));
                    }
                    form.returnData(w[1], rows);
                    break;
                case "confirm":
                    form.confirm("yes".equals(w[1]));
                    break;
                case "tab":
                    form.selectTab("tabap", w[1]);
                    break;
                default:
                    // An unknown command fails the test at once instead of being skipped.
                    throw new IllegalArgumentException(line);
            }
        }
        return records(form);
    }

    private static String line(FormRuntime form, String prefix) {
        // Empty string when no printed line starts with the prefix.
        return Arrays.stream(form.print().split("\n")).filter(l -> l.startsWith(prefix)).findFirst().orElse("");
    }

    private static Object value(FormRuntime form, String field, int row) {
        Object v = form.getModel().getValue(field, row);
        // Base data is compared by primary key.
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        // Decimals are normalised, so 500.00 reads as "500"; other values pass through.
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v;
    }

    private static Set<Object> ids(FormRuntime form, String field, int row) {
        // Collects the fbasedataid keys of a multi-select field's rows, in the entry that holds
        // the field, so order does not matter.
        return form.getModel().getEntryRowEntity(form.getModel().entryOf(field), row).getDynamicObjectCollection(field)
                .stream().map(o -> o.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
    }

    private static Set<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    /**
     * Both day overloads give yyyy-MM-dd, so a LocalDate can be compared with a Date model value.
     */
    private static String day(LocalDate date) {
        return date.toString();
    }

    private static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    private static int rows(FormRuntime form, String entry) {
        return form.getModel().getEntryRowCount(entry);
    }

    /** Opens a group bill with total 1000 and an org parent row shared by OrgA and OrgB. */
    private static FormRuntime groupWithTwoOrgs() {
        FormRuntime form = apply(1L);
        // OrgA and OrgB are ids 2 and 3 and end up as child rows 1 and 2 under row 0.
        act(form, "set totalamt 1000", "set isgrouplimit true", "select entry_org 0", "click o_orgtext", "return o_orgtext 2 3");
        return form;
    }

    /**
     * A new bill in organisation 4 opens unchanged, with currency 2, a one-year term starting
     * today and one org row for org 4 numbered 1. Setting total 500 and credit type 2 pushes 500
     * into the org row and creates one type row for type 2 with the same total, while the type
     * entry stays disabled.
     */
    @Test
    public void newApplicationDefaults() {
        FormRuntime form = apply(4L);
        assertFalse(form.getModel().getDataChanged());
        assertEquals(2L, value(form, "currency", 0));
        LocalDate today = LocalDate.now();
        assertEquals(day(today), day(form.getModel().getValue("startdate")));
        assertEquals(day(today.plusYears(1)), day(form.getModel().getValue("enddate")));
        assertEquals(1, rows(form, "entry_org"));
        assertEquals(set(4L), ids(form, "o_org", 0));
        assertEquals("1", value(form, "ordernumorg", 0));
        act(form, "set totalamt 500", "set credittype 2");
        assertEquals("500", value(form, "o_totalamt", 0));
        assertEquals(1, rows(form, "entry_type"));
        assertEquals(set(2L), ids(form, "t_credittype", 0));
        assertEquals("500", value(form, "t_totalamt", 0));
        assertTrue(line(form, "enable:").contains("entry_type=false"));
    }

    /**
     * Switching to join clears total, contract number and all three entries, hides o_singleamt and
     * moves the tab back to the org entry; the must-input line is compared in full. Renewal keeps
     * the current tab, makes the org text optional and the renewal end date required. Add restores
     * the defaults: start date today, creditprop circle, no framework and one org row.
     */
    @Test
    public void applyTypeResetsAndRequiredFields() {
        FormRuntime form = apply(1L);
        act(form, "set credittype 2", "set totalamt 500", "set contractno HT", "set startdate 2025-01-01",
                "set creditprop once", "set isframework true", "tab tabentry_type", "set applytype join");
        assertEquals("0", value(form, "totalamt", 0));
        assertEquals("", value(form, "contractno", 0));
        assertEquals(0, rows(form, "entry_org") + rows(form, "entry_type") + rows(form, "entry_mult"));
        assertTrue(line(form, "visible:").contains("o_singleamt=false"));
        assertEquals("tab tabap: tabentry_org", line(form, "tab tabap"));
        assertEquals("must-input: {o_orgtext=true, t_credittypetext=false, creditlimit=true, totalamt=false, renewalenddate=false}",
                line(form, "must-input"));
        act(form, "tab tabentry_type", "set applytype renewal");
        assertEquals("tab tabap: tabentry_type", line(form, "tab tabap"));
        assertTrue(line(form, "must-input").contains("o_orgtext=false") && line(form, "must-input").contains("renewalenddate=true"));
        act(form, "set applytype add");
        assertEquals(day(LocalDate.now()), day(form.getModel().getValue("startdate")));
        assertEquals("circle", value(form, "creditprop", 0));
        assertEquals(false, value(form, "isframework", 0));
        assertEquals(1, rows(form, "entry_org"));
        assertEquals("tab tabap: tabentry_org", line(form, "tab tabap"));
    }

    /**
     * The credit limit picker needs a bank first and otherwise cancels. Bank 1 filters by bank
     * category and bank 3 by bank, and join, renewal, change and adjust each offer a narrower set.
     * Picking 101 for join copies contract HT101 and the group flag and leaves one org row;
     * changing the bank clears the picked limit. Picking 100 for adjust builds a parent row for
     * orgs 1 and 2 with total 1000 and a child for org 1 with single amount 800.
     */
    @Test
    public void creditLimitPick() {
        FormRuntime form = apply(1L);
        String out = act(form, "f7 creditlimit");
        assertTrue(out.contains("tip: 请填写“授信机构”。") && out.contains("f7 creditlimit: cancelled"), out);
        out = act(form, "set bank 1", "f7 creditlimit");
        assertTrue(out.contains("bank.bank_cate = 1") && out.contains("rows=[100:L100, 101:L101, 105:F105, 107:L107]"), out);
        out = act(form, "set bank 3", "f7 creditlimit");
        assertTrue(out.contains("(bank = 3)") && out.contains("rows=[106:L106]"), out);
        out = act(form, "set applytype join", "set bank 1", "f7 creditlimit");
        assertTrue(out.contains("rows=[101:L101]"), out);
        act(form, "return creditlimit 101");
        assertEquals("HT101", value(form, "contractno", 0));
        assertEquals(true, value(form, "isgrouplimit", 0));
        assertEquals(1, rows(form, "entry_org"));
        assertEquals(set(1L), ids(form, "o_org", 0));
        act(form, "set bank 2");
        assertNull(form.getModel().getValue("creditlimit"));
        out = act(form, "set applytype renewal", "set bank 1", "f7 creditlimit");
        assertTrue(out.contains("rows=[100:L100, 105:F105, 107:L107]"), out);
        out = act(form, "set applytype change", "set bank 1", "f7 creditlimit");
        assertTrue(out.contains("rows=[100:L100, 107:L107]"), out);
        out = act(form, "set applytype adjust", "set bank 1", "f7 creditlimit", "return creditlimit 100");
        assertTrue(out.contains("rows=[100:L100, 105:F105]"), out);
        assertEquals(2, rows(form, "entry_org"));
        assertEquals(set(1L, 2L), ids(form, "o_org", 0));
        assertEquals("1000", value(form, "o_totalamt", 0));
        assertEquals(set(1L), ids(form, "o_org", 1));
        assertEquals("800", value(form, "o_singleamt", 1));
        act(form, "set isframework true");
        assertEquals(true, value(form, "isgrouplimit", 0));
    }

    /**
     * Adjusting limit 101 from organisation 2 gives one row for org 2, whose total and old single
     * amount are both 500.
     */
    @Test
    public void adjustStandaloneRow() {
        FormRuntime form = apply(2L);
        act(form, "set applytype adjust", "set bank 1", "f7 creditlimit", "return creditlimit 101");
        assertEquals(1, rows(form, "entry_org"));
        assertEquals(set(2L), ids(form, "o_org", 0));
        assertEquals("500", value(form, "o_totalamt", 0));
        assertEquals("500", value(form, "o_oldsingleamt", 0));
    }

    /**
     * Picking orgs 2 and 3 on the parent row opens a multi-select org list and creates two
     * children numbered 1.1 and 1.2, each with a single amount equal to the header total 1000.
     */
    @Test
    public void orgShareEntry() {
        FormRuntime form = apply(1L);
        String out = act(form, "set totalamt 1000", "set isgrouplimit true", "select entry_org 0", "click o_orgtext");
        assertTrue(out.contains("show form bos_listf7 bill=bos_org multi filters=[enable = 1]"), out);
        act(form, "return o_orgtext 2 3");
        assertEquals(3, rows(form, "entry_org"));
        assertEquals(set("OrgA", "OrgB"), set((Object[]) ((String) value(form, "o_orgtext", 0)).split(",")));
        assertEquals(set(2L, 3L), ids(form, "o_org", 0));
        assertEquals(Arrays.asList("1", "1.1", "1.2"), Arrays.asList(value(form, "ordernumorg", 0), value(form, "ordernumorg", 1), value(form, "ordernumorg", 2)));
        assertEquals("1000", value(form, "o_singleamt", 1));
        assertEquals("1000", value(form, "o_singleamt", 2));
        // The picker on child row 1 excludes org 3, which the sibling holds, and a single amount
        // of 1500 above the total falls back to 1000.
        out = act(form, "select entry_org 1", "click o_orgtext", "set o_singleamt 1500 1");
        assertTrue(out.contains("bill=bos_org filters=[enable = 1 and (id not in (3))]"), out);
        assertEquals("1000", value(form, "o_singleamt", 1));
        // Clearing the parent's orgs while children exist is refused, and the parent keeps both.
        out = act(form, "set o_orgtext null 0");
        assertTrue(out.contains("tip: 请先删除子行，再删除父行。"), out);
        assertEquals(set(2L, 3L), ids(form, "o_org", 0));
        assertTrue(((String) value(form, "o_orgtext", 0)).contains(","));
        // insertrow on a child adds a fourth row whose pid is the parent's key, numbered 1.3.
        act(form, "select entry_org 1", "item insertrow");
        assertEquals(4, rows(form, "entry_org"));
        assertEquals(form.getModel().getEntryRowEntity("entry_org", 0).getPkValue(), form.getModel().getEntryRowEntity("entry_org", 3).get("pid"));
        assertEquals("1.3", value(form, "ordernumorg", 3));
        // Deleting the child for org 3 also drops org 3 from the parent, leaving OrgA alone.
        act(form, "select entry_org 2", "item delrow");
        assertEquals(set(2L), ids(form, "o_org", 0));
        assertEquals("OrgA", value(form, "o_orgtext", 0));
        act(form, "item newrow");
        // insertrow on a new row without an org gives a tip naming that row, whose 1-based number
        // equals the row count.
        out = act(form, "select entry_org " + (rows(form, "entry_org") - 1), "item insertrow");
        assertTrue(out.contains("tip: 请先选择第" + rows(form, "entry_org") + "行的资金组织。"), out);
        // With framework 105 the picker is limited to orgs 1, 2, 4 and 3, still excluding org 2,
        // which is already used.
        out = act(form, "set framework 105", "click o_orgtext");
        assertTrue(out.contains("(id not in (2)) and (id in (1, 2, 4, 3))"), out);
    }

    /**
     * Reselecting 2, 3 and 4 keeps the existing children and puts the new org 4 at row 1, shifting
     * OrgA and OrgB down to rows 2 and 3.
     */
    @Test
    public void downShareAndReselect() {
        FormRuntime form = groupWithTwoOrgs();
        // choosing again keeps the old children and puts the new one straight under the parent
        act(form, "select entry_org 0", "click o_orgtext", "return o_orgtext 2 3 4");
        assertEquals(4, rows(form, "entry_org"));
        assertEquals(set(4L), ids(form, "o_org", 1));
        assertEquals("OrgC", value(form, "o_orgtext", 1));
        assertEquals("1000", value(form, "o_singleamt", 1));
        assertEquals(set(2L), ids(form, "o_org", 2));
        assertEquals(set(3L), ids(form, "o_org", 3));
        assertEquals("1.3", value(form, "ordernumorg", 3));
        // Under downshare the same choice instead gives flat rows, one per org, with pid 0 and
        // total 1000, and inserting a detail row is refused.
        act(form, "set orgsharetype downshare", "select entry_org 0", "click o_orgtext", "return o_orgtext 2 3");
        assertEquals(2, rows(form, "entry_org"));
        assertEquals(set(2L), ids(form, "o_org", 0));
        assertEquals(set(3L), ids(form, "o_org", 1));
        assertEquals(0L, form.getModel().getEntryRowEntity("entry_org", 1).getLong("pid"));
        assertEquals("1000", value(form, "o_totalamt", 1));
        String out = act(form, "item insertrow");
        assertTrue(out.contains("tip: 组织共享方式为向下共享，不能插入明细！"), out);
    }

    /**
     * The credit type share entry needs a credit type first, and the org entry refuses new rows on
     * a non-group bill. Picking types 2 and 3 on the type tab gives children numbered up to 1.2,
     * with single amount 1000. A larger single amount falls back, clearing the parent text is
     * refused, and deleting a child removes its type from the parent. With framework 105 the
     * picker offers the framework's types 1, 2 and 4, minus type 2, which is already used.
     */
    @Test
    public void creditTypeShareEntry() {
        FormRuntime form = apply(1L);
        String out = act(form, "set totalamt 1000", "click t_credittypetext");
        assertTrue(out.contains("tip: 请先选择授信类别！"), out);
        out = act(form, "set credittype 1", "item newrow");
        assertTrue(out.contains("tip: 非集团授信不能操作组织共享分录！"), out);
        act(form, "tab tabentry_type", "item newrow", "select entry_type 0", "click t_credittypetext", "return t_credittypetext 2 3");
        assertEquals(3, rows(form, "entry_type"));
        assertEquals(set(2L, 3L), ids(form, "t_credittype", 0));
        assertEquals("1.2", value(form, "ordernumtype", 2));
        assertEquals("1000", value(form, "t_singleamt", 2));
        act(form, "select entry_type 1", "set t_singleamt 2000 1");
        assertEquals("1000", value(form, "t_singleamt", 1));
        out = act(form, "set t_credittypetext null 0");
        assertTrue(out.contains("tip: 请先删除子行，再删除父行。"), out);
        act(form, "select entry_type 2", "item delrow");
        assertEquals(1, rows(form, "entry_type"));
        assertEquals(set(2L), ids(form, "t_credittype", 0));
        out = act(form, "set framework 105", "item newrow", "click t_credittypetext");
        assertTrue(out.contains("bill=cfm_credittype multi filters=[enable = 1 and (id in (1, 2, 4)) and (enable = 1 and (id not in (2)))]"), out);
    }

    /**
     * Turning the group flag off asks KEY_CHANGEISGROUP: No keeps the flag and the three org rows,
     * Yes resets to one row for org 1. Changing the credit type while type rows exist asks as
     * well, and only Yes replaces them with one row for type 4.
     */
    @Test
    public void switchesAskToConfirm() {
        FormRuntime form = groupWithTwoOrgs();
        String out = act(form, "set isgrouplimit false");
        assertTrue(out.contains("confirm KEY_CHANGEISGROUP"), out);
        out = act(form, "confirm no");
        assertEquals(true, value(form, "isgrouplimit", 0));
        assertFalse(out.contains("confirm"), out);
        assertEquals(3, rows(form, "entry_org"));
        act(form, "set isgrouplimit false", "confirm yes");
        assertEquals(false, value(form, "isgrouplimit", 0));
        assertEquals(1, rows(form, "entry_org"));
        assertEquals(set(1L), ids(form, "o_org", 0));
        act(form, "set credittype 1", "tab tabentry_type", "item newrow", "click t_credittypetext", "return t_credittypetext 2 3");
        // Both commands share one act, so the returned records include the confirm request.
        out = act(form, "set credittype 4", "confirm no");
        assertTrue(out.contains("confirm KEY_CHANGECREDITtYPE"), out);
        assertEquals(1L, value(form, "credittype", 0));
        assertEquals(3, rows(form, "entry_type"));
        act(form, "set credittype 4", "confirm yes");
        assertEquals(1, rows(form, "entry_type"));
        assertEquals(set(4L), ids(form, "t_credittype", 0));
    }

    @Test
    public void headerTotalPushedAndCut() {
        FormRuntime form = groupWithTwoOrgs();
        act(form, "set credittype 2");
        form.doOperation("new_entry_mult");
        act(form, "set m_totalamt 500 0", "set totalamt 800");
        assertEquals("800", value(form, "o_totalamt", 0));
        assertEquals("800", value(form, "o_singleamt", 1));
        assertEquals("800", value(form, "t_totalamt", 0));
        assertEquals("500", value(form, "m_totalamt", 0));
        act(form, "set totalamt 2000");
        assertEquals("800", value(form, "o_totalamt", 0));
        assertEquals("2000", value(form, "t_totalamt", 0));
        act(form, "select entry_org 0", "set o_totalamt 3000 0", "set m_totalamt 5000 0");
        assertEquals("2000", value(form, "o_totalamt", 0));
        assertEquals("2000", value(form, "m_totalamt", 0));
    }

    /**
     * Opening with limitid 100 starts a change bill that copies contract, total 1000 and all three
     * entries from that limit and disables the header fields tied to it. Clearing the credit limit
     * resets total, credit type, group flag and entries. A second bill checks that join relabels
     * totalamt and org, while renewal shows the same captions as the change bill.
     */
    @Test
    public void changeFromCreditLimit() {
        FormRuntime form = apply(1L, "limitid", 100L);
        assertEquals("change", value(form, "applytype", 0));
        assertEquals("HT100", value(form, "contractno", 0));
        assertEquals("1000", value(form, "totalamt", 0));
        assertEquals(3, rows(form, "entry_org"));
        assertEquals(Arrays.asList("1", "1.1", "1.2"), Arrays.asList(value(form, "ordernumorg", 0), value(form, "ordernumorg", 1), value(form, "ordernumorg", 2)));
        assertEquals("600", value(form, "o_singleamt", 2));
        assertEquals(set(3L), ids(form, "t_credittype", 2));
        assertEquals("500", value(form, "t_singleamt", 2));
        assertEquals(set(2L), ids(form, "m_credittype", 0));
        assertEquals("300", value(form, "m_totalamt", 0));
        String enable = line(form, "enable:");
        assertTrue(enable.contains("applytype=false, org=false, banktype=false, bank=false, currency=false, creditlimit=false"), enable);
        assertEquals("captions: {totalamt=\u603b\u6388\u4fe1\u989d\u5ea6, org=\u6388\u4fe1\u4e3b\u4f53}", line(form, "captions"));
        act(form, "set creditlimit null");
        assertEquals("0", value(form, "totalamt", 0));
        assertNull(form.getModel().getValue("credittype"));
        assertEquals(false, value(form, "isgrouplimit", 0));
        assertEquals(0, rows(form, "entry_org") + rows(form, "entry_type") + rows(form, "entry_mult"));
        FormRuntime other = apply(1L);
        act(other, "set applytype join");
        assertEquals("captions: {totalamt=申请额度, org=申请组织}", line(other, "captions"));
        act(other, "set applytype renewal");
        assertEquals("captions: {totalamt=\u603b\u6388\u4fe1\u989d\u5ea6, org=\u6388\u4fe1\u4e3b\u4f53}", line(other, "captions"));
    }

    /**
     * Track-down from the list opens the credit limit or group framework linked to the selected
     * application, in view mode on a new tab, or shows a tip for row 303, which has no link.
     */
    @Test
    public void listTrackDown() {
        load("apply-data.json", 1L, 1L);
        FormRuntime list = open("creditm_apply_list", null);
        // Each pair holds a list row key and the record expected for it.
        String[][] cases = {{"300", "show form cfm_creditlimit pk=107 status=VIEW MainNewTabPage"},
                {"301", "show form creditm_limit_framework pk=105 status=VIEW MainNewTabPage"},
                {"302", "show form cfm_creditlimit pk=100 status=VIEW MainNewTabPage"},
                {"303", "tip: 暂无关联的授信额度单或集团授信框架单。"}};
        for (String[] c : cases) {
            list.selectListRows(c[0]);
            list.doOperation("tracdown");
            String out = records(list);
            assertTrue(out.contains(c[1]), out);
        }
    }
}
