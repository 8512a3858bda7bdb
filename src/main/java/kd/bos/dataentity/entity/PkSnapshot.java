package kd.bos.dataentity.entity;

/**
 * The keys of one table's rows of an object as last loaded or saved.
 */
public class PkSnapshot {

    public String TableName;
    /** The row keys. */
    public Object[] Oids;
    /** The parent key of each row (index-aligned with Oids), or null. */
    public Object[] Opids;
}
