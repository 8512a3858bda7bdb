package kd.bos.orm.query;

import java.util.Arrays;

import kd.bos.db.DBRoute;

/**
 * One SQL statement of a query plan: its text, bind values and database route, shown by
 * {@link #toString()}.
 */
public class SqlRequest {

    private final String sql;
    private final Object[] params;
    private final DBRoute dbRoute;

    /**
     * @param parentFK the child query's foreign key to its parent; not kept
     */
    public SqlRequest(String sql, Object[] params, DBRoute dbRoute, String parentFK) {
        this.sql = sql;
        this.params = params;
        this.dbRoute = dbRoute;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public String toString() {
        return (dbRoute == null ? "" : "/*" + dbRoute.getRouteKey() + "*/ ") + sql
                + (params == null || params.length == 0 ? "" : "\r\n" + Arrays.toString(params));
    }
}
