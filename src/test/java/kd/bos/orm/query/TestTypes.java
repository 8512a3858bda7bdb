package kd.bos.orm.query;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** The entity types and tables of the query tests: types on their table, properties on their column. */
public final class TestTypes {

    private TestTypes() {
    }

    /** The type on the table, on route base, with a Long key id on the column pk. */
    public static DynamicObjectType type(DynamicObjectType t, String table, String pk) {
        t.setAlias(table);
        t.setDBRouteKey("base");
        DynamicSimpleProperty id = simple("id", Long.class, pk);
        id.setPrimaryKey(true);
        t.registerProperty(id);
        return t;
    }

    public static DynamicSimpleProperty simple(String name, Class<?> type, String column) {
        return prop(new DynamicSimpleProperty(name, type, null), column);
    }

    public static <T extends DynamicProperty> T prop(T p, String column) {
        p.setAlias(column);
        return p;
    }

    public static void exec(DBRoute route, String... sqls) {
        for (String sql : sqls) {
            DB.execute(route, sql, null);
        }
    }

    /** The number of temp tables tmp_<n> on the default database. */
    public static long tmpTables() {
        return DB.query(DBRoute.base, "SELECT count(*) FROM pg_tables WHERE tablename LIKE 'tmp\\_%'", null,
                rs -> rs.next() ? rs.getLong(1) : 0);
    }
}
