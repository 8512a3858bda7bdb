package kd.bos.dataentity.metadata;

import java.util.List;

import kd.bos.dataentity.ThreeTuple;
import kd.bos.dataentity.metadata.database.DbMetadataTable;

/**
 * The rows of one table to save.
 */
public interface ISaveDataTable {

    DbMetadataTable getSchema();

    ISaveMetaRow[] getSaveRows();

    /** Rows whose keys were loaded but are gone; null when there are none. */
    IDeleteMetaRow[] getDeleteRows();

    /** (parent key, sequence lower bound, change) per parent with a net row change; or null. */
    List<ThreeTuple<Object, Object, Integer>> getChangeRows();
}
