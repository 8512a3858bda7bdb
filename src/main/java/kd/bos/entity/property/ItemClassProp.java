package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

/**
 * A reference to base data of several kinds: the referenced entity's name is the value of the
 * sibling property named by getTypePropName.
 */
public class ItemClassProp extends DynamicComplexProperty {

    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
