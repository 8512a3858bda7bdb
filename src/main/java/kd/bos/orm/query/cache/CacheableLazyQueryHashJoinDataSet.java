package kd.bos.orm.query.cache;

import kd.bos.db.PeekingDataSet;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * Runs the query of one side of a lazy hash join, reading ahead the context's threshold of rows.
 * Results are not cached: each call runs the query.
 */
public final class CacheableLazyQueryHashJoinDataSet {

    private CacheableLazyQueryHashJoinDataSet() {
    }

    public static PeekingDataSet queryPeekingForHashJoin(SingleQuery query, QueryHashJoinDataSetContext ctx) {
        return query.queryPeeking(CacheableLazyQueryHashJoinDataSet.class.getSimpleName(), ctx.getRoleOnCostThreshold());
    }
}
