package kd.bos.orm.query.multi;

import java.util.function.Function;

import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;

/**
 * Readies the join-SQL filters of a filter chain (the filter and its nests, changed in place)
 * for SingleQuery, which writes each one's self-defined SQL on a line of its own after the JOIN
 * clauses: the text is trimmed, its parameters and SQL builder kept.
 */
public class QFilterJoinSQLTransFunction implements Function<QFilter, QFilter> {

    @Override
    public QFilter apply(QFilter filter) {
        if (filter != null) {
            trans(filter);
            for (QFilter.QFilterNest nest : filter.getNests(true)) {
                trans(nest.getFilter());
            }
        }
        return filter;
    }

    private static void trans(QFilter filter) {
        QParameter qp = filter.__getSelfDefinedQParameter();
        if (filter.isJoinSQLFilter() && qp != null && qp.getSql() != null) {
            QParameter ready = new QParameter(qp.getSql().trim(), qp.getParameters());
            ready.setSQLBuilder(qp.getSQLBuilder());
            filter.__setSelfDefinedQParameter(ready);
        }
    }
}
