package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.multi.SingleQuery;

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
     * @param queries the plan's queries, root query first
     */
    public static SqlTreeNode create(SingleQuery[] queries) {
        List<SqlTreeNode> nodes = new ArrayList<>(queries.length);
        for (SingleQuery q : queries) {
            SqlTreeNode node = new SqlTreeNode(q.getFullObjName(), q.getQuerySql());
            // The parent is the longest earlier path that prefixes this one; the root otherwise.
            SqlTreeNode parent = null;
            for (SqlTreeNode n : nodes) {
                if (node.fullObjName.startsWith(n.fullObjName + ".")
                        && (parent == null || n.fullObjName.length() > parent.fullObjName.length())) {
                    parent = n;
                }
            }
            if (parent == null && !nodes.isEmpty()) {
                parent = nodes.get(0);
            }
            if (parent != null) {
                parent.children.add(node);
            }
            nodes.add(node);
        }
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    public String getFullObjName() {
        return fullObjName;
    }

    public SqlRequest getSqlRequest() {
        return sqlRequest;
    }

    public List<SqlTreeNode> getChildren() {
        return children;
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
