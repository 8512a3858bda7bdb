package kd.bos.bdsync;

import kd.bos.db.DBRoute;
import kd.bos.util.ConfigurationUtil;

/**
 * Base-data sync: tells whether an entity's base data is copied into another route's database,
 * so a query can join it there.
 */
public final class BDSyncFactory {

    /** Answers from the setting bdsync.&lt;entity&gt;, default false. */
    public static class BDSync {

        /** True when the entity's base data is available in the parent route's database. */
        public boolean isAvailable(String entityName, DBRoute parentRoute) {
            return entityName != null && parentRoute != null
                    && ConfigurationUtil.getBoolean("bdsync." + entityName, false);
        }
    }

    private static final BDSync BD_SYNC = new BDSync();

    private BDSyncFactory() {
    }

    public static BDSync getBDSync() {
        return BD_SYNC;
    }
}
