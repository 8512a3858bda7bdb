package kd.bos.db.temptable.pk;

import java.sql.SQLException;

/**
 * Helpers for temp table failures.
 */
public final class PKTempTableUtil {

    /** SQLSTATE of a write attempted on a read-only connection or transaction. */
    private static final String READ_ONLY_STATE = "25006";

    private PKTempTableUtil() {
    }

    /** True when the error (or one of its causes) is a write refused by a read-only database. */
    public static boolean isReadOnlyException(RuntimeException e) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SQLException && READ_ONLY_STATE.equals(((SQLException) t).getSQLState())) {
                return true;
            }
        }
        return false;
    }
}
