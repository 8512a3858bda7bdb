package kd.bos.db;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the ORM's SQL dialect into PostgreSQL. Paging written as {@code SELECT [DISTINCT] TOP n}
 * or {@code SELECT [DISTINCT] TOP count,offset} (also after a hint comment) becomes
 * {@code LIMIT count [OFFSET offset]} at the end of the statement or of the sub-query the TOP
 * belongs to; a one-argument {@code TO_CHAR(x)} becomes {@code CAST(x AS VARCHAR)}. Literals,
 * quoted names and comments are copied as they are, so other SQL passes unchanged.
 */
public final class SqlDialect {

    private SqlDialect() {
    }

    public static String toPostgres(String sql) {
        if (sql == null || !containsIgnoreCase(sql, "top") && !containsIgnoreCase(sql, "to_char")) {
            return sql;
        }
        StringBuilder out = new StringBuilder(sql.length() + 16);
        // paren depth -> LIMIT clause to add where that depth ends
        Map<Integer, String> limits = new HashMap<>();
        // paren depth -> true when the bracket opened a one-argument TO_CHAR
        Map<Integer, Boolean> casts = new HashMap<>();
        int depth = 0;
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            int end = skipQuoted(sql, i);
            if (end > i) {
                out.append(sql, i, end);
                i = end;
            } else if (c == '(') {
                depth++;
                out.append(c);
                i++;
            } else if (c == ')') {
                closeDepth(out, limits, casts, depth);
                depth--;
                out.append(c);
                i++;
            } else if (isWordStart(sql, i, "select")) {
                i = select(sql, i, out, limits, depth);
            } else if (isWordStart(sql, i, "to_char")) {
                int open = skipSpace(sql, i + 7);
                int close = open < n && sql.charAt(open) == '(' ? singleArgumentEnd(sql, open) : -1;
                if (close > 0) {
                    out.append("CAST(");
                    depth++;
                    casts.put(depth, Boolean.TRUE);
                    i = open + 1;
                } else {
                    out.append(sql, i, i + 7);
                    i += 7;
                }
            } else {
                out.append(c);
                i++;
            }
        }
        closeDepth(out, limits, casts, 0);
        return out.toString();
    }

    private static void closeDepth(StringBuilder out, Map<Integer, String> limits, Map<Integer, Boolean> casts,
            int depth) {
        String limit = limits.remove(depth);
        if (limit != null) {
            trimEnd(out);
            out.append(limit);
        }
        if (casts.remove(depth) != null) {
            out.append(" AS VARCHAR");
        }
    }

    /** Copies the SELECT keyword and drops a TOP clause right after it, recording its LIMIT. */
    private static int select(String sql, int i, StringBuilder out, Map<Integer, String> limits, int depth) {
        int p = i + 6;
        int distinct = skipSpaceAndComments(sql, p);
        if (isWordStart(sql, distinct, "distinct")) {
            p = distinct + 8;
        }
        int top = skipSpaceAndComments(sql, p);
        if (!isWordStart(sql, top, "top")) {
            out.append(sql, i, p);
            return p;
        }
        int q = skipSpace(sql, top + 3);
        int countEnd = digitsEnd(sql, q);
        if (countEnd == q) {
            out.append(sql, i, p);
            return p;
        }
        String count = sql.substring(q, countEnd);
        String offset = null;
        int r = skipSpace(sql, countEnd);
        if (r < sql.length() && sql.charAt(r) == ',') {
            int s = skipSpace(sql, r + 1);
            int offsetEnd = digitsEnd(sql, s);
            if (offsetEnd > s) {
                offset = sql.substring(s, offsetEnd);
                countEnd = offsetEnd;
            }
        }
        out.append(sql, i, top);
        boolean positiveOffset = offset != null && Long.parseLong(offset) > 0;
        limits.put(depth, " LIMIT " + count + (positiveOffset ? " OFFSET " + offset : ""));
        return skipSpace(sql, countEnd);
    }

    /** The index of the ')' closing the bracket at open when no top-level comma is inside, else -1. */
    private static int singleArgumentEnd(String sql, int open) {
        int depth = 0;
        int i = open;
        while (i < sql.length()) {
            int end = skipQuoted(sql, i);
            if (end > i) {
                i = end;
                continue;
            }
            char c = sql.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                return i;
            } else if (c == ',' && depth == 1) {
                return -1;
            }
            i++;
        }
        return -1;
    }

    /** The end of a literal, quoted name or comment starting at i, or i when none starts there. */
    private static int skipQuoted(String sql, int i) {
        char c = sql.charAt(i);
        if (c == '\'' || c == '"') {
            int j = sql.indexOf(c, i + 1);
            return j < 0 ? sql.length() : j + 1;
        }
        if (sql.startsWith("/*", i)) {
            int j = sql.indexOf("*/", i + 2);
            return j < 0 ? sql.length() : j + 2;
        }
        if (sql.startsWith("--", i)) {
            int j = sql.indexOf('\n', i);
            return j < 0 ? sql.length() : j;
        }
        return i;
    }

    private static int skipSpaceAndComments(String sql, int i) {
        while (true) {
            i = skipSpace(sql, i);
            if (i < sql.length() && sql.startsWith("/*", i)) {
                i = skipQuoted(sql, i);
            } else {
                return i;
            }
        }
    }

    private static int skipSpace(String sql, int i) {
        while (i < sql.length() && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }
        return i;
    }

    private static int digitsEnd(String sql, int i) {
        while (i < sql.length() && Character.isDigit(sql.charAt(i))) {
            i++;
        }
        return i;
    }

    private static boolean isWordStart(String sql, int i, String word) {
        int end = i + word.length();
        return end <= sql.length() && sql.regionMatches(true, i, word, 0, word.length())
                && (i == 0 || !isWordChar(sql.charAt(i - 1)))
                && (end == sql.length() || !isWordChar(sql.charAt(end)));
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '.';
    }

    private static boolean containsIgnoreCase(String s, String word) {
        return s.toLowerCase(java.util.Locale.ENGLISH).contains(word);
    }

    private static void trimEnd(StringBuilder out) {
        int len = out.length();
        while (len > 0 && Character.isWhitespace(out.charAt(len - 1))) {
            len--;
        }
        out.setLength(len);
    }
}
