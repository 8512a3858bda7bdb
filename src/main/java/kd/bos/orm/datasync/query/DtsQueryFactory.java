package kd.bos.orm.datasync.query;

import kd.bos.bundle.BosRes;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.FullTextQuery;

/**
 * Gives the search query over an entity's synced data. No sync server is bound in this program:
 * it is reached only when data sync is configured for the entity, and then fails clearly.
 */
public final class DtsQueryFactory {

    private DtsQueryFactory() {
    }

    public static FullTextQuery getFullTextQuery(String entityName) {
        throw new KDException(BosErrorCode.bOS, BosRes.get("bos-ormengine", "DtsQueryFactory_0",
                "No data sync search service is available for {0}.", entityName));
    }
}
