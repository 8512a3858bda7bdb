package kd.bos.orm.dataentity;

import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.util.ConfigurationUtil;

/**
 * Table facts the save tasks share.
 */
public final class CRUDHelper {

    private CRUDHelper() {
    }

    /** The depth of the table in its entity: 1 for the main table, 2 for an entry, and so on. */
    public static int getTableLevel(DbMetadataTable table) {
        int level = 1;
        for (DbMetadataRelation r = table.getParentRelation(); r != null; r = r.getParentTable().getParentRelation()) {
            level++;
        }
        return level;
    }

    /**
     * Setting {@code orm.extable.relationfield} (default false): the extension (group) tables of a
     * child table carry the parent key column too.
     */
    public static boolean getExTableHaveRelitionField() {
        return ConfigurationUtil.getBoolean("orm.extable.relationfield", false);
    }

    /** The table of a table group: {@code <table>_<group>}, or the table for a blank group. */
    public static String getTableNameWithGroup(String table, String group) {
        return group == null || group.trim().isEmpty() ? table : table + "_" + group;
    }
}
