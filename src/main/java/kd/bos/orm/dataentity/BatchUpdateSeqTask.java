/*
 * Shifts child-row sequence numbers in batch. For each change tuple, it adds a delta to the
 * sequence column of rows under one parent whose sequence exceeds a threshold. Both column names
 * are first matched against the live table's field list, because they are concatenated into the
 * SQL; if either is missing, a KDException carrying the SQL is thrown. All tuples run as one
 * batch, inside the sharding hint context when setShardingHintContext supplied one.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.db.SqlParameter;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * 更基本数据包阻塞任务，根据父亲oid批量更新序列值
 *
 */
public class BatchUpdateSeqTask implements IDatabaseTask {
	private DBRoute dbRoute;
	private DbMetadataTable table;
	// 执行SQL时需设置的分片HINT上下文，为空时直接执行
    private ShardingHintContext ctx;
	/**
	 * Each tuple holds the parent oid (item1), an exclusive lower bound on sequence (item2) and
	 * the amount to add (item3).
	 */
	private List<ThreeTuple<Object, Object, Integer>> changeRows;
	
	public BatchUpdateSeqTask(DBRoute dbRoute, DbMetadataTable table, List<ThreeTuple<Object, Object, Integer>> changeRows) {
		this.dbRoute = dbRoute;
		this.table = table;
		this.changeRows = changeRows;
	}

	@Override
	public int execute() {
		DbMetadataColumn pcol = table.getParentRelation().getChildColumn();
		DbMetadataColumn seqCol = table.getSeq();
		boolean safeSeqCol = false, safePcol = false;
		List<FieldInfo> fieldInfos = DB.getFieldInfo(dbRoute, table.getName());
		for(FieldInfo fieldInfo : fieldInfos) {
			// Names are compared case-insensitively, since the database may report field names in
			// a different case than the metadata.
			if(StringUtils.equalsIgnoreCase(fieldInfo.getFieldName(), seqCol.getName())) {
				safeSeqCol = true;
			}else if(StringUtils.equalsIgnoreCase(fieldInfo.getFieldName(), pcol.getName())) {
				safePcol = true;
			}
			if(safePcol && safeSeqCol) {
				break;
			}
		}
		String sql = "UPDATE " + table.getName() + " SET " + seqCol.getName() + "=" + seqCol.getName() + "+?"
				       + " WHERE " + pcol.getName() + "=?"
				       + " AND " + seqCol.getName() + ">?";
		if(safePcol && safeSeqCol) {
			List<Object[]> listParas = new ArrayList<>(changeRows.size());
			for (ThreeTuple<Object, Object, Integer> row : changeRows) {
				SqlParameter[] parameters = new SqlParameter[3];
				parameters[0] = new SqlParameter(seqCol.getName(), seqCol.getDbType(), row.item3);
				parameters[1] =  new SqlParameter(pcol.getName(), pcol.getDbType(), row.item1);
				// Example: tuple (100, 3, 2) binds as seq = seq + 2 WHERE parent = 100 AND seq >
				// 3, so rows with seq 4, 5 and so on move up by two.
				parameters[2] = new SqlParameter(seqCol.getName()  + 1  , seqCol.getDbType(), row.item2);
				listParas.add(parameters);
			}
	        
	        if (ctx != null) {
	            // The context is set only for this execution and closed in finally, so the hint
	            // does not outlive the statement.
	            ctx.set();
	            try {
	            	DB.executeBatch(dbRoute, ORMImpl.ORM_SQL_PREFIX + sql, listParas);
	            } finally {
	                ctx.close();
	            }
	        } else {
	        	DB.executeBatch(dbRoute, ORMImpl.ORM_SQL_PREFIX + sql, listParas);
	        }
			// Returns 0 regardless of how many rows the batch changed.
			return 0;
		}else {
			throw new RuntimeException(new KDException(BosErrorCode.sQL, new Object[] {sql}));
		}
	}

	@Override
	public int getLevel() {
		// Level -1 distinguishes this task from the insert and update tasks, which report their
		// own levels.
		return -1;
	}

	public void setShardingHintContext(ShardingHintContext ctx) {
        this.ctx = ctx;
	}
    
}
