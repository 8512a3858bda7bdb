package kd.bos.orm.dataentity;

import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.db.DBRoute;

/**
 * Inserts rows of a sharded table straight into the physical shard table the hint picked.
 */
public class BatchInsertShardingTask extends BatchInsertTask {

    /**
     * @param tableName the logical table
     * @param shardingTableName the physical shard table the rows are written to
     */
    public BatchInsertShardingTask(DBRoute dbRoute, String tableName, String shardingTableName,
            DbMetadataColumn[] columns, int level, List<Object[]> rows, List<IColumnValuePair> oids) {
        super(dbRoute, shardingTableName, columns, level, rows, oids);
    }
}
