package kd.bos.orm.query.multi;

import kd.bos.util.ConfigurationUtil;

/**
 * Settings of the SQL a SingleQuery runs, read on every call so that they follow changes.
 */
public final class QueryConfig {

    private QueryConfig() {
    }

    /**
     * True (the default, {@code orm.query.onenotequalsone}) to skip the database when the WHERE
     * clause is AND-joined and holds the always-false {@code 1!=1}.
     */
    public static boolean isOneNotEqualsOneEnable() {
        return ConfigurationUtil.getBoolean("orm.query.onenotequalsone", true);
    }

    /** True to put the parallel hint into every query ({@code orm.query.parallel}, off by default). */
    public static boolean isParallelAlwaysEnable() {
        return ConfigurationUtil.getBoolean("orm.query.parallel", false);
    }

    /** The hint written right after SELECT ({@code orm.query.parallel.hint}). */
    public static String getParallelHint() {
        return ConfigurationUtil.getString("orm.query.parallel.hint", "/*+ PARALLEL */");
    }
}
