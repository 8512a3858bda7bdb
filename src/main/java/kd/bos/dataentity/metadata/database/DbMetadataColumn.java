package kd.bos.dataentity.metadata.database;

import java.util.List;

import kd.bos.db.SqlParameter;

/**
 * A column of a table that the save writes. Its index is the column's slot in a row array.
 */
public class DbMetadataColumn {

    private final String name;
    private final int dbType;
    private final boolean enableNull;
    private String tableGroup;
    private DbMetadataTable table;
    private int columnIndex = -1;

    /**
     * @param dbType the JDBC type (java.sql.Types)
     */
    public DbMetadataColumn(String name, int dbType, boolean enableNull) {
        this.name = name;
        this.dbType = dbType;
        this.enableNull = enableNull;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public boolean getEnableNull() {
        return enableNull;
    }

    /** The group whose extension table holds the column; blank for the table itself. */
    public String getTableGroup() {
        return tableGroup;
    }

    public void setTableGroup(String tableGroup) {
        this.tableGroup = tableGroup;
    }

    public DbMetadataTable getTable() {
        return table;
    }

    void setTable(DbMetadataTable table) {
        this.table = table;
    }

    public int getColumnIndex() {
        return columnIndex;
    }

    public void setColumnIndex(int columnIndex) {
        this.columnIndex = columnIndex;
    }

    /** The value placeholder in SQL. */
    public String getPlaceholder() {
        return "?";
    }

    /** Adds this column's parameter with the value at its index in the row. */
    public void addSqlParameter(List<SqlParameter> list, Object[] row) {
        list.add(new SqlParameter(name, dbType, row[columnIndex]));
    }

    /** A copy of the same table, type, group and index under another name and nullability. */
    public DbMetadataColumn clone(String name, boolean enableNull) {
        DbMetadataColumn c = new DbMetadataColumn(name, dbType, enableNull);
        c.tableGroup = tableGroup;
        c.table = table;
        c.columnIndex = columnIndex;
        return c;
    }

    @Override
    public String toString() {
        return name;
    }
}
