/*
 * Credit application types, with static predicates that test a raw string code against one or more
 * constants, so callers can branch without converting to the enum. The combined checks are built
 * from the single ones: isAddChangeRenewal is isAddChange or isRenewal.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信申请类型。
 */
public enum CreditmApplyTypeEnum {
    /** 新增授信 */
    ADD("add"),
    /** 授信变更 */
    CHANGE("change"),
    /** 入围：在已有授信上加入用信组织 */
    JOIN("join"),
    /** 调改：调整已有授信的明细额度 */
    ADJUST("adjust"),
    /** 续期 */
    RENEWAL("renewal");

    private final String value;

    CreditmApplyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Each predicate calls equals on the constant's code, so null or an unknown code yields false
     * rather than an exception.
     */
    public static boolean isAdd(String value) {
        return ADD.value.equals(value);
    }

    public static boolean isChange(String value) {
        return CHANGE.value.equals(value);
    }

    public static boolean isJoin(String value) {
        return JOIN.value.equals(value);
    }

    public static boolean isAdjust(String value) {
        return ADJUST.value.equals(value);
    }

    public static boolean isRenewal(String value) {
        return RENEWAL.value.equals(value);
    }

    /**
     * 新增或变更：这两类申请自行确定额度结构，明细额度受表头总额控制。
     */
    public static boolean isAddChange(String value) {
        return isAdd(value) || isChange(value);
    }

    /**
     * 新增、变更或续期。
     */
    public static boolean isAddChangeRenewal(String value) {
        return isAddChange(value) || isRenewal(value);
    }
}
