/*
 * Credit-nature constants, each carrying a lowercase string code that getValue returns.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信性质：循环授信可释放占用额度，限定额度不释放。
 */
public enum CreditPropEnum {
    /** 循环 */
    CIRCLE("circle"),
    /** 限定 */
    FIX("fix");

    private final String value;

    CreditPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
