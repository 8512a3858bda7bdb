package kd.bos.dataentity.entity;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An entity object: one value per property of its type, kept at the property's index. Setting a
 * value that differs from the current one marks the property dirty, except between beginInit and
 * endInit. A collection property's value is a live DynamicObjectCollection created on first read.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private Object[] values;
    private final DataEntityState state = new DataEntityState(this);
    private boolean initializing;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        int n = type.getProperties().size();
        values = new Object[n];
        for (int i = 0; i < n; i++) {
            IDataEntityProperty p = type.getProperties().get(i);
            if (p instanceof DynamicProperty) {
                values[i] = ((DynamicProperty) p).getDefaultValue();
            }
        }
    }

    /** A new object with the given primary key (when not null), not marked dirty. */
    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        ISimpleProperty pkp = type.getPrimaryKey();
        if (pk != null && pkp != null) {
            values[ordinal(pkp)] = pk;
        }
    }

    /** An object whose state says whether it was read from the database. */
    public DynamicObject(DynamicObjectType type, boolean fromDatabase) {
        this(type);
        state.setFromDatabase(fromDatabase);
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    public Object get(int index) {
        return get(type.getProperties().get(index));
    }

    public Object get(String name) {
        return get(property(name));
    }

    public Object get(IDataEntityProperty p) {
        int i = ordinal(p);
        Object v = i < values.length ? values[i] : null;
        if (v == null && p instanceof DynamicCollectionProperty) {
            v = new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this);
            values(i)[i] = v;
        }
        return v;
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index), value);
    }

    public void set(String name, Object value) {
        set(property(name), value);
    }

    public void set(IDataEntityProperty p, Object value) {
        int i = ordinal(p);
        Object old = values(i)[i];
        values[i] = value;
        if (!initializing && !Objects.equals(old, value)) {
            state.setDirty(p, true);
        }
    }

    /** Until endInit, set values do not mark properties dirty. */
    public void beginInit() {
        initializing = true;
    }

    public void endInit() {
        initializing = false;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            throw new ORMArgInvalidException("DynamicObject_0", BosRes.get("bos-ormengine", "DynamicObject_0",
                    "Entity {0} has no property {1}.", type.getName(), name));
        }
        return p;
    }

    private int ordinal(IDataEntityProperty p) {
        int i = p instanceof DynamicProperty ? ((DynamicProperty) p).getOrdinal() : -1;
        if (i < 0 || type.getProperties().size() <= i || type.getProperties().get(i) != p) {
            throw new ORMArgInvalidException("DynamicObject_1", BosRes.get("bos-ormengine", "DynamicObject_1",
                    "Property {0} does not belong to entity {1}.", p.getName(), type.getName()));
        }
        return i;
    }

    /** The value array, grown when properties were registered after this object was made. */
    private Object[] values(int i) {
        if (i >= values.length) {
            values = Arrays.copyOf(values, type.getProperties().size());
        }
        return values;
    }

    @Override
    public String toString() {
        return type.getName() + ":" + getPkValue();
    }
}
