package kd.bos.orm.dataentity;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Deletes rows of one table: {@code DELETE FROM t WHERE <condition>} as one batch, one parameter
 * row per key. The condition selects the rows of a key: the row itself ({@code fid = ?}) or, for
 * a deleted object, its rows in a child table through the parent keys.
 */
public class BatchDeleteTask implements IDatabaseTask {

    private final DBRoute dbRoute;
    private final String tableName;
    private final String condition;
    private final List<Object[]> params;
    private final int level;

    public BatchDeleteTask(DBRoute dbRoute, String tableName, String condition, List<Object[]> params, int level) {
        this.dbRoute = dbRoute;
        this.tableName = tableName;
        this.condition = condition;
        this.params = params;
        this.level = level;
    }

    /** Returns the number of rows deleted. */
    @Override
    public int execute() {
        int count = 0;
        for (int n : DB.executeBatch(dbRoute, "/*ORM*/ DELETE FROM " + tableName + " WHERE " + condition, params)) {
            count += Math.max(n, 0);
        }
        return count;
    }

    @Override
    public int getLevel() {
        return level;
    }
}
