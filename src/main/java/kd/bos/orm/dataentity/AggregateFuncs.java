package kd.bos.orm.dataentity;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * Parsed aggregate items such as {@code sum(entry.qty)}, {@code count(id) as c} or
 * {@code max(amount) total}. All getters are index-aligned with the items. Each item gets a
 * generated alias (e.g. {@code sum_qty}: lower-case, an SQL identifier, at most 20 characters,
 * unique) under which its field is selected and then aggregated.
 */
public class AggregateFuncs {

    private static final int MAX_ALIAS_LENGTH = 20;

    private final String[] funcs;
    private final String[] fields;
    private final String[] aliasFields;
    private final String[] customerAlias;

    public AggregateFuncs(String[] items) {
        int n = items.length;
        funcs = new String[n];
        fields = new String[n];
        aliasFields = new String[n];
        customerAlias = new String[n];
        Set<String> used = new HashSet<>();
        for (int i = 0; i < n; i++) {
            String item = items[i] == null ? "" : items[i].trim();
            int open = item.indexOf('(');
            int close = item.lastIndexOf(')');
            if (open <= 0 || close < open) {
                throw new KDException(BosErrorCode.bOS, BosRes.get("bos-ormengine", "AggregateFuncs_0",
                        "Aggregate function \"{0}\" must look like func(property) [as alias].", item));
            }
            funcs[i] = item.substring(0, open).trim();
            String field = item.substring(open + 1, close).trim();
            // count(*) counts the root rows, i.e. their ids.
            fields[i] = "*".equals(field) ? "id" : field;
            String rest = item.substring(close + 1).trim();
            if (rest.toLowerCase(Locale.ENGLISH).startsWith("as ")) {
                rest = rest.substring(3).trim();
            }
            customerAlias[i] = rest.isEmpty() ? null : rest;
            String alias = (funcs[i] + '_' + fields[i].substring(fields[i].lastIndexOf('.') + 1))
                    .toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_]", "_");
            if (alias.length() > MAX_ALIAS_LENGTH || used.contains(alias)) {
                alias = "agg_" + i;
            }
            used.add(alias);
            aliasFields[i] = alias;
        }
    }

    /** The function names as written, e.g. sum. */
    public String[] getFuncs() {
        return funcs;
    }

    /** The property paths, e.g. entry.qty. */
    public String[] getFields() {
        return fields;
    }

    /** The generated aliases under which the fields are selected. */
    public String[] getAliasFields() {
        return aliasFields;
    }

    /** The caller's aliases, null where none was given. */
    public String[] getCustomerAlias() {
        return customerAlias;
    }

    /** The select list of the fields with their aliases, e.g. "entry.qty sum_qty,amount max_amount". */
    public String getSelectFields() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(fields[i]).append(' ').append(aliasFields[i]);
        }
        return sb.toString();
    }
}
