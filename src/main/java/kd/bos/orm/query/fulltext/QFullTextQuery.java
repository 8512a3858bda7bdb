package kd.bos.orm.query.fulltext;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fulltext.FullTextFactory;
import kd.bos.fulltext.FullTextQuery;
import kd.bos.lang.Lang;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;

/**
 * Full-text queries of the ORM: {@link #db} reads from the database, {@link #ft()} gives the
 * search server's query (see {@link FullTextFactory#getFullTextQuery()}). Full-text search is off
 * unless orm.fulltext.enable is true.
 */
public class QFullTextQuery {

    private final Map<String, IDataEntityType> entityTypeCache;

    private QFullTextQuery(Map<String, IDataEntityType> entityTypeCache) {
        this.entityTypeCache = entityTypeCache;
    }

    public static QFullTextQuery db(Map<String, IDataEntityType> entityTypeCache) {
        return new QFullTextQuery(entityTypeCache);
    }

    /** The search server's query; reached only while full-text search is on. */
    public static FullTextQuery ft() {
        return FullTextFactory.getFullTextQuery();
    }

    /** orm.fulltext.enable, default false. */
    public static boolean isFullTextEnable() {
        return ConfigurationUtil.getBoolean("orm.fulltext.enable", false);
    }

    /** The values of a property of the entity's own table, aligned with pks (null where absent). */
    public Object[] queryPropertyValueByPKs(String entityName, String propertyName, Object[] pks) {
        IDataEntityType dt = ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
        String pk = dt.getPrimaryKey().getAlias();
        StringBuilder sql = new StringBuilder("SELECT ").append(pk).append(',')
                .append(dt.getProperties().get(propertyName).getAlias()).append(" FROM ").append(dt.getAlias())
                .append(" WHERE ").append(pk).append(" IN (");
        for (int i = 0; i < pks.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        Map<String, Object> values = pks.length == 0 ? new HashMap<>()
                : DB.query(new DBRoute(dt.getDBRouteKey()), sql.append(')').toString(), pks, rs -> {
                    Map<String, Object> map = new HashMap<>();
                    while (rs.next()) {
                        map.put(String.valueOf(rs.getObject(1)), rs.getObject(2));
                    }
                    return map;
                });
        Object[] ret = new Object[pks.length];
        for (int i = 0; i < pks.length; i++) {
            ret[i] = values.get(String.valueOf(pks[i]));
        }
        return ret;
    }

    /** Ids matching a multi-language property through the database full-text index. */
    public Object[] queryLang(IDataEntityType dt, String property, Lang lang, String[] values, boolean multiValue,
            boolean ignoreCase, QFilter matchFilter) {
        throw unavailable();
    }

    /** Ids matching a property through the database full-text index. */
    public Object[] queryNormal(IDataEntityType dt, String property, String[] values, boolean multiValue,
            boolean ignoreCase, QFilter matchFilter) {
        throw unavailable();
    }

    private static KDException unavailable() {
        return new KDException(BosErrorCode.bOS, BosRes.get("bos-ormengine", "QFullTextQuery_0",
                "Full-text search is not available."));
    }
}
