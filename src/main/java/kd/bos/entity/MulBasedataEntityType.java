package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The item type of a multi-select base data property: link rows keyed by {@code pkid}, carrying
 * the owner's key (in a column named like the owner's key column) and the reference
 * {@link #BASEDATA_PROPERTY} to the selected base data.
 */
public class MulBasedataEntityType extends DynamicObjectType {

    /** The name (and column) of the reference to the selected base data. */
    public static final String BASEDATA_PROPERTY = "fbasedataid";

    public MulBasedataEntityType(String name) {
        super(name);
    }
}
