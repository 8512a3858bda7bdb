package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * The parent key written into a child row's foreign key column: the value of the parent's key
 * pair, or, without one, the parent key property read from the parent object at write time.
 */
public class ParentOidColumnValuePair implements IColumnValuePair {

    private final DbMetadataColumn column;
    private final IDataEntityProperty parentKey;
    private final Object parent;
    private final IColumnValuePair parentOid;

    public ParentOidColumnValuePair(DbMetadataColumn column, IDataEntityProperty parentKey, Object parent,
            IColumnValuePair parentOid) {
        this.column = column;
        this.parentKey = parentKey;
        this.parent = parent;
        this.parentOid = parentOid;
    }

    @Override
    public DbMetadataColumn getColumn() {
        return column;
    }

    @Override
    public Object getValue() {
        if (parentOid != null) {
            return parentOid.getValue();
        }
        return parentKey == null || parent == null ? null : parentKey.getValueFast(parent);
    }

    @Override
    public String toString() {
        return column + "=" + getValue();
    }
}
