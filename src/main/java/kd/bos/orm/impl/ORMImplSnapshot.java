/*
 * Carries out the ORM operations on entity types as they are now. Writes and whole-object reads go
 * through a new DataManagerImplement for each entity type. Queries, counts, aggregates and SQL
 * previews are built as MultiQuery objects by the private createMultiQuery, which adds the route,
 * type cache, hint and optimisation settings kept by the base class. Writes over several objects
 * are grouped by DynamicObjectType, run in one transaction, and return their ids in input order.
 * Reads and deletes driven by a filter first collect distinct primary keys with selectIds and then
 * act on those ids.
 */
package kd.bos.orm.impl;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.ORMHint;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.dataentity.DataManagerImplement;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;
import kd.bos.orm.query.optimize.QueryOptimizater;

/**
 * Runs the jobs on the entity types as they are now: queries through MultiQuery, writes and
 * whole-object reads through one DataManagerImplement per entity type.
 */
public class ORMImplSnapshot extends ORMImplBase {

    /** The algo key of the queries the ORM runs for itself. */
    private static final String ALGO_KEY = ORMImpl.algo_name;

    /** The DISTINCT of an OQL "select distinct". */
    private static final Distinctable ALWAYS_DISTINCT = (entityType, joinEntityHasSelectField, ctx) -> true;

    /** The aggregate functions computed over the distinct rows of each object level. */
    private static final Set<String> SUM_LIKE = Set.of("sum", "count", "avg");

    public ORMImplSnapshot(ORMEntityTypeCacheMap entityTypeCache, ORMHint ormHint, ORMOptimization optimization) {
        super(entityTypeCache, ormHint, optimization);
    }

    @Override
    public List<Object> insert(List<DynamicObject> objs) {
        // byType returns the new ids in input order; inOneTX makes a failure on any entity type
        // roll back the writes already done for the other types.
        return inOneTX(() -> byType(objs, DataManagerImplement::insert));
    }

    @Override
    public int update(List<DynamicObject> objs) {
        // The counts returned for each entity type are added up; a failure in any group marks the
        // shared transaction for rollback.
        return inOneTX(() -> {
            int n = 0;
            for (Map.Entry<DynamicObjectType, List<DynamicObject>> e : groupByType(objs).entrySet()) {
                n += new DataManagerImplement(e.getKey()).update(e.getValue());
            }
            return n;
        });
    }

    @Override
    public List<Object> save(List<DynamicObject> objs) {
        return inOneTX(() -> byType(objs, DataManagerImplement::save));
    }

    @Override
    public int delete(String entityName, List<Object> ids) {
        // The ids go straight to the data manager, with no transaction opened here.
        return new DataManagerImplement(getType(entityName)).delete(ids);
    }

    @Override
    public int deleteFetched(String entityName, QFilter[] filters) {
        IDataEntityType dt = getType(entityName);
        // Passing no order and a top of -1 makes selectIds return every matching key once, so keys
        // repeated by entry joins are deleted only once.
        return new DataManagerImplement(dt).delete(selectIds(dt, filters, null, -1));
    }

    @Override
    public boolean exists(String entityName, Object id) {
        IDataEntityType dt = getType(entityName);
        // Turns the id into a primary-key equality filter and uses the filter overload.
        return exists(entityName, new QFilter(dt.getPrimaryKey().getName(), "=", id).toArray());
    }

    @Override
    public boolean exists(String entityName, QFilter[] filters) {
        IDataEntityType dt = getType(entityName);
        // Only the key is selected and top is 1, so at most one row is fetched; whether the
        // DataSet has a row decides the answer, and the try block closes it.
        MultiQuery mq = createMultiQuery(dt, dt.getPrimaryKey().getName(), false, filters, null, null, null, 1, 0, -1,
                null);
        try (DataSet ds = mq.query(ALGO_KEY)) {
            return ds.hasNext();
        }
    }

    @Override
    public DynamicObjectCollection getByIds(String entityName, List<Object> ids) {
        return new DataManagerImplement(getType(entityName)).read(ids);
    }

