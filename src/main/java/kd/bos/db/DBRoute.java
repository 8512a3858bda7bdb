package kd.bos.db;

import java.util.Objects;

/**
 * Names the database a statement runs on: the route key maps to a database through the settings
 * {@code db.<routeKey>.url/.user/.password} (see {@link kd.bos.db.datasource.DataSourceFactory}).
 */
public class DBRoute {

    /** The platform's base route. */
    public static final DBRoute base = new DBRoute("base");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }

    /** The same route under another key. */
    public DBRoute copy(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DBRoute && Objects.equals(routeKey, ((DBRoute) o).routeKey);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
