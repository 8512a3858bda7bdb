package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * The type of an entity: its name, its table (the alias), its properties and its key.
 */
public interface IDataEntityType {

    String getName();

    /** The table the entity is stored in. */
    String getAlias();

    /** The key of the database route the table lives in; may be blank for an entry. */
    String getDBRouteKey();

    /** The primary key property, or null. */
    ISimpleProperty getPrimaryKey();

    /** The properties in registration order. */
    DataEntityPropertyCollection getProperties();

    /** The owning type of an entry, link or locale type; null for a root type. */
    IDataEntityType getParent();

    /** A version stamp of the type's definition; null when none is tracked. */
    String getVersion();

    /** A one-line description for logs. */
    String toPlainString();

    /** True when a full-text index of the entity's data is kept in sync. */
    boolean isFullIndexDataSynced();

    Object clone() throws CloneNotSupportedException;
}
