package kd.bos.dataentity.metadata;

/**
 * A property of an entity type.
 */
public interface IDataEntityProperty {

    String getName();

    /** The column the property is stored in; blank when it has none. */
    String getAlias();

    IDataEntityType getParent();

    /** True when the property is not stored. */
    boolean isDbIgnore();

    /** Reads the value without checking the entity's type. */
    Object getValueFast(Object entity);

    /** Writes the value without checking the entity's type. */
    void setValueFast(Object entity, Object value);

    Class<?> getPropertyType();

    boolean isEnableNull();

    /** The group whose extension table holds the column; blank for the entity's own table. */
    String getTableGroup();
}
