/*
 * Two operation codes, for creating or releasing an occupation; getValue yields the string that
 * the parameter value is compared with.
 */
package kd.tmc.creditm.common.enums;

/**
 * 打开用信登记时的操作类型（自定义参数 operateType）。
 */
public enum UseCreditOperateTypeEnum {
    /** 新增占用 */
    NEW("new"),
    /** 释放占用 */
    RELEASE("release");

    private final String value;

    UseCreditOperateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
