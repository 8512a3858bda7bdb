package kd.bos.orm.impl;

import kd.bos.util.ConfigurationUtil;

/**
 * The optimisation switches of a query that spans several SQL statements (one per database):
 * which nodes of the query tree may restrict the others before they are read, and how many rows
 * a node may read ahead for that. Defaults come from the settings named below.
 */
public class ORMOptimization {

    /** A node whose filter is on its own primary key is read first ({@code orm.opt.role.pk}). */
    private final boolean roleOnPK = ConfigurationUtil.getBoolean("orm.opt.role.pk", true);

    /**
     * Nodes with their own filters are read first and restrict their parents by key
     * ({@code orm.opt.role.cost}).
     */
    private final boolean roleOnCost = ConfigurationUtil.getBoolean("orm.opt.role.cost", true);

    /** Rows read ahead from a node to restrict its parent ({@code orm.opt.role.cost.threshold}). */
    private final int roleOnCostThreshold = ConfigurationUtil.getInteger("orm.opt.role.cost.threshold", 1000);

    /**
     * Rows read ahead from a parent to restrict its children ({@code orm.opt.role.down.threshold}).
     */
    private final int rootForcePushDownCostThreshold = ConfigurationUtil.getInteger("orm.opt.role.down.threshold",
            5000);

    /** A child that adds nothing to the result is dropped instead of joined ({@code orm.opt.reducejoin}). */
    private final boolean reduceUnnessesaryJoin = ConfigurationUtil.getBoolean("orm.opt.reducejoin", true);

    public boolean isRoleOnPK() {
        return roleOnPK;
    }

    public boolean isRoleOnCost() {
        return roleOnCost;
    }

    public int getRoleOnCostThreshold() {
        return roleOnCostThreshold;
    }

    public int getRootForcePushDownCostThreshold() {
        return rootForcePushDownCostThreshold;
    }

    public boolean isReduceUnnessesaryJoin() {
        return reduceUnnessesaryJoin;
    }
}
