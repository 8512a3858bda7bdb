/*
 * Collects pending insert rows per table and turns them into batch insert tasks. Each call to
 * insert adds a row to that table's accumulator. createTasks then walks every accumulator and
 * every column group of its table, and emits one task per group. When XDB hint parsing resolves a
 * single shard index for the root table, sharded tables other than main tables get a
 * shard-targeted task. All other tables get a plain BatchInsertTask.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.xdb.XDBConfig;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchInsertTaskContainer {
	Logger log = LoggerFactory.getLogger(BatchInsertTaskContainer.class);
	/**
	 * One accumulator per table metadata object; rows for the same table always land in the same
	 * accumulator.
	 */
	private Map<DbMetadataTable, BatchInsertData> _dataSet = new HashMap<>();
	/**
	 * Caches the most recently used table and its accumulator, so a run of inserts into the same
	 * table skips the map lookup.
	 */
	private Tuple<DbMetadataTable, BatchInsertData> _last;
    private DBRoute dbRoute;
    
    public BatchInsertTaskContainer(DBRoute dbRoute) {
        this.dbRoute = dbRoute;
    }

	public void insert(DbMetadataTable table, IColumnValuePair[] inputValues, IColumnValuePair oid) {
		getBatchInsertData(table).insert(inputValues, oid);
	}

	private BatchInsertData getBatchInsertData(DbMetadataTable table) {
		// The cache is matched by reference (==), not equals; a different but equal table object
		// falls through to the map.
		if (_last != null && _last.item1 == table) {
			return _last.item2;
		}

		BatchInsertData task = _dataSet.get(table);
		if (task == null) {
			task = new BatchInsertData(table);
			_dataSet.put(table, task);
		}

		_last = new Tuple<>(table, task);
		return task;
	}

	public IDatabaseTask[] createTasks() {
		List<IDatabaseTask>  result = new ArrayList<>();
		
		Long shardingTableIndex = readShardingTableIndex();
		
		for (BatchInsertData data : _dataSet.values()) {
			DbMetadataTable table = data.getTable();
			int tableLevel = CRUDHelper.getTableLevel(table);

			List<Tuple<String, DbMetadataColumn[]>> columnsByTableGroup = table.getColumnsByTableGroup();

			for (Tuple<String, DbMetadataColumn[]> group : columnsByTableGroup) {
				// 同一张表，不同组字段要写到不同的表。
				String groupName = group.item1;
				DbMetadataColumn[] columns = group.item2;
				// 扩展表第一个group中包含引子类型时需要加上
				if (CRUDHelper.getExTableHaveRelitionField()) {
					if (table.getParentRelation() != null && StringUtils.isNotBlank(groupName)) {
						DbMetadataColumn[] columns2 = new DbMetadataColumn[columns.length + 1];
						System.arraycopy(columns, 0, columns2, 0, columns.length);
						columns2[columns.length] = table.getParentRelation().getChildColumn();
						columns = columns2;
					}
				}

				// 扩展表的基础字段(无分组情况下的基础字段)也要从子表起始层序开始排序
				int level = tableLevel * 2 - (StringUtils.isBlank(groupName) ? 1 : 0);

				String tableName = CRUDHelper.getTableNameWithGroup(table.getName(), groupName);
				
				// The shard index is computed once for the whole container, so every sharded table
				// here writes to the same shard index.
				if (shardingTableIndex != null && !ShardingHinter.isMainTable(tableName) && DB.isSharded(tableName)) {// 分库分表
					String shardingTableName = TableName.of(tableName).getShardingTable(shardingTableIndex);
					BatchInsertShardingTask task = new BatchInsertShardingTask(dbRoute, tableName, shardingTableName, columns, level, data.getRows(), data.getOIds());
					result.add(task);// 每个表都可能有不同的列集合, 必须分开执行
				}else {
					BatchInsertTask task = new BatchInsertTask(dbRoute, tableName, columns, level, data.getRows(), data.getOIds());
					result.add(task);// 每个表都可能有不同的列集合, 必须分开执行
				}
			}
		}
		return result.toArray(new IDatabaseTask[result.size()]);
	}

	/**
	 * Takes the first table without a parent relation as the root. It returns null unless that
	 * root exists, XDB is enabled, parse-skip is on, a hint context exists and is not skipping,
	 * and the hint yields exactly one index. Any exception is logged and also gives null.
	 */
	private Long readShardingTableIndex() {
		DbMetadataTable rootTable = null;
		for (BatchInsertData data : _dataSet.values()) {// _dataSet中应该仅包含一个根表
			DbMetadataTable table = data.getTable();
			if (table.getParentRelation() == null) {
				rootTable = table;
				break;
			}
		}
		
		/**
		 * XDB开启，且至少有一个被hint的分表，获取第一个分表的索引值作为结果返回
		 */
		if (rootTable != null && DB.isXDBEnable()) {
			if (XDBConfig.get().isParseSkip()) {
				ShardingHintContext ctx = ShardingHintContext.get();
				if (ctx != null && !ctx.isSkipHint()) {
					try {
						return DB.__setupExtContextForUsingXdbTableManager(dbRoute, false, ()->{
							ShardingConfig hintConfig = ctx.findHintConfig();
							if (hintConfig != null) {
								//进行hint
								long[] shardingIndex = ctx.tryShardingIndex(hintConfig);
								// Zero or several indexes leave the target shard unresolved, so
								// null is returned and createTasks falls back to plain insert
								// tasks.
								if (shardingIndex != null && shardingIndex.length == 1) {
									return shardingIndex[0];
								}
							}
							
							return null;
						});
					} catch (Exception e) {
						log.error("readShardingTableIndex error:" + e.getMessage(), e);
					}
				}
			}
		}
		
		return null;
	}
}
