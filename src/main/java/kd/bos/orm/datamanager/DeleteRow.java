package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDeleteMetaRow;

/**
 * A row to delete, by its raw key.
 */
public class DeleteRow implements IDeleteMetaRow {

    private Object oid;

    @Override
    public Object getOid() {
        return oid;
    }

    public void setOid(Object oid) {
        this.oid = oid;
    }

    @Override
    public String toString() {
        return String.valueOf(oid);
    }
}
