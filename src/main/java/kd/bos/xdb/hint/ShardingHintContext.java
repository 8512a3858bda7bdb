package kd.bos.xdb.hint;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.xdb.sharding.config.ShardingConfig;
import kd.bos.xdb.tablemanager.TableName;

/**
 * A hint that the statements run while it is set touch the given sharding values of one table,
 * so they can go to those shards ({@link #toShardSql}, which the DB layer applies when XDB is on).
 * {@link #set()} makes it the current thread's hint and {@link #close()} restores the one before.
 */
public class ShardingHintContext implements AutoCloseable {

    private static final ThreadLocal<ShardingHintContext> current = new ThreadLocal<>();
    /** A table name after FROM, JOIN, INTO or UPDATE. */
    private static final Pattern TABLE = Pattern.compile("(?i)\\b(from|join|into|update)(\\s+)([a-z_][a-z0-9_]*)");

    private final String table;
    private final Object[] values;
    private ShardingHintContext previous;
    private boolean isSet;

    public ShardingHintContext(String table, Object[] values) {
        this.table = table;
        this.values = values;
    }

    /**
     * The SQL with each sharded table it names after FROM, JOIN, INTO or UPDATE replaced by that
     * table's shard, when the current thread's hint resolves to exactly one shard index; else the
     * SQL as it is.
     */
    public static String toShardSql(String sql) {
        ShardingHintContext ctx = current.get();
        ShardingConfig config = sql == null || ctx == null || ctx.isSkipHint() ? null : ctx.findHintConfig();
        long[] index = config == null ? null : ctx.tryShardingIndex(config);
        if (index == null || index.length != 1) {
            return sql;
        }
        Matcher m = TABLE.matcher(sql);
        StringBuilder out = new StringBuilder(sql.length() + 8);
        while (m.find()) {
            String table = m.group(3);
            String name = ShardingConfig.get(table) == null ? table : TableName.of(table).getShardingTable(index[0]);
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + m.group(2) + name));
        }
        return m.appendTail(out).toString();
    }

    /** The hint set on the current thread, or null. */
    public static ShardingHintContext get() {
        return current.get();
    }

    public void set() {
        if (!isSet) {
            previous = current.get();
            current.set(this);
            isSet = true;
        }
    }

    @Override
    public void close() {
        if (isSet) {
            current.set(previous);
            isSet = false;
        }
    }

    /** True when the hint names no values, so it cannot pick a shard. */
    public boolean isSkipHint() {
        return values.length == 0;
    }

    /** The sharding settings of the hinted table, or null when it is not sharded. */
    public ShardingConfig findHintConfig() {
        return ShardingConfig.get(table);
    }

    /** The distinct shard indexes of the hinted values, in first-seen order. */
    public long[] tryShardingIndex(ShardingConfig config) {
        return Arrays.stream(values).mapToLong(config::index).distinct().toArray();
    }
}
