package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A reference to an object of another type (base data). The value is the referenced
 * DynamicObject; the column named by the alias holds that object's primary key.
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private final IDataEntityType complexType;

    public DynamicComplexProperty(String name, IDataEntityType complexType) {
        super(name);
        this.complexType = complexType;
    }

    @Override
    public IDataEntityType getComplexType() {
        return complexType;
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
