package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * SQL text with its bound parameters, built piece by piece.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends SQL text and the parameters of its placeholders. */
    public SqlBuilder append(String sqlPart, Object... partParams) {
        sql.append(sqlPart);
        Collections.addAll(params, partParams);
        return this;
    }

    /** Appends {@code column IN (?,?,...)} with one bound value per element (at least one). */
    public SqlBuilder appendIn(String column, Object[] values) {
        sql.append(column).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql + " " + params;
    }
}
