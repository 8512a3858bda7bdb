package kd.bos.orm.datasync.query;

import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;

/**
 * Gives the search query over an entity's synced data: the search server's client
 * ({@link FullTextFactory#getFullTextQuery()}); each search names the entity.
 */
public final class DtsQueryFactory {

    private DtsQueryFactory() {
    }

    public static FullTextQuery getFullTextQuery(String entityName) {
        return FullTextFactory.getFullTextQuery();
    }
}
