// Stand-in for the treasury base library's credit institution kind: the entity a limit's bank field points to.
package kd.tmc.fbp.common.enums;

/**
 * The value is the entity the credit limit's bank field points to (internal org, financial
 * institution, business partner).
 */
public enum CreditFinTypeEnum {
    ORG("bos_org"),
    FINORG("bd_finorginfo"),
    BIZPARTNER("bd_bizpartner");

    private final String value;

    CreditFinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
