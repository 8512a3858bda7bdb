package kd.bos.orm.query.hugein;

import kd.bos.bundle.BosRes;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;

/**
 * Settings of the huge-IN optimisation: long IN lists go to a temp table (or a table variable)
 * instead of one parameter per value.
 */
public final class HugeInConfig {

    /** How a long IN list is handled. */
    public enum OptType {
        /** Keep the IN list (no rewrite). */
        split_in,
        /** Move the values into a temp table (or a table variable where the database has them). */
        temp_table
    }

    private HugeInConfig() {
    }

    /** orm.hugein.opt.enable, default true. */
    public static boolean isEnableOpt() {
        return ConfigurationUtil.getBoolean("orm.hugein.opt.enable", true);
    }

    /** orm.hugein.opt.type (split_in or temp_table), default temp_table. */
    public static OptType getOptType() {
        String type = ConfigurationUtil.getString("orm.hugein.opt.type", OptType.temp_table.name()).trim();
        return OptType.split_in.name().equalsIgnoreCase(type) ? OptType.split_in : OptType.temp_table;
    }

    /** orm.hugein.threshold: the IN size from which the list is moved out, default 1000. */
    public static int inThreshold() {
        return ConfigurationUtil.getInteger("orm.hugein.threshold", 1000);
    }

    /** orm.hugein.maxsize: the largest IN list allowed, default 1000000. */
    public static int inMaxSize() {
        return ConfigurationUtil.getInteger("orm.hugein.maxsize", 1000000);
    }

    /** Throws when an IN list of size values is over {@link #inMaxSize()}. */
    public static void limitInSize(int size) {
        int max = inMaxSize();
        if (size > max) {
            throw new KDException(BosErrorCode.bOS, BosRes.get("bos-ormengine", "HugeInConfig_0",
                    "The IN condition has {0} values, more than the maximum {1}.", size, max));
        }
    }
}
