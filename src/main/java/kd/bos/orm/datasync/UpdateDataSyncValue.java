/*
 * Holds one data-sync record of updated rows: the constructor fixes the table, entity and locale
 * flag, and setters fill in the rest piece by piece. The getters expose the table and entity
 * names, the written columns, the rows and their keys, and toString condenses every field into one
 * line. DataSyncAgent.send logs that line and hands the same object on to a receiver.
 */
package kd.bos.orm.datasync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.metadata.database.DbMetadataColumn;

/**
 * A data-sync record of rows updated in one table: the columns written, the rows and their keys,
 * and for a locale table the keys of the owning rows.
 */
public class UpdateDataSyncValue {

    private final String tableName;
    private final String entityNumber;
    private final boolean isLocal;
    /**
     * Final and owned by this object: setColumnsLs refills it in place, so a list taken from
     * getColumns stays the live list and shows later column changes.
     */
    private final List<DbMetadataColumn> columns = new ArrayList<>();
    private List<Object[]> rows;
    private List<Object> tableOids;
    private DbMetadataColumn tablePkField;
    private String tablePkFieldStr;
    private String mainPKName;
    private int count;
    private String entityPkFieldStr;
    private List<Object> entityOids;
    private DbMetadataColumn entityPkField;

    public UpdateDataSyncValue(String tableName, String entityNumber, boolean isLocal) {
        this.tableName = tableName;
        this.entityNumber = entityNumber;
        this.isLocal = isLocal;
    }

    /**
     * Clears, then copies the array's elements, so an empty array leaves no columns and a second
     * call replaces the first set rather than adding to it.
     */
    public void setColumnsLs(DbMetadataColumn[] columns) {
        this.columns.clear();
        this.columns.addAll(Arrays.asList(columns));
    }

    public void addColumn(DbMetadataColumn column) {
        columns.add(column);
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up in this record and in
     * its toString.
     */
    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }

    public void setTableOids(List<Object> tableOids) {
        this.tableOids = tableOids;
    }

    public void setTablePkField(DbMetadataColumn tablePkField) {
        this.tablePkField = tablePkField;
    }

    public void setTablePkFieldStr(String tablePkFieldStr) {
        this.tablePkFieldStr = tablePkFieldStr;
    }

    public void setMainPKName(String mainPKName) {
        this.mainPKName = mainPKName;
    }

    /**
     * Read only by toString, where it is printed as count=.
     */
    public void setCount(int count) {
        this.count = count;
    }

    public void setEntityPkFieldStr(String entityPkFieldStr) {
        this.entityPkFieldStr = entityPkFieldStr;
    }

    public void setEntityOids(List<Object> entityOids) {
        this.entityOids = entityOids;
    }

    public void setEntityPkField(DbMetadataColumn entityPkField) {
        this.entityPkField = entityPkField;
    }

    public String getTableName() {
        return tableName;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /** The columns written; a row's value of a column is at the column's index. */
    public List<DbMetadataColumn> getColumns() {
        return columns;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    /** The keys of the rows, index-aligned with {@link #getRows()}. */
    public List<Object> getTableOids() {
        return tableOids;
    }

    @Override
    public String toString() {
        // Null parts are printed safely: rows prints as 0 when unset, the pk name is added only
        // when tablePkField is set, and the entity key part only when entityOids is set; for
        // example, an unset record of table t for entity e gives "table=t, entity=e, count=0,
        // pk=null, mainPk=null, columns=0, rows=0, oids=null".
        return "table=" + tableName + ", entity=" + entityNumber + (isLocal ? " (locale)" : "") + ", count=" + count
                + ", pk=" + tablePkFieldStr + (tablePkField == null ? "" : "(" + tablePkField.getName() + ")")
                + ", mainPk=" + mainPKName + ", columns=" + columns.size() + ", rows=" + (rows == null ? 0 : rows.size())
                + ", oids=" + tableOids + (entityOids == null ? "" : ", " + entityPkFieldStr
                + (entityPkField == null ? "" : "(" + entityPkField.getName() + ")") + "=" + entityOids);
    }
}
