package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A collection of rows of the item type, stored in the item type's own table. Registering the
 * property makes its owner the item type's parent. The value is a DynamicObjectCollection that
 * the object creates on first read.
 */
public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    @Override
    public void register(IDataEntityType parent, int ordinal) {
        super.register(parent, ordinal);
        itemType.setParent(parent);
    }

    @Override
    public IDataEntityType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObjectCollection.class;
    }
}
