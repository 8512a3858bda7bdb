package kd.bos.xdb.sharding.config;

import java.util.Locale;

import kd.bos.util.ConfigurationUtil;

/**
 * How a table is split into shard tables: setting {@code xdb.sharding.<table>} = {@code field,count}
 * (e.g. {@code fid,4}) names the sharding field and the number of shards.
 */
public class ShardingConfig {

    private final String field;
    private final int count;

    private ShardingConfig(String field, int count) {
        this.field = field;
        this.count = count;
    }

    /** The sharding settings of a table (name ignoring case), or null when it is not sharded. */
    public static ShardingConfig get(String table) {
        if (table == null) {
            return null;
        }
        String value = ConfigurationUtil.getString("xdb.sharding." + table.toLowerCase(Locale.ENGLISH), null);
        if (value == null || value.indexOf(',') < 0) {
            return null;
        }
        String[] parts = value.split(",");
        return new ShardingConfig(parts[0].trim(), Integer.parseInt(parts[1].trim()));
    }

    /** The shard index of a sharding field value: numbers by value, other values by hash. */
    public long index(Object value) {
        long v = value instanceof Number ? ((Number) value).longValue() : String.valueOf(value).hashCode();
        return Math.floorMod(v, (long) count);
    }

    public String getField() {
        return field;
    }
}
