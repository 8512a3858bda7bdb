/*
 * Builds one parameterized INSERT for a table and runs every row through it as a single batch via
 * DB.executeBatch. getLevel reports the level given at construction, and DataManagerImplement.run
 * sorts its tasks by that level before executing them.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

/**
 * Inserts rows into one table: {@code INSERT INTO t (c1,...) VALUES (?,...)} as one batch, each
 * column's value taken from the row at the column's index. rows and oids are index-aligned.
 */
public class BatchInsertTask implements IDatabaseTask {

    protected DBRoute dbRoute;
    /**
     * For BatchInsertShardingTask this holds the physical shard table, so the statement writes
     * straight into the shard.
     */
    protected String tableName;
    protected DbMetadataColumn[] columns;
    protected List<Object[]> rows;
    protected List<IColumnValuePair> oids;
    private final int level;

    public BatchInsertTask(DBRoute dbRoute, String tableName, DbMetadataColumn[] columns, int level,
            List<Object[]> rows, List<IColumnValuePair> oids) {
        this.dbRoute = dbRoute;
        this.tableName = tableName;
        this.columns = columns;
        this.level = level;
        this.rows = rows;
        this.oids = oids;
    }

    @Override
    public int execute() {
        // With no rows no statement is sent at all, and 0 is reported as inserted.
        if (rows.isEmpty()) {
            return 0;
        }
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (DbMetadataColumn column : columns) {
            // Names and placeholders are appended in the same column order, so the n-th name lines
            // up with the n-th placeholder.
            names.append(names.length() == 0 ? "" : ",").append(column.getName());
            values.append(values.length() == 0 ? "" : ",").append(column.getPlaceholder());
        }
        List<Object[]> params = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            List<SqlParameter> ps = new ArrayList<>(columns.length);
            for (DbMetadataColumn column : columns) {
                column.addSqlParameter(ps, row);
            }
            params.add(ps.toArray());
        }
        DB.executeBatch(dbRoute, "/*ORM*/ INSERT INTO " + tableName + " (" + names + ") VALUES (" + values + ")", params);
        // The count is the number of rows submitted, not the driver's per-row results from
        // executeBatch, which are not read; for example, 3 rows report 3.
        return rows.size();
    }

    @Override
    public int getLevel() {
        return level;
    }
}
