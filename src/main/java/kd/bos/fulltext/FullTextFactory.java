package kd.bos.fulltext;

import kd.bos.bundle.BosRes;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;

/**
 * Entry to the full-text services. No search service is bound in this program: the custom-sync
 * query is configured per entity by fulltext.custsync.&lt;entity&gt; (default false) and fails
 * when it would have to search.
 */
public final class FullTextFactory {

    /** Full-text search of entities synced by a custom sync project. */
    public static class CustSyncQuery {

        public boolean isConfigFullText(String entityName) {
            return ConfigurationUtil.getBoolean("fulltext.custsync." + entityName, false);
        }

        public String[] query(String entityName, FTFilter filter) {
            throw new KDException(BosErrorCode.bOS, BosRes.get("bos-ormengine", "FullTextFactory_0",
                    "No full-text search service is available to search {0}: {1}", entityName, filter));
        }
    }

    private static final CustSyncQuery CUST_SYNC_QUERY = new CustSyncQuery();

    private FullTextFactory() {
    }

    public static CustSyncQuery getFullTextCustSyncQuery() {
        return CUST_SYNC_QUERY;
    }
}
