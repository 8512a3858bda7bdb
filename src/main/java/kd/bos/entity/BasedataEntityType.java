package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of base data, an entity that other entities reference through complex properties.
 */
public class BasedataEntityType extends DynamicObjectType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
