package kd.bos.fulltext;

/**
 * Type of the values of a full-text condition.
 */
public enum FTDataType {
    STRING, LONG, FLOAT, DATE
}
