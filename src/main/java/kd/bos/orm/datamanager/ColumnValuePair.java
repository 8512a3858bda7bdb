/*
 * Pairs one metadata column with one value; both fields are set once in the constructor and only
 * read afterwards, through the two getters.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * A value for a column.
 */
public class ColumnValuePair implements IColumnValuePair {

    private final DbMetadataColumn column;
    private final Object value;

    public ColumnValuePair(DbMetadataColumn column, Object value) {
        this.column = column;
        this.value = value;
    }

    @Override
    public DbMetadataColumn getColumn() {
        return column;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        // String concatenation turns a null column or value into "null", so this never throws.
        return column + "=" + value;
    }
}
