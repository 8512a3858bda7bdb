package kd.bos.xdb.util;

import java.text.SimpleDateFormat;

public final class DateUtil {

    private DateUtil() {
    }

    /**
     * A new SimpleDateFormat for the pattern (SimpleDateFormat is not thread-safe).
     */
    public static SimpleDateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }
}
