package kd.bos.ksql.util;

import java.nio.charset.StandardCharsets;

public final class Base64 {

    private Base64() {
    }

    /**
     * The Base64 text of the string's UTF-8 bytes; null gives null.
     */
    public static String encodeString(String s) {
        return s == null ? null : java.util.Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
