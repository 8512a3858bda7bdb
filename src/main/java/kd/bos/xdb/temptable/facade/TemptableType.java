package kd.bos.xdb.temptable.facade;

/**
 * The column a temp table holds: long keys, string keys, or long strings.
 */
public enum TemptableType {
    PK_LONG, PK_STRING, BIG_STRING
}
