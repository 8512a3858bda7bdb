/*
 * Describes a property that holds one value. Its Java type and default are fixed when it is built,
 * while the key, encryption and privacy flags are set afterwards. getDbType turns the Java type
 * into a java.sql.Types code. A DynamicObjectType takes the first of its properties with the key
 * flag set as its primary key.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A property holding one plain value, stored in the column named by its alias.
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    private final Class<?> propertyType;
    private final Object defaultValue;
    private boolean primaryKey;
    private boolean encrypt;
    private int privacyType;

    /**
     * Leaves the name, type and default null, so getDbType gives Types.OTHER and a new object
     * starts with null.
     */
    public DynamicSimpleProperty() {
        this(null, null, null);
    }

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name);
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    /**
     * If more than one property of a type has this flag, only the first in the type's property
     * order is returned as its key.
     */
    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public boolean isEncrypt() {
        return encrypt;
    }

    public void setEncrypt(boolean encrypt) {
        this.encrypt = encrypt;
    }

    @Override
    public int getPrivacyType() {
        return privacyType;
    }

    public void setPrivacyType(int privacyType) {
        this.privacyType = privacyType;
    }

    /** The usual type for the Java type. */
    @Override
    public int getDbType() {
        // The checks run in order, and only the Date check matches subclasses. For example,
        // java.sql.Timestamp maps to TIMESTAMP, Float maps to DOUBLE and ILocaleString maps to
        // VARCHAR.
        Class<?> t = propertyType;
        if (t == null) {
            return Types.OTHER;
        } else if (t == String.class || t == ILocaleString.class) {
            return Types.VARCHAR;
        } else if (t == Long.class || t == long.class) {
            return Types.BIGINT;
        } else if (t == Integer.class || t == int.class) {
            return Types.INTEGER;
        } else if (t == Short.class || t == short.class) {
            return Types.SMALLINT;
        } else if (t == BigDecimal.class) {
            return Types.DECIMAL;
        } else if (t == Double.class || t == double.class || t == Float.class || t == float.class) {
            return Types.DOUBLE;
        } else if (t == Boolean.class || t == boolean.class) {
            return Types.BOOLEAN;
        } else if (Date.class.isAssignableFrom(t)) {
            return Types.TIMESTAMP;
        }
        // Any other class, such as byte[] or Character, falls through to OTHER.
        return Types.OTHER;
    }
}
