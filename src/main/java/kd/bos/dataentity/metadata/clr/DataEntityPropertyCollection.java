package kd.bos.dataentity.metadata.clr;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The properties of a type in registration order, found by index or by exact name.
 * <p>
 * The type's own collection registers each added property: it becomes the property of the
 * parent type at the next index, which is where a DynamicObject keeps its value. A view (the
 * flag in the constructor) only lists properties of another collection and leaves them as they
 * are.
 */
public class DataEntityPropertyCollection extends AbstractList<IDataEntityProperty> {

    private final List<IDataEntityProperty> list;
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();
    private final IDataEntityType parent;
    private final boolean view;

    /**
     * @param list the backing list, with any properties it already holds
     * @param parent the type the properties belong to
     * @param view true when added properties belong to another collection and stay unchanged
     */
    public DataEntityPropertyCollection(List<IDataEntityProperty> list, IDataEntityType parent, boolean view) {
        this.list = list;
        this.parent = parent;
        this.view = view;
        for (IDataEntityProperty p : list) {
            byName.putIfAbsent(p.getName(), p);
        }
    }

    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public IDataEntityProperty get(int index) {
        return list.get(index);
    }

    /** The property of this name (exact match), or null. */
    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    public boolean containsKey(String name) {
        return byName.containsKey(name);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean add(IDataEntityProperty p) {
        if (!view && p instanceof DynamicProperty) {
            ((DynamicProperty) p).register(parent, list.size());
        }
        list.add(p);
        byName.putIfAbsent(p.getName(), p);
        modCount++;
        return true;
    }
}
