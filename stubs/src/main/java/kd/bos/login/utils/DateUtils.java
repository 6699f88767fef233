// Stand-in for the platform's date helper.
package kd.bos.login.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static Date addYears(Date date, int years) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }
}
