/*
 * Direction of a credit-use change, each constant exposing its string code through getValue.
 */
package kd.tmc.creditm.common.enums;

/**
 * 用信登记的变动类型。
 */
public enum UseCreditChangeTypeEnum {
    /** 占用 */
    LOCK("lock"),
    /** 释放 */
    RELEASE("release");

    private final String value;

    UseCreditChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
