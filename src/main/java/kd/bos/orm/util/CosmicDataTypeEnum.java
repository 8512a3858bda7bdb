package kd.bos.orm.util;

/**
 * Data kinds; ENTRY_OR_SUBENTRY is its own constant, distinct from ENTRY and SUBENTRY.
 */
public enum CosmicDataTypeEnum {

    /**
     * 分录
     */
    ENTRY,

    /**
     * 子分录
     */
    SUBENTRY,

    /**
     * 分录或子分录
     */
    ENTRY_OR_SUBENTRY,

    /**
     * 基础资料
     */
    BASE_DATA,

    /**
     * 多选基础资料
     */
    MULTIPLE_BASE_DATA,

    /**
     * 基本变量
     */
    BASIC,

    /**
     * 未知类型
     */
    UNKNOWN;

}
