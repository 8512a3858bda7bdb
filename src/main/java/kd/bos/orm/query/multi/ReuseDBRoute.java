package kd.bos.orm.query.multi;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;

/**
 * Chooses the route a query of an entity runs on.
 */
public final class ReuseDBRoute {

    private ReuseDBRoute() {
    }

    /**
     * The given route is reused; without one, the entity's own route key gives the route (the
     * platform's base route when the entity names none).
     */
    public static DBRoute useDBRoute(IDataEntityType entityType, DBRoute dbRoute) {
        if (dbRoute != null) {
            return dbRoute;
        }
        String routeKey = entityType == null ? null : entityType.getDBRouteKey();
        return routeKey == null || routeKey.trim().isEmpty() ? DBRoute.base : new DBRoute(routeKey);
    }
}
