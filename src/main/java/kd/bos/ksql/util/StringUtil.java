/*
 * Null-safe emptiness test; a string of only spaces counts as not empty.
 */
package kd.bos.ksql.util;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * True for null or "".
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
