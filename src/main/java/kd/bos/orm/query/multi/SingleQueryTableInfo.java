package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * One table of a SingleQuery: its FROM table or one of its JOIN tables. Equal by table alias.
 */
public class SingleQueryTableInfo {

    /** The JOIN clause; null for the FROM table. */
    public final JoinTableInfo joinTable;
    /** The type of the table's entity (for an extension or locale table, its owner's). */
    public final IDataEntityType entityType;
    private final String fullObjectName;

    private SingleQueryTableInfo(JoinTableInfo joinTable, IDataEntityType entityType, String fullObjectName) {
        this.joinTable = joinTable;
        this.entityType = entityType;
        this.fullObjectName = fullObjectName;
    }

    public static SingleQueryTableInfo createSingleQueryTableInfoByFromTable(IDataEntityType entityType, String fullObjName) {
        return new SingleQueryTableInfo(null, entityType, fullObjName);
    }

    public static SingleQueryTableInfo createSingleQueryTableInfoByJoinTable(JoinTableInfo join) {
        return new SingleQueryTableInfo(join, join.getEntityItem().entityType, join.getEntityItem().getFullObjectName());
    }

    public boolean isFromTable() {
        return joinTable == null;
    }

    /** The object path of the table's alias: the full object name for FROM, the join's alias otherwise. */
    public String getTableAlias() {
        return joinTable == null ? fullObjectName : joinTable.getTableAlias();
    }

    /** The full object name of the entity the table belongs to. */
    public String getFullObjectName() {
        return fullObjectName;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SingleQueryTableInfo && getTableAlias().equalsIgnoreCase(((SingleQueryTableInfo) o).getTableAlias());
    }

    @Override
    public int hashCode() {
        return getTableAlias().toLowerCase().hashCode();
    }

    @Override
    public String toString() {
        return getTableAlias();
    }
}
