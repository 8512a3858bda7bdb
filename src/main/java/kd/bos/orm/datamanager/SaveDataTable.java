/*
 * Classifies one table's pending rows for a save by matching their primary keys against the keys
 * already stored. It then records deletes and, when entry paging info is set, net row-count
 * changes per parent. analyseRows marks matched rows as update or none, unmatched rows as insert
 * and leftover stored keys as deletes, and runs a guard query before deleting rows whose key is
 * null, empty or zero. getChangeRows turns the per-parent counters into paging adjustments, so
 * setEntryInfo has to come before analyseRows for counts to be kept. mergeAndCreateNew
 * concatenates two plans for the same table.
 */
package kd.bos.orm.datamanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.entity.EntryInfo;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IDeleteMetaRow;
import kd.bos.dataentity.metadata.ISaveDataTable;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.session.SystemPropertyUtils;

public final class SaveDataTable implements ISaveDataTable {

    private static final Log log = LogFactory.getLog(SaveDataTable.class);

	/**
	 * Paging info per parent primary key; while null, analyseRows keeps no change counts and
	 * getChangeRows has nothing to report.
	 */
	private Map<Object, EntryInfo> mapEntryInfo = null;
	
	/**
	 * Net rows added minus rows deleted per parent primary key, e.g. two inserts and one delete
	 * under parent P give P -> 1.
	 */
	private Map<Object, Integer> changeRowCount = new HashMap<Object, Integer>();

    /**
     * Allocates rowCount empty slots for callers to fill through getSaveRows; delete rows stay
     * null until analyseRows finds stored keys with no matching row.
     */
    public SaveDataTable(DbMetadataTable schema, int rowCount) {
        setSchema(schema);
        setSaveRows(new SaveRow[rowCount]);
    }
    
    public void setEntryInfo(Map<Object, EntryInfo> mapEntryInfo){
    	this.mapEntryInfo = mapEntryInfo;
    }
    
