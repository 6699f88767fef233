// Stand-in for the treasury base library's shared constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public class Constants {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    private Constants() {
    }
}
