package kd.bos.orm.query;

import java.util.Locale;

import kd.bos.db.tx.JoinInSameDBStrategy;
import kd.bos.util.ConfigurationUtil;

/**
 * The two passes that decide which child queries run inside their parent's SQL when both
 * tables live in one database. Settings "orm.join.samedb.first" (default join_rw_first) and
 * "orm.join.samedb.second" (default no_join) take a JoinInSameDBStrategy name.
 */
public final class JoinInSameDBStrategyCtrl {

    private JoinInSameDBStrategyCtrl() {
    }

    public static JoinInSameDBStrategy first() {
        return read("orm.join.samedb.first", JoinInSameDBStrategy.join_rw_first);
    }

    public static JoinInSameDBStrategy second() {
        return read("orm.join.samedb.second", JoinInSameDBStrategy.no_join);
    }

    private static JoinInSameDBStrategy read(String key, JoinInSameDBStrategy def) {
        String v = ConfigurationUtil.getString(key, null);
        if (v == null || v.trim().isEmpty()) {
            return def;
        }
        try {
            return JoinInSameDBStrategy.valueOf(v.trim().toLowerCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }
}
