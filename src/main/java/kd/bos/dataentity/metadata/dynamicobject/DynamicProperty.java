package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * The common part of the properties of a DynamicObjectType. Registration in a type sets the
 * parent and the ordinal, the index of the value in a DynamicObject.
 */
public abstract class DynamicProperty implements IDataEntityProperty {

    private String name;
    private String alias;
    private IDataEntityType parent;
    private int ordinal = -1;
    private boolean enableNull = true;
    private String tableGroup;

    protected DynamicProperty(String name) {
        this.name = name;
    }

    /** Called when the property is added to a type's own property collection. */
    public void register(IDataEntityType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    /** The index of this property's value in a DynamicObject; -1 before registration. */
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    /** Every property of this model is stored. */
    @Override
    public boolean isDbIgnore() {
        return false;
    }

    @Override
    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    @Override
    public Object getValueFast(Object entity) {
        return ((DynamicObject) entity).get(this);
    }

    @Override
    public void setValueFast(Object entity, Object value) {
        ((DynamicObject) entity).set(this, value);
    }

    /** The value a new object starts with. */
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
