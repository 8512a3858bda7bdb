package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.optimize.QueryTreeNode;

/**
 * The SQL of a query plan as a tree: the root query's statement, with the statements of the
 * child queries (other databases) under the query whose object path contains theirs.
 */
public class SqlTreeNode {

    private final String fullObjName;
    private final SqlRequest sqlRequest;
    private final List<SqlTreeNode> children = new ArrayList<>();

    private SqlTreeNode(String fullObjName, SqlRequest sqlRequest) {
        this.fullObjName = fullObjName;
        this.sqlRequest = sqlRequest;
    }

    /**
     * @param queries the plan's queries, root query first; each goes under its parent in
     *            {@link QueryTreeNode#create}
     */
    public static SqlTreeNode create(SingleQuery[] queries) {
        return queries.length == 0 ? null : of(QueryTreeNode.create(queries));
    }

    private static SqlTreeNode of(QueryTreeNode tree) {
        SqlTreeNode node = new SqlTreeNode(tree.getQuery().getFullObjName(), tree.getQuery().getQuerySql());
        for (QueryTreeNode child : tree.getChildren()) {
            node.children.add(of(child));
        }
        return node;
    }

    public SqlRequest getSqlRequest() {
        return sqlRequest;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256).append(fullObjName).append(":\r\n").append(sqlRequest);
        for (SqlTreeNode child : children) {
            sb.append("\r\n\r\n").append(child);
        }
        return sb.toString();
    }
}