    // 分析脏行的新更被删除的
    public void analyseRows(PkSnapshot pkSnapshot){
        // Matched stored keys are swapped to the front of the caller's pkSnapshot.Oids, so indexes
        // below rightNowIndex are matched and the rest become deletes. Example: Oids [A,B,C] with
        // rows B then D: B matches at 1 and is swapped to give [B,A,C] with rightNowIndex 1, D
        // matches nothing and is inserted, and A and C are deleted.
        int rightNowIndex = 0;
        Object OidLeft = null;
        Object OidRight = null;
        Object OidTemp = null;
        
        boolean isFound = false;
        // A missing snapshot or key array means nothing is stored, so every row falls to the
        // insert branch.
        final boolean isNullSnapshot = pkSnapshot == null || pkSnapshot.Oids == null;

        boolean oidTypeChecked = false;
        for (ISaveMetaRow row : getSaveRows()){
            SaveRow curRow = (SaveRow)row;
            if (!isNullSnapshot){
                
                OidLeft = curRow.getOid() == null ? null : curRow.getOid().getValue();

                isFound = false;
                if (OidLeft != null)
                {
                    // Searching from rightNowIndex skips keys already claimed, so each stored key
                    // matches at most one row.
                    for (int j = rightNowIndex; j < pkSnapshot.Oids.length; j++)
                    {
                        OidRight = pkSnapshot.Oids[j];
                        //仅检查一次实体主键类型与数据库主键类型是否一致
                        if (!oidTypeChecked && OidRight != null){
                            oidTypeChecked = true;
                            // The check runs once, on the first non-null stored key, and needs the
                            // exact same class, so a Long stored key against an Integer row key
                            // throws.
                            if (!(OidLeft.getClass() == OidRight.getClass())){
                                throw new ORMDesignException("??????", BosRes.get("bos-ormengine", "SaveDataTable_0", "表%1$s所对应的实体与数据库设计不一致，此表主键类型为%2$s，而实体中类型为%3$s。请修改。", new Object[]{this.getSchema().getName(), OidRight.getClass().getName(), OidLeft.getClass().getName()}));
                            }
                        }

                        if (OidLeft.equals(OidRight))
                        {
                            OidTemp = pkSnapshot.Oids[rightNowIndex];
                            pkSnapshot.Oids[rightNowIndex] = OidRight;
                            pkSnapshot.Oids[j] = OidTemp;

                            // Parent ids are swapped along with their keys so Opids[i] stays
                            // paired with Oids[i].
                            if (pkSnapshot.Opids != null)
                            {
                            	Object oprId = pkSnapshot.Opids[j];
                                Object OpidTemp = pkSnapshot.Opids[rightNowIndex];
                                pkSnapshot.Opids[rightNowIndex] = oprId;
                                pkSnapshot.Opids[j] = OpidTemp;
                            }
                            
                            rightNowIndex++;
                            isFound = true;
                            break;
                        }
                    }
                }
            }
            if (isFound)
            {
                // A matched row with no changed columns needs no statement; otherwise its output
                // values are rebuilt for the update.
                if (curRow.getDirtyValues().size() > 0)
                {
                    curRow.setOperate(RowOperateType.Update);                    
                    curRow.RebuildOutputValues();
                }
                else
                    curRow.setOperate(RowOperateType.None);
            }
            else
            {
                curRow.setOperate(RowOperateType.Insert);
            	// An insert needs at least the key column, so a row with no dirty values gets its
            	// oid added.
            	if (curRow.getDirtyValues().size() == 0)
            		curRow.getDirtyValues().add(curRow.getOid());
        		
        		
                if (getSchema().getParentRelation() != null){
                	// 把父外键也放到待更新的集合中来
                	curRow.getDirtyValues().add(new ParentOidColumnValuePair(
                			getSchema().getParentRelation().getChildColumn(),
                			null,
                			null,
                			curRow.getParentOid()));
                	
                	// Each insert adds one to its parent's counter.
                	if (mapEntryInfo != null) {
	                	Object parentPk = curRow.getParentOid().getValue();
	                	this.updateChangeRows(parentPk, 1);
	                }
                }
                curRow.RebuildOutputValues();
            }
        }
        if (!isNullSnapshot){
            //获得已被删除的行
            int DelRowCount = pkSnapshot.Oids.length - rightNowIndex;
            // Every stored key left from rightNowIndex on has no row, so each becomes a DeleteRow,
            // in order.
            if (DelRowCount > 0){
                setDeleteRows(new DeleteRow[DelRowCount]);
                int k = 0;
                for (int i = rightNowIndex; i < pkSnapshot.Oids.length; i++){
                    
                    DeleteRow deleteRow = new DeleteRow();
                    deleteRow.setOid(pkSnapshot.Oids[i]);
                    getDeleteRows()[k] = deleteRow;

                    k++;
                }
                // The guard query runs before any delete counter changes; its return value is not
                // used, and it may throw OrmException.
                checkDeleteData(getDeleteRows(), this.getSchema());

                if (mapEntryInfo != null) {
                	// With parent ids, each deleted key lowers its own parent's counter; without
                	// them, the table-level parentOid takes the whole deletion as len, the
                	// negative of DelRowCount, e.g. 5 stored keys and 3 matches give -2.
                	if(pkSnapshot.Opids != null) {
	                	for (int i = rightNowIndex; i < pkSnapshot.Opids.length; i++)
                        {                            
                            Object parentPk = pkSnapshot.Opids[i];
                            this.updateChangeRows(parentPk, -1);                            
                        }
	                } else if(parentOid != null) {
	                	int len = rightNowIndex - pkSnapshot.Oids.length;
	                	if(len < 0) {
	                		this.updateChangeRows(parentOid.getValue(), len);	                		
	                	}
	                }
                }
            }
        }
    }
    
