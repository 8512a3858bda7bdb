package kd.bos.orm.query.optimize;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.PeekingDataSet;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.multi.MultiQueryBuilder;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * Runs the SQL statements of one query as a tree. Queries that can share their parent's database
 * are merged into its SQL; the others are read apart and hash-joined to their parent's rows. On
 * the way, nodes with selective filters are read first and restrict their neighbours by key
 * (QueryOptimizeMate): a small child restricts its parent ("push up"), a small parent its
 * children ("push down").
 */
public class QueryOptimizater {

    final ORMOptimization opt;
    final QContext allCtx;
    final int roleOnCostThreshold;
    private QueryTreeNode root;
    /** The rows were paged in memory, after the join. */
    private boolean pagedInMemory;

    /** selectFields are the user's fields; the queries carry their own. */
    public QueryOptimizater(ORMOptimization opt, PropertyField[] selectFields, QContext allCtx) {
        this.opt = opt;
        this.allCtx = allCtx;
        this.roleOnCostThreshold = this.opt.getRoleOnCostThreshold();
    }

    /**
     * The tree to run: the queries' tree with each node on its databases, the children that can
     * share their parent's database merged into it, and children that only give their key replaced
     * by their parent's foreign key.
     */
    public QueryTreeNode getOptimalQueryTreeNode(SingleQuery[] queries) {
        QueryTreeNode tree = QueryTreeNode.create(queries);
        if (!tree.isLeaf()) {
            PrepareJoinDB.prepare(tree);
            QueryUtils.tryMergeQuery(tree, allCtx, opt.isReduceUnnessesaryJoin());
            new QueryOptimizeMate(this).moveUpField(tree, new AtomicBoolean());
        }
        return tree;
    }

    /**
     * The rows of the whole query: the root's select fields, then those of the joined children.
     * Inner fields are kept where a join needs them; a lone query drops them.
     */
    public DataSet query(String algoKey, SingleQuery[] queries) {
        root = getOptimalQueryTreeNode(queries);
        SingleQuery rootQuery = root.getQuery();
        if (root.isLeaf()) {
            return rootQuery.query(algoKey, true);
        }
        QueryOptimizeMate mate = new QueryOptimizeMate(this);
        mate.withRoleOnPK(root);
        if (mate.withRoleOnCost(root)) {
            for (QueryTreeNode leaf : leaves(root, new ArrayList<>())) {
                mate.queryWithRoleUp(algoKey, leaf, true, true);
            }
        }
        int roleDownThreshold = opt.getRootForcePushDownCostThreshold();
        if (root.getPeekingDataSet() == null) {
            root.setPeekingDataSet(root.queryPeeking(algoKey, roleDownThreshold));
        }
        mate.queryWithRoleDown(algoKey, root, roleDownThreshold);
        Map<QueryTreeNode, DataSet> dsMap = new HashMap<>();
        collect(algoKey, root, roleDownThreshold, dsMap);
        return orderAndPage(mate.joinAll(root, dsMap));
    }

    /**
     * Orders the joined rows by the ORDERBY_ fields when the order is made in memory (an order
     * by fields of other databases), then pages them when the root's SQL could not.
     */
    private DataSet orderAndPage(DataSet ds) {
        RowMeta meta = ds.getRowMeta();
        Comparator<Row> order = null;
        List<OrderByInfo> orderBys = root.getQuery().getAllOrderByList();
        for (int i = 0; i < orderBys.size(); i++) {
            int index = meta.getFieldIndex(MultiQueryBuilder.ORDER_BY + i, false);
            if (index >= 0) {
                Comparator<Row> c = (a, b) -> compare(a.get(index), b.get(index));
                c = orderBys.get(i).isDesc() ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
        }
        int[] paging = allCtx.getPaging();
        boolean page = !root.isRootWithTop() && (paging[0] >= 0 || paging[2] > 0);
        if (order == null && !page) {
            return ds;
        }
        List<Row> rows = new ArrayList<>();
        try (DataSet all = ds) {
            all.forEach(rows::add);
        }
        if (order != null) {
            rows.sort(order);
        }
        if (page) {
            pagedInMemory = true;
            int from = Math.min(paging[2] > 0 ? paging[1] : 0, rows.size());
            rows = rows.subList(from, Math.min(from + (paging[2] > 0 ? paging[2] : paging[0]), rows.size()));
        }
        DataSetBuilder builder = Algo.create("orm_order").createDataSetBuilder(meta);
        rows.forEach(r -> builder.append(r.toArray()));
        return builder.build();
    }

    /** As the database orders values: numbers by value, nulls after every value. */
    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? 1 : -1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable<Object>) a).compareTo(b)
                : a.toString().compareTo(b.toString());
    }

    /** Reads every node not read yet and lists each node's rows. */
    private void collect(String algoKey, QueryTreeNode node, int threshold, Map<QueryTreeNode, DataSet> dsMap) {
        PeekingDataSet pds = node.getPeekingDataSet();
        if (pds == null) {
            pds = node.queryPeeking(algoKey, threshold);
            node.setPeekingDataSet(pds);
        }
        dsMap.put(node, pds.getDataSet());
        for (QueryTreeNode child : node.getChildren()) {
            collect(algoKey, child, threshold, dsMap);
        }
    }

    private static List<QueryTreeNode> leaves(QueryTreeNode node, List<QueryTreeNode> list) {
        if (node.isLeaf()) {
            list.add(node);
        }
        for (QueryTreeNode child : node.getChildren()) {
            leaves(child, list);
        }
        return list;
    }

    /** True when the root query ran with its own paging (TOP), so the result is already one page. */
    public boolean isQueryRootWithTop() {
        return root != null && (root.isRootWithTop() || pagedInMemory);
    }

    /** True when every child that restricts the root has restricted its filter by key. */
    public boolean isAllPushUp() {
        return root != null && root.allRestrictingChildrenPushedUp();
    }
}
