package kd.bos.orm.query.optimize;

/**
 * An operation on the nodes of a query tree. A node's accept calls visit on that node only: a
 * visitor that needs the children walks them itself.
 */
public interface QueryTreeNodeVisitor {

    void visit(QueryTreeNode node);
}
