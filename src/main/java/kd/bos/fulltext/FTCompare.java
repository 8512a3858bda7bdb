package kd.bos.fulltext;

/**
 * Comparison of a full-text condition.
 */
public enum FTCompare {
    LIKE, ISNULL, EQ
}
