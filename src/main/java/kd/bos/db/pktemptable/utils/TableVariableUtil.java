package kd.bos.db.pktemptable.utils;

import kd.bos.db.DBType;

/**
 * Table variables (a whole IN list bound as one table-valued parameter). This DB layer runs on
 * PostgreSQL, which has none, and binds no table-valued parameters, so large IN lists go to
 * temp tables instead.
 */
public final class TableVariableUtil {

    private TableVariableUtil() {
    }

    public static boolean allowUseTableVariable(DBType dbType) {
        return false;
    }

    public static boolean allowSetTableVariableParams(DBType dbType) {
        return false;
    }

    public static boolean isDMDbType(DBType dbType) {
        return dbType == DBType.DM;
    }
}
