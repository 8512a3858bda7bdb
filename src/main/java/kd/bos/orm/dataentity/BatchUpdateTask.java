/*
 * Updates rows of one physical table, by primary key, in a single batch. The statement has a
 * placeholder per column plus a key condition, and reuses the table name, columns, rows and oids
 * held by BatchInsertTask. Inside a transaction it opens a DTS thread context around execution.
 * Afterwards, if data sync is enabled for the account, the table and the root entity, it sends an
 * UPDATE sync record; sync failures are only logged. Batch result counts are then passed to
 * analyseUpdateResult, an empty hook subclasses override.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datasync.DtsAccountPower;
import kd.bos.orm.datasync.DtsThreadContext;
import kd.bos.orm.datasync.OperationType;
import kd.bos.orm.datasync.UpdateDataSyncValue;
import kd.bos.orm.datasync.agent.DataSyncAgent;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.xdb.hint.ShardingHintContext;

public class BatchUpdateTask extends BatchInsertTask {
	protected DbMetadataColumn primaryKey;
	/**
	 * Parallel to rows: ids.get(j) is the key value for rows.get(j), and saveRows follows the same
	 * order.
	 */
	protected List<Object> ids;
	protected List<ISaveMetaRow> saveRows;
	private static final Log log = LogFactory.getLog("BatchUpdateTask");
	public BatchUpdateTask(DBRoute dbRoute, String tableNameWithGroup, DbMetadataColumn[] columns, List<Object[]> rows,
			List<IColumnValuePair> oids, DbMetadataColumn primaryKey, List<Object> ids, List<ISaveMetaRow> saveRows, int level) {
		super(dbRoute, tableNameWithGroup, columns, level, rows, oids);
		this.primaryKey = primaryKey;
		this.ids = ids;
		this.saveRows = saveRows;
	}

	@Override
	public int execute()
	{
		StringBuilder fields = new StringBuilder();
		for (DbMetadataColumn column : columns)
		{
			fields.append(column.getName()).append('=').append(column.getPlaceholder()).append(',');
		}

		// Removes the comma after the last assignment.
		fields.deleteCharAt(fields.length() - 1);

		String sql = "UPDATE " + tableName + " SET " + fields + " WHERE " + primaryKey.getName() + "=?";

		List<Object[]> listParas = new ArrayList<>(rows.size());
		int j = 0;
		for (Object[] row : rows)
		{
			List<SqlParameter> sqlPsList = new ArrayList<>(columns.length+1);
			for (DbMetadataColumn column : columns)
			{
				// Parameters are appended in column order, so they line up with the placeholders
				// built above; the key parameter comes last to match the WHERE clause.
				column.addSqlParameter(sqlPsList, row);
			}

			sqlPsList.add(new SqlParameter(primaryKey.getName(), primaryKey.getDbType(), ids.get(j)));
			listParas.add(sqlPsList.toArray());
			j++;
		}

		//是否存在事务
		boolean isInTx = TX.inTX();
		DtsThreadContext dtsContext = null;
		int[] result = null;
		try {
			if(isInTx) {
				//生成线程上下文对象
				 dtsContext = DtsThreadContext.create();
			}
			// 通过hint修改sql
			ShardingHintContext ctx = ShardingHinter.tryHint(tableName, saveRows.toArray(new ISaveMetaRow[saveRows.size()]));
			// 同步执行任务
			if (ctx != null) {
				ctx.set();
				try {
					result = DB.executeBatch(dbRoute, ORMImpl.ORM_SQL_PREFIX + sql, listParas);
				} finally {
					ctx.close();
				}
			} else {
				result = DB.executeBatch(dbRoute, ORMImpl.ORM_SQL_PREFIX + sql, listParas);
			}
		} finally  {
			// Closed in finally so the DTS thread context is released even when the update throws.
			if(dtsContext	!=	null)	{
				dtsContext.close();
			}
		}
		 
		try
		{
			// 事务外更新不需要采集同步 ,检查表是否开启数据同步
			if(DtsAccountPower.isAccountDtsEnable() && DataSyncAgent.checkTable(tableName) && isInTx) {
				DbMetadataTable table = columns[0].getTable();
				// 是否是本地单据
				boolean isLocal = table.isLocale();
				//获取实体
				IDataEntityType det = table.getDataEntityTypeMap().getDataEntityType();
				String entityNumber = det.getName();
				//获取主表主键
				String pk = det.getPrimaryKey().getAlias();
				String mainPkName = det.getPrimaryKey().getName();
				//子表获取主表数值
				if(det.getParent() != null)
				{
					IDataEntityType rootDet = det.getParent();
					while(rootDet.getParent() != null)
					{
						rootDet = rootDet.getParent();
					}

					entityNumber = rootDet.getName();
					mainPkName = rootDet.getPrimaryKey().getName();
				}

				if(DataSyncAgent.checkEntity(entityNumber)) {
					UpdateDataSyncValue value = new UpdateDataSyncValue(tableName,entityNumber,isLocal);
					// 修改字段
					value.setColumnsLs(columns);
					value.setRows(rows);
					value.setTableOids(ids);
					value.setTablePkField(primaryKey);
					value.setTablePkFieldStr(pk);
					value.setMainPKName(mainPkName);
					value.setCount(rows.size());
					// 本地字段复制
					if(isLocal && det.getParent() != null) {
						// 父关联字段
						DbMetadataColumn entityPKColumn = table.getParentRelation().getChildColumn();
						String parentPk = entityPKColumn.getName();
						DbMetadataColumn localCol = saveRows.get(0).getLocale().getColumn();
						List<Object> pids = new ArrayList<>(rows.size());
						for (int ind=0;ind<rows.size();ind++) {
							Object[] row = rows.get(ind);
							// 更新字段
							row[localCol.getColumnIndex()] = saveRows.get(ind).getLocale().getValue();
							pids.add(saveRows.get(ind).getParentOid().getValue());
						}
						// 修改字段
						value.addColumn(localCol);
						value.setEntityPkFieldStr(parentPk);
						value.setEntityOids(pids);
						value.setEntityPkField(entityPKColumn);
						value.setCount(pids.size());
					}
					DataSyncAgent.get().send(dbRoute, OperationType.UPDATE, value);
				}
			}
		}
		catch(	Exception e	)
		{
			// Sync errors are logged and swallowed, so an update that already executed still
			// counts as done.
			log.error("Dts analyze error!type=update,sql="+sql,e);
		}
		//处理更新结果
		analyseUpdateResult(result, rows);
		
		// Returns the number of rows submitted, not the affected counts.
		return rows.size();
	}

	protected  void analyseUpdateResult(int[] result , List<Object[]> rows) {
	}

	@Override
	public int getLevel() {
		return 0;
	}
}
