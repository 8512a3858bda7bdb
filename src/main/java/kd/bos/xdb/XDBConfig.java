package kd.bos.xdb;

import kd.bos.util.ConfigurationUtil;

/**
 * Settings of the sharding layer.
 */
public final class XDBConfig {

    private static final XDBConfig instance = new XDBConfig();

    private XDBConfig() {
    }

    public static XDBConfig get() {
        return instance;
    }

    /**
     * Setting {@code xdb.parse.skip} (default true): SQL is not parsed to find its shard, so a
     * shard is known only from an active {@link kd.bos.xdb.hint.ShardingHintContext}.
     */
    public boolean isParseSkip() {
        return ConfigurationUtil.getBoolean("xdb.parse.skip", true);
    }
}
