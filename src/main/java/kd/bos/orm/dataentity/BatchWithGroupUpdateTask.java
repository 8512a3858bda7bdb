/*
 * Extends the group-table update so that rows missing from the group table get inserted. After the
 * batch UPDATE, rows with a zero count whose key is not yet present are inserted instead. The
 * insert columns are clones of the update columns, plus the parent relation column when
 * configured, plus the primary key. The rows are executed at once through a BatchInsertTask with
 * the same table name and level.
 */
package kd.bos.orm.dataentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BatchWithGroupUpdateTask extends BatchUpdateTask{
	
	private static final Log log = LogFactory.getLog(BatchWithGroupUpdateTask.class);
	/**
	 * Used to rebuild the physical group table name for the existence query.
	 */
	private  DbMetadataTable table;
	private String groupName;

	public BatchWithGroupUpdateTask(DbMetadataTable table,String groupName,DBRoute dbRoute, String tableNameWithGroup, DbMetadataColumn[] columns, List<Object[]> rows,
			List<IColumnValuePair> oids, DbMetadataColumn primaryKey, List<Object> ids, List<ISaveMetaRow> saveRows, int level) {
		super(dbRoute, tableNameWithGroup, columns, rows, oids, primaryKey, ids, saveRows, level);
		this.table = table;
		this.groupName = groupName;
	}

	@Override
	protected  void analyseUpdateResult(int[] result , List<Object[]> rows) {
		super.analyseUpdateResult(result, rows);
		if(result == null || result.length==0){
			return ;
		}
		//无需处理
		if (result[0] == result.length) {
			return ;
		}
		//找出更新失败的数据行
		List<Integer> failedRowIndexs = new ArrayList<>(10);
		for (int i = 0; i < result.length; i++) {
			// A zero count means the UPDATE matched no row with that key.
			if (result[i] == 0) {
				failedRowIndexs.add(i);
			}
		}
		if (failedRowIndexs.isEmpty()) {
			return;
		}
		//找出主键已经存在的数据id
		SqlBuilder querySql = new SqlBuilder();
		// Queries which of all this task's ids exist already; keys are collected as strings so
		// they compare with String.valueOf(id) below.
		querySql.append("select ", new Object[0]).append(this.primaryKey.getName(), new Object[0])
			  .append(" from ", new Object[0]).append(
				 CRUDHelper.getTableNameWithGroup(this.table.getName(), this.groupName), new Object[0])
				 .append(" where ", new Object[0]).appendIn(this.primaryKey.getName(),this.ids.toArray());
		List<String> existsIds=DB.query(this.dbRoute, querySql, rs -> {
			List<String> objs=new ArrayList<>(10);
			while (rs.next()) {
				objs.add(String.valueOf(rs.getObject(primaryKey.getName())));
			}
			return objs;
		});
		//构造待插入数据行
		DbMetadataColumn parentRelationCol=null;
		DbMetadataColumn primaryColumn=this.table.getPrimaryKey();
		if (CRUDHelper.getExTableHaveRelitionField()&&this.table.getParentRelation()!=null) {
			parentRelationCol=this.table.getParentRelation().getChildColumn();
		}
		// If the update columns already contain the primary key or the parent relation column,
		// appending them again would duplicate a column, so the repair is abandoned with a log
		// entry.
		for (DbMetadataColumn col : this.columns) {
			if (StringUtils.equals(col.getName(),primaryColumn.getName())) {
				log.error("exist primaryColumn or parentRelationColumn,ignore analyseUpdateResult.");
				return;
			}
			if (parentRelationCol!=null&&StringUtils.equals(col.getName(),parentRelationCol.getName())) {
				log.error("exist primaryColumn or parentRelationColumn,ignore analyseUpdateResult.");
				return;
			}
		}
		// Example: three update columns with a parent relation give five insert columns: positions
		// 0 to 2 are clones, 3 is the parent oid and 4 is the key.
		int appendColLength=parentRelationCol==null?1:2;
		DbMetadataColumn[] insertColumns=new DbMetadataColumn[this.columns.length+appendColLength];
		int columnIndex=0;
		for (; columnIndex< this.columns.length;columnIndex++) {
			DbMetadataColumn oriColumn= this.columns[columnIndex];
			insertColumns[columnIndex]=oriColumn.clone(oriColumn.getName(),oriColumn.getEnableNull());
			// The clones are renumbered to their position in the compact insert row; the originals
			// keep indexes into the full row, which is how the values are read below.
			insertColumns[columnIndex].setColumnIndex(columnIndex);
		}
		if (appendColLength==1) {
			insertColumns[columnIndex]=primaryColumn.clone(primaryColumn.getName(),primaryColumn.getEnableNull());
			insertColumns[columnIndex].setColumnIndex(columnIndex);
		}else if (appendColLength==2) {
			insertColumns[columnIndex]=parentRelationCol.clone(parentRelationCol.getName(),parentRelationCol.getEnableNull());
			insertColumns[columnIndex].setColumnIndex(columnIndex);
			columnIndex++;
			insertColumns[columnIndex]=primaryColumn.clone(primaryColumn.getName(),primaryColumn.getEnableNull());
			insertColumns[columnIndex].setColumnIndex(columnIndex);
		}
		
		List<Object[]> insertRows=new ArrayList<>(this.saveRows.size());
		List<IColumnValuePair> insertOids=new ArrayList<>(this.oids.size());
		
		for(int rowIndex:failedRowIndexs) {
			if (!existsIds.isEmpty()) {
				String idStr=String.valueOf(this.ids.get(rowIndex));
				// Keys already present are skipped so the repair never inserts a duplicate.
				if (existsIds.contains(idStr)) {
					continue;
				}
			}
			Object[] rowDatas = rows.get(rowIndex);
			Object[] repairRowDatas = new Object[insertColumns.length];
			int index = 0;
			for(DbMetadataColumn dirtyCol:this.columns) {
				repairRowDatas[index++]=rowDatas[dirtyCol.getColumnIndex()];
			}
			if (appendColLength==1) {
				repairRowDatas[index]=this.ids.get(rowIndex);
			}else if (appendColLength==2) {
				repairRowDatas[index++]=this.saveRows.get(rowIndex).getParentOid().getValue();
				repairRowDatas[index]=this.ids.get(rowIndex);
			}
			insertOids.add(this.oids.get(rowIndex));
			insertRows.add(repairRowDatas);
		}
		if (!insertOids.isEmpty()) {
			BatchInsertTask repaireTask=new BatchInsertTask(this.dbRoute, this.tableName, insertColumns, this.getLevel(), insertRows, insertOids);
			repaireTask.execute();
		}
	}
}
