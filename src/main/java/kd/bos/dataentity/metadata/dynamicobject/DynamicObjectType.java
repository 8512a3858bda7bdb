package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of a DynamicObject.
 * <p>
 * How an entity lies in the database:
 * <ul>
 * <li>The type's alias is its table; the primary key property (a DynamicSimpleProperty with
 * isPrimaryKey) is stored in the key column named by its alias.</li>
 * <li>A simple property is stored in the column named by its alias. With a table group it lies
 * in the extension table {@code <table>_<group>} (CRUDHelper.getTableNameWithGroup), whose
 * rows carry the same key column.</li>
 * <li>An entry is a DynamicCollectionProperty (kd.bos.entity.property.EntryProp) whose item type
 * is a kd.bos.entity.EntryType: a child table whose rows carry the parent's key in a column named
 * like the parent's key column, and their position in {@code fseq} (EntryType.SEQ_COLUMN). A
 * sub-entry is an entry of an entry.</li>
 * <li>A reference to base data is a DynamicComplexProperty: the value is the referenced object,
 * the column named by the property's alias holds its key.</li>
 * <li>A multi-select base data is a DynamicCollectionProperty whose item type is a
 * kd.bos.entity.MulBasedataEntityType: link rows with key {@code pkid}, the owner's key (column
 * named like the owner's key column) and the reference {@code fbasedataid}.</li>
 * <li>Multi-language texts: each is a DynamicLocaleSimpleProperty whose column holds the
 * general-language text; the translations are the rows of the DynamicLocaleProperty
 * {@code multilanguagetext}, whose item type is the table {@code <table>_L}.</li>
 * </ul>
 * Adding a property to a type's properties registers it: it gets the type as parent and the
 * next index, and a collection property makes the type the parent of its item type.
 */
public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;
    private String alias;
    private String dbRouteKey;
    private IDataEntityType parent;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection(new ArrayList<>(), this, false);

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public void registerSimpleProperty(DynamicSimpleProperty property) {
        registerProperty(property);
    }

    /** Registers a property of any kind. */
    public void registerProperty(DynamicProperty property) {
        properties.add(property);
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
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        for (IDataEntityProperty p : properties) {
            if (p instanceof ISimpleProperty && ((ISimpleProperty) p).isPrimaryKey()) {
                return (ISimpleProperty) p;
            }
        }
        return null;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** No version is tracked: a type may change at any time, so readers must not cache by it. */
    @Override
    public String getVersion() {
        return null;
    }

    /** No full-text index is kept in sync with the entity's data here. */
    @Override
    public boolean isFullIndexDataSynced() {
        return false;
    }

    @Override
    public String toPlainString() {
        StringBuilder sb = new StringBuilder(name).append('(').append(alias).append(")[");
        for (int i = 0; i < properties.size(); i++) {
            IDataEntityProperty p = properties.get(i);
            sb.append(i == 0 ? "" : ",").append(p.getName());
            if (p.getAlias() != null && !p.getAlias().isEmpty()) {
                sb.append(':').append(p.getAlias());
            }
        }
        return sb.append(']').toString();
    }

    /**
     * A copy with its own property list; the property objects and item types are shared, so they
     * keep the original as parent.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection(new ArrayList<>(properties), copy, true);
        return copy;
    }

    @Override
    public String toString() {
        return name;
    }
}
