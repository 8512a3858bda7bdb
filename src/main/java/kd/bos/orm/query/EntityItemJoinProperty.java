package kd.bos.orm.query;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * How an EntityItem hangs on its parent: the parent's property that leads to it (the origin: an
 * entry, a multi-select base data or a reference), the parent's property whose column the join
 * reads (the reference itself, or the parent's key for child rows), and the child's property
 * whose column must equal it (the referenced key, or, for child rows, the parent's key, whose
 * column name the child rows repeat).
 */
public class EntityItemJoinProperty {

    private final EntityItem parentEntityItem;
    private final IDataEntityProperty parentOriginProperty;
    private final IDataEntityProperty parentJoinPropertyType;
    private final IDataEntityProperty subJoinPropertyType;

    public EntityItemJoinProperty(EntityItem parentEntityItem, IDataEntityProperty parentOriginProperty,
                                  IDataEntityProperty parentJoinPropertyType, IDataEntityProperty subJoinPropertyType) {
        this.parentEntityItem = parentEntityItem;
        this.parentOriginProperty = parentOriginProperty;
        this.parentJoinPropertyType = parentJoinPropertyType;
        this.subJoinPropertyType = subJoinPropertyType;
    }

    public EntityItem getParentEntityItem() {
        return parentEntityItem;
    }

    public IDataEntityProperty getParentOriginProperty() {
        return parentOriginProperty;
    }

    public IDataEntityProperty getParentJoinPropertyType() {
        return parentJoinPropertyType;
    }

    public IDataEntityProperty getSubJoinPropertyType() {
        return subJoinPropertyType;
    }
}
