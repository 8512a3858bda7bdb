package kd.bos.orm.query.cache;

/**
 * Settings of one lazy hash-join query: how many rows are read ahead to decide on the join.
 */
public class QueryHashJoinDataSetContext {

    private final int roleOnCostThreshold;

    public QueryHashJoinDataSetContext(int roleOnCostThreshold) {
        this.roleOnCostThreshold = roleOnCostThreshold;
    }

    public int getRoleOnCostThreshold() {
        return roleOnCostThreshold;
    }
}
