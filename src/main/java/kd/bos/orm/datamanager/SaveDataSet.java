/*
 * Collects per-table save plans keyed by table name and compares them with stored primary-key
 * snapshots, so each table marks its rows for insert, update or delete. append folds another set
 * in and replaces each same-named table with a merged copy.
 */
package kd.bos.orm.datamanager;

import java.util.Iterator;

import kd.bos.dataentity.collections.KeyedCollectionBase;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.metadata.ISaveDataSet;
import kd.bos.dataentity.metadata.ISaveDataTable;

public final class SaveDataSet implements ISaveDataSet {
	
    public final KeyedCollectionBase<String, ISaveDataTable> _tables = new SaveDataTableCollection();
    
    public void analyseRows(PkSnapshotSet pkSnapshotSet){
        if (pkSnapshotSet == null){
            
            // With no snapshot nothing is stored yet, so every row of every table becomes an
            // insert.
            for (ISaveDataTable table : getTables()) {
                ((SaveDataTable) table).analyseRows(null);
            }
            
        }else{
            
            for (PkSnapshot pkSnapshot : pkSnapshotSet.Snapshots){
                
                if (pkSnapshot == null){
                    continue;
                }
                // Tables not named by any snapshot are left unanalysed.
                SaveDataTable table = (SaveDataTable) getTables().get(pkSnapshot.TableName);
                table.analyseRows(pkSnapshot);                
            }
        }
    }
    

    @Override
    public KeyedCollectionBase<String, ISaveDataTable> getTables(){
        return _tables;
    }

	public void append(SaveDataSet set) {
		KeyedCollectionBase<String, ISaveDataTable> append = set.getTables();
		Iterator<ISaveDataTable> iterator = append.iterator();
		while (iterator.hasNext()) {
			ISaveDataTable it = iterator.next();
			if (it == null || it.getSchema() == null)
				continue;
			ISaveDataTable current = _tables.get(it.getSchema().getName());
			if (current == null)
				_tables.add(it);
			else {
				SaveDataTable leftTable = (SaveDataTable) current;
				SaveDataTable rightTable = (SaveDataTable) it;

				// Merging builds a new table, so the old one is removed before the merged one is
				// added under the same name.
				SaveDataTable merged = leftTable.mergeAndCreateNew(rightTable);
				_tables.remove(leftTable);
				_tables.add(merged);
			}
		}
	}

}
