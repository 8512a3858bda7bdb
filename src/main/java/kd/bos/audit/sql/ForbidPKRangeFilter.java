package kd.bos.audit.sql;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ConfigurationUtil;

/**
 * Audit rule: a query filters on a range of primary keys (&lt;, &gt;, &lt;=, &gt;=), which relies
 * on how keys happen to be generated.
 */
public final class ForbidPKRangeFilter {

    private static final Log log = LogFactory.getLog(ForbidPKRangeFilter.class);

    private ForbidPKRangeFilter() {
    }

    /** audit.sql.forbid.pkrange.filter, default false. */
    public static boolean isEnable() {
        return ConfigurationUtil.getBoolean("audit.sql.forbid.pkrange.filter", false);
    }

    /** Reports the SQL; true means the query is reported and needs no further audit. */
    public static boolean audit(String sql) {
        log.warn("SQL audit: range filter on the primary key: " + sql);
        return true;
    }
}
