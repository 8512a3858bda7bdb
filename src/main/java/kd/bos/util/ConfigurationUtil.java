package kd.bos.util;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Settings. A key is read from the Java system properties, then from the environment variable
 * named by the key upper-cased with '.' replaced by '_' (so "orm.opt.on.cost" is
 * ORM_OPT_ON_COST). When neither is set, or the value does not parse, the caller's default is
 * returned.
 */
public final class ConfigurationUtil {

    private ConfigurationUtil() {
    }

    /**
     * The raw text of a key, or null when it is not set.
     */
    private static String read(String key) {
        if (key == null) {
            return null;
        }
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key.toUpperCase(Locale.ENGLISH).replace('.', '_'));
        }
        return value;
    }

    private static <T> T get(String key, T def, Function<String, T> parser) {
        String value = read(key);
        if (value == null) {
            return def;
        }
        try {
            return parser.apply(value.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static String getString(String key, String def) {
        String value = read(key);
        return value == null ? def : value;
    }

    public static Integer getInteger(String key, Integer def) {
        return get(key, def, Integer::valueOf);
    }

    public static Long getLong(String key, Long def) {
        return get(key, def, Long::valueOf);
    }

    public static Boolean getBoolean(String key, Boolean def) {
        return get(key, def, Boolean::valueOf);
    }

    /**
     * Reads "key.tenantId" first; when that is not set (or tenantId is null), reads key.
     */
    public static Boolean getBoolean(String key, Boolean def, String tenantId) {
        if (tenantId != null && read(key + "." + tenantId) != null) {
            return getBoolean(key + "." + tenantId, def);
        }
        return getBoolean(key, def);
    }

    /**
     * Hands the consumer the current value at once. Later changes are not delivered.
     */
    public static void observeBoolean(String key, Boolean def, Consumer<Boolean> consumer) {
        consumer.accept(getBoolean(key, def));
    }

    /**
     * Hands the consumer the current value at once. Later changes are not delivered.
     */
    public static void observeString(String key, String def, Consumer<String> consumer) {
        consumer.accept(getString(key, def));
    }
}
