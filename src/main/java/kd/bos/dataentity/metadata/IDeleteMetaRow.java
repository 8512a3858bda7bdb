package kd.bos.dataentity.metadata;

/**
 * A row to delete: its raw key.
 */
public interface IDeleteMetaRow {

    Object getOid();
}
