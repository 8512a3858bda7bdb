package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The item type of a multi-select base data property: link rows keyed by {@code pkid}, carrying
 * the owner's key (in a column named like the owner's key column) and the reference
 * {@code fbasedataid} to the selected base data.
 */
public class MulBasedataEntityType extends DynamicObjectType {
}
