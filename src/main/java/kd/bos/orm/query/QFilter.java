package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;

/**
 * A query condition: a head {@code property cp value} followed by nested filters, each joined
 * with AND or OR. The SQL reads {@code head AND (nest1) OR (nest2)...}, so AND binds tighter
 * than OR, as in SQL. {@link #and} and {@link #or} append to this filter and return it.
 * <p>
 * Property "1" is a constant: {@code new QFilter("1", "!=", 1)} renders {@code 1!=1}. A value
 * that is a {@link QFilterValue} is a property expression compared column to column. A join
 * filter ({@link #join}) describes the ON condition of a joined entity; a join-SQL filter
 * ({@link #joinSQL}) carries a ready JOIN clause.
 */
public class QFilter {

    private String property;
    private String cp;
    private Object value;
    private QFilterHint hint;
    private List<QFilterNest> nests = new ArrayList<>(2);
    private QParameter selfDefinedQParameter;

    private boolean joinFilter;
    private boolean joinSQLFilter;
    private boolean onMetaJoinProperty;
    private String joinEntityPath;

    // Parsed and resolved fields, valid for the context they were resolved in.
    private QContext parsedCtx;
    private PropertyField parsedProperty;
    private QContext parsedValueCtx;
    private PropertyField parsedExpressValue;

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null);
    }

    public QFilter(String property, String cp, Object value, QFilterHint hint) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.hint = hint;
    }

    /**
     * Parses where-clause text, e.g. {@code name = ? and (qty > ? or status in (?, ?))}; each
     * '?' takes the next parameter.
     */
    public static QFilter of(String filter, Object... params) {
        return WhereQFilters.parseFrom(filter).createQFilter(params);
    }

    /**
     * A join filter: the entity holding joinProperty ("entity.prop") is joined on
     * {@code property = joinProperty}.
     *
     * @param onFilter optional further ON condition on the joined entity, ANDed as a nest
     * @param hint not kept: the joined query decides its join type
     * @param onMetaJoinProperty true when the join goes through a property of the metadata, so the
     *            head itself is written into the ON clause
     */
    public static QFilter join(String property, String joinProperty, QFilter onFilter, ORMHint.JoinHint hint,
            boolean onMetaJoinProperty) {
        QFilter f = new QFilter(property, "=", new QFilterValue(joinProperty));
        f.joinFilter = true;
        f.onMetaJoinProperty = onMetaJoinProperty;
        int dot = joinProperty.lastIndexOf('.');
        f.joinEntityPath = (dot == -1 ? joinProperty : joinProperty.substring(0, dot)).toLowerCase(Locale.ENGLISH);
        if (onFilter != null) {
            f.and(onFilter);
        }
        return f;
    }

    /**
     * A join-SQL filter: a ready JOIN clause (with '?' bound to params) written after the joins of
     * the object fullObjName. Its SQL is the self-defined parameter; its head is the constant 1=1.
     */
    public static QFilter joinSQL(String fullObjName, String joinSql, Object[] params) {
        QFilter f = new QFilter("1", "=", ORMConstants.ONE_INTEGER);
        f.joinSQLFilter = true;
        f.joinEntityPath = fullObjName;
        f.selfDefinedQParameter = new QParameter(joinSql, params);
        return f;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, true));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(filter, false));
        }
        return this;
    }

    /**
     * Inserts a nest before the existing ones; op is "AND" or "OR".
     */
    public void addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(filter, "AND".equalsIgnoreCase(op)));
    }

    public void clearNests() {
        nests.clear();
    }

    /**
     * A new list: the direct nests, or with deep every descendant nest, depth first.
     */
    public List<QFilterNest> getNests(boolean deep) {
        if (!deep) {
            return new ArrayList<>(nests);
        }
        List<QFilterNest> ret = new ArrayList<>();
        for (QFilterNest n : nests) {
            ret.add(n);
            ret.addAll(n.filter.getNests(true));
        }
        return ret;
    }

    public QFilter copy() {
        return __copy(true);
    }

    /**
     * A copy of the head (hint, self-defined parameter, join settings and parsed fields
     * included) and, with withNests, deep copies of all nests. Values are shared.
     */
    public QFilter __copy(boolean withNests) {
        QFilter f = new QFilter(property, cp, value, hint);
        f.selfDefinedQParameter = selfDefinedQParameter == null ? null : selfDefinedQParameter.copy();
        f.joinFilter = joinFilter;
        f.joinSQLFilter = joinSQLFilter;
        f.onMetaJoinProperty = onMetaJoinProperty;
        f.joinEntityPath = joinEntityPath;
        f.parsedCtx = parsedCtx;
        f.parsedProperty = parsedProperty;
        f.parsedValueCtx = parsedValueCtx;
        f.parsedExpressValue = parsedExpressValue;
        if (withNests) {
            for (QFilterNest n : nests) {
                f.nests.add(new QFilterNest(n.filter.copy(), n.and));
            }
        }
        return f;
    }

    /**
     * Turns the head into the constant 1=1 (hint and self-defined SQL dropped), so only the nests
     * still filter. Later __set* calls define a new head.
     */
    public void maskCurrent() {
        property = "1";
        cp = "=";
        value = ORMConstants.ONE_INTEGER;
        hint = null;
        selfDefinedQParameter = null;
        resetParsed();
    }

    private void resetParsed() {
        parsedCtx = null;
        parsedProperty = null;
        parsedValueCtx = null;
        parsedExpressValue = null;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    /**
     * The stored value, as given.
     */
    public Object getOriginValue() {
        return value;
    }

    /**
     * The value as rendered: for a like filter with a LikeHint/NotLikeHint the text with its '%'
     * (and escapes); otherwise the stored object itself.
     */
    public Object getValue() {
        return isLikeHinted() && !(value instanceof MultiBaseDataFilterValue)
                ? ORMUtil.transferAndAppendPercent(hint, String.valueOf(value), null) : value;
    }

    /**
     * A like operator with a LikeHint/NotLikeHint on a non-null, non-expression value.
     */
    private boolean isLikeHinted() {
        return value != null && (hint instanceof LikeHint || hint instanceof NotLikeHint) && cp != null
                && cp.toLowerCase(Locale.ENGLISH).contains("like") && !isExpressValue();
    }

    public void __setProperty(String property) {
        this.property = property;
        parsedCtx = null;
        parsedProperty = null;
    }

    public void __setCP(String cp) {
        this.cp = cp;
    }

    public void __setValue(Object value) {
        this.value = value;
        parsedValueCtx = null;
        parsedExpressValue = null;
    }

    public QFilterHint getQFilterHint() {
        return hint;
    }

    public void setQFilterHint(QFilterHint hint) {
        this.hint = hint;
    }

    /**
     * True when the value is a property expression ({@link QFilterValue}).
     */
    public boolean isExpressValue() {
        return value instanceof QFilterValue;
    }

    public boolean isJoinFilter() {
        return joinFilter;
    }

    public boolean isJoinSQLFilter() {
        return joinSQLFilter;
    }

    public boolean isOnMetaJoinPropertyFilter() {
        return onMetaJoinProperty;
    }

    /**
     * The object a join filter joins (lower-case "entity" of joinProperty "entity.prop"), or the
     * object path a join-SQL filter belongs to.
     */
    public String getJoinEntityPath() {
        return joinEntityPath;
    }

    public QParameter __getSelfDefinedQParameter() {
        return selfDefinedQParameter;
    }

    public void __setSelfDefinedQParameter(QParameter qp) {
        this.selfDefinedQParameter = qp;
    }

    /**
     * The head's property parsed and resolved in ctx (joins registered there), cached for that
     * context; null when the hint lets a missing property pass.
     */
    public PropertyField __getParsedProperty(QContext ctx) {
        if (parsedCtx != ctx) {
            parsedProperty = parse(property, ctx);
            parsedCtx = ctx;
        }
        return parsedProperty;
    }

    /**
     * The express value parsed and resolved in ctx; null when the value is not an expression.
     */
    public PropertyField __getParsedExpressValue(QContext ctx) {
        if (!isExpressValue()) {
            return null;
        }
        if (parsedValueCtx != ctx) {
            parsedExpressValue = parse(value.toString(), ctx);
            parsedValueCtx = ctx;
        }
        return parsedExpressValue;
    }

    /**
     * The head's fields parsed so far: the property, then the express value.
     */
    public List<PropertyField> __getParsedPropertyFields() {
        List<PropertyField> ret = new ArrayList<>(2);
        if (parsedProperty != null) {
            ret.add(parsedProperty);
        }
        if (parsedExpressValue != null) {
            ret.add(parsedExpressValue);
        }
        return ret;
    }

    private static PropertyField parse(String text, QContext ctx) {
        PropertyField pf = SelectFields.parseFrom(text).createPropertyFields(rootName(ctx)).get(0);
        return ctx.putPerformJoinField(pf);
    }

    private static String rootName(QContext ctx) {
        String root = ctx.getMainEntityItem().getFullObjectName();
        int dot = root.indexOf('.');
        return dot == -1 ? root : root.substring(0, dot);
    }

    /**
     * The SQL of a resolved field, e.g. {@code A.fqty}.
     */
    public String getPropertyAlias(QContext ctx, PropertyField pf) {
        return pf.toSelectField(false, ctx);
    }

    /**
     * Renders the whole filter (head, then nests in order) as SQL with '?' placeholders. The SQL
     * is wrapped in parentheses when a direct nest is OR, so it can be ANDed into any clause.
     */
    public QParameter toQParameter(QContext ctx) {
        StringBuilder sql = new StringBuilder(64);
        List<Object> params = new ArrayList<>();
        appendSql(ctx, sql, params);
        return new QParameter(sql.toString(), params.toArray());
    }

    private void appendSql(QContext ctx, StringBuilder sql, List<Object> params) {
        boolean hasOr = false;
        for (QFilterNest n : nests) {
            hasOr |= !n.and;
        }
        if (hasOr) {
            sql.append('(');
        }
        appendHeadSql(ctx, sql, params);
        for (QFilterNest n : nests) {
            sql.append(n.and ? " AND (" : " OR (");
            n.filter.appendSql(ctx, sql, params);
            sql.append(')');
        }
        if (hasOr) {
            sql.append(')');
        }
    }

    private void appendHeadSql(QContext ctx, StringBuilder sql, List<Object> params) {
        String c = cp == null ? "=" : cp.trim().toLowerCase(Locale.ENGLISH);
        QParameter qp = selfDefinedQParameter;
        if (qp == null && !isExpressValue() && ("ftlike".equals(c) || "match".equals(c))) {
            // Full-text: translated once, the translation is kept as self-defined parameter.
            qp = QMatches.toQParameter(ctx, rootName(ctx), new Object(), this);
            selfDefinedQParameter = qp;
            sql.append('(').append(qp.getSql()).append(')');
            Collections.addAll(params, qp.getParameters());
            return;
        }
        if (qp != null) {
            if (qp.getMatchTransferQFilter() != null) {
                qp = qp.getMatchTransferQFilter().toQParameter(ctx);
                sql.append('(').append(qp.getSql()).append(')');
            } else {
                sql.append(qp.getSQLBuilder() == null ? qp.getSql() : qp.getSQLBuilder().apply(qp.getSql(), ctx));
            }
            Collections.addAll(params, qp.getParameters());
            return;
        }
        Object v = value instanceof MultiBaseDataFilterValue ? ((MultiBaseDataFilterValue) value).getValue() : value;
        if ("1".equals(property) && !isExpressValue()) {
            // A constant condition is written inline, e.g. 1=1 or 1!=1.
            sql.append('1').append(c).append(QFilterUtil.parametertoString(v));
            return;
        }
        PropertyField pf = __getParsedProperty(ctx);
        if (pf == null) {
            // A missing property allowed by the hint reads as NULL.
            sql.append("is null".equals(c) || ("=".equals(c) && value instanceof QEmptyValue) ? "1=1" : "1=0");
            return;
        }
        String left = getPropertyAlias(ctx, pf);
        if (isExpressValue()) {
            PropertyField vpf = __getParsedExpressValue(ctx);
            sql.append(left).append(' ').append(c).append(' ')
                    .append(vpf == null ? "NULL" : getPropertyAlias(ctx, vpf));
            return;
        }
        switch (c) {
            case "in":
            case "not in":
                appendIn(left, "not in".equals(c), sql, params);
                return;
            case "is null":
            case "is not null":
                sql.append(left).append(' ').append(c.toUpperCase(Locale.ENGLISH));
                return;
            case "like":
            case "ilike":
            case "not like":
            case "not ilike":
                sql.append(left).append(' ').append(c.toUpperCase(Locale.ENGLISH)).append(" ?");
                params.add(isLikeHinted() && v != null
                        ? ORMUtil.transferAndAppendPercent(hint, String.valueOf(v), pf.getEntityType()) : v);
                return;
            case "=":
            case "!=":
            case "<>":
            case "<":
            case "<=":
            case ">":
            case ">=":
                if (value instanceof QEmptyValue) {
                    appendEmpty(left, "=".equals(c), pf, sql);
                } else if (v == null && ("=".equals(c) || "!=".equals(c) || "<>".equals(c))) {
                    sql.append(left).append("=".equals(c) ? " IS NULL" : " IS NOT NULL");
                } else {
                    sql.append(left).append(' ').append(c).append(" ?");
                    params.add(v);
                }
                return;
            default:
                throw new IllegalArgumentException(BosRes.get("bos-ormengine", "QFilter_0",
                        "Unsupported compare operator {0} in filter: {1}", cp, this));
        }
    }

    private void appendIn(String left, boolean not, StringBuilder sql, List<Object> params) {
        QParameter in = value instanceof QParameter ? (QParameter) value : QFilterUtil.getInQParameter(value);
        if (in == null) {
            // An empty list: nothing is in it.
            sql.append(not ? "1=1" : "1=0");
            return;
        }
        sql.append(left).append(not ? " NOT IN (" : " IN (").append(in.getSql()).append(')');
        Collections.addAll(params, in.getParameters());
    }

    /**
     * Empty means NULL, or '' / ' ' for text, or 0 for numbers and references.
     */
    private static void appendEmpty(String left, boolean eq, PropertyField pf, StringBuilder sql) {
        IDataEntityProperty p = pf.getPeropertyType();
        Class<?> type = p == null ? null : p.getPropertyType();
        if (p instanceof IComplexProperty && ((IComplexProperty) p).getComplexType() != null
                && ((IComplexProperty) p).getComplexType().getPrimaryKey() != null) {
            type = ((IComplexProperty) p).getComplexType().getPrimaryKey().getPropertyType();
        }
        String[] empties;
        if (type == String.class) {
            empties = new String[] {"''", "' '"};
        } else if (type != null && (Number.class.isAssignableFrom(type) || (type.isPrimitive() && type != boolean.class))) {
            empties = new String[] {"0"};
        } else {
            empties = new String[0];
        }
        sql.append('(').append(left).append(eq ? " IS NULL" : " IS NOT NULL");
        for (String e : empties) {
            sql.append(eq ? " OR " : " AND ").append(left).append(eq ? " = " : " <> ").append(e);
        }
        sql.append(')');
    }

    /**
     * Evaluates the and/or tree; evaluator decides each filter's head.
     */
    public boolean eval(QFilterEvaluator evaluator) {
        boolean any = false;
        boolean group = evaluator.eval(this);
        for (QFilterNest n : nests) {
            boolean b = n.filter.eval(evaluator);
            if (n.and) {
                group = group && b;
            } else {
                any |= group;
                group = b;
            }
        }
        return any || group;
    }

    /**
     * The filter as OR-free branches: each branch is an AND chain of head copies (with their
     * parsed fields); the filter holds when any branch holds.
     */
    public List<QFilter> recombine() {
        List<QFilter> ret = new ArrayList<>();
        for (List<QFilter> conj : dnf()) {
            QFilter f = conj.get(0).__copy(false);
            for (int i = 1; i < conj.size(); i++) {
                f.and(conj.get(i).__copy(false));
            }
            ret.add(f);
        }
        return ret;
    }

    private List<List<QFilter>> dnf() {
        List<List<QFilter>> ret = new ArrayList<>();
        List<List<QFilter>> group = new ArrayList<>();
        group.add(Collections.singletonList(this));
        for (QFilterNest n : nests) {
            List<List<QFilter>> sub = n.filter.dnf();
            if (n.and) {
                List<List<QFilter>> product = new ArrayList<>(group.size() * sub.size());
                for (List<QFilter> a : group) {
                    for (List<QFilter> b : sub) {
                        List<QFilter> conj = new ArrayList<>(a);
                        conj.addAll(b);
                        product.add(conj);
                    }
                }
                group = product;
            } else {
                ret.addAll(group);
                group = sub;
            }
        }
        ret.addAll(group);
        return ret;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /**
     * Display text, e.g. {@code name = 'a' AND (qty in (1,2))}; values through
     * QFilterUtil.parametertoString.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        if (selfDefinedQParameter != null && selfDefinedQParameter.getMatchTransferQFilter() == null) {
            sb.append(selfDefinedQParameter.getSql());
        } else {
            String c = cp == null ? "" : cp.trim().toLowerCase(Locale.ENGLISH);
            sb.append(property).append(' ').append(cp);
            if (isExpressValue() || value instanceof QEmptyValue) {
                sb.append(' ').append(value);
            } else if (c.endsWith("in")) {
                sb.append(" (").append(value instanceof QParameter ? ((QParameter) value).getSql()
                        : QFilterUtil.parametertoString(value)).append(')');
            } else if (!c.startsWith("is")) {
                Object v = value;
                if (isLikeHinted() && !(v instanceof MultiBaseDataFilterValue)) {
                    v = (hint.isAppendLeftPercent() ? "%" : "") + v + (hint.isAppendRightPercent() ? "%" : "");
                }
                sb.append(' ').append(v == null ? "null" : QFilterUtil.parametertoString(v));
            }
        }
        for (QFilterNest n : nests) {
            sb.append(n.and ? " AND (" : " OR (").append(n.filter).append(')');
        }
        return sb.toString();
    }

    /**
     * The text form used in traces; the same as {@link #toString()}, and readable by {@link #of}
     * for plain values.
     */
    public String toSerializedString() {
        return toString();
    }

    /**
     * A nested filter and how it joins the filters before it.
     */
    public static class QFilterNest {

        private final QFilter filter;
        private final boolean and;

        QFilterNest(QFilter filter, boolean and) {
            this.filter = filter;
            this.and = and;
        }

        public QFilter getFilter() {
            return filter;
        }

        public boolean isAnd() {
            return and;
        }

        @Override
        public String toString() {
            return (and ? "AND (" : "OR (") + filter + ')';
        }
    }
}
