/*
 * Tests strings for null or empty; isNotEmpty is the exact negation, so "  " counts as not empty.
 */
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
