/*
 * Guarantee-method constants. getValue gives each one's string code, and no lookup from a code
 * back to a constant is provided.
 */
package kd.tmc.creditm.common.enums;

/**
 * 担保方式，担保方式字段以逗号拼接多个值。
 */
public enum GuaranteeWayEnum {
    /** 保证 */
    ENSURE("ensure"),
    /** 抵押 */
    MORTGAGE("mortgage"),
    /** 质押 */
    PLEDGE("pledge");

    private final String value;

    GuaranteeWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
