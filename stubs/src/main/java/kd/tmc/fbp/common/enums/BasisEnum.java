// Stand-in for the treasury base library's interest day-count basis; only Actual/365 is used.
package kd.tmc.fbp.common.enums;

public enum BasisEnum {
    Actual_365("actual_365");

    private final String value;

    BasisEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * The basis with this value, or null when none has it.
     */
    public static BasisEnum getEnum(String value) {
        for (BasisEnum basis : values()) {
            if (basis.value.equals(value)) {
                return basis;
            }
        }
        return null;
    }
}
