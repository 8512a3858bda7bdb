package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * A value to write into a column.
 */
public interface IColumnValuePair {

    DbMetadataColumn getColumn();

    Object getValue();
}
