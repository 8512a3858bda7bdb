package kd.bos.dataentity.metadata;

/**
 * A reference to another entity; the property's column holds the referenced object's key.
 */
public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
