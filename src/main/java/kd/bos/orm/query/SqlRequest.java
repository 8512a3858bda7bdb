package kd.bos.orm.query;

import java.util.Arrays;

import kd.bos.db.DBRoute;

/**
 * One SQL statement of a query plan: its text, bind values, database route and, for a child
 * query, the foreign key that links it to its parent.
 */
public class SqlRequest {

    private final String sql;
    private final Object[] params;
    private final DBRoute dbRoute;
    private final String parentFK;

    public SqlRequest(String sql, Object[] params, DBRoute dbRoute, String parentFK) {
        this.sql = sql;
        this.params = params;
        this.dbRoute = dbRoute;
        this.parentFK = parentFK;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    public DBRoute getDBRoute() {
        return dbRoute;
    }

    public String getParentFK() {
        return parentFK;
    }

    @Override
    public String toString() {
        return (dbRoute == null ? "" : "/*" + dbRoute.getRouteKey() + "*/ ") + sql
                + (params == null || params.length == 0 ? "" : "\r\n" + Arrays.toString(params));
    }
}
