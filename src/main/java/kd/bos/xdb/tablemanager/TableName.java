package kd.bos.xdb.tablemanager;

import java.util.Locale;

/**
 * A logical table name and the names of its shard tables.
 */
public final class TableName {

    private final String name;

    private TableName(String name) {
        this.name = name;
    }

    public static TableName of(String name) {
        return new TableName(name);
    }

    /** The physical table of shard idx: {@code <table>_<idx>}. */
    public String getShardingTable(long idx) {
        return name.toLowerCase(Locale.ENGLISH) + "_" + idx;
    }

    @Override
    public String toString() {
        return name;
    }
}
