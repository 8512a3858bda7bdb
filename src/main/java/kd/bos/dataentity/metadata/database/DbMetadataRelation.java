package kd.bos.dataentity.metadata.database;

/**
 * The link of a child table to its parent table: the child's column holding the parent key.
 */
public class DbMetadataRelation {

    private final DbMetadataColumn childColumn;
    private final DbMetadataTable parentTable;

    public DbMetadataRelation(DbMetadataColumn childColumn, DbMetadataTable parentTable) {
        this.childColumn = childColumn;
        this.parentTable = parentTable;
    }

    public DbMetadataColumn getChildColumn() {
        return childColumn;
    }

    public DbMetadataTable getParentTable() {
        return parentTable;
    }
}
