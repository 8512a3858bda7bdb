/*
 * Cuts OQL text into its clauses with one left-to-right scan and keeps each clause as trimmed text
 * for later parsing. parse calls split and requires a select clause and a non-empty from clause.
 * It then takes an optional top count and distinct flag off the front of the select text, and
 * keeps the first word of the from clause as the entity name.
 */
package kd.bos.orm.query.oql.q.expr;

import java.util.Locale;

import kd.bos.bundle.BosRes;

/**
 * The clauses of an OQL query, as text:
 * {@code select [top n] [distinct] fields from entity [where f] [group by g] [having h] [order by o]}.
 * Keywords are found case-insensitively outside quotes and parentheses. Missing clauses are null.
 */
public class QInfo {

    /**
     * Order matters: split only looks for clauses after the current one, so each keyword is
     * recognised at most once and only in this order.
     */
    private static final String[] CLAUSES = {"select", "from", "where", "group by", "having", "order by"};

    private final boolean shouldSelectPK;
    private String entityName;
    private String selectFields;
    private String filters;
    private String groupBys;
    private String having;
    private String orderBys;
    /**
     * -1 means no TOP clause.
     */
    private int top = -1;
    private boolean distinct;

    private QInfo(boolean shouldSelectPK) {
        this.shouldSelectPK = shouldSelectPK;
    }

    /**
     * @param shouldSelectPK whether the query also selects the entity's primary key (true when the
     *            result becomes entity objects)
     */
    public static QInfo parse(String oql, boolean shouldSelectPK) {
        QInfo q = new QInfo(shouldSelectPK);
        String[] parts = split(oql);
        // A missing or empty from clause, as in select a from, throws; split drops any text before
        // select.
        if (parts[0] == null || parts[1] == null || parts[1].isEmpty()) {
            throw new IllegalArgumentException(BosRes.get("bos-ormengine", "QInfo_0",
                    "The OQL must be \"select ... from entity ...\": {0}", oql));
        }
        String select = parts[0];
        String lower = select.toLowerCase(Locale.ENGLISH);
        // Example: top 10 distinct a, b gives top 10, distinct true and fields a, b. A non-numeric
        // count throws NumberFormatException from Integer.parseInt.
        if (lower.startsWith("top ")) {
            String rest = select.substring(4).trim();
            int sp = rest.indexOf(' ');
            q.top = Integer.parseInt(sp == -1 ? rest : rest.substring(0, sp));
            select = sp == -1 ? "" : rest.substring(sp + 1).trim();
            lower = select.toLowerCase(Locale.ENGLISH);
        }
        // distinct is recognised only here, after any top count, so in distinct top 10 a the text
        // top 10 a stays in the fields.
        if (lower.startsWith("distinct ")) {
            q.distinct = true;
            select = select.substring(9).trim();
        }
        q.selectFields = select;
        // Only the first word is kept, so from entity e drops the alias e.
        q.entityName = parts[1].split("\\s+")[0];
        q.filters = parts[2];
        q.groupBys = parts[3];
        q.having = parts[4];
        q.orderBys = parts[5];
        return q;
    }

    /**
     * The text of each clause in CLAUSES order, trimmed, or null when absent.
     */
    private static String[] split(String oql) {
        String[] parts = new String[CLAUSES.length];
        int current = -1;
        int from = 0;
        int depth = 0;
        boolean quoted = false;
        int n = oql.length();
        for (int i = 0; i < n; i++) {
            char c = oql.charAt(i);
            // Each quote toggles the state, so a doubled quote inside a literal toggles twice and
            // leaves it unchanged.
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && Character.isLetter(c) && (i == 0 || !isWordChar(oql.charAt(i - 1)))) {
                for (int k = current + 1; k < CLAUSES.length; k++) {
                    int end = keywordEnd(oql, i, CLAUSES[k]);
                    if (end > 0) {
                        // Text before the first keyword belongs to no clause and is dropped.
                        if (current >= 0) {
                            parts[current] = oql.substring(from, i).trim();
                        }
                        current = k;
                        from = end;
                        // Resume scanning after the keyword; the loop's i++ moves i to end.
                        i = end - 1;
                        break;
                    }
                }
            }
        }
        if (current >= 0) {
            parts[current] = oql.substring(from).trim();
        }
        return parts;
    }

    /**
     * The end of keyword kw (words separated by any blanks) at i, or -1.
     */
    private static int keywordEnd(String s, int i, String kw) {
        int p = i;
        for (String w : kw.split(" ")) {
            // Blanks are skipped only before the second and later words, since p > i is false for
            // the first one. group   by matches, but groupby does not, because each word must end
            // at a non-word character.
            while (p < s.length() && p > i && Character.isWhitespace(s.charAt(p))) {
                p++;
            }
            if (!s.regionMatches(true, p, w, 0, w.length())) {
                return -1;
            }
            p += w.length();
            if (p < s.length() && isWordChar(s.charAt(p))) {
                return -1;
            }
        }
        return p;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
    }

    public boolean isShouldSelectPK() {
        return shouldSelectPK;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public String getFilters() {
        return filters;
    }

    public String getGroupBys() {
        return groupBys;
    }

    public String getHaving() {
        return having;
    }

    public String getOrderBys() {
        return orderBys;
    }

    /**
     * The TOP count, or -1.
     */
    public int getTop() {
        return top;
    }

    public boolean isDistinct() {
        return distinct;
    }
}
