/*
 * Organization share modes. The limit filters and the availability check compare a stored value
 * only with DOWNSHARE, so any other value gets direct organization matching.
 */
package kd.tmc.creditm.common.enums;

/**
 * 组织共享方式。
 */
public enum OrgShareTypeEnum {
    /** 向下共享，所选组织及其下级组织共用额度 */
    DOWNSHARE("downshare"),
    /** 指定共享，仅所选组织使用额度 */
    APPOINTSHARE("appointshare");

    private final String value;

    OrgShareTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
