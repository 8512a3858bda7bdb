package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of a collection property (or a plain list of objects of one type). Rows taken out by
 * remove or clear are kept in getDeleteRows until the collection is saved.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType type;
    private final List<DynamicObject> deleteRows = new ArrayList<>();

    /** @param parent the object owning the collection, or null (not kept) */
    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public List<DynamicObject> getDeleteRows() {
        return deleteRows;
    }

    /** Appends and returns a new row of the item type. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    @Override
    public DynamicObject remove(int index) {
        DynamicObject row = super.remove(index);
        deleteRows.add(row);
        return row;
    }

    @Override
    public boolean remove(Object o) {
        int i = indexOf(o);
        if (i < 0) {
            return false;
        }
        remove(i);
        return true;
    }

    @Override
    public void clear() {
        deleteRows.addAll(this);
        super.clear();
    }
}
