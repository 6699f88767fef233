// Stand-in for the treasury base library's date helpers: calendar arithmetic on java.util.Date.
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Weeks run Monday to Sunday; "max" dates end at 23:59:59.
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * Today at 00:00:00.
     */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    /**
     * The same day at 00:00:00 when isStart is true, else at 23:59:59.
     */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        if (isStart) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        } else {
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 0);
        }
        return cal.getTime();
    }

    public static Date getNextYear(Date date, int years) {
        return add(date, Calendar.YEAR, years);
    }

    public static Date getNextDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * Whole calendar days from start to end (end minus start); 0 when either is missing.
     */
    public static int getDiffDays(Date start, Date end) {
        if (start == null || end == null) {
            return 0;
        }
        long startMs = getDataFormat(start, true).getTime();
        long endMs = getDataFormat(end, true).getTime();
        return (int) Math.round((double) (endMs - startMs) / TimeUnit.DAYS.toMillis(1));
    }

    /**
     * Monday of the date's week at 00:00:00.
     */
    public static Date getFirstDayOfWeek(Date date) {
        Calendar cal = startOfDay(date);
        int back = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        cal.add(Calendar.DAY_OF_MONTH, -back);
        return cal.getTime();
    }

    /**
     * Sunday of the date's week at 23:59:59.
     */
    public static Date getMaxWeekDate(Date date) {
        Date monday = getFirstDayOfWeek(date);
        return getDataFormat(add(monday, Calendar.DAY_OF_MONTH, 6), false);
    }

    /**
     * Monday of the following week at 00:00:00.
     */
    public static Date getNextWeekMonday(Date date) {
        return add(getFirstDayOfWeek(date), Calendar.DAY_OF_MONTH, 7);
    }

    /**
     * The first day of the date's month at 00:00:00.
     */
    public static Date getFirstDayOfMonth(Date date) {
        Calendar cal = startOfDay(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /**
     * The last day of the date's month at 23:59:59.
     */
    public static Date getMaxMonthDate(Date date) {
        Calendar cal = startOfDay(date);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return getDataFormat(cal.getTime(), false);
    }

    /**
     * The first day of the following month at 00:00:00.
     */
    public static Date getFirstDateOfNextMonth(Date date) {
        return add(getFirstDayOfMonth(date), Calendar.MONTH, 1);
    }

    private static Calendar startOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(getDataFormat(date, true));
        return cal;
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(field, amount);
        return cal.getTime();
    }
}
