// Stand-in for the treasury base library's term helper: days in a year under a day-count basis.
package kd.tmc.fbp.common.helper;

import java.util.Date;

import kd.tmc.fbp.common.enums.BasisEnum;

public class TermHelper {

    private TermHelper() {
    }

    /**
     * Days of the year for the basis. The only basis here is Actual/365, which is 365 whatever the dates.
     */
    public static int getBasis_YearDay(Date startDate, Date endDate, BasisEnum basis) {
        return 365;
    }
}
