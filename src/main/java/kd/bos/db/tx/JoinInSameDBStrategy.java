package kd.bos.db.tx;

/**
 * How queries on routes of one database may be joined in one SQL: not at all, preferring the
 * read-write database, or preferring a read-only one.
 */
public enum JoinInSameDBStrategy {
    no_join, join_rw_first, join_r_first
}
