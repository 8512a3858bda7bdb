/*
 * Pairs a property's name with its metadata; EntityItem.getPropertyItem creates and caches these,
 * and toString gives the name.
 */
package kd.bos.orm.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A property of an EntityItem, as a query path names it.
 */
public class EntityItemProperty {

    /**
     * The name as the entity declares it, even when the lookup matched another spelling, ignoring
     * case.
     */
    private final String propertyName;
    private final IDataEntityProperty propertyType;

    public EntityItemProperty(String propertyName, IDataEntityProperty propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public IDataEntityProperty getPropertyType() {
        return propertyType;
    }

    @Override
    public String toString() {
        return propertyName;
    }
}