    private boolean checkDeleteData(IDeleteMetaRow[] rows, DbMetadataTable tableScheme) {
    	if (rows.length == 0) return true;
    	// Controlled per tenant by orm.deletecheck.enable, on unless set false.
    	Boolean needCheck = SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), "orm.deletecheck.enable", true);
    	if (!needCheck) return true;
    	
    	int rowCount = rows.length;
		// The query fetches at most rows.length + moreRows keys, enough to tell whether the
		// matching stored rows reach emptyRowCount + moreRows.
		int moreRows = 10;
		int emptyRowCount = 0;		
		String sql = null;
		SqlParameter param = null;
		// Only keys that are null, empty or "0" strings, or numeric zero count; the SQL and
		// parameter kept are those of the last such key in array order.
		for (IDeleteMetaRow row : rows) {
			Object currentValue = row.getOid();
			if (currentValue == null) {
				sql = String.format("select top %s %s from %s where %s is null", new Object[] { rowCount + moreRows, tableScheme.getPrimaryKey().getName(),
						tableScheme.getName(), tableScheme.getPrimaryKey().getName() });
				param = null;
				emptyRowCount++;
			} else if ((currentValue instanceof String) && (((String) currentValue).length() == 0 ||StringUtils.equals("0", (String)currentValue))) {
				sql = String.format("select top %s %s from %s where %s = ?", new Object[] { rowCount + moreRows, tableScheme.getPrimaryKey().getName(),
						tableScheme.getName(), tableScheme.getPrimaryKey().getName() });
				param = new SqlParameter(tableScheme.getPrimaryKey().getName(), java.sql.Types.VARCHAR, currentValue);
				emptyRowCount++;
			} else if ((currentValue instanceof Number) && ((Number) currentValue).longValue() == 0) {
				sql = String.format("select top %s %s from %s where %s = ?", new Object[] { rowCount + moreRows, tableScheme.getPrimaryKey().getName(),
						tableScheme.getName(), tableScheme.getPrimaryKey().getName() });
				param = new SqlParameter(tableScheme.getPrimaryKey().getName(), java.sql.Types.BIGINT, currentValue);
				emptyRowCount++;
			}
		}
		// No suspect key means no query.
		if (null == sql) {
			return true;
		}
		//查询数据,表的dbroute可能为空，尝试向上获取
		DBRoute route = getDBRoute(tableScheme);
		if (null == route) {
			return true;
		}
		int count = 0;
		try (DataSet dataSet = DB.queryDataSet(this.getClass().getName() + ".checkDeleteData", route, sql,
				param == null ? null : new Object[] { param })) {
			while (dataSet.hasNext()) {
				dataSet.next();
				count++;
			}
		} catch (Exception e) {

		}

		// Example: one zero key among 3 deletes builds select top 13; 11 or more stored rows with
		// that key throw through the trace span, 2 to 10 only log an error, and 0 or 1 pass.
		if (count >= emptyRowCount + moreRows) {
			try (EntityTraceSpan span = EntityTracer.create("SaveDataTable", "checkDeleteData",
					EntityTraceHint.getHintDisLinkAPM())) {
				OrmException exp = new OrmException("DataManagerImplement.delete",
						BosRes.get("bos-ormengine", "SaveDataTable_1", "主键数据操作异常。"));
				span.addLocaleTag("rows.size", rowCount);
				span.addLocaleTag("param.Empty.Rows", emptyRowCount);
				span.addLocaleTag("load.Empty.Rows", count);
				span.addLocaleTag("sql", sql);
				span.addLocaleTag("param", param);
				// The explicit throw after it makes sure the exception leaves the method.
				span.throwException(exp);
				throw exp;
			}
		} else if (count > 1) {
			log.error(BosRes.get("bos-ormengine", "SaveDataTable_1", "主键数据操作异常。"));
		} else {
			return true;
		}
	    
	    return true;
    }
    
    private DBRoute getDBRoute(DbMetadataTable tableScheme) {
    	//dbroute为空时向上从父表获取
		String currentTableRoute = tableScheme.getDataEntityTypeMap().getDataEntityType().getDBRouteKey();
		try {
			if (StringUtils.isBlank(currentTableRoute)) {
				int count = 0;
				DbMetadataTable current = tableScheme;
				while (StringUtils.isBlank(currentTableRoute) && current.getParentRelation() != null && current.getParentRelation().getParentTable() != null && count < 10) {
					current = current.getParentRelation().getParentTable();
					currentTableRoute = current.getDataEntityTypeMap().getDataEntityType().getDBRouteKey();
					count++;
				}
			}
			// Still blank: the entity chain is logged and null is returned, which makes
			// checkDeleteData skip its query.
			if (StringUtils.isBlank(currentTableRoute)) {
				int count = 0;
				String currentDTName = tableScheme.getDataEntityTypeMap().getDataEntityType().getParent().getName();
				IDataEntityType main = tableScheme.getDataEntityTypeMap().getDataEntityType();
				while (main.getParent() != null && count < 10) {
					main = main.getParent();
					count++;
				}
				log.error(String.format("dbroute is empty, table is %s, currentDT is , mainDT is %s", currentDTName, main.toPlainString()));
				return null;
			}
		} catch (Exception e) {
			log.error(String.format("SaveDataTable.getDBRoute error,msg is %s", e.getMessage()), e);
			return null;
		}
		return new DBRoute(currentTableRoute);
	}

    @Override
    public List<ThreeTuple<Object, Object, Integer>> getChangeRows() {
    	// Returns null, not an empty list, when no counter was recorded.
    	if(changeRowCount.size() == 0)
    		return null;
    	
    	List<ThreeTuple<Object, Object, Integer>> retChangeRows = 
    			new ArrayList<ThreeTuple<Object, Object, Integer>>(changeRowCount.size());

    	for(Map.Entry<Object, Integer> crow : changeRowCount.entrySet()) {
    		EntryInfo info = this.mapEntryInfo.get(crow.getKey());
            // 当前的页面数，在增减行过程中不一样的，需要取差。
    		if (info != null
    				&& info.getStartRowIndex() + info.getPageSize() - crow.getValue()
    						<= info.getRowCount() - crow.getValue()) {
    			// Parents whose inserts and deletes cancel out are left out.
    			if(crow.getValue() != 0)
	    			retChangeRows.add(
	    					new ThreeTuple<Object, Object, Integer>(crow.getKey(),
	    							info.getStartRowIndex() + info.getPageSize() - crow.getValue(),
	    							crow.getValue()
	    							)
	    					);    			
    		}
    	}
    	
    	return retChangeRows;
	}

    private void updateChangeRows(Object parentPk, int len) {
		// A new parent starts from len and later calls add to it, so +1, +1 and -1 give 1.
		Integer changeRows = changeRowCount.get(parentPk);
		if(changeRows == null) {
			changeRows = len;
			changeRowCount.put(parentPk, changeRows);
		} else {
			changeRows = changeRows + len;
			changeRowCount.put(parentPk, changeRows);
		}
		
	}
    
    private ISaveMetaRow[] privateSaveRows;
    @Override
    public ISaveMetaRow[] getSaveRows(){
        return privateSaveRows;
    }
    private void setSaveRows(ISaveMetaRow[] value) {
        privateSaveRows = value;
    }
    
    
    private IDeleteMetaRow[] privateDeleteRows;
    @Override
    public IDeleteMetaRow[] getDeleteRows(){
        return privateDeleteRows;
    }    
    private void setDeleteRows(IDeleteMetaRow[] value) {
        privateDeleteRows = value;
    }
    
    private DbMetadataTable privateSchema;
    @Override
    public DbMetadataTable getSchema(){
        return privateSchema;
    }
    private void setSchema(DbMetadataTable value) {
        privateSchema = value;
    }
    
    // 父行主键
    private IColumnValuePair parentOid;
    
    public void setParentOid(IColumnValuePair parentOid) {
		this.parentOid = parentOid;
	}
    
	public IColumnValuePair getParentOid() {
		return parentOid;
	}
    
    @Override
    public String toString() {
    	return this.privateSchema.getName();
    }


	/**
	 * Throws when the other table has no schema or a different table name.
	 */
	public SaveDataTable mergeAndCreateNew(SaveDataTable other) {
		if (other.getSchema() == null
				|| !StringUtils.equals(other.getSchema().getName(), this.getSchema().getName())) {
			throw new RuntimeException("table not equal , merge error");
		}	

		SaveDataTable leftTable = this;
		SaveDataTable rightTable = other;

		// The merged table starts with no entry info and empty change counters, and takes its
		// parent oid from this table only.
		SaveDataTable mergeTable = new SaveDataTable(leftTable.getSchema(), leftTable.getSaveRows().length + rightTable.getSaveRows().length);
		if (leftTable.getParentOid() != null)
			mergeTable.setParentOid(leftTable.getParentOid());

		ISaveMetaRow[] saveMetaRows = mergeTable.getSaveRows();
		int sr_i = 0;
		// Save rows keep their order: this table's rows first, then the other's.
		for (ISaveMetaRow lr : leftTable.getSaveRows()) {
			saveMetaRows[sr_i] = lr;
			sr_i++;
		}
		for (ISaveMetaRow rr : rightTable.getSaveRows()) {
			saveMetaRows[sr_i] = rr;
			sr_i++;
		}

	
		int leftDeleteSize = leftTable.getDeleteRows() != null? leftTable.getDeleteRows().length : 0;
		int rightDeleteSize = rightTable.getDeleteRows() != null ? rightTable.getDeleteRows().length : 0;
		int deleteSize = leftDeleteSize + rightDeleteSize;
		// When neither side has delete rows, the merged table's delete rows stay null, as in a
		// table never analysed against stored keys.
		if (deleteSize > 0) {
			IDeleteMetaRow[] deleteMetaRows = new DeleteRow[deleteSize];
			int del_i = 0; 
			if (leftTable.getDeleteRows() != null) {
				for (IDeleteMetaRow dRow : leftTable.getDeleteRows()) {
					deleteMetaRows[del_i] = dRow;
					del_i++;
				}
			}
			if (rightTable.getDeleteRows() != null) {
				for (IDeleteMetaRow dRow : rightTable.getDeleteRows()) {
					deleteMetaRows[del_i] = dRow;
					del_i++;
				}
			}
			mergeTable.setDeleteRows(deleteMetaRows);
		}
		return mergeTable;
	}
}
