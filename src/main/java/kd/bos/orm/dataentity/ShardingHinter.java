package kd.bos.orm.dataentity;

import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISaveMetaRow;
import kd.bos.db.DB;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Makes sharding hints for statements on a sharded table (XDB on and the table configured),
 * from the values of its sharding field. The table of a hint is its main table: the tables that
 * follow it (entries, groups) are written to the shard the hint picks.
 */
public final class ShardingHinter {

    /** A hint that remembers its table. */
    private static final class TableHint extends ShardingHintContext {

        private final String table;

        TableHint(String table, Object[] values) {
            super(table, values);
            this.table = table;
        }
    }

    private ShardingHinter() {
    }

    /** True when the hint set on this thread was made for this table. */
    public static boolean isMainTable(String tableName) {
        ShardingHintContext ctx = ShardingHintContext.get();
        return ctx instanceof TableHint && ((TableHint) ctx).table.equalsIgnoreCase(tableName);
    }

    /** A hint from the sharding field values of the rows, or null when not every row has one. */
    public static ShardingHintContext tryHint(String tableName, ISaveMetaRow[] rows) {
        ShardingConfig config = DB.isXDBEnable() ? ShardingConfig.get(tableName) : null;
        if (config == null || rows.length == 0) {
            return null;
        }
        Object[] values = new Object[rows.length];
        for (int i = 0; i < rows.length; i++) {
            IColumnValuePair pair = find(config.getField(), rows[i].getOid(), rows[i].getParentOid());
            if (pair == null) {
                pair = find(config.getField(), rows[i].getOutputValues());
            }
            if (pair == null || pair.getValue() == null) {
                return null;
            }
            values[i] = pair.getValue();
        }
        return new TableHint(tableName, values);
    }

    /** A hint for the entity's table when it is sharded by its primary key, else null. */
    public static ShardingHintContext tryHint(IDataEntityType entityType, Object[] pks) {
        String table = entityType.getAlias();
        ShardingConfig config = DB.isXDBEnable() ? ShardingConfig.get(table) : null;
        if (config == null || pks.length == 0 || entityType.getPrimaryKey() == null
                || !config.getField().equalsIgnoreCase(entityType.getPrimaryKey().getAlias())) {
            return null;
        }
        return new TableHint(table, pks);
    }

    private static IColumnValuePair find(String column, IColumnValuePair... pairs) {
        for (IColumnValuePair pair : pairs) {
            if (pair != null && pair.getColumn() != null && column.equalsIgnoreCase(pair.getColumn().getName())) {
                return pair;
            }
        }
        return null;
    }
}
