// Stand-in for the treasury base library's creditor type of a loan: the values of a loan's creditortype.
package kd.tmc.fbp.common.enums;

/**
 * The combo values a loan bill's creditortype field holds.
 */
public enum CreditorTypeEnum {
    BANK("bank"),
    FINORG("finorg"),
    SETTLECENTER("settlecenter"),
    INNERUNIT("innerunit"),
    CUSTOM("custom");

    private final String value;

    CreditorTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
