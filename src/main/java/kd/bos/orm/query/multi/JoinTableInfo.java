/*
 * Describes one joined table of a multi-entity query and renders it as a SQL JOIN clause. Callers
 * set the join hint, table, aliases and join columns, and optionally an extra AND expression and a
 * QFilter. They then call toJoinSql with a QContext, which shortens the aliases, may swap the
 * table name for a cross-database one and turns the filter into parameterized SQL. The filter's
 * parameter values are kept in the instance and read back through getJoinParameters, so that
 * getter is only filled after toJoinSql has run with a context.
 */
package kd.bos.orm.query.multi;

import kd.bos.bundle.BosRes;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;

public class JoinTableInfo {

    /**
     * Owning entity item. When it is null, no route key is passed on for cross-database tables;
     * setTable reads its entity type for the error message.
     */
    private final EntityItem entityItem;

    private String table;
    private String tableAlias;
    private String field;

    private ORMHint.JoinHint join;

    private final JoinTableTypeEnum joinTableType;
    private String joinTableAlias;
    private String joinField;
    private String andExpress;
    private QFilter joinFilter;
    /**
     * Filled as a side effect of rendering with a context. It stays null until then and is
     * overwritten on each such render.
     */
    private Object[] joinParameters;

    /**
     * Shallow copy: the filter and the parameter array are the same objects as in the original.
     */
    public JoinTableInfo copy() {
        JoinTableInfo copy = new JoinTableInfo(entityItem, joinTableType);

        copy.table = table;
        copy.tableAlias = tableAlias;
        copy.field = field;

        copy.join = join;

        copy.joinTableAlias = joinTableAlias;
        copy.joinField = joinField;
        copy.andExpress = andExpress;
        copy.joinFilter = joinFilter;
        copy.joinParameters = joinParameters;
        return copy;
    }

    public JoinTableInfo(EntityItem entityItem, JoinTableTypeEnum joinTableType) {
        this.entityItem = entityItem;
        this.joinTableType = joinTableType;
    }

    /**
     * Both aliases are mapped to their short forms through the context before rendering. A null
     * crossToRouteKey keeps the plain table name.
     */
    public String toJoinSql(String crossToRouteKey, boolean withCrossDBObjectOrFilter,
                            QContext ctx) {
        return toJoinString(ctx.getSimpleEntityAlias(tableAlias),
                ctx.getSimpleEntityAlias(joinTableAlias), crossToRouteKey,
                withCrossDBObjectOrFilter, ctx);
    }

    /**
     * Output shape, e.g. with hint text LEFT JOIN, table t_a, alias A, field fid, join alias B and
     * join field fentryid: a CRLF, then "LEFT JOIN t_a A ON A.fid=B.fentryid", then " AND" plus
     * the extra expression and the filter SQL when present. join must be set before this runs.
     */
    private String toJoinString(String tableAlias, String joinTableAlias, String crossToRouteKey,
                                boolean withCrossDBObjectOrFilter, QContext ctx) {
        StringBuilder sb = new StringBuilder(128);
        sb.append("\r\n");
        sb.append(join.getJoin());
        sb.append(' ');
        if (crossToRouteKey == null) {
            sb.append(table);
        } else {
            // The route key of the owning entity's type and the target route key choose the
            // cross-database form of the table name.
            sb.append(TenantAccountCrossDBRuntime.getCrossDBTable(
                    entityItem == null ? null : entityItem.entityType.getDBRouteKey(), table,
                    crossToRouteKey, withCrossDBObjectOrFilter));
        }
        sb.append(' ');
        sb.append(tableAlias);
        sb.append(" ON ");
        sb.append(tableAlias).append('.').append(field);
        sb.append('=').append(joinTableAlias).append('.').append(joinField);
        if (andExpress != null) {

            sb.append(" AND ").append(andExpress);
        }
        if (joinFilter != null) {
            // With a context, the filter becomes placeholder SQL and its values are stored in
            // joinParameters. Without one, the filter's own string form is appended and
            // joinParameters is left unchanged.
            if (ctx != null) {
                QParameter qp = joinFilter.toQParameter(ctx);
                sb.append(" AND ").append(qp.getSql());
                joinParameters = qp.getParameters();
            } else {
                sb.append(" AND ").append(joinFilter);
            }
        }
        return sb.toString();
    }

    /**
     * Uses the unshortened aliases and no context, so the filter appears as text and no parameters
     * are captured.
     */
    @Override
    public String toString() {
        return toJoinString(tableAlias, joinTableAlias, null, false, null);
    }

    public JoinTableTypeEnum getJoinTableType() {
        return joinTableType;
    }

    public EntityItem getEntityItem() {
        return entityItem;
    }

    public ORMHint.JoinHint getJoin() {
        return join;
    }

    public void setJoin(ORMHint.JoinHint join) {
        this.join = join;
    }

    public String getTable() {
        return table;
    }

    /**
     * Rejects null or whitespace-only names with a localized message naming the entity type.
     */
    public void setTable(String table) {
        if (table == null || table.trim().length() == 0) {
            throw new IllegalArgumentException(BosRes.get("bos-ormengine", "JoinTableInfo_0",
                    "{0} table's name is empty.", entityItem.entityType.getName()));
        }
        this.table = table;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getJoinTableAlias() {
        return joinTableAlias;
    }

    public void setJoinTableAlias(String joinTableAlias) {
        this.joinTableAlias = joinTableAlias;
    }

    public String getJoinField() {
        return joinField;
    }

    public void setJoinField(String joinField) {
        this.joinField = joinField;
    }

    public String getAndExpress() {
        return andExpress;
    }

    public void setAndExpress(String andExpress) {
        this.andExpress = andExpress;
    }

    public QFilter getJoinFilters() {
        return joinFilter;
    }

    public void setJoinFilter(QFilter joinFilter) {
        this.joinFilter = joinFilter;
    }

    public Object[] getJoinParameters() {
        return joinParameters;
    }
}
