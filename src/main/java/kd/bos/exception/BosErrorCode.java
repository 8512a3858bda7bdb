/*
 * Shared ErrorCode constants that KDException formats into its message; each {0} in a template is
 * filled from the args passed with the code.
 */
package kd.bos.exception;

/**
 * Platform error codes.
 */
public final class BosErrorCode {

    private BosErrorCode() {
    }

    public static final ErrorCode bOS = new ErrorCode("bos.bos", "{0}");

    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: {0}");

    public static final ErrorCode tableNotDefined = new ErrorCode("bos.tableNotDefined", "{0}");

    public static final ErrorCode filterSqlBuilder = new ErrorCode("bos.filterSqlBuilder", "Filter SQL build error");
}
