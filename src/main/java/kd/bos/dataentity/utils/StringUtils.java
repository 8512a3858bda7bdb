package kd.bos.dataentity.utils;

/**
 * Null-safe string tests.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null and for a value whose text is empty or only white space. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
