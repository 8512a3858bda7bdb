package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The item type of an entry (EntryProp): a child table whose rows carry the parent's key, in a
 * column named like the parent's key column, and their position in {@link #SEQ_COLUMN}.
 */
public class EntryType extends DynamicObjectType {

    /** The column holding a row's 1-based position among its parent's rows. */
    public static final String SEQ_COLUMN = "fseq";

    public EntryType(String name) {
        super(name);
    }
}
