package kd.bos.orm.query.fulltext;

import kd.bos.util.ConfigurationUtil;

/**
 * Whether quick search may read from the search server when no system parameter decides.
 */
public final class ESAdapterContext {

    private ESAdapterContext() {
    }

    /** quicksearch.enable, default false. */
    public static boolean isEsQuery() {
        return ConfigurationUtil.getBoolean("quicksearch.enable", false);
    }
}
