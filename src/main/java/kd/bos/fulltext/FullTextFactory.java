package kd.bos.fulltext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.BosRes;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;

/**
 * Entry to the full-text services. The search server's client is the {@link FullTextQuery} class
 * named by the setting fulltext.server (no-arg constructor); without it a search fails. The
 * custom-sync query is configured per entity by fulltext.custsync.&lt;entity&gt; (default false)
 * and searches through the same client.
 */
public final class FullTextFactory {

    /** Full-text search of entities synced by a custom sync project. */
    public static class CustSyncQuery {

        public boolean isConfigFullText(String entityName) {
            return ConfigurationUtil.getBoolean("fulltext.custsync." + entityName, false);
        }

        public String[] query(String entityName, FTFilter filter) {
            return getFullTextQuery().query(entityName, filter);
        }
    }

    private static final CustSyncQuery CUST_SYNC_QUERY = new CustSyncQuery();
    /** One client per class name. */
    private static final Map<String, FullTextQuery> queries = new ConcurrentHashMap<>();

    private FullTextFactory() {
    }

    public static CustSyncQuery getFullTextCustSyncQuery() {
        return CUST_SYNC_QUERY;
    }

    /** The client of the search server named by fulltext.server. */
    public static FullTextQuery getFullTextQuery() {
        String name = ConfigurationUtil.getString("fulltext.server", null);
        if (name == null) {
            throw new KDException(BosErrorCode.bOS, BosRes.get("bos-ormengine", "FullTextFactory_0",
                    "No full-text search service is available: set fulltext.server."));
        }
        return queries.computeIfAbsent(name, n -> {
            try {
                return (FullTextQuery) Class.forName(n).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException(e, BosErrorCode.bOS, BosRes.get("bos-ormengine", "FullTextFactory_1",
                        "Full-text search client {0} cannot be created.", n));
            }
        });
    }
}
