package kd.bos.orm.query;

import java.util.function.BiFunction;

/**
 * A piece of SQL with '?' placeholders and its bind values, in placeholder order. A filter may
 * carry one as its self-defined SQL; then an optional SQL builder turns the stored text into the
 * final text for a query context, and a full-text filter keeps the filter it was translated to.
 */
public class QParameter {

    private static final Object[] NO_PARAMS = new Object[0];

    private final String sql;
    private final Object[] parameters;
    private BiFunction<String, QContext, String> sqlBuilder;
    private QFilter matchTransferQFilter;

    public QParameter(String sql, Object... parameters) {
        this.sql = sql;
        this.parameters = parameters == null ? NO_PARAMS : parameters;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public BiFunction<String, QContext, String> getSQLBuilder() {
        return sqlBuilder;
    }

    /**
     * @param sqlBuilder gets the stored SQL and the context, returns the SQL to render
     */
    public void setSQLBuilder(BiFunction<String, QContext, String> sqlBuilder) {
        this.sqlBuilder = sqlBuilder;
    }

    public QFilter getMatchTransferQFilter() {
        return matchTransferQFilter;
    }

    public void setMatchTransferQFilter(QFilter matchTransferQFilter) {
        this.matchTransferQFilter = matchTransferQFilter;
    }

    QParameter copy() {
        QParameter p = new QParameter(sql, parameters);
        p.sqlBuilder = sqlBuilder;
        p.matchTransferQFilter = matchTransferQFilter == null ? null : matchTransferQFilter.copy();
        return p;
    }

    @Override
    public String toString() {
        return sql + " " + java.util.Arrays.toString(parameters);
    }
}