    @Override
    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters, String orderBys, int top) {
        IDataEntityType dt = getType(entityName);
        // selectIds keeps the query's order and applies top to objects rather than joined rows;
        // read then loads the whole objects for those keys.
        return new DataManagerImplement(dt).read(selectIds(dt, filters, orderBys, top));
    }

    @Override
    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys,
            int top) {
        IDataEntityType dt = getType(entityName);
        MultiQuery mq = createMultiQuery(dt, selectFields, false, filters, null, null, orderBys, top, 0, -1, null);
        // The rows are wrapped in a collection named after the entity type.
        return ORMUtil.toDynamicObjectCollection(mq.query(ALGO_KEY), dt.getName());
    }

    @Override
    public DynamicObjectCollection query00(String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        // Behaves exactly like query with the same arguments.
        return query(entityName, selectFields, filters, orderBys, top);
    }

    @Override
    public DynamicObjectCollection query(String oql, Object[] params) {
        // The entity named in the OQL gives both the query's root type and the name of the
        // resulting collection.
        QInfo qInfo = QInfo.parse(oql, false);
        return ORMUtil.toDynamicObjectCollection(createMultiQuery(qInfo, params).query(ALGO_KEY),
                getType(qInfo.getEntityName()).getName());
    }

    @Override
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, boolean shouldSelectPK,
            QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int from, int length,
            Distinctable distinctable) {
        // from and length are turned into the query's top, start and limit by
        // createPagedMultiQuery.
        return createPagedMultiQuery(entityName, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys,
                from, length, distinctable).query(algoKey);
    }

    @Override
    public DataSet queryDataSet(String algoKey, QInfo qInfo, Object[] params) {
        return createMultiQuery(qInfo, params).query(algoKey);
    }

    @Override
    public int count(String algoKey, String entityName, String selectFields, QFilter[] filters, Distinctable distinct,
            int top) {
        // No top is set on the query itself; the top argument goes to queryForCount instead.
        MultiQuery mq = createMultiQuery(getType(entityName), selectFields, false, filters, null, null, null, -1, 0,
                -1, distinct);
        // One database: a count SQL over the query; across databases: the joined rows are counted.
        return mq.queryForCount(algoKey, false, top, filters, mq.getQueries().length == 1 ? 1 : 0, null);
    }

    /**
     * Functions over fields of one object level (header, an entry…) are computed by one SQL over
     * the distinct rows of that level, so a header value is not summed once per entry row.
     */
    @Override
    public Object[] aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters) {
        IDataEntityType dt = getType(entityName);
        Object[] result = new Object[funcs.length];
        // Each group holds the indexes of the functions of one level; the values of that level's
        // SQL are written back at those indexes, so with indexes [0, 2] values[0] goes to
        // result[0] and values[1] to result[2].
        for (List<Integer> indexes : ORMUtil.groupBy(new AggregateFuncs(funcs)).values()) {
            AggregateFuncs levelFuncs = ORMUtil.rebuildFuncs(indexes, funcs);
            MultiQuery mq = createMultiQuery(dt, ORMUtil.generateSelectFields(levelFuncs), false, filters, null, null,
                    null, -1, 0, -1, null);
            // The first argument is true when the query is split into more than one SingleQuery.
            Object[] values = mq.aggregateBySql(mq.getQueries().length > 1, algoKey, levelFuncs, filters);
            for (int i = 0; i < values.length; i++) {
                result[indexes.get(i)] = values[i];
            }
        }
        return result;
    }

    /**
     * One row per group: the function values, then the group fields. Sums and counts (and avg, as
     * their quotient) are computed over the distinct rows of each object level
     * (MultiQuery.queryForAggregate), so a header value counts once per object in its group
     * whatever a filter or another function joins; max, min and other functions go into one SQL
     * GROUP BY over the joined rows, where repeated rows change nothing. The values of both are
     * put together by group key, in the group order of queryForAggregate.
     */
    @Override
    public DataSet aggregate(String algoKey, String entityName, String[] funcs, QFilter[] filters,
            String[] groupFields) {
        IDataEntityType dt = getType(entityName);
        AggregateFuncs af = new AggregateFuncs(funcs);
        String groupBys = String.join(",", groupFields);
        // The lower-cased names decide which path each function takes; the SQL select uses the
        // names as given.
        String[] func = new String[funcs.length];
        StringBuilder select = new StringBuilder();
        List<String> sums = new ArrayList<>();
        // the position of each value in the row of its query: of queryForAggregate, or of the SQL
        int[] at = new int[funcs.length];
        int bySql = 0;
        // For sum(a), max(b), avg(c): sum gets at 0 and sums [sum(a)]; max gets at 0 in the SQL;
        // avg gets at 1 and adds sum(c) and count(c), so its count sits at at+1 and sums has three
        // entries.
        for (int i = 0; i < funcs.length; i++) {
            func[i] = af.getFuncs()[i].toLowerCase(Locale.ENGLISH);
            if (SUM_LIKE.contains(func[i])) {
                at[i] = sums.size();
                // count stays a count, while sum and avg both start from a sum.
                sums.add(("count".equals(func[i]) ? "count(" : "sum(") + af.getFields()[i] + ")");
                if ("avg".equals(func[i])) {
                    sums.add("count(" + af.getFields()[i] + ")");
                }
            } else {
                at[i] = bySql++;
                select.append(af.getFuncs()[i]).append('(').append(af.getFields()[i]).append(") ")
                        .append(alias(af, i)).append(',');
            }
        }
        // Only sums and counts, with no avg, were requested, so sums matches the functions one to
        // one and queryForAggregate alone gives the result.
        if (bySql == 0 && sums.size() == funcs.length) {
            return createMultiQuery(dt, ORMUtil.generateSelectFields(af) + "," + groupBys, false, filters, null, null,
                    null, -1, 0, -1, null).queryForAggregate(algoKey, af, groupFields);
        }
        // The select ends with a comma before the group fields, so each SQL row is its bySql
        // values followed by the group values.
        MultiQuery grouped = createMultiQuery(dt, select + groupBys, false, filters, groupBys, null, null, -1, 0, -1,
                null);
        // With no sums, counts or avgs, the grouped SQL is already the whole result.
        if (sums.isEmpty()) {
            return grouped.query(algoKey);
        }
        // Keyed by the group values after the SQL function values; List equality compares element
        // by element, so a row of the sum query with the same group values finds it.
        Map<List<Object>, Object[]> sqlRows = new HashMap<>();
        RowMeta sqlMeta;
        try (DataSet ds = grouped.query(algoKey)) {
            sqlMeta = ds.getRowMeta();
            for (Row row : ds) {
                Object[] v = row.toArray();
                sqlRows.put(Arrays.asList(v).subList(bySql, v.length), v);
            }
        }
        // queryForAggregate rows hold the sums values in order, then the group values.
        AggregateFuncs sumFuncs = new AggregateFuncs(sums.toArray(new String[0]));
        try (DataSet ds = createMultiQuery(dt, ORMUtil.generateSelectFields(sumFuncs) + "," + groupBys, false,
                filters, null, null, null, -1, 0, -1, null).queryForAggregate(algoKey, sumFuncs, groupFields)) {
            RowMeta meta = ds.getRowMeta();
            Field[] fields = new Field[funcs.length + groupFields.length];
            for (int i = 0; i < funcs.length; i++) {
                // avg is given BigDecimal because it is computed here; every other function takes
                // the type of its column in the query that produced it.
                fields[i] = new Field(alias(af, i), "avg".equals(func[i]) ? DataType.BigDecimalType
                        : (SUM_LIKE.contains(func[i]) ? meta : sqlMeta).getField(at[i]).getDataType());
            }
            for (int g = 0; g < groupFields.length; g++) {
                // The group columns are described by the sum query, where they follow the
                // sums.size() value columns.
                fields[funcs.length + g] = meta.getField(sums.size() + g);
            }
            DataSetBuilder builder = Algo.create(algoKey).createDataSetBuilder(new RowMeta(fields));
            for (Row row : ds) {
                Object[] v = row.toArray();
                // A group missing from the SQL rows leaves its max, min and other SQL functions
                // null.
                Object[] sqlRow = sqlRows.get(Arrays.asList(v).subList(sums.size(), v.length));
                Object[] out = new Object[fields.length];
                for (int i = 0; i < funcs.length; i++) {
                    if (!SUM_LIKE.contains(func[i])) {
                        out[i] = sqlRow == null ? null : sqlRow[at[i]];
                    } else if (!"avg".equals(func[i])) {
                        out[i] = v[at[i]];
                    } else if (v[at[i]] != null && v[at[i] + 1] != null) {
                        out[i] = ((BigDecimal) v[at[i]]).divide(new BigDecimal(v[at[i] + 1].toString()),
                                MathContext.DECIMAL64);
                    }
                }
                // The group values come after the function values in the output row.
                System.arraycopy(v, sums.size(), out, funcs.length, groupFields.length);
                builder.append(out);
            }
            return builder.build();
        }
    }

    private static String alias(AggregateFuncs af, int i) {
        // A custom alias wins; otherwise the generated alias of the field is used.
        return af.getCustomerAlias()[i] == null ? af.getAliasFields()[i] : af.getCustomerAlias()[i];
    }

    @Override
    public RowMeta genRowMeta(String entityName, String selectFields) {
        // No filter or paging is set, since only the row layout is needed.
        return createMultiQuery(getType(entityName), selectFields, false, null, null, null, null, -1, 0, -1, null)
                .genRowMeta();
    }

    @Override
    public Object setPrimaryKey(DynamicObject obj) {
        // The data manager of the object's own type fills in the key.
        return new DataManagerImplement(obj.getDataEntityType()).setPrimaryKey(obj);
    }

    @Override
    public SqlTreeNode getQuerySql(QInfo qInfo, Object[] params) {
        return createMultiQuery(qInfo, params).getQuerySql();
    }

    @Override
    public SqlTreeNode getQuerySql(String entityName, String selectFields, boolean shouldSelectPK, QFilter[] filters,
            String groupBys, QFilter[] havings, String orderBys, int from, int length, Distinctable distinctable) {
        return createPagedMultiQuery(entityName, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys,
                from, length, distinctable).getQuerySql();
    }

    @Override
    public boolean isQueryInSameDB(String entityName, String selectFields, QFilter[] filters) {
        // counted as the query runs them: after the bdsync rule and the merge of queries sharing a database
        SingleQuery[] queries = $createMultiQuery(entityName, selectFields, filters).getQueries();
        // The optimiser gets the context of the first query; its tree is a leaf when every part
        // runs as one SQL, which means one database.
        return new QueryOptimizater(optimization, null, queries[0].getAllCtx()).getOptimalQueryTreeNode(queries).isLeaf();
    }

    @Override
    public int getMaxQueryJoinTableCount(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        // Built like query, with orderBys included since sorting can add joins.
        return createMultiQuery(getType(entityName), selectFields, false, filters, null, null, orderBys, -1, 0, -1,
                null).getMaxQueryJoinTableCount();
    }

    @Override
    public MultiQuery $createMultiQuery(String entityName, String selectFields, QFilter[] filters) {
        // The query is neither paged nor sorted, and the primary key is not forced into the
        // select.
        return createMultiQuery(getType(entityName), selectFields, false, filters, null, null, null, -1, 0, -1, null);
    }

    private MultiQuery createMultiQuery(IDataEntityType dt, String selectFields, boolean shouldSelectPK,
            QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int top, int start, int limit,
            Distinctable distinctable) {
        // getRoute of the base class chooses the route for the entity type.
        return MultiQuery.create(getRoute(dt), dt, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys,
                top, start, limit, entityTypeCache, ormHint, optimization, distinctable);
    }

    /**
     * Rows from..from+length-1; length -1 means all rows from there, 0 none. Paging is the query's
     * "TOP limit,start".
     */
    private MultiQuery createPagedMultiQuery(String entityName, String selectFields, boolean shouldSelectPK,
            QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int from, int length,
            Distinctable distinctable) {
        // from 20, length 10 gives start 20, top and limit 10; from -5, length -1 gives start 0
        // with no paging; from 5, length -1 gives limit and top Integer.MAX_VALUE; length 0 gives
        // top 0.
        int start = Math.max(from, 0);
        int top = -1;
        int limit = -1;
        if (length == 0) {
            top = 0;
        } else if (length > 0 || start > 0) {
            limit = length > 0 ? length : Integer.MAX_VALUE;
            top = limit;
        }
        return createMultiQuery(getType(entityName), selectFields, shouldSelectPK, filters, groupBys, havings,
                orderBys, top, start, limit, distinctable);
    }

    /**
     * An OQL query. Its placeholders are numbered in text order: the WHERE clause takes the
     * leading parameters, HAVING the rest.
     */
    private MultiQuery createMultiQuery(QInfo qInfo, Object[] params) {
        // If WHERE uses 2 placeholders and there are 3 params, WHERE gets all 3 and HAVING gets
        // params[2..]; Math.min turns a larger count into an empty slice; null params stay null
        // for HAVING.
        QFilter[] where = null;
        QFilter[] having = null;
        int used = 0;
        if (!StringUtils.isBlank(qInfo.getFilters())) {
            WhereQFilters w = WhereQFilters.parseFrom(qInfo.getFilters());
            where = new QFilter[] {w.createQFilter(params)};
            used = w.usedParamCount();
        }
        if (!StringUtils.isBlank(qInfo.getHaving())) {
            Object[] rest = params == null ? null : Arrays.copyOfRange(params, Math.min(used, params.length),
                    params.length);
            having = new QFilter[] {WhereQFilters.parseFrom(qInfo.getHaving()).createQFilter(rest)};
        }
        return createMultiQuery(getType(qInfo.getEntityName()), qInfo.getSelectFields(), qInfo.isShouldSelectPK(),
                where, qInfo.getGroupBys(), having, qInfo.getOrderBys(), qInfo.getTop(), 0, -1,
                qInfo.isDistinct() ? ALWAYS_DISTINCT : null);
    }

    /** The distinct primary keys of the matching objects, in query order. */
    private List<Object> selectIds(IDataEntityType dt, QFilter[] filters, String orderBys, int top) {
        // top counts objects, not the rows that a filter on their entries joins: it is applied here
        MultiQuery mq = createMultiQuery(dt, dt.getPrimaryKey().getName(), false, filters, null, null, orderBys, -1,
                0, -1, null);
        // Entry joins can repeat a key; the LinkedHashSet keeps each key once in first-seen order,
        // so rows 1, 1, 2, 3 with top 2 give [1, 2]. A top of -1 never matches the size, so every
        // key is read; a top of 0 returns none.
        Set<Object> ids = new LinkedHashSet<>();
        try (DataSet ds = mq.query(ALGO_KEY)) {
            for (Row row : ds) {
                if (ids.size() == top) {
                    break;
                }
                ids.add(row.get(0));
            }
        }
        return new ArrayList<>(ids);
    }

    /** Runs a job that may write several entity types in one transaction (joining the current one). */
    private static <T> T inOneTX(Supplier<T> job) {
        // TX.required joins the current transaction or opens one; any runtime exception or error
        // marks it for rollback before being rethrown, and the handle is closed afterwards.
        try (TXHandle tx = TX.required(ORMImplSnapshot.class.getName())) {
            try {
                return job.get();
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static Map<DynamicObjectType, List<DynamicObject>> groupByType(List<DynamicObject> objs) {
        // LinkedHashMap keeps entity types in the order they first appear, so they are written in
        // input order; a null list gives no groups.
        Map<DynamicObjectType, List<DynamicObject>> groups = new LinkedHashMap<>();
        if (objs != null) {
            for (DynamicObject obj : objs) {
                groups.computeIfAbsent(obj.getDataEntityType(), k -> new ArrayList<>()).add(obj);
            }
        }
        return groups;
    }

    /** Runs a job per entity type and puts the ids it returns back in input order. */
    private static List<Object> byType(List<DynamicObject> objs,
            BiFunction<DataManagerImplement, List<DynamicObject>, List<Object>> job) {
        // An identity map keeps a separate id for two objects that compare equal; the ids returned
        // for a group are matched to its objects by position.
        Map<DynamicObject, Object> idOf = new IdentityHashMap<>();
        for (Map.Entry<DynamicObjectType, List<DynamicObject>> e : groupByType(objs).entrySet()) {
            List<Object> ids = job.apply(new DataManagerImplement(e.getKey()), e.getValue());
            for (int i = 0; i < ids.size(); i++) {
                idOf.put(e.getValue().get(i), ids.get(i));
            }
        }
        // Objects that got no id from their group come out null; a null input gives an empty list.
        List<Object> result = new ArrayList<>(objs == null ? 0 : objs.size());
        if (objs != null) {
            for (DynamicObject obj : objs) {
                result.add(idOf.get(obj));
            }
        }
        return result;
    }
}
