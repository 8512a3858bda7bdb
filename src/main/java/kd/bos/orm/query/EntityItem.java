package kd.bos.orm.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.multi.JoinTableInfo;

/**
 * An object on a query path (the root entity, an entry, a referenced base data, the link rows
 * of a multi-select base data), known to a QContext by its full object name, e.g.
 * {@code bill.entry.material}.
 */
public class EntityItem {

    public final IDataEntityType entityType;
    /** How the item hangs on its parent; null for the root of a context or an entity named alone. */
    public final EntityItemJoinProperty joinProperty;

    private final String fullObjectName;
    private final Map<String, EntityItemProperty> propertyItems = new HashMap<>();
    /** The JOIN that brings the item into a query; null for the root. Set by QContext. */
    JoinTableInfo join;

    public EntityItem(String fullObjectName, IDataEntityType entityType, EntityItemJoinProperty joinProperty) {
        this.fullObjectName = fullObjectName;
        this.entityType = entityType;
        this.joinProperty = joinProperty;
    }

    public String getFullObjectName() {
        return fullObjectName;
    }

    public EntityItem getParentEntityItem() {
        return joinProperty == null ? null : joinProperty.getParentEntityItem();
    }

    /**
     * The column of an entry's (or multi-select base data's) rows that holds the parent's key: it
     * is named like the parent's key column. Null for the root and for referenced base data.
     */
    public String getFkFieldName() {
        EntityItem parent = getParentEntityItem();
        if (parent == null || !(joinProperty.getParentOriginProperty() instanceof ICollectionProperty)) {
            return null;
        }
        return parent.entityType.getPrimaryKey().getAlias();
    }

    /**
     * The property of this name (exact, else ignoring case), or null when the entity has none.
     */
    public EntityItemProperty getPropertyItem(String name) {
        EntityItemProperty item = propertyItems.get(name);
        if (item == null) {
            IDataEntityProperty p = findProperty(entityType, name);
            if (p == null) {
                return null;
            }
            item = new EntityItemProperty(p.getName(), p);
            propertyItems.put(name, item);
        }
        return item;
    }

    static IDataEntityProperty findProperty(IDataEntityType type, String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        if (p == null) {
            for (IDataEntityProperty q : type.getProperties()) {
                if (q.getName().equalsIgnoreCase(name)) {
                    return q;
                }
            }
        }
        return p;
    }

    @Override
    public String toString() {
        return fullObjectName;
    }
}
