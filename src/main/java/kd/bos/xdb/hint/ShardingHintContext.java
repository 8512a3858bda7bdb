package kd.bos.xdb.hint;

import java.util.Arrays;

import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * A hint that the statements run while it is set touch the given sharding values of one table,
 * so they can go to those shards. {@link #set()} makes it the current thread's hint and
 * {@link #close()} restores the one before.
 */
public class ShardingHintContext implements AutoCloseable {

    private static final ThreadLocal<ShardingHintContext> current = new ThreadLocal<>();

    private final String table;
    private final Object[] values;
    private ShardingHintContext previous;
    private boolean isSet;

    public ShardingHintContext(String table, Object[] values) {
        this.table = table;
        this.values = values == null ? new Object[0] : values.clone();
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
