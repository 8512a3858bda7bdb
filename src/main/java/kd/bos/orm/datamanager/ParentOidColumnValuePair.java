package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * The parent key written into a child row's foreign key column: the value of the parent's key
 * pair, or null without one.
 */
public class ParentOidColumnValuePair implements IColumnValuePair {

    private final DbMetadataColumn column;
    private final IColumnValuePair parentOid;

    /** parentKey and parent are not used: the caller always has the parent's key pair. */
    public ParentOidColumnValuePair(DbMetadataColumn column, IDataEntityProperty parentKey, Object parent,
            IColumnValuePair parentOid) {
        this.column = column;
        this.parentOid = parentOid;
    }

    @Override
    public DbMetadataColumn getColumn() {
        return column;
    }

    @Override
    public Object getValue() {
        return parentOid == null ? null : parentOid.getValue();
    }

    @Override
    public String toString() {
        return column + "=" + getValue();
    }
}
