package kd.bos.dataentity.metadata;

import kd.bos.dataentity.collections.KeyedCollectionBase;

/**
 * The tables of one save, by table name.
 */
public interface ISaveDataSet {

    KeyedCollectionBase<String, ISaveDataTable> getTables();
}
