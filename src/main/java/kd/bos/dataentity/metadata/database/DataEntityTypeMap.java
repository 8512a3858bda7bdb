package kd.bos.dataentity.metadata.database;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The entity type whose rows a table holds, and the column of each stored property.
 */
public class DataEntityTypeMap {

    private final IDataEntityType dataEntityType;
    private final Map<IDataEntityProperty, DbMetadataColumn> columns = new HashMap<>();

    public DataEntityTypeMap(IDataEntityType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public void put(IDataEntityProperty property, DbMetadataColumn column) {
        columns.put(property, column);
    }

    /** The column of the property in this table, or null. */
    public DbMetadataColumn getColumn(IDataEntityProperty property) {
        return columns.get(property);
    }
}
