package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.PeekingDataSet;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * One SQL statement of a query that spans several (a SingleQuery), placed under the query whose
 * rows its rows join to, with the state the optimiser keeps while it reads the tree.
 */
public class QueryTreeNode {

    private SingleQuery query;
    private QueryTreeNode parent;
    private final List<QueryTreeNode> children = new ArrayList<>(2);
    /** The query had a filter of its own when the tree was built. */
    private final boolean withOriginFilter;

    private PeekingDataSet peekingDataSet;
    private boolean pkRoleOn;
    private boolean costRoleOn;
    private boolean lazyQuery;
    private boolean beenPushed;
    private boolean pushUp;

    private QueryTreeNode(SingleQuery query) {
        this.query = query;
        this.withOriginFilter = query.withWhereFilter();
    }

    /**
     * The tree of the queries, queries[0] at the root. Each other query goes under the query whose
     * object path is the longest one its own path starts with.
     */
    public static QueryTreeNode create(SingleQuery[] queries) {
        List<QueryTreeNode> nodes = new ArrayList<>(queries.length);
        for (SingleQuery q : queries) {
            nodes.add(new QueryTreeNode(q));
        }
        QueryTreeNode root = nodes.get(0);
        for (QueryTreeNode node : nodes.subList(1, nodes.size())) {
            String path = node.query.getFullObjName().toLowerCase();
            QueryTreeNode parent = root;
            int best = -1;
            for (QueryTreeNode candidate : nodes) {
                String p = candidate.query.getFullObjName().toLowerCase();
                if (candidate != node && path.startsWith(p + ".") && p.length() > best) {
                    parent = candidate;
                    best = p.length();
                }
            }
            node.parent = parent;
            parent.children.add(node);
        }
        return root;
    }

    /** Calls visitor.visit(this) only; the visitor walks the children itself. */
    public void accept(QueryTreeNodeVisitor visitor) {
        visitor.visit(this);
    }

    public SingleQuery getQuery() {
        return query;
    }

    public void setQuery(SingleQuery query) {
        this.query = query;
    }

    public QueryTreeNode getParent() {
        return parent;
    }

    /** The live list of children. */
    public List<QueryTreeNode> getChildren() {
        return children;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }

    /** Detaches this node (with its subtree) from its parent. */
    public void removeFromParentIncludeField() {
        if (parent != null) {
            parent.children.remove(this);
            parent = null;
        }
    }

    public void setPkRoleOn(boolean pkRoleOn) {
        this.pkRoleOn = pkRoleOn;
    }

    public void setCostRoleOn(boolean costRoleOn) {
        this.costRoleOn = costRoleOn;
    }

    public boolean isCostRoleOn() {
        return costRoleOn;
    }

    /**
     * The root may be read first and restrict the others when its filter is on its primary key,
     * or when no child restricts it.
     */
    public boolean canRoleOnCostIfRoot() {
        if (parent != null) {
            return false;
        }
        if (pkRoleOn) {
            return true;
        }
        for (QueryTreeNode child : children) {
            if (child.restricts()) {
                return false;
            }
        }
        return true;
    }

    public PeekingDataSet getPeekingDataSet() {
        return peekingDataSet;
    }

    public void setPeekingDataSet(PeekingDataSet peekingDataSet) {
        this.peekingDataSet = peekingDataSet;
    }

    /** The node's rows come from a DataSet driven by another node's rows. */
    public boolean isLazyQuery() {
        return lazyQuery;
    }

    public void setLazyQuery() {
        this.lazyQuery = true;
    }

    /** Another node's keys were added to this node's filter. */
    public boolean isBeenPushed() {
        return beenPushed;
    }

    public void setBeenPushed() {
        this.beenPushed = true;
    }

    /** This node's keys restrict its parent. */
    public void setPushUp() {
        this.pushUp = true;
    }

    public boolean isWithOriginFilter() {
        return withOriginFilter;
    }

    /** The node's rows must match rows of its query or subtree: an inner join on its parent. */
    public boolean isWithInnerJoin() {
        if (query.isInnerJoin()) {
            return true;
        }
        for (QueryTreeNode child : children) {
            if (child.restricts()) {
                return true;
            }
        }
        return false;
    }

    private boolean restricts() {
        return withOriginFilter || isWithInnerJoin();
    }

    /**
     * True for the root when its own paging gives the right rows: it has a TOP, its SQL orders by
     * every order field, and every child that restricts it has already restricted its filter by key.
     */
    boolean isRootWithTop() {
        if (parent != null || query.getTop() < 0
                || query.getOrderInfoList().size() < query.getAllOrderByList().size()) {
            return false;
        }
        return allRestrictingChildrenPushedUp();
    }

    boolean allRestrictingChildrenPushedUp() {
        for (QueryTreeNode child : children) {
            if (child.restricts() && !child.pushUp) {
                return false;
            }
        }
        return true;
    }

    /** Reads the node's rows, the first peekingSize of them ahead; the root with its paging when it may. */
    public PeekingDataSet queryPeeking(String algoKey, int peekingSize) {
        if (isRootWithTop()) {
            return query.queryPeekingWithTop(algoKey, peekingSize);
        }
        return query.queryPeeking(algoKey, peekingSize);
    }

    @Override
    public String toString() {
        return query.getFullObjName() + children;
    }
}
