package kd.bos.orm.query.optimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.datasource.DBConfig;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * Moves child queries onto their parent's read-write database when both can reach it, so that
 * they can be joined there in one SQL.
 */
final class BlinkingTurner {

    private BlinkingTurner() {
    }

    /**
     * Parents first: a child that shares a read-write database with its parent gets that one
     * database, as its parent does, and its route takes the parent's route key.
     */
    static void turnDBRoute(QueryTreeNode root) {
        root.accept(new QueryTreeNodeVisitor() {
            @Override
            public void visit(QueryTreeNode node) {
                if (node.getParent() != null) {
                    SingleQuery parentQuery = node.getParent().getQuery();
                    SingleQuery query = node.getQuery();
                    List<DBConfig> sharing = PrepareJoinDB.getParentSharings(parentQuery, query);
                    Set<DBConfig> rw = new HashSet<>(sharing);
                    if (!sharing.isEmpty() && rw.stream().anyMatch(c -> !c.isReadOnly())) {
                        Set<DBConfig> one = Collections.singleton(PrepareJoinDB.remainRW_DBConfig(rw));
                        parentQuery.setDBConfigSet(new HashSet<>(one));
                        query.setDBConfigSet(new HashSet<>(one));
                        String parentKey = PrepareJoinDB.formatRouteKey(parentQuery.getDBRoute().getRouteKey());
                        if (!parentKey.equals(PrepareJoinDB.formatRouteKey(query.getDBRoute().getRouteKey()))) {
                            query.setDBRoute(query.getDBRoute().copy(parentQuery.getDBRoute().getRouteKey()));
                        }
                    }
                }
                for (QueryTreeNode child : node.getChildren()) {
                    child.accept(this);
                }
            }
        });
    }
}
