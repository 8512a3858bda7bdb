package kd.bos.orm.datamanager;

import kd.bos.dataentity.collections.KeyedCollectionBase;
import kd.bos.dataentity.metadata.ISaveDataTable;

/**
 * The tables of a save, keyed by table name.
 */
public class SaveDataTableCollection extends KeyedCollectionBase<String, ISaveDataTable> {

    @Override
    protected String getKeyForItem(ISaveDataTable item) {
        return item.getSchema().getName();
    }
}
