package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A table that the save writes: its columns (with their table groups), primary key, link to the
 * parent table, sequence column and the entity type it holds. Compared by identity.
 */
public class DbMetadataTable {

    private final String name;
    private final DataEntityTypeMap dataEntityTypeMap;
    private final List<DbMetadataColumn> columns = new ArrayList<>();
    private DbMetadataColumn primaryKey;
    private DbMetadataRelation parentRelation;
    private DbMetadataColumn seq;
    private boolean locale;

    public DbMetadataTable(String name, IDataEntityType dataEntityType) {
        this.name = name;
        this.dataEntityTypeMap = new DataEntityTypeMap(dataEntityType);
    }

    public String getName() {
        return name;
    }

    public DataEntityTypeMap getDataEntityTypeMap() {
        return dataEntityTypeMap;
    }

    /** Adds a column at the next index and returns it. */
    public DbMetadataColumn addColumn(DbMetadataColumn column) {
        column.setTable(this);
        column.setColumnIndex(columns.size());
        columns.add(column);
        return column;
    }

    /** The columns in index order. */
    public List<DbMetadataColumn> getColumns() {
        return columns;
    }

    /** The column of this name (case-insensitive), or null. */
    public DbMetadataColumn getColumn(String columnName) {
        for (DbMetadataColumn c : columns) {
            if (c.getName().equalsIgnoreCase(columnName)) {
                return c;
            }
        }
        return null;
    }

    public DbMetadataColumn getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DbMetadataColumn primaryKey) {
        this.primaryKey = primaryKey;
    }

    /** The link to the parent table; null for a root table. */
    public DbMetadataRelation getParentRelation() {
        return parentRelation;
    }

    public void setParentRelation(DbMetadataRelation parentRelation) {
        this.parentRelation = parentRelation;
    }

    /** The sequence column of an entry table, or null. */
    public DbMetadataColumn getSeq() {
        return seq;
    }

    public void setSeq(DbMetadataColumn seq) {
        this.seq = seq;
    }

    /** True for a multi-language (locale) table. */
    public boolean isLocale() {
        return locale;
    }

    public void setLocale(boolean locale) {
        this.locale = locale;
    }

    /**
     * The columns per table group: first the table's own columns (group ""), then each named
     * group's columns followed by the primary key, which the group's extension table carries too.
     */
    public List<Tuple<String, DbMetadataColumn[]>> getColumnsByTableGroup() {
        Map<String, List<DbMetadataColumn>> groups = new LinkedHashMap<>();
        groups.put("", new ArrayList<>());
        for (DbMetadataColumn c : columns) {
            String g = c.getTableGroup() == null ? "" : c.getTableGroup().trim();
            groups.computeIfAbsent(g, k -> new ArrayList<>()).add(c);
        }
        List<Tuple<String, DbMetadataColumn[]>> result = new ArrayList<>(groups.size());
        for (Map.Entry<String, List<DbMetadataColumn>> e : groups.entrySet()) {
            List<DbMetadataColumn> cs = e.getValue();
            if (!e.getKey().isEmpty() && primaryKey != null && !cs.contains(primaryKey)) {
                cs.add(primaryKey);
            }
            result.add(new Tuple<>(e.getKey(), cs.toArray(new DbMetadataColumn[0])));
        }
        return result;
    }

    @Override
    public String toString() {
        return name;
    }
}
