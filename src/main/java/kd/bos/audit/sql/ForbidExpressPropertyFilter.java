package kd.bos.audit.sql;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * Audit rule: a query filters on an expression (a function or arithmetic over a column), which
 * keeps the database from using an index on it.
 */
public final class ForbidExpressPropertyFilter {

    private static final Log log = LogFactory.getLog(ForbidExpressPropertyFilter.class);

    private ForbidExpressPropertyFilter() {
    }

    /** audit.sql.forbid.express.filter, default false. */
    public static boolean isEnable() {
        return ConfigurationUtil.getBoolean("audit.sql.forbid.express.filter", false);
    }

    /** Reports the SQL; true means the query is reported and needs no further audit. */
    public static boolean audit(String sql) {
        log.warn("SQL audit: filter on an expression: " + sql);
        return true;
    }
}
