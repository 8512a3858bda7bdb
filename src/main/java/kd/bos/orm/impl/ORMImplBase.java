package kd.bos.orm.impl;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.oql.q.expr.QInfo;

/**
 * The work behind ORMImpl: every job the facade hands on, with the entity types, hint and
 * optimization switches of one ORMImpl. No method declares a checked exception.
 */
public abstract class ORMImplBase {

    protected final ORMEntityTypeCacheMap entityTypeCache;
    protected final ORMHint ormHint;
    protected final ORMOptimization optimization;

    protected ORMImplBase(ORMEntityTypeCacheMap entityTypeCache, ORMHint ormHint, ORMOptimization optimization) {
        this.entityTypeCache = entityTypeCache;
        this.ormHint = ormHint;
        this.optimization = optimization;
    }

    /** The type of an entity name or path, as the instance sees it. */
    protected IDataEntityType getType(String entityName) {
        return ORMConfiguration.innerGetDataEntityType(entityName, entityTypeCache);
    }

    /** The database route of an entity; the default route when it names none. */
    protected static DBRoute getRoute(IDataEntityType dt) {
        String key = dt.getDBRouteKey();
        return key == null ? DBRoute.base : new DBRoute(key);
    }

    /** Inserts the objects with their entries; the primary keys in input order. */
    public abstract List<Object> insert(List<DynamicObject> objs);

    /** Updates the changed columns of loaded objects; the number of objects written. */
    public abstract int update(List<DynamicObject> objs);

    /** Inserts new objects and updates loaded ones; the primary keys in input order. */
    public abstract List<Object> save(List<DynamicObject> objs);

    /** Deletes the objects with these primary keys, their entry rows included. */
    public abstract int delete(String entityName, List<Object> ids);

    /** Deletes the objects that match the filters. */
    public abstract int deleteFetched(String entityName, QFilter[] filters);

    public abstract boolean exists(String entityName, Object id);

    public abstract boolean exists(String entityName, QFilter[] filters);

    /** Whole objects in the order of the ids; unknown ids are left out. */
    public abstract DynamicObjectCollection getByIds(String entityName, List<Object> ids);

    /** Whole objects of the entity matching the filters, in the given order, at most top (-1: all). */
    public abstract DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top);

    /** The select fields of matching rows as plain objects. */
    public abstract DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top);

    /** As query, for queryOne. */
    public abstract DynamicObjectCollection query00(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top);

    /** An OQL query as plain objects. */
    public abstract DynamicObjectCollection query(String oql, Object[] params);

    /** Rows from..from+length-1 (length -1: all) of the query. */
    public abstract DataSet queryDataSet(String algoKey, String entityName, String selectFields,
            boolean shouldSelectPK, QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int from,
            int length, Distinctable distinctable);

    public abstract DataSet queryDataSet(String algoKey, QInfo qInfo, Object[] params);

    public abstract int count(String algoKey, String entityName, String selectFields, QFilter[] filters,
            Distinctable distinct, int top);

    /** One value per function, e.g. sum(entry.qty). */
    public abstract Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters);

    /** One row per group: the function values, then the group fields. */
    public abstract DataSet aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters,
            String[] groupFields);

    public abstract RowMeta genRowMeta(String entityName, String selectFields);

    /** Gives the object (and its entry rows) new primary keys where they have none; the object's key. */
    public abstract Object setPrimaryKey(DynamicObject obj);

    public abstract SqlTreeNode getQuerySql(QInfo qInfo, Object[] params);

    public abstract SqlTreeNode getQuerySql(String entityName, String selectFields, boolean shouldSelectPK,
            QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int from, int length,
            Distinctable distinctable);

    /** True when every table of the query lies in one database. */
    public abstract boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters);

    public abstract int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters,
            String orderBys);

    public abstract MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters);
}
