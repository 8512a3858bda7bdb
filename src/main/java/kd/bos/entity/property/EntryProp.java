package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

/**
 * An entry: the collection of child rows of an EntryType.
 */
public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, EntryType itemType) {
        super(name, itemType);
    }
}
