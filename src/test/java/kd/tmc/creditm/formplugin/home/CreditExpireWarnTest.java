/*
 * Checks the expiry warning card. openWarn loads fixed data for a current org, adds seven limits
 * whose end dates are computed from today, and opens the form, which lists expiring limits for a
 * chosen range. Tests pick a range, refresh, and compare the sorted limit numbers in the entry.
 * They also check the inputs required for the day and custom ranges. The assertions only test
 * limits whose place in a range does not depend on the run date.
 */
package kd.tmc.creditm.formplugin.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.DataStore;
import kd.bos.runner.FormRuntime;
import kd.tmc.creditm.formplugin.FormTestBase;

public class CreditExpireWarnTest extends FormTestBase {

    /**
     * Returns now shifted by amount units of a Calendar field; an amount of 0 gives the current
     * moment.
     */
    private static Date today(int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.add(field, amount);
        return c.getTime();
    }

    /**
     * Builds one limit record as JSON: the number is L plus the id, and the end date is written as
     * a day without a time.
     */
    private static String limit(long id, String status, long org, boolean closed, Date end) {
        return String.format("{\"id\": %d, \"number\": \"L%d\", \"status\": \"%s\", \"org\": %d, \"currency\": 1,"
                + " \"isclose\": %b, \"enddate\": \"%s\"}", id, id, status, org, closed,
                new SimpleDateFormat("yyyy-MM-dd").format(end));
    }

    /** Limits ending today (and 10 days on, in next month, next week); the last three never show. */
    private static FormRuntime openWarn(long orgId) {
        load("home-expire.json", 1L, orgId);
        // Gives the 3rd of next month. Adding a month handles the year rollover, since December
        // moves to January, and day 3 exists in every month.
        Calendar nextMonth = Calendar.getInstance();
        nextMonth.add(Calendar.MONTH, 1);
        nextMonth.set(Calendar.DAY_OF_MONTH, 3);
        // Limits 200 to 203 are audited, open and in org 2, ending today, in 10 days, next month
        // and next Tuesday. 204 is not audited, 205 is closed, and 206 belongs to org 5.
        DataStore.loadJson("{\"cfm_creditlimit\": ["
                + limit(200, "C", 2, false, today(Calendar.DAY_OF_MONTH, 0)) + ","
                + limit(201, "C", 2, false, today(Calendar.DAY_OF_MONTH, 10)) + ","
                + limit(202, "C", 2, false, nextMonth.getTime()) + ","
                + limit(203, "C", 2, false, nextTuesday()) + ","
                + limit(204, "A", 2, false, today(Calendar.DAY_OF_MONTH, 0)) + ","
                + limit(205, "C", 2, true, today(Calendar.DAY_OF_MONTH, 0)) + ","
                + limit(206, "C", 5, false, today(Calendar.DAY_OF_MONTH, 0)) + "]}");
        return open("creditm_expirewarn", null);
    }

    private static Date nextTuesday() {
        Calendar c = Calendar.getInstance();
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so adding 5 and taking mod 7 gives Monday
        // 0 through Sunday 6.
        int back = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7; // days since Monday
        // Moving 7 - back days lands on next Monday, and one more day reaches Tuesday. From a
        // Wednesday, back is 2 and the shift is 6 days; from a Sunday, back is 6 and the shift is
        // 2.
        c.add(Calendar.DAY_OF_MONTH, 7 - back + 1);
        return c.getTime();
    }

    private static List<String> numbers(FormRuntime form) {
        // Sorted, so the assertions do not depend on entry order.
        return form.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("number"))
                .sorted().collect(Collectors.toList());
    }

    private static void refresh(FormRuntime form, String range) {
        form.setValue("expireday", range, -1);
        form.click("refresh_btn");
    }

    @Test
    public void openListsThisMonthAndLinkOpensLimit() {
        FormRuntime form = openWarn(2L);
        List<String> rows = numbers(form);
        assertTrue(rows.contains("L200") && !rows.contains("L202"), rows.toString());
        assertTrue(!rows.contains("L204") && !rows.contains("L205") && !rows.contains("L206"), rows.toString());
        // The link row is found in the unsorted entry order, because that is the index hyperLink
        // takes.
        int row = form.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("number"))
                .collect(Collectors.toList()).indexOf("L200");
        form.hyperLink("number", row);
        assertTrue(records(form).contains("show form cfm_creditlimit pk=200 status=VIEW MainNewTabPage"));
    }

    @Test
    public void rangesFromToday() {
        // Org 5 is the current org here and lacks permission, so refresh lists nothing and reports
        // no success.
        FormRuntime denied = openWarn(5L);
        refresh(denied, "thismonth");
        assertEquals(0, denied.getModel().getEntryRowCount("entryentity"), "no permission in the current org");
        assertTrue(!records(denied).contains("success"), records(denied));
        FormRuntime form = openWarn(2L);
        refresh(form, "nextweek");
        assertTrue(records(form).contains("success: 刷新成功"));
        assertTrue(numbers(form).contains("L203") && !numbers(form).contains("L200"), numbers(form).toString());
        refresh(form, "nextmonth");
        assertTrue(numbers(form).contains("L202") && !numbers(form).contains("L200"), numbers(form).toString());
        refresh(form, "thisweek");
        assertTrue(numbers(form).contains("L200") && !numbers(form).contains("L203"), numbers(form).toString());
        // A 10-day lead reaches from today to L201's end date.
        form.setValue("day", 10, -1);
        refresh(form, "customday");
        assertTrue(numbers(form).containsAll(java.util.Arrays.asList("L200", "L201")), numbers(form).toString());
        // A range starting tomorrow leaves out L200, which ends today.
        form.setValue("custexpirestartdate", today(Calendar.DAY_OF_MONTH, 1), -1);
        form.setValue("custexpireenddate", today(Calendar.DAY_OF_MONTH, 10), -1);
        refresh(form, "customrange");
        assertTrue(numbers(form).contains("L201") && !numbers(form).contains("L200"), numbers(form).toString());
    }

    @Test
    public void refreshChecksItsConditions() {
        FormRuntime form = openWarn(2L);
        // The custom day range makes the day field required.
        form.setValue("expireday", "customday", -1);
        assertTrue(form.print().contains("must-input: {day=true}"));
        // 366 is refused, while 365, the upper bound, passes.
        form.setValue("day", 366, -1);
        form.click("refresh_btn");
        assertTrue(records(form).contains("tip: 提前预警天数必填且为小于等于365正整数"));
        form.setValue("day", 365, -1);
        form.click("refresh_btn");
        assertTrue(records(form).contains("success: 刷新成功"));

        // The custom range drops the day requirement, and a refresh with no end date is refused.
        refresh(form, "customrange");
        assertTrue(form.print().contains("must-input: {day=false}"));
        assertTrue(records(form).contains("tip: 截止日期必填"));
        // An end date before the start date is refused.
        form.setValue("custexpireenddate", today(Calendar.DAY_OF_MONTH, 1), -1);
        form.setValue("custexpirestartdate", today(Calendar.DAY_OF_MONTH, 2), -1);
        form.click("refresh_btn");
        assertTrue(records(form).contains("tip: 起始日期不能大于截止日期"));
    }
}
