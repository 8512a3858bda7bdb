package kd.bos.dataentity.metadata;

/**
 * A property holding a collection of rows of the item type (entry, link rows or locale rows).
 */
public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
