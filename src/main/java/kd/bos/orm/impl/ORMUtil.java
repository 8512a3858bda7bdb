/*
 * Static helpers that the ORM query engine uses while building, running and post-processing entity
 * queries. They cover dirty-state resets on loaded object graphs, conversion between DataSet rows
 * and DynamicObjectCollection, hash joins of child datasets onto a root dataset, select-list
 * parsing with `*` expansion, walks over dotted entity paths such as bill.entry.qty, LIKE value
 * escaping and case-insensitivity decisions, SQL-side aggregation, and cross-database checks for
 * filters. The database type per tenant, account and route key is memoized in dbTypeCache, and
 * each entity's route key in entityNameToRouteKey; both are shared static maps. System parameters
 * read through reflection are cached per thread in params, where ORMConstants.NOVALUE_FLAG records
 * a miss so later calls on the same thread skip the lookup. Most path helpers first pass a
 * property path through getFullObjectName to root it under the entity name, then walk it from the
 * rightmost segment toward the root.
 */
package kd.bos.orm.impl;

import com.google.common.collect.Lists;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.hashjoin.SmartHashTable;
import kd.bos.bdsync.BDSyncFactory;
import kd.bos.bundle.BosRes;
import kd.bos.bundle.Resources;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.pktemptable.manager.impl.TemptableCleaner;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.EntityNotExistsException;
import kd.bos.orm.query.FTLikeHint;
import kd.bos.orm.query.LikeHint;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.sequence.DBType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.util.StringUtils;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;

public class ORMUtil {

    private static final Log logger = LogFactory.getLog(ORMUtil.class);

    /**
     * Keyed by tenantId_accountId_routeKey. getDBType fills it with putIfAbsent and nothing in
     * this class removes entries, so after the first successful call for a key no further
     * connection is taken to learn that route's type.
     */
    private static final Map<String, DBType> dbTypeCache = new ConcurrentHashMap<>(8);
    /**
     * Uses the same key shape as dbTypeCache, with an entity name in place of the route key.
     * isIgnoreCase(String, boolean) fills it through computeIfAbsent with the route key of the
     * entity's data type.
     */
    private static final Map<String, String> entityNameToRouteKey = new ConcurrentHashMap<>(8);
    /**
     * Class object for kd.bos.entity.property.EntryProp, loaded once in the static block. getField
     * tests properties against it with isAssignableFrom, so subclasses of EntryProp also match.
     */
    private static final Class<?> entryProp;

    static {
        // If the class cannot be loaded, the RuntimeException escapes static initialization, so
        // ORMUtil fails to initialize and none of its methods can be used.
        try {
            entryProp = Class.forName("kd.bos.entity.property.EntryProp");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reflective handles shared by all threads. Under "SystemParamServiceHelper" it holds the
     * loadCustomParameterFromCache Method, and under key + "_CustomParam" one CustomParam instance
     * per parameter key; getSystemParam fills both lazily.
     */
    private static Map<String,Object> systemParmHelperInstance = new ConcurrentHashMap<>(1);
    /**
     * Per-thread cache of parameter values read by getSystemParam. NOVALUE_FLAG is stored for a
     * key whose lookup failed or found nothing, so repeat calls on the same thread return null
     * without reflection.
     */
    private static final ThreadLocal<Map<String,String>> params = ThreadLocals.create(()->new ConcurrentHashMap<>(2));

    /**
     * Null, an empty String and any Number whose intValue() is 0 count as empty. Every other
     * object counts as set, including a blank but non-empty string such as " ".
     */
    public static boolean isEmptyId(Object id) {
        if (id == null)
            return true;
        if (id instanceof String)
            return ((String) id).length() == 0;
        if (id instanceof Number)
            return ((Number) id).intValue() == 0;
        return false;
    }

    /**
     * Drops the last path segment: "bill.entry.qty" gives "bill.entry". A name with no dot gives
     * "" rather than null.
     */
    public static String getParentObjectName(String objName) {
        int dot = objName.lastIndexOf('.');
        return dot == -1 ? "" : objName.substring(0, dot);
    }

    /**
     * Save-side test. A property with no alias has no column to write, so it is skipped whatever
     * its own isDbIgnore flag says. Unlike isDbIgnore, locale properties are not excluded here.
     */
    public static boolean isDbIgnoreForSave(IDataEntityProperty dp) {
        String alias = dp.getAlias();
        if (alias == null || alias.length() == 0)
            return true;
        return dp.isDbIgnore();
    }

    /**
     * Query-side variant. Besides the alias and isDbIgnore tests, any ILocaleProperty is reported
     * as ignored, so collectAutoSelectFields does not emit it as a plain column of the owning
     * table.
     */
    public static boolean isDbIgnore(IDataEntityProperty dp) {
        if (dp instanceof ILocaleProperty)
            return true;
        String alias = dp.getAlias();
        if (alias == null || alias.length() == 0)
            return true;
        return dp.isDbIgnore();
    }

    /**
     * Only the alias is checked here; the property's isDbIgnore flag is not consulted, so a
     * property that has an alias is reported as stored.
     */
    public static boolean isDbIgnoreRefBaseData(IDataEntityProperty dp) {
        String alias = dp.getAlias();
        if (alias == null || alias.length() == 0)
            return true;
        return false;
    }

    /**
     * Gives the object, and recursively everything reachable through its collection and complex
     * properties, the same state. fromDatabase is set to the opposite of dirty, so clearDirty
     * leaves a graph that reports as unchanged and loaded from the database. Null collections and
     * complex values that are not DynamicObject are skipped.
     */
    public static void setDirty(DynamicObject obj, boolean dirty) {
        obj.getDataEntityState().setDirty(dirty);
        obj.getDataEntityState().setFromDatabase(!dirty);
        DataEntityPropertyCollection ps = obj.getDataEntityType().getProperties();
        int n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty cp = ps.get(i);
            if (cp instanceof ICollectionProperty) {
                DynamicObjectCollection subCC = (DynamicObjectCollection) cp.getValueFast(obj);
                if (subCC != null)
                    setDirty(subCC, dirty);
            } else if (cp instanceof IComplexProperty) {
                Object value = cp.getValueFast(obj);
                if (value instanceof DynamicObject)
                    setDirty((DynamicObject) value, dirty);
            }
        }
    }

    /**
     * Clears the collection's pending deleted rows before anything else, so even an empty
     * collection loses them; the early return for size 0 only skips the row walk.
     */
    public static void setDirty(DynamicObjectCollection cc, boolean dirty) {
        cc.getDeleteRows().clear();
        if (cc.size() == 0)
            return;

        // Picks out the nested collection and complex properties once from the item type, so the
        // row loop below visits only these instead of scanning the full property list for each
        // row.
        List<IDataEntityProperty> collectionPS = new ArrayList<>();
        DataEntityPropertyCollection ps = cc.getDynamicObjectType().getProperties();
        int n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty cp = ps.get(i);
            if (cp instanceof ICollectionProperty || cp instanceof IComplexProperty) {
                collectionPS.add(cp);
            }
        }

        for (DynamicObject obj : cc) {
            // Each row gets the same dirty and fromDatabase pair as in the single-object overload
            // before its nested values are visited.
            obj.getDataEntityState().setDirty(dirty);
            obj.getDataEntityState().setFromDatabase(!dirty);
            for (IDataEntityProperty cp : collectionPS) {
                if (cp instanceof ICollectionProperty) {
                    DynamicObjectCollection subCC = (DynamicObjectCollection) cp.getValueFast(obj);
                    if (subCC != null)
                        setDirty(subCC, dirty);
                } else if (cp instanceof IComplexProperty) {
                    Object value = cp.getValueFast(obj);
                    if (value instanceof DynamicObject)
                        setDirty((DynamicObject) value, dirty);
                }
            }
        }
    }

    /**
     * Shorthand for setDirty(obj, false): dirty off and fromDatabase on across the whole reachable
     * graph.
     */
    public static void clearDirty(DynamicObject obj) {
        setDirty(obj, false);
    }

    /**
     * Shorthand for setDirty(cc, false), which also empties the collection's deleted-row list.
     */
    public static void clearDirty(DynamicObjectCollection cc) {
        setDirty(cc, false);
    }

    /**
     * Resolves the database product behind a route key for the current tenant and account, caching
     * the answer under tenantId_accountId_routeKey. On a miss it takes a connection for the route
     * through TX.__getConnectionSkipWriteArchiveCheck and maps the xdb DBType to the ORM DBType.
     * Unmapped products become UNKNOWN and are cached as well. Any exception, including the
     * missing-RequestContext case, is rethrown as a KDException with BosErrorCode.sQL.
     */
    public static DBType getDBType(String routeKey) {
        TXHandle txh = null;
        RequestContext requestContext = RequestContext.get();
        try {
            // Without a RequestContext there is no tenant or account for the cache key, so the
            // call fails before touching the cache. The IllegalThreadStateException is caught
            // below and surfaces as a KDException.
            if (requestContext == null) {
                throw new IllegalThreadStateException(
                        Resources.get("bos-ormengine", "ORMUtil_1", "RequestContext is null。", new Object[0]));
            }

            String key = requestContext.getTenantId() + "_" + requestContext.getAccountId() + "_" + routeKey;
            DBType caheDBType = dbTypeCache.get(key);
            if (caheDBType != null) {
                return caheDBType;
            }

            // A handle from TX.requiresNew is taken only when TX.inTX() is false, and the finally
            // block closes it. When TX.inTX() is true, txh stays null and nothing is closed here.
            if (!TX.inTX()) {
                txh = TX.requiresNew("getDBType");
            }

            Connection con = TX.__getConnectionSkipWriteArchiveCheck(routeKey, false);
            // The cast expects the returned Connection to be a DelegateConnection. Any other type
            // throws ClassCastException, which is reported as a KDException.
            kd.bos.xdb.datasource.DBType dbType = ((DelegateConnection) con).getDBType();
            switch (dbType) {
                case dm:
                    // putIfAbsent keeps whichever value was stored first if two threads miss on
                    // the same key; the value returned here is the freshly mapped one.
                    dbTypeCache.putIfAbsent(key, DBType.DM);
                    return DBType.DM;
                case sqlserver:
                    dbTypeCache.putIfAbsent(key, DBType.SQLServer);
                    return DBType.SQLServer;
                case oracle:
                    dbTypeCache.putIfAbsent(key, DBType.Oracle);
                    return DBType.Oracle;
                case postgresql:
                    dbTypeCache.putIfAbsent(key, DBType.Postgres);
                    return DBType.Postgres;
                case mysql:
                    dbTypeCache.putIfAbsent(key, DBType.MySQL);
                    return DBType.MySQL;
                default:
                    dbTypeCache.putIfAbsent(key, DBType.UNKNOWN);
                    return DBType.UNKNOWN;
            }
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        } finally {
            if (txh != null) {
                txh.close();
            }
        }
    }

    /**
     * Delegates to the algo DataType's Java class. toDynamicObjectCollection uses it to type the
     * properties it generates from dataset columns.
     */
    public static Class<?> getPropertyType(DataType dataType) {
        return dataType.getJavaType();
    }

    /**
     * "bill.entry.qty" gives "bill". A name without a dot is returned unchanged, as it is already
     * the root.
     */
    public static String getRootObjName(String fullObjName) {
        int dot = fullObjName.indexOf('.');
        if (dot != -1) {
            return fullObjName.substring(0, dot);
        }
        return fullObjName;
    }

    /**
     * Complement of getRootObjName: "bill.entry.qty" gives "entry.qty", and a bare root name gives
     * "". doHashJoinDataSet passes the result to ORMHint.joinHint as the join path.
     */
    public static String getFullObjNameWithoutRoot(String fullObjName) {
        int dot = fullObjName.indexOf('.');
        if (dot != -1) {
            return fullObjName.substring(dot + 1);
        }
        return "";
    }


    /**
     * Wraps the collection as a lazily read DataSet. Fields are built from the item type's
     * properties in declaration order, and each row reads obj.get(j) by position, so values line
     * up with fields because both use the same property index.
     */
    public static DataSet toDataSet(DynamicObjectCollection cc) {
        DynamicObjectType dt = cc.getDynamicObjectType();
        DataEntityPropertyCollection ps = dt.getProperties();

        int n;
        List<Field> fields = new ArrayList<>(ps.size());
        n = ps.size();
        for (int i = 0; i < n; i++) {
            IDataEntityProperty p = ps.get(i);

            // Each property's Java type is mapped to an algo DataType through DataSetDataType. The
            // field name is the property name, not its database alias.
            Field field = new Field(p.getName(), DataSetDataType.getDataType(p.getPropertyType()));
            fields.add(field);
        }

        RowMeta rowType = new RowMeta(fields.toArray(new Field[fields.size()]));

        return Algo.create(ORMImpl.algo_name).createDataSet(new Iterator<Object[]>() {

            // n is fixed when the iterator is created, so elements added to cc afterwards are not
            // produced. c takes the column count from rowType.
            private final int n = cc.size();
            private final int c = rowType.getFieldCount();
            private int i;

            @Override
            public boolean hasNext() {
                return i < n;
            }

            @Override
            public Object[] next() {
                // Past the end, next() returns null instead of throwing NoSuchElementException.
                if (i >= n)
                    return null;
                DynamicObject obj = cc.get(i++);
                Object[] values = new Object[c];
                for (int j = 0; j < c; j++) {
                    values[j] = obj.get(j);
                }
                return values;
            }

            @Override
            public void remove() {
                cc.remove(i);
            }

        }, rowType);
    }

    /**
     * Reads the whole dataset into objects of the given type and closes it in finally, whether the
     * copy succeeds or throws. The dataset cannot be read again afterwards.
     */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, DynamicObjectType dt) {
        try {
            return toDynamicObjectCollection(ds.iterator(), dt);
        } finally {
            ds.close();
        }
    }

    /**
     * Copies rows by position: column i of each row goes to property i of dt, with each object's
     * values set between beginInit and endInit. The column count is taken from the first row and
     * reused for the rest, so each row needs at least that many columns and dt at least that many
     * properties. An empty iterator yields an empty collection.
     */
    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, DynamicObjectType dt) {
        DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
        int n = -1;
        while (iter.hasNext()) {
            DynamicObject obj = new DynamicObject(dt, true);
            obj.beginInit();
            Row row = iter.next();
            if (n == -1) {
                n = row.size();
            }
            for (int i = 0; i < n; i++) {
                obj.set(i, row.get(i));
            }
            obj.endInit();
            ret.add(obj);
        }
        return ret;
    }

    /**
     * Builds an ad-hoc entity type named entityName from the dataset's RowMeta, fills it from the
     * rows, and closes the dataset in finally.
     */
    public static DynamicObjectCollection toDynamicObjectCollection(DataSet ds, String entityName) {
        try {
            return toDynamicObjectCollection(ds.iterator(), ds.getRowMeta(), entityName);
        } finally {
            ds.close();
        }
    }

    /**
     * Generates one simple property per column, in column order, typed from the field's DataType
     * and nullable as the field reports. A column whose alias is empty or already taken is named
     * Property plus its index: aliases a, a and "" give a, Property1 and Property2.
     */
    public static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter, RowMeta rowMeta,
                                                                    String entityName) {
        DynamicObjectType dt = new DynamicObjectType(entityName);
        int fieldCount = rowMeta.getFieldCount();

        for (int i = 0; i < fieldCount; i++) {
            Field field = rowMeta.getField(i);
            String fieldName = field.getAlias();
            if (fieldName.isEmpty() || dt.getProperties().containsKey(fieldName))
                fieldName = "Property" + i;
            Class<?> propertyType = getPropertyType(field.getDataType());
            DynamicSimpleProperty property = new DynamicSimpleProperty(fieldName, propertyType, null);
            property.setEnableNull(field.isNullable());
            dt.registerSimpleProperty(property);
        }

        // The array is read back from the type after registration, so its order matches the column
        // order the private overload writes in.
        DynamicSimpleProperty[] properties = dt.getProperties().toArray(new DynamicSimpleProperty[0]);

        return toDynamicObjectCollection(iter, properties, dt);
    }

    /**
     * Works like the DynamicObjectType overload but writes through setValueFast on the prebuilt
     * properties, one per column, instead of obj.set by index.
     */
    private static DynamicObjectCollection toDynamicObjectCollection(Iterator<Row> iter,
                                                                     DynamicSimpleProperty[] properties, DynamicObjectType dt) {
        DynamicObjectCollection ret = new DynamicObjectCollection(dt, null);
        while (iter.hasNext()) {
            DynamicObject obj = new DynamicObject(dt, true);
            obj.beginInit();
            Row row = iter.next();

            for (int i = 0; i < properties.length; i++) {
                properties[i].setValueFast(obj, row.get(i));
            }

            obj.endInit();
            ret.add(obj);
        }
        return ret;
    }

    /**
     * Passes isChildDSHasMultiRows = false, so each child dataset is turned into a plain hash
     * table with toHashTable rather than a SmartHashTable.
     */
    public static DataSet hashJoins(DataSet root, SingleQuery rootNodeQuery, String[] rootFields,
                                    List<DataSet> joinedDSList, List<SingleQuery> joinedNodeQueries) {
        return hashJoins(root, rootNodeQuery, rootFields, joinedDSList, joinedNodeQueries, false);
    }

    /**
     * Attaches each child dataset to the root through doHashJoinDataSet, chaining them into one
     * HashJoinDataSet, and keeps the root's rootFields from the left side. An empty joinedDSList
     * returns root as it is. With the orm.multibasedata.selfjoin switch on, some one-to-many
     * children trigger deduplication of the joined rows.
     */
    public static DataSet hashJoins(DataSet root, SingleQuery rootNodeQuery, String[] rootFields,
                                    List<DataSet> joinedDSList, List<SingleQuery> joinedNodeQueries,
                                    boolean isChildDSHasMultiRows) {
        HashJoinDataSet hashJoinDataSet = null;
        // Boolean.parseBoolean accepts "true" in any case; any other value turns the switch off
        // and takes the plain chaining branch below. The default is on.
        if (Boolean.parseBoolean(System.getProperty("orm.multibasedata.selfjoin", "true"))) {//开关控制
            //			代码支持单关联字段一对多关联id字段去重
            boolean distinct = false;
            List<String> parentFKField = new ArrayList<>();
            int n = joinedDSList.size();
            for (int i = 0; i < n; i++) {
                DataSet joinDataSet = joinedDSList.get(i);
                SingleQuery joinQuery = joinedNodeQueries.get(i);
                String parentFK = joinQuery.getParentFK();
                // Example: a child query for bill.mulfield.fbasedataid that returns exactly one
                // column, with parent FK mulfield_fbasedataid, matches. The same child with a
                // second column does not match and gets no deduplication.
                boolean isSingleFieldMultiBasedata =
                        joinQuery.getFullObjName().toLowerCase(Locale.ENGLISH).endsWith(".fbasedataid")
                                && joinDataSet.getRowMeta().getFieldCount() == 1
                                && parentFK.toLowerCase(Locale.ENGLISH).endsWith("_fbasedataid");

                if (isSingleFieldMultiBasedata) {//多字段多基础资料只扩展一个fbasedataid字段且上级字段为xxx_fbasedataid
                    // Only parent FK names present in rootFields are recorded, so the removal
                    // below touches only columns that the root actually selected.
                    for (String s : rootFields) {
                        if (parentFK.equals(s)) {
                            parentFKField.add(s);
                        }
                    }
                    distinct = true;
                }

                hashJoinDataSet = doHashJoinDataSet(root, rootNodeQuery, hashJoinDataSet, joinDataSet, joinQuery,
                        isChildDSHasMultiRows);
            }
            if (distinct) {
                // The joined result is narrowed to rootFields before deduplication, so root rows
                // repeated once per matching child row become identical and can be collapsed.
                DataSet ret = hashJoinDataSet.selectLeftFields(rootFields)
                        .finish();
                // Removes the recorded parent FK columns. If that would leave no column, the
                // select is skipped and ret keeps all its fields.
                if (parentFKField.size() > 0) {
                    List<String> selectFields = new ArrayList<>(rootFields.length - parentFKField.size());
                    for (String fieldName : ret.getRowMeta()
                            .getFieldNames()) {
                        if (!parentFKField.contains(fieldName)) {
                            selectFields.add(fieldName);
                        }
                    }
                    String[] fieldArray = selectFields.toArray(new String[0]);
                    if (fieldArray.length > 0) {
                        ret = ret.select(false, fieldArray);
                    }
                }
                //先排序，否则ds去重dataset不能复位顶端
                RowMeta rowMeta = ret.getRowMeta();
                // Rows that survive deduplication are copied into a new dataset with the same
                // RowMeta, built under the "orm_join" algo key.
                DataSetBuilder builder = Algo.create("orm_join")
                        .createDataSetBuilder(rowMeta);
                int cols = ret.getRowMeta()
                        .getFieldCount();
                // Sort keys are the root query's order-by expressions that mention a column of
                // ret, in their given order, followed by every remaining column by name. Sorting
                // on all columns puts equal rows next to each other, which the adjacent-row
                // comparison below depends on, while the requested order still leads.
                String[] fields = new String[cols];
                List<OrderByInfo> orderByInfos = rootNodeQuery.getAllOrderByList();
                // orderByInfos 已经排好顺序,直接取出来用即可
                int curfilledIndex = 0;
                List<Integer> filledColIndex = new ArrayList<>();
                // Example: the order-by "billno desc" with columns id and billno gives keys
                // ["billno desc", "id"]. containField matches billno at index 1, so billno is not
                // appended a second time.
                for (OrderByInfo orderByInfo : orderByInfos) {
                    String express = orderByInfo.toString();
                    //express不一定是简单的字段名称
                    int colIndex = containField(express, rowMeta);
                    if (colIndex != -1) {
                        fields[curfilledIndex++] = express;
                        filledColIndex.add(colIndex);
                    }
                }
                for (int i = 0; i < cols; i++) {
                    if (!filledColIndex.contains(i)) {
                        fields[curfilledIndex++] = rowMeta.getFieldName(i);
                    }
                }
                DataSet order = ret.orderBy(fields);
                Object[] preRowObjects = null;
                // Because every column is a sort key, equal rows arrive consecutively, so
                // comparing each row with the previously kept one through Arrays.equals removes
                // repeats; a row is kept only when it differs from its predecessor.
                while (order.hasNext()) {
                    Row row = order.next();
                    Object[] values = toObjects(row);
                    if (preRowObjects != null && Arrays.equals(values, preRowObjects)) {
                        continue;
                    }
                    preRowObjects = values;
                    builder.append(values);
                }
                return builder.build();
            }
        } else {
            // With the switch off, children are chained in list order and no deduplication
            // happens.
            int n = joinedDSList.size();
            for (int i = 0; i < n; i++) {
                hashJoinDataSet = doHashJoinDataSet(root, rootNodeQuery, hashJoinDataSet, joinedDSList.get(i),
                        joinedNodeQueries.get(i), isChildDSHasMultiRows);
            }
        }
        return hashJoinDataSet == null ? root : hashJoinDataSet.selectLeftFields(rootFields)
                .finish();
    }

    /**
     * Returns the index of the first column whose name occurs anywhere inside the expression, by a
     * plain substring test, or -1 when none does. Example: with columns id and billno, "billno
     * asc" returns 1.
     */
    private static int containField(String express, RowMeta rowMeta) {
        int index = -1;
        for (int i = 0; i < rowMeta.getFieldCount(); i++) {
            if (express.contains(rowMeta.getFieldName(i))) {
                return i;
            }
        }
        return index;
    }

    /**
     * Copies a row's values into a new array so it can be compared with Arrays.equals and handed
     * to DataSetBuilder.append.
     */
    private static Object[] toObjects(Row row) {
        Object[] values = new Object[row.size()];
        for (int i = 0; i < row.size(); i++) {
            values[i] = row.get(i);
        }
        return values;
    }

    /**
     * Joins one child dataset onto the root. It finds the right key column among the child's
     * select fields that match the join property's sub side, and the left key among the root's
     * select fields that match the parent side, preferring the alias equal to the child's parent
     * FK. It rejects mismatched key types, builds a hash table from the child, and either starts a
     * HashJoinDataSet from root or adds the table to the one passed in.
     */
    private static HashJoinDataSet doHashJoinDataSet(DataSet root, SingleQuery rootNodeQuery,
                                                     HashJoinDataSet rootHashJoinDataSet, DataSet joinedDS,
                                                     SingleQuery joinedNodeQuery,
                                                     boolean isChildDSHasMultiRows) {
        Field[] joinedRightFields = joinedDS.getRowMeta().getFields();
        String[] rightFields = new String[joinedRightFields.length];
        for (int i = 0, n = joinedRightFields.length; i < n; i++) {
            rightFields[i] = joinedRightFields[i].getAlias();
        }

        EntityItemJoinProperty jp = joinedNodeQuery.getAllCtx()
                .getEntityItem(joinedNodeQuery.getFullObjName()).joinProperty;
        final String rightField;
        String leftFieldAlias = null;
        {
            // rf starts as the sub-join property's name and is replaced by the lower-cased alias
            // of the first matching select field. If nothing matches, the property name itself is
            // used as the column name.
            String rf = jp.getSubJoinPropertyType()
                    .getName();
            for (PropertyField sf : joinedNodeQuery.getSelectFields()) {
                if (equalsDataEntityProperty(jp.getSubJoinPropertyType(), sf.getPeropertyType())) {
                    rf = sf.getAlias()
                            .toLowerCase();
                    break;
                }
            }
            // leftFieldAlias is overwritten on every match and the loop stops early only when the
            // alias equals the child's parent FK, so the FK column wins when present and otherwise
            // the last match stands. With no match it stays null.
            for (PropertyField sf : rootNodeQuery.getSelectFields()) {
                if (equalsDataEntityProperty(jp.getParentJoinPropertyType(), sf.getPeropertyType())) {
                    leftFieldAlias = sf.getAlias()
                            .toLowerCase(Locale.ENGLISH);
                    if (leftFieldAlias.equals(joinedNodeQuery.getParentFK()
                            .toLowerCase(Locale.ENGLISH)))
                        break;
                }
            }
            rightField = rf;
        }

        List<String> rightFieldList = new ArrayList<>(Arrays.asList(rightFields));
        // Removes entries in place and steps i back, so two adjacent INNER_ columns are both
        // dropped from the columns carried over from the child.
        for (int i = 0; i < rightFieldList.size(); i++) {
            if (rightFieldList.get(i)
                    .startsWith("INNER_")) {
                rightFieldList.remove(i);
                i--;
            }
        }
        rightFields = rightFieldList.toArray(new String[rightFieldList.size()]);

        String joinEntityPath = getFullObjNameWithoutRoot(joinedNodeQuery.getFullObjName());
        ORMHint ormHint = joinedNodeQuery.getAllCtx()
                .getORMHint();
        // The hint can override the query's own inner-join flag for this path. Only INNER turns
        // innerJoin on, and hashJoin and addHashTable receive !innerJoin as their last argument.
        ORMHint.JoinHint joinHint = ormHint.joinHint(joinEntityPath,
                joinedNodeQuery.isInnerJoin() ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.DEFAULT);
        boolean innerJoin = joinHint == ORMHint.JoinHint.INNER;

        DataType leftType = root.getRowMeta().getField(leftFieldAlias).getDataType();
        DataType rightType = joinedDS.getRowMeta().getField(rightField).getDataType();
        // Example: StringType against StringType passes; LongType against StringType passes
        // because one side is Long; StringType against BigDecimalType throws, with a message
        // naming both types and both query paths.
        if (leftType != rightType && leftType != DataType.LongType && leftType != DataType.IntegerType
                && rightType != DataType.LongType && rightType != DataType.IntegerType) {
            String msg = BosRes.get("bos-ormengine", "ORMUtil_0", "dataset join field type mismatch：%s。",
                    new Object[]{leftType + "=" + rightType + ", " + rootNodeQuery.getFullObjName() + "."
                            + leftFieldAlias + "=" + joinedNodeQuery.getFullObjName() + "." + rightField});
            throw new RuntimeException(msg);
        }

        //		子数据集一对多时使用优化后的hashTable
        Object joinTable;
        // For one-to-many children a SmartHashTable is built over the child, keyed by the right
        // column's index; otherwise toHashTable keys the table on the column name.
        if (isChildDSHasMultiRows) {
            RowMeta rowMeta = joinedDS.getRowMeta();
            int keyIndex = rowMeta.getFieldIndex(rightField);
            joinTable = new SmartHashTable(joinedDS, keyIndex, 1);
        } else {
            joinTable = joinedDS.toHashTable(rightField);
        }
        // The first child starts the chain from root. Later children are added to the same
        // HashJoinDataSet, each with its own left key and column list.
        if (rootHashJoinDataSet == null) {
            rootHashJoinDataSet = root.hashJoin((HashTable) joinTable, leftFieldAlias, rightFields, !innerJoin);
        } else {
            rootHashJoinDataSet =
                    rootHashJoinDataSet.addHashTable((HashTable) joinTable, leftFieldAlias, rightFields, !innerJoin);
        }
        return rootHashJoinDataSet;
    }

    /**
     * Two properties match when they are the same object, including both null, or when their
     * parent type chains have equal names level by level and their aliases are equal. Example: qty
     * on two separately built types named bill then entry, both with alias fqty, compares equal.
     * The walk stops after 100 levels and then falls through to the alias test.
     */
    private static boolean equalsDataEntityProperty(IDataEntityProperty p1, IDataEntityProperty p2) {
        if (p1 == null && p2 != null)
            return false;
        if (p1 != null && p2 == null)
            return false;
        if (p1 == p2)
            return true;
        IDataEntityType pp1 = p1.getParent();
        IDataEntityType pp2 = p2.getParent();
        boolean same = true;
        int size = 0;
        do {
            if (++size > 100)
                break;
            if (pp1 == null && pp2 == null)
                break;
            if (pp1 == null && pp2 != null)
                return false;
            if (pp1 != null && pp2 == null)
                return false;
            same = pp1.getName()
                    .equals(pp2.getName());
            if (!same)
                break;
            pp1 = pp1.getParent();
            pp2 = pp2.getParent();
        }
        while (true);

        if (same)
            return Objects.equals(p1.getAlias(), p2.getAlias());
        return false;
    }

    @SuppressWarnings("unused")
    public static void dumpDataSet(DataSet ds) {
        int cols = ds.getRowMeta()
                .getFieldCount();

        for (int i = 0; i < cols; i++) {
        }
        Iterator<Row> iter = ds.iterator();

        while (iter.hasNext()) {
            Row row = iter.next();
            for (int i = 0; i < cols; i++) {
                Object value = row.get(i);
            }
        }
    }

    /**
     * Parses a select list into PropertyFields rooted at rootObjName, then replaces each `*` entry
     * with explicit fields of the entity it refers to: the root for a bare `*`, or the entity
     * reached through its object path, such as entry.*, via getEntityType. Expanded fields are
     * appended after the explicit ones. A parse failure becomes an IllegalArgumentException
     * carrying the root name and the raw text.
     */
    public static List<PropertyField> parseQueryFieldInfo(String selectFields, String rootObjName, IDataEntityType dt) {
        List<PropertyField> pfs;
        try {
            pfs = SelectFields.parseFrom(selectFields)
                    .createPropertyFields(rootObjName);
        } catch (Exception e) {
            throw new IllegalArgumentException(rootObjName + " select field error: " + selectFields, e);
        }

        List<String> newFields = new ArrayList<>();
        // Both maps live for this call only. entityTypeMap memoizes resolved object paths by
        // lower-cased name and is seeded with the root type; entityTypeCache is handed to the
        // ORMConfiguration lookups.
        Map<String, EntityTypeItem> entityTypeMap = new HashMap<>();
        Map<String, IDataEntityType> entityTypeCache = new HashMap<>();
        entityTypeMap.put(dt.getName()
                .toLowerCase(), new EntityTypeItem(dt));

        // Iterates a copy because matching `*` entries are removed from pfs inside the loop.
        for (PropertyField field : new ArrayList<>(pfs)) {
            if ("*".equals(field.getName())) {
                String aliasPrefix = field.getAlias();
                // An alias containing `*` is dropped, so the expanded fields get no alias. Any
                // other alias is glued in front of each property name: alias e_ on entry.* turns
                // qty into "root.entry.qty e_qty".
                if (aliasPrefix.indexOf('*') != -1) {
                    aliasPrefix = null;
                }

                EntityTypeItem eti = getEntityType(field.getFullObjectName(), dt, entityTypeMap, entityTypeCache);

                String addedObjPrefix;
                // A bare `*` gives the prefix "root.", while entry.* gives "root.entry." with the
                // object path lower-cased. Property names appended later keep their own case.
                if (field.getFullObjectName()
                        .length() == 0) {
                    addedObjPrefix = rootObjName + ".";
                } else {
                    addedObjPrefix = rootObjName + "." + field.getFullObjectName()
                            .toLowerCase() + ".";
                }

                DataEntityPropertyCollection ps = eti.type.getProperties();
                collectAutoSelectFields(addedObjPrefix, aliasPrefix, ps, newFields);

                pfs.remove(field);
            }
        }

        for (String newField : newFields) {
            // Generated strings become PropertyFields only after the scan, trimmed and appended
            // behind the explicitly given fields.
            PropertyField pf = new PropertyField(newField.trim());
            pfs.add(pf);
        }

        return pfs;
    }

    /**
     * <p>Title:escapeSpecialChar</p>
     * <p>Description:转义特殊字符</p>
     *
     * @param　value　待转义的值
     * @return String　转义后的值
     */
    public static String escapeSpecialChar(String value) {
        // Doubles each backslash except one directly before %, which stays single so an escaped
        // percent sign keeps its escape; then every underscore becomes \_. The last character is
        // copied untouched. Example: a\b_c becomes a\\b\_c, while 10\% is unchanged. An empty
        // string comes back as is.
        StringBuffer sb = new StringBuffer();
        char[] chs = value.toCharArray();
        if (chs.length == 0) {
            return value;
        }
        for (int i = 0; i < chs.length - 1; i++) {
            if (chs[i] == '\\') {
                if (chs[i + 1] == '%') {
                    sb.append("\\");
                } else {
                    sb.append("\\\\");
                }
            } else {
                sb.append(chs[i]);
            }
        }
        sb.append(chs[chs.length - 1]);
        return sb.toString()
                .replace("_", "\\_");
    }

    /**
     * Same escaping as escapeSpecialChar(String), applied only when isEffective is true for the
     * entity type; otherwise value is returned unchanged. isEffective resolves the database type,
     * so a RequestContext is needed.
     */
    public static String escapeSpecialChar(IDataEntityType dataEntityType, String value) {
        if (isEffective(dataEntityType)) {
            StringBuilder sb = new StringBuilder();
            char[] chs = value.toCharArray();
            if (chs.length == 0) {
                return value;
            }
            for (int i = 0; i < chs.length - 1; i++) {
                if (chs[i] == '\\') {
                    if (chs[i + 1] == '%') {
                        sb.append("\\");
                    } else {
                        sb.append("\\\\");
                    }
                } else {
                    sb.append(chs[i]);
                }
            }
            sb.append(chs[chs.length - 1]);
            return sb.toString()
                    .replace("_", "\\_");
        }
        return value;
    }

    /**
     * True only when the FUZZY_QUERY_SUPPORT_SPECIAL_CHAR setting is on and the entity's database
     * is MySQL or PostgreSQL. The database type is resolved first, even when the setting is off.
     */
    public static boolean isEffective(IDataEntityType dataEntityType) {
        String dbRoute = dataEntityType.getDBRouteKey();
        DBType dbType = getDBType(dbRoute);
        boolean supportSpecialChar = ORMConfig.FUZZY_QUERY_SUPPORT_SPECIAL_CHAR.getBoolean();
        return supportSpecialChar && (dbType == DBType.MySQL || dbType == DBType.Postgres);
    }

    /**
     * Adds one "prefix+name" string, followed by " alias+name" when an alias prefix is given, for
     * each plain stored property of ps. Db-ignored properties (checked with isDbIgnore), complex
     * properties and collections other than locale collections are skipped. A locale collection is
     * expanded by recursing into its item properties minus pkid and localeid, so its fields appear
     * under the owner's prefix.
     */
    private static void collectAutoSelectFields(String addedObjPrefix, String aliasPrefix,
                                                DataEntityPropertyCollection ps, List<String> newFields) {
        // 选出*对应的字段

        int n = ps.size();
        for (int j = 0; j < n; j++) {
            IDataEntityProperty dp = ps.get(j);

            if (dp instanceof ICollectionProperty) {
                if (dp instanceof DynamicLocaleProperty) {
                    DataEntityPropertyCollection localePs =
                            ((DynamicLocaleProperty) dp).getDynamicCollectionItemPropertyType()
                                    .getProperties();
                    // Capacity is sized for the source minus the pkid and localeid entries dropped
                    // below.
                    DataEntityPropertyCollection selectPs = new DataEntityPropertyCollection(
                            new ArrayList<>(localePs.size() - 2), localePs.getParent(), true);

                    for (IDataEntityProperty p : localePs) {
                        String name = p.getName()
                                .toLowerCase();
                        if (!(name.equals("pkid") || name.equals("localeid"))) {
                            selectPs.add(p);
                        }
                    }

                    collectAutoSelectFields(addedObjPrefix, aliasPrefix, selectPs, newFields);
                }
            } else if (dp instanceof IComplexProperty) {
                // 复杂属性不展开
            } else {
                if (isDbIgnore(dp))
                    continue;

                String name = dp.getName()
                        .toLowerCase();

                // Example: with properties customer and customer_id, only customer is emitted; a
                // lone supplier_id with no supplier property is kept.
                if (name.endsWith("_id")) {
                    if (ps.containsKey(name.substring(0, name.length() - 3)))
                        continue;
                }

                String added = addedObjPrefix + dp.getName();

                if (aliasPrefix != null && aliasPrefix.length() > 0) {
                    added += (" " + aliasPrefix + dp.getName());
                }
                // Exact duplicates already in newFields are not added again, so two wildcards over
                // the same entity with the same alias contribute each field once.
                if (newFields.indexOf(added) == -1) {
                    newFields.add(added);
                }
            }
        }
    }

    /**
     * Holder for a resolved entity type, used as the value in entityTypeMap by parseQueryFieldInfo
     * and getEntityType.
     */
    private static class EntityTypeItem {

        private IDataEntityType type;

        private EntityTypeItem(IDataEntityType type) {
            this.type = type;
        }
    }

    /**
     * Resolves a dotted object path relative to dt, memoizing each lower-cased path in
     * entityTypeMap. It resolves the parent path first (dt's own name when there is no dot), then
     * looks up the last segment as a property of the parent type. A collection gives its item
     * type, a complex property its base data type, and anything else, including a missing
     * property, is looked up as an entity of that segment name.
     */
    private static EntityTypeItem getEntityType(String objName, IDataEntityType dt,
                                                Map<String, EntityTypeItem> entityTypeMap,
                                                Map<String, IDataEntityType> entityTypeCache) {
        if (objName.length() == 0) {
            objName = dt.getName();
        }
        objName = objName.toLowerCase();
        EntityTypeItem typeItem = entityTypeMap.get(objName);
        if (typeItem == null) {
            String parentObjName;
            String subObj;
            int pos = objName.lastIndexOf('.');
            // Example: entry.subentry splits into parent entry and segment subentry; entry in turn
            // resolves under dt, whose name is already in the map, which ends the recursion.
            if (pos != -1) {
                parentObjName = objName.substring(0, pos);
                subObj = objName.substring(pos + 1);
            } else {
                parentObjName = dt.getName()
                        .toLowerCase();
                subObj = objName;
            }

            IDataEntityType parentType = getEntityType(parentObjName, dt, entityTypeMap, entityTypeCache).type;
            IDataEntityProperty fk = getProperty(parentType, subObj);
            if (fk instanceof ICollectionProperty) {
                IDataEntityType type = ((ICollectionProperty) fk).getItemType();
                typeItem = new EntityTypeItem(type);
                entityTypeMap.put(objName, typeItem);
            } else if (fk instanceof IComplexProperty) {
                IDataEntityType type = ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty) fk,
                        entityTypeCache);
                typeItem = new EntityTypeItem(type);
                entityTypeMap.put(objName, typeItem);
            } else {
                try {
                    IDataEntityType type = ORMConfiguration.innerGetDataEntityType(subObj, entityTypeCache);
                    typeItem = new EntityTypeItem(type);
                    entityTypeMap.put(objName, typeItem);
                } catch (EntityNotExistsException e) {
                    throw new RuntimeException(BosRes.get("bos-ormengine", "MultiQueryBuilder_0",
                            "Entity %1$s's property %2$s is not exists;Or the property's db field is not configured.",
                            parentType.getName(), subObj), e);
                }
            }
        }
        return typeItem;
    }

    /**
     * Tries an exact lookup first and, on a miss, a linear case-insensitive scan by name using the
     * English locale. Returns null when neither matches.
     */
    private static IDataEntityProperty getProperty(IDataEntityType type, String property) {
        IDataEntityProperty ret = type.getProperties()
                .get(property);
        if (ret == null) {
            property = property.toLowerCase(Locale.ENGLISH);
            DataEntityPropertyCollection cc = type.getProperties();
            int n = cc.size();
            for (int i = 0; i < n; i++) {
                IDataEntityProperty p = cc.get(i);
                String name = p.getName()
                        .toLowerCase(Locale.ENGLISH);

                if (property.equals(name)) {
                    return p;
                }
            }
        }
        return ret;
    }

    /**
     * Returns the table alias of the entity that owns propertyName, plus "_" and the property's
     * table group when one is configured. For example, entry.qty in group g1 on table t_bill_entry
     * gives t_bill_entry_g1. Returns "" when the owning entity item or its type is missing.
     */
    public static String getTableName(QContext ctx, String rootName, String propertyName) {
        String fullObjectName = getFullObjectName(rootName, propertyName);
        EntityItem entityItem = ctx.getEntityItem(fullObjectName);
        if (entityItem == null) {
            return "";
        }
        IDataEntityType entityType = entityItem.entityType;
        if (entityType == null) {
            //如果没有表名，可能是非实体化，或者有问题
            return "";
        }
        String table = entityType.getAlias();
        //属性配置了分表组时，表名加上分组后缀
        int index = propertyName.lastIndexOf(".");
        if (index != -1) {
            propertyName = propertyName.substring(index + 1);
        }
        EntityItemProperty propertyItem = entityItem.getPropertyItem(propertyName);
        if (propertyItem != null) {
            IDataEntityProperty propertyType = propertyItem.getPropertyType();
            if (propertyType != null) {
                String tableGroup = propertyType.getTableGroup();
                if (tableGroup != null && tableGroup.length() > 0) {
                    table += "_" + tableGroup;
                }
            }
        }
        return table;
    }

    /**
     * Maps a property path to its column alias on the owning entity. The literal property "1"
     * gives null, as do an unknown entity item and an unknown property.
     */
    public static String getColumnName(QContext ctx, String rootName, String propertyName) {
        if ("1".equals(propertyName)) {
            return null;
        }
        String fullObjectName = getFullObjectName(rootName, propertyName);
        EntityItem entityItem = ctx.getEntityItem(fullObjectName);
        if (entityItem == null) {
            return null;
        }
        IDataEntityType entityType = entityItem.entityType;
        // Both branches look up the last segment; without a dot the whole name is that segment.
        int index = propertyName.lastIndexOf(".");
        if (index == -1) {
            IDataEntityProperty iDataEntityProperty = entityType.getProperties()
                    .get(propertyName);
            return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
        } else {
            IDataEntityProperty iDataEntityProperty = entityType.getProperties()
                    .get(propertyName.substring(index + 1));
            return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
        }
    }

    /**
     * Cache-backed variant for callers without a QContext. It looks the owning entity up by full
     * object name in cache, falls back to ORMConfiguration.innerGetDataEntityType, and stores the
     * result. It returns the plain table alias, without the table-group suffix added by the
     * QContext variant, and null rather than "" when no type is found.
     */
    public static String getTableName(Map<String, IDataEntityType> cache, String rootName, String propertyName) {
        String fullObjectName = getFullObjectName(rootName, propertyName);
        IDataEntityType iDataEntityType = cache.get(fullObjectName);
        if (iDataEntityType == null) {
            iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, cache);
        }
        if (iDataEntityType == null) {
            return null;
        } else {
            cache.put(fullObjectName, iDataEntityType);
            return iDataEntityType.getAlias();
        }
    }

    /**
     * Same lookup as the QContext variant, but the owning type comes from the cache or
     * ORMConfiguration; the property "1" still gives null.
     */
    public static String getColumnName(Map<String, IDataEntityType> cache, String rootName, String propertyName) {
        if ("1".equals(propertyName)) {
            return null;
        }
        String fullObjectName = getFullObjectName(rootName, propertyName);
        IDataEntityType iDataEntityType = cache.get(fullObjectName);
        if (iDataEntityType == null) {
            iDataEntityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, cache);
        }
        cache.put(fullObjectName, iDataEntityType);
        int index = propertyName.lastIndexOf(".");
        if (index == -1) {
            IDataEntityProperty iDataEntityProperty = iDataEntityType.getProperties()
                    .get(propertyName);
            return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
        } else {
            IDataEntityProperty iDataEntityProperty = iDataEntityType.getProperties()
                    .get(propertyName.substring(index + 1));
            return iDataEntityProperty == null ? null : iDataEntityProperty.getAlias();
        }
    }

    /**
     * Returns the entity path that owns propertyName, rooted at rootName. With root bill: qty
     * gives bill, bill.qty gives bill, entry.qty gives bill.entry, and bill.entry.qty gives
     * bill.entry without a second prefix.
     */
    public static String getFullObjectName(String rootName, String propertyName) {
        int index = propertyName.lastIndexOf(".");
        if (index == -1) {
            return rootName;
        } else {
            String fullObjectName = propertyName.substring(0, index);
            if (fullObjectName.equals(rootName)) {
                return rootName;
            } else {
                if (!fullObjectName.startsWith(rootName + ".")) {
                    fullObjectName = rootName + "." + fullObjectName;
                }
                return fullObjectName;
            }
        }
    }

    /**
     * For an expression field, returns the first full property name the expression references. For
     * a plain field, for null, or for an expression with no such names, returns rootName.
     */
    public static String getFullObjectName(String rootName, PropertyField propertyField) {
        if (propertyField != null && propertyField.isExpress()) {
            List<String> fullPropertyNames = propertyField.getPropertySegExpress()
                    .getFullPropertyNames();
            if (!fullPropertyNames.isEmpty()) {
                return fullPropertyNames.get(0);
            }
        }
        return rootName;
    }

    /**
     * <p>
     * Title:isAllAndFilter
     * </p>
     * <p>
     * Description:所有的条件是否配置为and条件
     * </p>
     *
     * @param filters
     * @return boolean　true：所有条件是否配置为and条件
     */
    public static boolean isAllAndFilter(QFilter[] filters) {
        // Null or empty input counts as all-AND. The nested conditions of each non-null filter are
        // checked, and one non-AND nest anywhere makes the result false; null entries are skipped.
        if (filters == null || filters.length == 0) {
            return true;
        } else {
            for (QFilter filter : filters) {
                if (filter != null) {
                    List<QFilter.QFilterNest> nests = filter.getNests(true);
                    for (QFilter.QFilterNest nest : nests) {
                        if (!nest.isAnd()) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    /**
     * <p>
     * Title:containEntryEntity
     * </p>
     * <p>
     * Description:字段路径是否包含子实体
     * </p>
     *
     * @param entityNamePath
     * @return boolean
     */
    public static boolean containEntryEntity(String entityNamePath, Map<String, IDataEntityType> entityTypeCache) {
        // Walks from the given path toward the root, dropping the last segment each round and
        // asking ORMConfiguration whether that level is an entry entity type. Returns true on the
        // first hit, and false once a level cannot be resolved or the root is passed. The path is
        // used as given, without a root prefix.
        String fullObjectName = entityNamePath;
        while (true) {
            IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
            if (entityType == null) {
                return false;
            } else {
                if (ORMConfiguration.isEntryEntityType(entityType)) {
                    return true;
                } else {
                    int index = fullObjectName.lastIndexOf(".");
                    if (index == -1) {
                        return false;
                    } else {
                        fullObjectName = fullObjectName.substring(0, index);
                    }
                }
            }
        }
    }

    /**
     * <p>
     * Title:getEntryEntity
     * </p>
     * <p>
     * Description:得到真实的单据实体实体名称
     * </p>
     *
     * @param rootName
     * @param entityNamePath
     * @return String
     */
    public static String getEntryEntity(String rootName, String entityNamePath,
                                        Map<String, IDataEntityType> entityTypeCache) {
        // Same bottom-up walk after rooting the path with getFullObjectName, which drops the
        // property segment, so entry.qty starts at bill.entry. Returns the nearest level that is
        // an entry type and not a sub-entity type, or null when none is found.
        String fullObjectName = getFullObjectName(rootName, entityNamePath);
        while (true) {
            IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
            if (entityType == null) {
                return null;
            } else {
                if (ORMConfiguration.isEntryEntityType(entityType)
                        && !ORMConfiguration.isSubEntityType(entityType)) {
                    return fullObjectName;
                } else {
                    int index = fullObjectName.lastIndexOf(".");
                    if (index == -1) {
                        return null;
                    } else {
                        fullObjectName = fullObjectName.substring(0, index);
                    }
                }
            }
        }
    }


    public static String getAllEntryEntity(String rootName, String entityNamePath,
                                           Map<String, IDataEntityType> entityTypeCache) {
        // Like getEntryEntity but accepts sub-entity levels as well. Any exception from the
        // lookups becomes null, so a path that cannot be resolved looks the same as one without an
        // entry.
        String fullObjectName = getFullObjectName(rootName, entityNamePath);
        try {
            while (true) {
                IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
                if (entityType == null) {
                    return null;
                } else {
                    if (ORMConfiguration.isEntryEntityType(entityType)) {
                        return fullObjectName;
                    } else {
                        int index = fullObjectName.lastIndexOf(".");
                        if (index == -1) {
                            return null;
                        } else {
                            fullObjectName = fullObjectName.substring(0, index);
                        }
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * <p>
     * Title:getOneToMoreEntityPath
     * </p>
     * <p>
     * Description:得到1：N的真实的实体名称 包括单据体与多基础资料
     * </p>
     *
     * @param rootObjName
     * @param path
     * @return String
     */
    public static String getOneToMoreEntityPath(String rootObjName, String path,
                                                Map<String, IDataEntityType> entityTypeCache) {
        // Returns the nearest level, starting from the property's owning object, that is an entry
        // entity or a multi-base-data type. Returns null when the walk hits an unresolved level or
        // passes the root; lookup exceptions propagate, unlike in getAllEntryEntity.
        String fullObjectName = getFullObjectName(rootObjName, path);
        while (true) {
            IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
            if (entityType == null) {
                return null;
            } else {
                if (entityType != null && (ORMConfiguration.isEntryEntityType(entityType) || ORMConfiguration.isMulBasedata(entityType))) {
                    return fullObjectName;
                } else {
                    int index = fullObjectName.lastIndexOf(".");
                    if (index == -1) {
                        return null;
                    } else {
                        fullObjectName = fullObjectName.substring(0, index);
                    }
                }
            }
        }
    }

    /**
     * Records in ret the nearest entry or sub-entity level that owns the property, or the root
     * itself once the walk reaches rootName; the root is recorded even when its type lookup
     * returns null. Nothing is recorded if an earlier level cannot be resolved. Example: entry.qty
     * records bill.entry when entry is an entry type, while header field qty records bill.
     */
    public static void getRightMostDataEntityType(String rootName, String entityNamePath,
                                                  Map<String, IDataEntityType> ret, Map<String, IDataEntityType> entityTypeCache) {
        String fullObjectName = getFullObjectName(rootName, entityNamePath);
        while (true) {
            IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache);
            if (fullObjectName.equals(rootName)) {
                ret.put(fullObjectName, entityType);
                return;
            } else {
                if (entityType == null) {
                    return;
                } else {
                    if (ORMConfiguration.isEntryEntityType(entityType) || ORMConfiguration.isSubEntityType(entityType)) {
                        ret.put(fullObjectName, entityType);
                        return;
                    } else {
                        int index = fullObjectName.lastIndexOf(".");
                        if (index == -1) {
                            return;
                        } else {
                            fullObjectName = fullObjectName.substring(0, index);
                        }
                    }
                }
            }
        }
    }

    /**
     * <p>Title: getMulBaseDataEntityItem</p>
     * <p>Description: 得到最近的多基础资料的EntityItem </p>
     *
     * @param curEi
     * @return
     */
    public static EntityItem getMulBaseDataEntityItem(EntityItem curEi) {
        // Starts at curEi itself and follows getParentEntityItem links, returning the first item
        // whose type is multi-base-data, or null when the chain ends first.
        if (curEi == null)
            return null;
        IDataEntityType entityType = curEi.entityType;
        EntityItem parentEi = curEi.getParentEntityItem();
        EntityItem retEi = curEi;
        while (true) {
            if (ORMConfiguration.isMulBasedata(entityType))
                return retEi;

            if (parentEi == null)
                return null;

            entityType = parentEi.entityType;
            retEi = parentEi;
            parentEi = parentEi.getParentEntityItem();
        }
    }

    /**
     * <p>Title: getAllMulBaseDataEntityItem</p>
     * <p>Description: 得到路径上所有多基础资料的EntityItem </p>
     * 
     * @param curEi
     * @return
     */
    public static List<EntityItem> getAllMulBaseDataEntityItem(EntityItem curEi) {
        // Collects every multi-base-data item on the parent chain, nearest first and including
        // curEi. Returns an empty list for null input or when none match.
        List<EntityItem> ret = new LinkedList<>();
        if (curEi == null)
            return ret;
        IDataEntityType entityType = curEi.entityType;
        EntityItem parentEi = curEi.getParentEntityItem();
        EntityItem retEi = curEi;
        while (true) {
            if (ORMConfiguration.isMulBasedata(entityType)) {
                ret.add(retEi);
            }
            if (parentEi == null)
                return ret;

            entityType = parentEi.entityType;
            retEi = parentEi;
            parentEi = parentEi.getParentEntityItem();
        }
    }

    /**
     * <p>Title:getLikeCP</p>
     * <p>Description: 忽略大小写时返回ilike，否则返回like
     *
     * @param dataEntityType
     * @return
     */
    public static String getLikeCP(IDataEntityType dataEntityType) {
        // isIgnoreCase is asked with isEs false, so the choice rests on the ignore-case settings
        // and the entity's database type.
        String cp = "like";
        if (ORMUtil.isIgnoreCase(dataEntityType, false)) {
            cp = "ilike";
        }
        return cp;
    }

    /**
     * <p>Title:getNotLikeCP</p>
     * <p>Description: 忽略大小写时返回not ilike，否则返回not like
     *
     * @param dataEntityType
     * @return
     */
    public static String getNotLikeCP(IDataEntityType dataEntityType) {
        // Same rule as getLikeCP, for the negated operator.
        String cp = "not like";
        if (ORMUtil.isIgnoreCase(dataEntityType, false)) {
            cp = "not ilike";
        }
        return cp;
    }

    /**
     * <p>
     * Title:getFullName
     * </p>
     * <p>
     * Description:用户配置的字段，有的字段配置了别名，这里获取原来的名称
     * </p>
     *
     * @param field
     * @return String
     */
    public static String getFullName(PropertyField field) {
        // For an expression, uses the full name of the first property the expression references,
        // in the collection's iteration order. An expression without property references falls
        // back to fullObjectName.alias.
        String fieldName;
        if (field.isExpress()) {
            Collection<PropertyField> propertyFields = field.getPropertySegExpress()
                    .getPropertyFields();
            if (propertyFields == null || propertyFields.size() == 0) {
                fieldName = field.getFullObjectName() + "." + field.getAlias();
            } else {
                PropertyField propertyField = propertyFields.iterator()
                        .next();
                fieldName = propertyField.getFullName();
            }
        } else {
            fieldName = field.getFullName();
        }
        return fieldName;
    }

    /**
     * <p>
     * Title:getFullName
     * </p>
     * <p>
     * Description:拼接带根实体名的字段全名
     * </p>
     *
     * @param rootName
     * @param propertyName
     * @return String
     */
    public static String getFullName(String rootName, String propertyName) {
        // Equals getFullObjectName plus the last segment. With root bill: qty gives bill.qty,
        // bill.qty stays bill.qty, entry.qty gives bill.entry.qty, and bill.entry.qty is
        // unchanged.
        int index = propertyName.lastIndexOf(".");
        if (index == -1) {
            return rootName + "." + propertyName;
        } else {
            String lastName = propertyName.substring(index + 1, propertyName.length());
            String fullObjectName = propertyName.substring(0, index);
            if (fullObjectName.equals(rootName)) {
                return rootName + "." + lastName;
            } else {
                if (!fullObjectName.startsWith(rootName + ".")) {
                    fullObjectName = rootName + "." + fullObjectName;
                }
                return fullObjectName + "." + lastName;
            }
        }
    }

    /**
     * Counts the values a filter operand carries. Null gives 0; a QParameter counts its
     * parameters; arrays and collections give their length; other Iterables are counted by a full
     * pass; a MultiBaseDataFilterValue gives the size of its wrapped collection or 1; anything
     * else gives 1. Example: new long[]{1, 2, 3} gives 3 through Array.getLength, which also
     * handles primitive arrays.
     */
    public static int getValueSize(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof QParameter) {
            return ((QParameter) value).getParameters().length;
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).size();
        }
        if (value instanceof Iterable) {
            Iterable<?> iterable = (Iterable<?>) value;
            int count = 0;
            for (Object item : iterable) {
                count++;
            }
            return count;
        }
        if (value instanceof MultiBaseDataFilterValue) {
            Object originValue = ((MultiBaseDataFilterValue) value).getValue();
            if (originValue instanceof Collection) {
                return ((Collection<?>) originValue).size();
            }
            return 1;
        }
        return 1;
    }



    /**
     * <p>
     * Title:isHasAggregate
     * </p>
     * <p>
     * Description:判断查询字段是否包含聚合函数
     * </p>
     *
     * @param pfs
     * @return
     */
    public static boolean isHasAggregate(List<PropertyField> pfs) {
        // Only expression fields are examined. Each name from the expression's getFullStringNames
        // is compared case-insensitively with count, max, min, avg and sum, so a plain field is
        // not reported as an aggregate. The loop runs over a copy of pfs.
        for (PropertyField field : new ArrayList<>(pfs)) {
            if (field.isExpress()) {
                PropertySegExpress propertySegExpress = field.getPropertySegExpress();
                for (String nonProperty : propertySegExpress.getFullStringNames()) {
                    for (String s : ORMUtil.AGGREGATE_FUNCTION_NAMES) {
                        if (s.equalsIgnoreCase(nonProperty)) {
                            return true;
                        }

                    }
                }
            }
        }
        return false;
    }

    /**
     * <p>Title: allEntryIdProperty</p>
     * <p>Description: 查询分录属性 扩展也可能存在 </p>
     *
     * @param fullObjName
     * @param entityTypeCache
     * @return
     */
    public static Set<String> allEntryIdProperty(String rootName, String fullObjName,
                                                 Map<String, IDataEntityType> entityTypeCache) {
        // Walks from fullObjName to the root. At each level it adds level.pkid when that level is
        // multi-base-data, and the id of the entry that getAllEntryEntity finds from that level.
        // Example: if bill.entry.mul is multi-base-data and bill.entry is an entry, the result is
        // {bill.entry.mul.pkid, bill.entry.id}; getAllEntryEntity drops the last segment, so the
        // walk from bill.entry.mul checks bill.entry.
        Set<String> ret = new HashSet<>(2);
        while (true) {
            IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(fullObjName, entityTypeCache);

            boolean isMulBasedata = ORMConfiguration.isMulBasedata(entityType);
            if (isMulBasedata) {
                ret.add(fullObjName + ".pkid");
            }
            String entryEntityName = ORMUtil.getAllEntryEntity(rootName, fullObjName, entityTypeCache);
            if (entryEntityName != null) {
                ret.add(entryEntityName + ".id");
            }

            int index = fullObjName.lastIndexOf(".");
            if (index == -1) {
                return ret;
            } else {
                fullObjName = fullObjName.substring(0, index);
            }
        }
    }

    /**
     * <p>Title: allOneToMoreIdProperty</p>
     * <p>Description:  查询分录属性 扩展也可能存在 </p>
     *
     * @param fulObjName
     * @param entityTypeCache
     * @return
     */
    public static Set<String> allOneToMoreIdProperty(String rootName, String fulObjName,
                                                     Map<String, IDataEntityType> entityTypeCache) {
        // At each level from fulObjName upward, getOneToMoreEntityPath finds the nearest
        // one-to-many owner, which contributes its pkid if it is multi-base-data or its id
        // otherwise. The HashSet collapses repeats when several levels resolve to the same owner.
        Set<String> ret = new HashSet<>(2);
        while (true) {
            String entryEntityName = ORMUtil.getOneToMoreEntityPath(rootName, fulObjName, entityTypeCache);
            if (entryEntityName != null) {
                IDataEntityType entityType = ORMConfiguration.innerGetDataEntityType(entryEntityName, entityTypeCache);
                boolean isMulBasedata = ORMConfiguration.isMulBasedata(entityType);
                if (isMulBasedata) {
                    ret.add(entryEntityName + ".pkid");
                } else {
                    ret.add(entryEntityName + ".id");
                }
            }

            int index = fulObjName.lastIndexOf(".");
            if (index == -1) {
                return ret;
            } else {
                fulObjName = fulObjName.substring(0, index);
            }
        }
    }

    /**
     * Returns a single space whatever the entity type.
     */
    public static String addEscapeClause(IDataEntityType dataEntityType) {
        return " ";
    }

    /**
     * <p>Title: isFuzzyQuery</p>
     * <p>Description: 判断是否为模糊匹配 </p>
     *
     * @param qFilterHint
     * @return
     */
    public static boolean isFuzzyQuery(QFilterHint qFilterHint) {
        // True for a LikeHint or NotLikeHint; null and other hints such as FTLikeHint give false.
        if (qFilterHint == null || (!(qFilterHint instanceof LikeHint) && !(qFilterHint instanceof NotLikeHint)))
            return false;
        return true;
    }

    /**
     * <p>Title: isContains</p>
     * <p>Description: 是否包含 </p>
     *
     * @param qFilterHint
     * @return
     */
    public static boolean isContains(QFilterHint qFilterHint) {
        // Contains means % on both sides, as in %abc%. A NotLikeHint is handled by isNotContains.
        if (qFilterHint instanceof LikeHint) {
            LikeHint likeHint = (LikeHint) qFilterHint;
            return likeHint.isAppendRightPercent() && likeHint.isAppendLeftPercent();
        }
        return false;
    }

    /**
     * <p>Title: isNotContains</p>
     * <p>Description: 是否不包含 </p>
     *
     * @param qFilterHint
     * @return
     */
    public static boolean isNotContains(QFilterHint qFilterHint) {
        // Both-sided % on a NotLikeHint, as in not like %abc%.
        if (qFilterHint instanceof NotLikeHint) {
            NotLikeHint notLikeHint = (NotLikeHint) qFilterHint;
            return notLikeHint.isAppendRightPercent() && notLikeHint.isAppendLeftPercent();
        }
        return false;
    }

    /**
     * <p>Title: isStartWith</p>
     * <p>Description: 以什么开头 </p>
     *
     * @param qFilterHint
     * @return
     */
    public static boolean isStartWith(QFilterHint qFilterHint) {
        // Right-side % only, as in abc%.
        if (qFilterHint instanceof LikeHint) {
            LikeHint likeHint = (LikeHint) qFilterHint;
            return likeHint.isAppendRightPercent() && !likeHint.isAppendLeftPercent();
        }
        return false;
    }

    /**
     * <p>Title: isEndWith</p>
     * <p>Description: 是否以什么结尾 </p>
     *
     * @param qFilterHint
     * @return
     */
    public static boolean isEndWith(QFilterHint qFilterHint) {
        // Left-side % only, as in %abc.
        if (qFilterHint instanceof LikeHint) {
            LikeHint likeHint = (LikeHint) qFilterHint;
            return !likeHint.isAppendRightPercent() && likeHint.isAppendLeftPercent();
        }
        return false;
    }

    /**
     * <p>Title: isFtlikeStartWith</p>
     * <p>Description: 以某些字符串开头 </p>
     *
     * @param qFilterHint
     * @return
     */
    public static boolean isFtlikeStartWith(QFilterHint qFilterHint) {
        // Full-text counterpart of isStartWith: right-side % only.
        if (qFilterHint instanceof FTLikeHint) {
            FTLikeHint ftLikeHint = (FTLikeHint) qFilterHint;
            return ftLikeHint.isAppendRightPercent() && !ftLikeHint.isAppendLeftPercent();
        }
        return false;

    }

    /**
     * <p>Title: isFtlikeContains</p>
     * <p>Description: 是否包含某些字符串，多个用逗号隔开 </p>
     *
     * @param qFilterHint
     * @return
     */
    public static boolean isFtlikeContains(QFilterHint qFilterHint) {
        // Full-text counterpart of isContains: % on both sides.
        if (qFilterHint instanceof FTLikeHint) {
            FTLikeHint ftLikeHint = (FTLikeHint) qFilterHint;
            return ftLikeHint.isAppendRightPercent() && ftLikeHint.isAppendLeftPercent();
        }
        return false;

    }

    /**
     * <p>Title: transferAndAppendPercent</p>
     * <p>Description: 转换值，并拼装“%” </p>
     *
     * @param qFilterHint
     * @param value
     * @param entityType
     * @return
     */
    public static String transferAndAppendPercent(QFilterHint qFilterHint, String value,
                                                  IDataEntityType entityType) {
        // For LIKE and NOT LIKE hints, optionally escapes the value with escapeChars and then adds
        // % on the sides the hint asks for; null and other hints return the value untouched.
        // Escaping comes first, so the added wildcards are not escaped. Example: a contains hint
        // with escaping on MySQL turns a_b into %a\_b%.
        if (qFilterHint == null) {
            return value;
        }
        if (!(qFilterHint instanceof LikeHint) && !(qFilterHint instanceof NotLikeHint)) {
            return value;
        } else {
            boolean escape;
            boolean appendLeft;
            boolean appenRight;
            if (qFilterHint instanceof LikeHint) {
                LikeHint likeHint = (LikeHint) qFilterHint;
                escape = likeHint.isEscape();
                appendLeft = likeHint.isAppendLeftPercent();
                appenRight = likeHint.isAppendRightPercent();
            } else {
                NotLikeHint notLikeHint = (NotLikeHint) qFilterHint;
                escape = notLikeHint.isEscape();
                appendLeft = notLikeHint.isAppendLeftPercent();
                appenRight = notLikeHint.isAppendRightPercent();
            }
            String tranfserValue = value;
            if (escape) {
                tranfserValue = escapeChars(value, entityType);
            }
            if (appendLeft) {
                tranfserValue = "%" + tranfserValue;
            }
            if (appenRight) {
                tranfserValue = tranfserValue + "%";
            }
            return tranfserValue;
        }
    }

    //MySQL　like时，\是转义字符，如需匹配\本身的字符，需要\\
    //pg和mysql需要如下处理:
    //a:所有的”\“换成“\\”
    //b:所有的”_“换成“\_”
    //c:所有的”%“换成“\%”
    public static String escapeChars(String value, IDataEntityType entityType) {
        // A null entityType falls back to the base route's key, and databases other than
        // PostgreSQL and MySQL get the value back unchanged. Backslashes are doubled first: doing
        // it after the _ and % replacements would also double the backslashes those insert.
        // Example: a\b_c% becomes a\\b\_c\%.
        DBType dbType = getDBType(entityType == null ? DBRoute.base.getRouteKey() : entityType.getDBRouteKey());
        if (dbType != DBType.Postgres && dbType != DBType.MySQL) {
            return value;
        }

        String escapeValue = value.replace("\\", "\\\\")
                .replace("_", "\\_")
                .replace("%", "\\%");
        // Extra characters from the comma-separated ESCAPE_CHARS setting each get a backslash in
        // front, after the built-in replacements. Example: a setting of [,] turns a[1] into
        // a\[1\].
        String escapeChars = ORMConfig.ESCAPE_CHARS.getString();
        if (escapeChars != null && escapeChars.trim()
                .length() > 0) {
            String[] escapeCharArray = escapeChars.split(",");
            for (String escapeChar : escapeCharArray) {
                escapeValue = escapeValue.replace(escapeChar, "\\" + escapeChar);
            }
        }

        return escapeValue;
    }

    /**
     * Groups aggregate field positions by the id of the entity that owns each field: a field
     * without a dot goes under "id", and entry.qty under "entry.id". Example: fields [qty,
     * entry.qty, entry.price] give {id: [0], entry.id: [1, 2]}, which rebuildFuncs can use to pick
     * each group's functions.
     */
    public static Map<String, List<Integer>> groupBy(AggregateFuncs aggregateFuncs) {
        String[] fields = aggregateFuncs.getFields();
        Map<String, List<Integer>> indexMap = new HashMap<String, List<Integer>>();
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            int lastIndex = field.lastIndexOf(".");
            if (lastIndex == -1) {
                List<Integer> indexList = indexMap.get("id");
                if (indexList == null) {
                    indexList = new ArrayList<Integer>(2);
                    indexMap.put("id", indexList);
                }
                indexList.add(i);
            } else {
                String key = field.substring(0, lastIndex) + ".id";
                List<Integer> indexList = indexMap.get(key);
                if (indexList == null) {
                    indexList = new ArrayList<Integer>(2);
                    indexMap.put(key, indexList);
                }
                indexList.add(i);
            }
        }
        return indexMap;
    }

    /**
     * Picks funcs at the given positions, in list order, into a new AggregateFuncs; each index
     * must be within funcs.
     */
    public static AggregateFuncs rebuildFuncs(List<Integer> funcIndexs, String[] funcs) {
        String[] newFuncs = new String[funcIndexs.size()];
        for (int i = 0; i < funcIndexs.size(); i++) {
            newFuncs[i] = funcs[funcIndexs.get(i)];
        }
        return new AggregateFuncs(newFuncs);
    }

    /**
     * <p>Title: generateSelectFields</p>
     * <p>Description: 具体生产查询字段 </p>
     *
     * @param aggFunc
     * @return
     */
    public static String generateSelectFields(AggregateFuncs aggFunc) {
        // Puts the missing id columns from generateIds in front of the aggregate's own select
        // fields, comma-separated. When no id is missing, only the select fields are returned.
        String queryFields = generateIds(aggFunc);
        if (StringUtil.isEmpty(queryFields)) {
            queryFields = aggFunc.getSelectFields();
        } else {
            queryFields += "," + aggFunc.getSelectFields();
        }
        return queryFields;
    }

    /**
     * <p>Title: generateIds</p>
     * <p>Description: 生产id选项 </p>
     *
     * @param aggFunc
     * @return
     */
    public static String generateIds(AggregateFuncs aggFunc) {
        // Works out, per owning entity, whether the aggregated fields already include that
        // entity's id, and returns a comma list of the missing ones in HashMap order. An entity
        // starts as false and flips to true once one of its fields is id, in any case. Example:
        // [qty, entry.qty, entry.id] gives "id", [id] gives "", and a null or empty array gives
        // "id".
        String[] fieldArray = aggFunc.getFields();
        if (fieldArray != null && fieldArray.length > 0) {
            Map<String, Boolean> existsIDs = new HashMap<String, Boolean>();
            for (String field : fieldArray) {
                if (field != null) {
                    int lastDotIndex = field.lastIndexOf(".");
                    //无明显层级关系的字段id
                    if (lastDotIndex == -1) {
                        Boolean root = existsIDs.get("id");
                        boolean equlasResult =
                                "id".equalsIgnoreCase(field);
                        if (root != null) {
                            if (equlasResult) {
                                existsIDs.put("id", true);
                            }
                        } else {
                            existsIDs.put("id", equlasResult);
                        }
                        //有明显的层级关系的字段id
                    } else {
                        String suffix = field.substring(lastDotIndex + 1);
                        String prefix = field.substring(0, lastDotIndex);
                        boolean equlasResult =
                                "id".equalsIgnoreCase(suffix);
                        Boolean pk = existsIDs.get(prefix + ".id");
                        if (pk != null) {
                            if (equlasResult) {
                                existsIDs.put(prefix + ".id", true);
                            }
                        } else {
                            existsIDs.put(prefix + ".id", equlasResult);
                        }
                    }
                }
            }
            StringBuilder fieldsBuilder = new StringBuilder();
            Iterator<Map.Entry<String, Boolean>> iterator = existsIDs.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Boolean> next = iterator.next();
                String id = next.getKey();
                Boolean exists = next.getValue();
                if (!exists) {
                    //如果包含则不重复添加
                    fieldsBuilder.append(id);
                    fieldsBuilder.append(",");
                }
            }
            // Drops the trailing comma; an empty builder comes back as "".
            if (fieldsBuilder.length() > 1) {
                return fieldsBuilder.substring(0, fieldsBuilder.length() - 1);
            } else {
                return fieldsBuilder.toString();
            }
        }
        //无任何查询字段的情况
        return "id";
    }

    /**
     * <p>Title: aggregateBySql</p>
     * <p>Description:  sql优化实现聚合 </p>
     *
     * @param algoKey
     * @param singleQuery
     * @param aggregateFuncs
     * @return
     */
    public static Object[] aggregateBySql(String algoKey, SingleQuery singleQuery, AggregateFuncs aggregateFuncs,
                                          QFilter[] filters) {
        // Builds the outer SELECT of aggregate calls and passes it to queryResult, which wraps the
        // query's own SQL as the FROM subquery and returns one value per function.
        String[] funcs = aggregateFuncs.getFuncs();
        final int len = funcs.length;
        StringBuilder sqlBuilder = new StringBuilder(128);
        appendMainQuerySelectFields(singleQuery, aggregateFuncs, sqlBuilder);

        return queryResult(algoKey, singleQuery, len, sqlBuilder, filters, aggregateFuncs);
    }

    /**
     * Null or empty input does nothing. Otherwise a TemptableCleaner over a copy of the list runs
     * cleanData at once, and clean either runs immediately or, when TX.inTX() is true, is
     * registered through TX.addCommitListener.
     */
    public static void __releaseTemptable(List<TemptableFacade> temptableFacades) {
        if (temptableFacades == null) {
            return;
        }

        if (temptableFacades.isEmpty()) {
            return;
        }

        final List<TemptableFacade> temptableFacadeList = new ArrayList<TemptableFacade>(temptableFacades);
        TemptableCleaner cleaner = new TemptableCleaner(temptableFacadeList);
        cleaner.cleanData();
        if (TX.inTX()) {
            TX.addCommitListener(cleaner);
        } else {
            cleaner.clean();
        }
    }

    /**
     * <p>Title: queryResult</p>
     * <p>Description: 构造sql返回结果 </p>
     *
     * @param algoKey
     * @param singleQuery
     * @param len
     * @param sqlBuilder
     * @return
     */
    private static Object[] queryResult(String algoKey, SingleQuery singleQuery, int len, StringBuilder sqlBuilder, QFilter[] filters,AggregateFuncs aggregateFuncs) {
        // Runs the aggregate SQL over the query's own SQL and returns the first len values of the
        // single result row. It resets the query's select list to the id columns plus aggregate
        // inputs, rebuilds the query parameter when the filters contain EXISTS or sub-query nodes,
        // and adds DISTINCT when needDistinct reports that joins could repeat rows. Temp tables
        // registered in the context are released in finally.
        TemptableFacadeContext temptableContext = TemptableFacadeContexts.create("ORMUtil.queryResult");
        try {
            // optInFilter may return an AutoRelease; when it does, it is closed from the dataset's
            // beforeClosed listener below.
            AutoRelease autoRelease = singleQuery.optInFilter();
            //计算字段不应该有内部字段ID;例如count: id@1为空也是不对的
            singleQuery.removeInnerField(true, true);
            // Each generated field loses any alias after the first space and is expanded under the
            // query's root, so qty with root bill becomes bill.qty.
            List<String> fields = Arrays.asList(generateSelectFields(aggregateFuncs).split(","));
            for (int i = 0; i < fields.size(); i++) {
                fields.set(i, getFullName(singleQuery.getFullObjName(), fields.get(i).split(" ")[0]));
            }
            singleQuery.rebuildSelectFields(fields);
            SingleQuery.QueryParameter qp = singleQuery.getQueryParameter();
            SingleQuery query = null;
            // When the generated WHERE filter contains EXISTS, a reset query supplies the
            // parameter; singleQuery still provides the select fields, context and route.
            if (QueryUtils.containsExists(singleQuery.getGenQueryParameterWhereQFilter())) {
                query = singleQuery.optResetFilter(singleQuery.getGenQueryParameterWhereQFilter());
                qp = query.getQueryParameter();
            }

            //如果是子查询过滤，重新查询临时表
            if (!CollectionUtils.isEmpty(singleQuery.getSubQueryNodes())) {
                query = (query == null) ? singleQuery : query;
                query = QueryUtils.rebuildQuery(algoKey, query);
                qp = query.getQueryParameter();
            }
            String qpSql = qp.getSql().trim();
            String oldSql = qpSql.toUpperCase(Locale.ENGLISH);
            // DISTINCT is spliced in only when the SQL does not already start with it. The first
            // six characters are replaced, so SELECT a,b becomes SELECT DISTINCT  a,b.
            if (!oldSql.startsWith("SELECT DISTINCT")) {
                if (needDistinct(singleQuery.getSelectFields(), singleQuery.getAllCtx(), filters, singleQuery.getAllJoinFilterMap())) {
                    qpSql = "SELECT DISTINCT " + qpSql.substring("SELECT".length());
                }
            }
            sqlBuilder.append(" FROM (").append(qpSql).append(") C");
            Object[] params = qp.getParams();
            try {
                // The dataset is closed on leaving this block, before the temp tables are released
                // in the enclosing finally.
                try (DataSet ds = DB.queryDataSet(algoKey, singleQuery.getDBRoute(), sqlBuilder.toString(), params)) {
                    if (autoRelease != null) {
                        ds.addListener(new DataSet.Listener() {

                            @Override
                            public void beforeClosed() {
                                autoRelease.close();

                            }

                        });
                    }

                    //获取聚合查询的结果
                    Row row = ds.iterator().next();
                    // Only the first row is read: an aggregate query without GROUP BY returns one
                    // row, whose first len columns are the function results in funcs order.
                    Object[] result = new Object[len];
                    for (int i = 0; i < len; i++) {
                        result[i] = row.get(i);
                    }
                    return result;
                }
            } finally {
                __releaseTemptable(temptableContext.getTableList());
            }
        } finally {
            if (temptableContext != null) {
                temptableContext.close();
            }
        }
    }

    /**
     * <p>
     * Title:appendMainQuerySelectFields
     * </p>
     * <p>
     * Description:从main表搜索
     * </p>
     *
     * @param singleQuery
     * @param aggregateFuncs
     * @param sql
     */
    private static void appendMainQuerySelectFields(SingleQuery singleQuery,
                                                    AggregateFuncs aggregateFuncs, StringBuilder sql) {
        // Emits SELECT f1(a1),f2(a2)..., pairing each function with the alias field at the same
        // index. Example: funcs [sum, count] with aliases [qty, id] give SELECT
        // sum(qty),count(id).
        String[] funcs = aggregateFuncs.getFuncs();
        int len = funcs.length;
        String[] aliasFields = aggregateFuncs.getAliasFields();
        Map<String, IDataEntityType> ret = new HashMap<String, IDataEntityType>();
        for (String field : aggregateFuncs.getFields()) {
            ORMUtil.getRightMostDataEntityType(singleQuery.getFullObjName(), field, ret,
                    singleQuery.getAllCtx().getEntityTypeCache());
        }
        sql.append("SELECT ");
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sql.append(',');
            }
            sql.append(funcs[i]).append('(').append(aliasFields[i]).append(')');
        }
    }

    /**
     * <p>Title: needDistinct</p>
     * <p>Description: 是否需要distinct </p>
     *
     * @param selectFields
     * @return
     */
    public static boolean needDistinct(PropertyField[] selectFields, QContext allCtx, QFilter[] filters) {
        // 查询字段含多基础资料，或过滤字段层级比查询字段更深时需要distinct
        int maxSelectFieldsType = 1;
        // Levels come from getType: 2 for an entry, 3 for a sub-entity, 4 for multi-base-data, and
        // 1 when none apply. Example: selecting only header fields (1) while filtering on an entry
        // field (2) needs DISTINCT; selecting entry fields (2) with the same filter does not.
        for (PropertyField field : selectFields) {
            maxSelectFieldsType = getSelectFieldType(field, maxSelectFieldsType, allCtx);
        }

        if (maxSelectFieldsType == 4)
            return true;

        if (filters == null) {
            return false;
        }

        // The main entity's full object name is passed down so filter paths without a root prefix
        // can be rooted before ranking.
        String fullObjectName = allCtx.getMainEntityItem().getFullObjectName();
        int maxQFilterFieldsType = 1;
        for (QFilter filter : filters) {
            int currentFilterType = getQFilterFildsType(filter, fullObjectName, allCtx);
            if (currentFilterType > maxQFilterFieldsType)
                maxQFilterFieldsType = currentFilterType;
        }

        if (maxQFilterFieldsType == 4 || maxQFilterFieldsType > maxSelectFieldsType)
            return true;

        return false;
    }

    /**
     * 结合join过滤条件判断是否需要distinct
     *
     * @param selectFields
     * @param allCtx
     * @param whereFilters
     * @param allJoinFilterMap
     * @return
     */
    public static boolean needDistinct(PropertyField[] selectFields, QContext allCtx, QFilter[] whereFilters,
                                       Map<String, QFilter> allJoinFilterMap) {

        // Join filters are considered only when the tenant's
        // AGGREGATE_NEEDDISTINCT_WITH_JOINFILTER setting is on and the map has entries. They are
        // then ranked with getJoinQFilterFildsType and compared with the deepest select level,
        // under the same level-4 or deeper-than-select rule.
        boolean needDistinct_withWhereFilters = needDistinct(selectFields, allCtx, whereFilters);

        if (needDistinct_withWhereFilters)
            return true;//where条件已需要distinct，直接返回
        // Reading the tenant-scoped setting needs a RequestContext.
        if (!ORMConfig.AGGREGATE_NEEDDISTINCT_WITH_JOINFILTER.getBoolean(RequestContext.get().getTenantId()))
            return false;
        if (allJoinFilterMap == null || allJoinFilterMap.isEmpty()) {
            return false;//无joinfilter不需要distinct，直接返回
        }

        QFilter[] joinFilters = new QFilter[allJoinFilterMap.size()];
        // 抽取value成数组进行判断

        int joinFilterIndex = 0;
        Set<java.util.Map.Entry<String, QFilter>> mapEntries = allJoinFilterMap.entrySet();
        for (java.util.Map.Entry<String, QFilter> mapEntry : mapEntries) {
            joinFilters[joinFilterIndex] = mapEntry.getValue();
            joinFilterIndex += 1;
        }

        int maxSelectFieldsType = 1;//先处理select fields
        for (PropertyField field : selectFields) {
            maxSelectFieldsType = getSelectFieldType(field, maxSelectFieldsType, allCtx);
        }

        String fullObjectName = allCtx.getMainEntityItem().getFullObjectName();
        int maxQFilterFieldsType = 1;
        for (QFilter filter : joinFilters) {
            int currentFilterType = getJoinQFilterFildsType(filter, fullObjectName, allCtx);
            if (currentFilterType > maxQFilterFieldsType)
                maxQFilterFieldsType = currentFilterType;
        }

        if (maxQFilterFieldsType == 4 || maxQFilterFieldsType > maxSelectFieldsType)
            return true;

        return false;
    }

    /**
     * Returns the larger of the running maximum and this field's level. For an expression, each
     * referenced property is ranked and the deepest one counts.
     */
    private static Integer getSelectFieldType(PropertyField field, int maxSelectFieldsType, QContext allCtx) {
        String fullName = field.getFullName();
        if (field.isExpress()) {
            Collection<PropertyField> propertyFields = field.getPropertySegExpress()
                    .getPropertyFields();
            for (PropertyField propertyField : propertyFields) {
                int selectFieldsType = ORMUtil.getType(propertyField.getFullName(), allCtx);
                if (selectFieldsType > maxSelectFieldsType) {
                    maxSelectFieldsType = selectFieldsType;
                }
            }
        } else {
            int selectFieldsType = ORMUtil.getType(fullName, allCtx);
            if (selectFieldsType > maxSelectFieldsType) {
                maxSelectFieldsType = selectFieldsType;
            }
        }
        return maxSelectFieldsType;
    }

    /**
     * Ranks a where filter and its nested filters, skipping any node flagged as a join filter or
     * join-SQL filter. A null filter ranks 1.
     */
    private static int getQFilterFildsType(QFilter qFilter, String rootObjectName, QContext allCtx) {
        if (qFilter == null)
            return 1;

        int type = 1;
        // 过滤掉子查询的过滤字段
        if (!qFilter.isJoinFilter() && !qFilter.isJoinSQLFilter()) {
            type = getQFilterType(qFilter, allCtx, type, rootObjectName);
        }
        // Nested filters are ranked together, separately from the top filter, and the larger of
        // the two levels is returned.
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        int nestQFilterType = 1;
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            if (!nestFilter.isJoinFilter() && !nestFilter.isJoinSQLFilter()) {
                nestQFilterType = getQFilterType(nestFilter, allCtx, nestQFilterType, rootObjectName);
            }
        }
        if (nestQFilterType > type) {
            type = nestQFilterType;
        }
        return type;
    }

    /**
     * 只处理join类型的过滤条件
     *
     * @param qFilter
     * @param rootObjectName
     * @param allCtx
     * @return
     */
    private static int getJoinQFilterFildsType(QFilter qFilter, String rootObjectName, QContext allCtx) {
        // Join counterpart of getQFilterFildsType: only nodes flagged as join-SQL filters are
        // skipped, so plain join filters taken from allJoinFilterMap are ranked by their fields.
        if (qFilter == null)
            return 1;

        int type = 1;
        // 只需处理join子查询的过滤字段
        if (!qFilter.isJoinSQLFilter()) {
            type = getQFilterType(qFilter, allCtx, type, rootObjectName);
        }
        List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        int nestQFilterType = 1;
        for (QFilter.QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            if (!nestFilter.isJoinSQLFilter()) {
                nestQFilterType = getQFilterType(nestFilter, allCtx, nestQFilterType, rootObjectName);
            }
        }
        if (nestQFilterType > type) {
            type = nestQFilterType;
        }
        return type;
    }

    /**
     * Ranks the field a filter tests; for a MultiBaseDataFilterValue, the value's join property is
     * ranked instead. The name is parsed under the root of the main entity, and if parsing throws,
     * a copy of the filter supplies its parsed property from the context.
     */
    private static Integer getQFilterType(QFilter qFilter, QContext allCtx, int type, String rootObjectName) {
        // 过滤字段
        String propertyName = qFilter.getProperty();
        Object value = qFilter.getValue();
        if (value instanceof MultiBaseDataFilterValue) {
            MultiBaseDataFilterValue multiBaseDataFilterValue = (MultiBaseDataFilterValue) value;
            propertyName = multiBaseDataFilterValue.getJoinProperty();
        }
        try {
            String fullObjectName = allCtx.getMainEntityItem()
                    .getFullObjectName();
            String rootObjName = getRootObjName(fullObjectName);
            PropertyField field = SelectFields.parseFrom(propertyName)
                    .createPropertyFields(rootObjName)
                    .get(0);
            return getQFilterType(allCtx, field, qFilter, rootObjectName, propertyName, type);
        } catch (Exception e) {
            PropertyField field = qFilter.__copy(false)
                    .__getParsedProperty(allCtx);
            return getQFilterType(allCtx, field, qFilter, rootObjectName, propertyName, type);
        }
    }

    /**
     * Filters with cp ftlike or match on property "1" or "2" are ranked by the fields listed in
     * their value. Expression fields fold the level of their deepest referenced property straight
     * into type. Plain names are rooted under rootObjectName and ranked with getType.
     */
    private static Integer getQFilterType(QContext allCtx, PropertyField field, QFilter qFilter,
                                          String rootObjectName, String propertyName, int type) {
        int currentType = 1;
        if ((qFilter.getCP()
                .equalsIgnoreCase("ftlike") || qFilter.getCP()
                .equalsIgnoreCase("match")) && (qFilter.getProperty()
                .equalsIgnoreCase("1")
                || qFilter.getProperty()
                .equalsIgnoreCase("2"))) {
            currentType = getFtlikeType(rootObjectName, (String) qFilter.getValue(), allCtx);
        } else {
            if (field.isExpress()) {
                Collection<PropertyField> propertyFields = field.getPropertySegExpress()
                        .getPropertyFields();
                for (PropertyField propertyField : propertyFields) {
                    int expressFieldType = ORMUtil.getType(propertyField.getFullName(), allCtx);
                    if (expressFieldType > type) {
                        type = expressFieldType;
                    }
                }
            } else {
                if (!propertyName.startsWith(rootObjectName + ".")) {
                    propertyName = rootObjectName + "." + propertyName;
                }
                currentType = getType(propertyName, allCtx);
            }
        }
        if (currentType > type) {
            type = currentType;
        }
        return type;
    }

    /**
     * The part of the value before the first # is read as a comma-separated field list. Example:
     * "name,entry.desc#abc" ranks name and entry.desc under the root and returns the deeper level.
     * An empty value, or one without #, ranks 1.
     */
    private static int getFtlikeType(String rootObjectName, String filterValue, QContext allCtx) {
        if (StringUtils.isEmpty(filterValue)) {
            return 1;
        }
        int splitIndex = filterValue.indexOf("#");
        if (splitIndex == -1) {
            return 1;
        }
        String[] properties = filterValue.substring(0, splitIndex)
                .split(",");
        if (properties != null && properties.length > 0) {
            int maxtType = 1;
            for (String property : properties) {
                if (!property.startsWith(rootObjectName + ".")) {
                    property = rootObjectName + "." + property;
                }
                int type = getType(property, allCtx);
                if (type > maxtType) {
                    maxtType = type;
                }
            }
            return maxtType;
        } else {
            return 1;
        }
    }

    /**
     * Ranks a property path by the kind of entity that owns it: 3 for a sub-entity type, 2 for an
     * entry type, 4 for multi-base-data, taken from the nearest matching level up the parent
     * chain; 1 when nothing matches or the path has no dot. First, the whole path is tried as an
     * entity item and checked for levels 3 and 2 only, with lookup errors ignored. Then the walk
     * starts at the owning object, such as bill.entry for bill.entry.qty.
     */
    private static int getType(String propertyName, QContext allCtx) {
        int currentType = 1;
        if (propertyName.contains(".")) {
            try {
                EntityItem propertyItem = allCtx.getEntityItem(propertyName);
                if (propertyItem != null) {
                    IDataEntityType propertyEntityType = propertyItem.entityType;
                    if(ORMConfiguration.isSubEntityType(propertyEntityType)) {
                        return 3;
                    }else if(ORMConfiguration.isEntryEntityType(propertyEntityType)) {
                        return 2;
                    }
                }
            } catch (Exception e) {
                // 忽略，继续按所属实体判断
            }
            int index = propertyName.lastIndexOf(".");
            String subEntityName = propertyName.substring(0, index);
            EntityItem entityItem = allCtx.getEntityItem(subEntityName);
            if (entityItem == null) {
                return currentType;
            }
            IDataEntityType entityType = entityItem.entityType;
            EntityItem parentEntityItem = entityItem.getParentEntityItem();
            while (entityType != null) {
                if (ORMConfiguration.isSubEntityType(entityType)) {
                    currentType = 3;
                    return currentType;
                } else if (ORMConfiguration.isEntryEntityType(entityType)) {
                    currentType = 2;
                    return currentType;
                } else if(ORMConfiguration.isMulBasedata(entityType)){
                	currentType = 4;
                	 return currentType;
                } else {
                    if (parentEntityItem == null) {
                        return currentType;
                    }
                    entityType = parentEntityItem.entityType;
                    parentEntityItem = parentEntityItem.getParentEntityItem();
                }
            }
            return currentType;
        } else {
            return currentType;
        }
    }

    /**
     * 根据值实时确定数据类型
     *
     * @param value
     * @return
     */
    public static DataType getDataTypeByValue(Object value) {
        // Maps the value's runtime class to an algo DataType by a chain of instanceof tests. Null,
        // and classes not listed such as Float or Short, give UnknownType.
        DataType dataType = DataType.UnknownType;
        if (value == null) {
            return dataType;
        }
        if (value instanceof BigDecimal) {
            dataType = DataType.BigDecimalType;
        } else if (value instanceof Integer) {
            dataType = DataType.IntegerType;
        } else if (value instanceof Long) {
            dataType = DataType.LongType;
        } else if (value instanceof String) {
            dataType = DataType.StringType;
        } else if (value instanceof Boolean) {
            dataType = DataType.BooleanType;
        } else if (value instanceof Date) {
            dataType = DataType.DateType;
        } else if (value instanceof Timestamp) {
            dataType = DataType.TimestampType;
        } else if (value instanceof Double) {
            dataType = DataType.DoubleType;
        } else {
            dataType = DataType.UnknownType;
        }
        return dataType;
    }

    /**
     * <p>
     * Title:getFilterProperty
     * </p>
     * <p>
     * Description: 获取过滤字段路径
     * </p>
     *
     * @param ctx
     * @param filter
     * @return String
     */
    public static String getFilterProperty(QContext ctx, QFilter filter, String rootName) {
        // A parse failure is logged, and the filter's own parsed property is used instead. When
        // the field belongs to the root itself, the raw filter property is returned rather than
        // the root name. A root prefix is dropped: bill.customer.name gives customer.name.
        PropertyField propertyField = null;
        try {
            propertyField = SelectFields.parseFrom(filter.getProperty())
                    .createPropertyFields(rootName)
                    .get(0);
            return getFullObjectName(propertyField, rootName, filter);
        } catch (Exception e) {
            logger.error("getFilterProperty error", e);
            propertyField = filter.__getParsedProperty(ctx);
            return getFullObjectName(propertyField, rootName, filter);
        }
    }

    /**
     * The two-argument getFullObjectName returns rootName for any non-expression field, so for
     * such fields the raw filter property is used; only an expression supplies its first
     * referenced full property name.
     */
    private static String getFullObjectName(PropertyField propertyField, String rootName, QFilter filter) {
        String fullObjectName = getFullObjectName(rootName, propertyField);
        if (rootName.equals(fullObjectName)) {
            fullObjectName = filter.getProperty();
        }
        if (fullObjectName.startsWith(rootName + ".")) {
            fullObjectName = fullObjectName.substring(rootName.length() + 1);
        }
        return fullObjectName;
    }

    /**
     * <p>
     * Title:isExistsCrossDB
     * </p>
     * <p>
     * Description:过滤条件是否存在跨库
     * </p>
     *
     * @param ctx
     * @param rootObjectName
     * @param configs
     * @param allFullOjbectNames
     * @return boolean
     */
    public static boolean isExistsCrossDB(QContext ctx, String rootObjectName,
                                          Map<String, Set<DBConfig>> configs,
                                          Set<String> allFullOjbectNames) {
        // Collects the DB configs of every entity path in allFullOjbectNames, rooting names under
        // rootObjectName where needed, and fills configs with them keyed by resolved path.
        // isDBSync then lets some child paths use their parent's configs. Every pair of config
        // sets is compared with canSharing. An unsharable pair either throws, when
        // ENALBE_CROSSDB_OR is off, or sets the result, which canNotCrossSchemaJoin then
        // re-evaluates.
        RequestContext rc = RequestContext.get();
        String tenantId = rc.getTenantId();
        String accountId = rc.getAccountId();
        Map<String, EntityItem> items = new HashMap<String, EntityItem>(4);
        Map<String, DBRoute> routes = new HashMap<String, DBRoute>(4);
        for (String fullObjectName : allFullOjbectNames) {
            String oldFullObjectName = fullObjectName;
            // The rooted path is tried first and the raw name second; an entity found under
            // neither raises IllegalArgumentException.
            if (!fullObjectName.equals(rootObjectName) && !fullObjectName.startsWith(rootObjectName + ".")) {
                fullObjectName = rootObjectName + "." + fullObjectName;
            }
            String talbe;
            EntityItem entityItem = ctx.getEntityItem(fullObjectName);
            if (entityItem != null) {
                talbe = entityItem.entityType.getAlias();
            } else {
                entityItem = ctx.getEntityItem(oldFullObjectName);
                if (entityItem == null) {
                    throw new IllegalArgumentException(rootObjectName + "." + oldFullObjectName + " not exists entity");
                }
                talbe = entityItem.entityType.getAlias();
                fullObjectName = oldFullObjectName;
            }
            IDataEntityType dt = entityItem.entityType;
            DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
            // 获取表的分库设置
            Set<DBConfig> dbConfigs = DataSourceFactory.getDBConfigs(tenantId, dbRoute.getRouteKey(), accountId,
                    new String[]{talbe});
            configs.put(fullObjectName, dbConfigs);
            items.put(fullObjectName, entityItem);
            routes.put(fullObjectName, dbRoute);
        }
        isDBSync(routes, configs, ctx, tenantId, accountId, items);
        boolean result = false;
        Iterator<Map.Entry<String, Set<DBConfig>>> iterator = configs.entrySet().iterator();
        String entityName = null;
        String entityName1 = null;
        // The pair loop compares each entry with itself and with every other entry in both orders.
        // The labeled break stops at the first unsharable pair, leaving entityName and entityName1
        // naming that pair for canNotCrossSchemaJoin.
        label: while (iterator.hasNext()) {
            Map.Entry<String, Set<DBConfig>> next = iterator.next();
            entityName = next.getKey();
            Set<DBConfig> entityConfigs = next.getValue();
            Iterator<Map.Entry<String, Set<DBConfig>>> iterator1 = configs.entrySet().iterator();
            while (iterator1.hasNext()) {
                Map.Entry<String, Set<DBConfig>> next1 = iterator1.next();
                entityName1 = next1.getKey();
                Set<DBConfig> entityConfigs1 = next1.getValue();
                for (DBConfig config : entityConfigs) {
                    for (DBConfig config1 : entityConfigs1) {
                        if (!config.canSharing(config1)) {
                            if (ORMConfig.ENALBE_CROSSDB_OR.getBoolean()) {
                                result = true;
                                break label;
                            }
                            throw new IllegalArgumentException(
                                BosRes.get("bos-ormengine", "CrossDBORQuery_0",
                                    "Entity{0} and entity {1} exists cross db or,cannot support.Please set the MC parameter orm.enable.crossdbor=true.",
                                    entityName, entityName1));
                        }
                    }
                }
            }
        }
        if (result) {
            result = canNotCrossSchemaJoin(rootObjectName, entityName, entityName1, ctx, items);
        }
        return result;
    }

    /**
     * For each path with a dot after its first character, when
     * BDSyncFactory.getBDSync().isAvailable accepts the entity's name for the parent's route, the
     * path's configs are replaced with the parent's, so that pair then compares as sharable. A
     * failure for one path is logged and leaves that path as it was.
     */
    private static void isDBSync(Map<String, DBRoute> routes, Map<String, Set<DBConfig>> configs, QContext ctx,
                                 String tenantId, String accountId, Map<String, EntityItem> items) {
        Set<String> fullObjectNames = configs.keySet();
        Iterator<String> iterator = fullObjectNames.iterator();
        while (iterator.hasNext()) {
            try {
                String fullObjectName = iterator.next();
                int index = fullObjectName.lastIndexOf(".");
                if (index <= 0)
                    continue;

                EntityItem entityItem = getEntityItem(ctx, items, fullObjectName);
                if (entityItem == null)
                    continue;

                String entityName = entityItem.entityType.getName();
                String parentFullObjectName = fullObjectName.substring(0, index);
                DBRoute parentBbRoute = routes.get(parentFullObjectName);
                EntityItem parentEntityItem = getEntityItem(ctx, items, parentFullObjectName);
                if (parentBbRoute == null) {
                    if (parentEntityItem == null) {
                        continue;
                    }
                    parentBbRoute = new DBRoute(parentEntityItem.entityType.getDBRouteKey());
                }
                boolean isBDSync = BDSyncFactory.getBDSync()
                        .isAvailable(entityName, parentBbRoute);
                if (!isBDSync) {
                    continue;
                }
                Set<DBConfig> dbConfigs = configs.get(parentFullObjectName);
                if (dbConfigs == null) {
                    dbConfigs = DataSourceFactory.getDBConfigs(tenantId, parentBbRoute.getRouteKey(), accountId,
                            new String[]{parentEntityItem.entityType.getAlias()});
                }
                configs.put(fullObjectName, dbConfigs);
            } catch (Exception e) {
                logger.error("judge db sync error:" + e.getMessage(), e);
            }
        }
    }

    /**
     * Returns true when CROSSDBOR_CROSSSCHEMA is off or when any exception occurs. Otherwise, for
     * each pair among rootName and the two clashing entities, it asks TenantAccountCrossDBRuntime
     * for the cross-DB table of one entity's table under the other's route key. It returns false
     * as soon as that differs from the lower-cased table alias.
     */
    private static boolean canNotCrossSchemaJoin(String rootName, String entityName, String entityName1, QContext ctx,
                                                 Map<String, EntityItem> items) {
        try {
            if (!ORMConfig.CROSSDBOR_CROSSSCHEMA.getBoolean()) {
                return true;
            }
            Set<String> entityNames = new HashSet<String>();
            entityNames.add(entityName);
            entityNames.add(entityName1);
            entityNames.add(rootName);
            for (String name : entityNames) {
                if (name == null) {
                    continue;
                }
                IDataEntityType entityType = items.get(name).entityType;
                TenantAccountCrossDBRuntime.parseEntityTables(entityType, ctx.getEntityTypeCache());
                String crossToRouteKey = entityType.getDBRouteKey();
                for (String name1 : entityNames) {
                    IDataEntityType entityType1 = items.get(name1).entityType;
                    String table = entityType1.getAlias().toLowerCase();
                    TenantAccountCrossDBRuntime.parseEntityTables(entityType1, ctx.getEntityTypeCache());
                    String crossDBTable = TenantAccountCrossDBRuntime.getCrossDBTable(entityType1.getDBRouteKey(),
                            table, crossToRouteKey, true);
                    if (!table.equals(crossDBTable)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            logger.info(
                    "judge cross join error,rootName:{},entityName:{},entityName1:{},items:{},error message:{}",
                    rootName, entityName, entityName1, items, e.getMessage());
            return true;
        }

    }

    /**
     * Prefers an entity item already resolved by isExistsCrossDB over a fresh context lookup.
     */
    private static EntityItem getEntityItem(QContext ctx, Map<String, EntityItem> items, String fullObjectName) {
        EntityItem entityItem = items.get(fullObjectName);
        if (entityItem != null) {
            return entityItem;
        }
        return ctx.getEntityItem(fullObjectName);
    }

    /**
     * For an EntryProp or one of its subclasses, returns the primary key column of the property's
     * parent type; any other property returns its own alias.
     */
    public static String getField(IDataEntityProperty dp) {
        // 子实体
        if (entryProp.isAssignableFrom(dp.getClass())) {
            return dp.getParent()
                    .getPrimaryKey()
                    .getAlias();

        }

        // 普通字段和基础资料
        return dp.getAlias();
    }

    /**
     * Entry types report their parent's primary key column, multi-base-data types the key found by
     * getMultiPrimaryKey, and other types their own primary key alias.
     */
    public static String getPrimaryKey(IDataEntityType dt) {
        String pk;
        // 子实体
        if (ORMConfiguration.isEntryEntityType(dt)) {
            pk = dt.getParent()
                    .getPrimaryKey()
                    .getAlias();
        } else if (ORMConfiguration.isMulBasedata(dt)) {
            pk = getMultiPrimaryKey(dt);
        } else {
            pk = dt.getPrimaryKey()
                    .getAlias();
        }
        return pk;
    }

    /**
     * Same choice as getPrimaryKey, except that an entry type uses the entity item's foreign key
     * field name instead of the parent's primary key.
     */
    public static String getRelationKey(IDataEntityType dt, EntityItem entityItem) {
        String relKey;
        if (ORMConfiguration.isEntryEntityType(dt)) {
            relKey = entityItem.getFkFieldName();
        } else if (ORMConfiguration.isMulBasedata(dt)) {
            relKey = getMultiPrimaryKey(dt);
        } else {
            relKey = dt.getPrimaryKey()
                    .getAlias();
        }
        return relKey;
    }

    /**
     * Climbs parents while they are multi-base-data and returns the primary key alias of the first
     * parent that is not. If the chain ends first, dt's own key alias is returned. Example: a
     * multi-base-data type directly under the bill header gives the header's key column.
     */
    private static String getMultiPrimaryKey(IDataEntityType dt) {
        String primaryKey = dt.getPrimaryKey()
                .getAlias();
        while (true) {
            IDataEntityType parent = dt.getParent();
            if (parent == null) {
                return primaryKey;
            }
            if (!ORMConfiguration.isMulBasedata(parent)) {
                primaryKey = parent.getPrimaryKey()
                        .getAlias();
                break;
            }
            // 父实体仍是多基础资料时继续向上查找
            dt = parent;
        }
        return primaryKey;
    }

    /**
     * <p>Title:isCpExpectedAndCrossDB </p>
     * <p>Description: 条件类型等于某些值，且是跨库字段
     *
     * @return
     */
    public static boolean isCpExpectedAndCrossDB(QFilter filter, Map<String, Set<DBConfig>> configs,
                                                 Set<String> allFullOjbectNames, QContext ctx, String rootObjectName) {
        // Only the negative comparisons !=, <>, not in, not like and is not null qualify, matched
        // exactly against the filter's cp, so NOT IN in upper case does not. For those, the result
        // is whether the filter's field path spans databases.
        if (filter == null)
            return false;
        boolean expectedCp = isExpectedCp(filter.getCP(), Lists.newArrayList("!=", "<>", "not in", "not like", "is not null"));
        if (!expectedCp)
            return false;
        return isCrossDB(filter, configs, allFullOjbectNames, ctx, rootObjectName);
    }

    /**
     * Delegates unchanged to isCpExpectedAndCrossDB.
     */
    public static boolean isNotEqualsAndCrossDB(QFilter filter, Map<String, Set<DBConfig>> configs,
                                                Set<String> allFullOjbectNames, QContext ctx, String rootObjectName) {
        return ORMUtil.isCpExpectedAndCrossDB(filter, configs, allFullOjbectNames, ctx, rootObjectName);
    }

    private static boolean isExpectedCp(String cp, List<String> expectedCps) {
        return expectedCps.contains(cp);
    }

    private static boolean isCrossDB(QFilter filter, Map<String, Set<DBConfig>> configs,
                                     Set<String> allFullOjbectNames, QContext ctx, String rootObjName) {
        // Adds the filter's owning object path, each of its ancestors and the root to
        // allFullOjbectNames, then runs isExistsCrossDB over the accumulated set. A field with no
        // dot, or one owned directly by the root, returns false without any config lookup.
        // Example: customer.entryentity.baseinfo adds customer.entryentity, customer and the root.
        String filterProperty = ORMUtil.getFilterProperty(ctx, filter, rootObjName);
        /* 兼容 v2 获取字段方式
         * oc_sale.customer   取倒数第一个  这个肯定是距离条件内的 rootObjName  距离最近的所以
         * oc_sale.customer.entryentity.baseinfo 需要截取 oc_sale.customer.entryentity */
        int dotIndex = filterProperty.lastIndexOf(".");
        if (dotIndex == -1) {
            return false;
        }
        String fullObject = filterProperty.substring(0, dotIndex);
        if (fullObject.equalsIgnoreCase(rootObjName)) {
            //oc_sale.entryentity
            return false;
        }
        while (true) {
            allFullOjbectNames.add(fullObject);
            int index = fullObject.lastIndexOf(".");
            if (index == -1) {
                break;
            }
            fullObject = fullObject.substring(0, index);
        }
        allFullOjbectNames.add(rootObjName);
        return ORMUtil.isExistsCrossDB(ctx, rootObjName, configs, allFullOjbectNames);
    }

    /**
     * 判断属性是否为多类别基础资料字段(ItemClassProp)
     */
    public static boolean isMulTypeBasedata(String property, EntityItem ei) {
        // Looks the property up on the join's parent entity item and compares its class name with
        // kd.bos.entity.property.ItemClassProp, ignoring case. Subclasses do not match, and any
        // exception is logged and gives false.
        try {
            EntityItem entityItem = ei.joinProperty.getParentEntityItem();
            if (entityItem == null)
                return false;

            EntityItemProperty propertyItem = entityItem.getPropertyItem(property);
            if (propertyItem == null)
                return false;
            IDataEntityProperty propertyType = propertyItem.getPropertyType();
            if (propertyType == null)
                return false;
            if (!propertyType.getClass()
                    .getName()
                    .equalsIgnoreCase("kd.bos.entity.property.ItemClassProp"))
                return false;
            return true;
        } catch (Exception e) {
            logger.error("isMultiType erro:", e);
            return false;
        }
    }

    /**
     * <p>Title:getIds </p>
     * <p>Description:根据字段路径得到所属实体的id字段 </p>
     *
     * @param fields
     * @return
     */
    public static String[] getIds(String[] fields) {
        // Maps each field to the id of the entity that owns it, like groupBy's keys: qty gives id
        // and entry.qty gives entry.id. The output has one entry per input, duplicates included.
        String[] ids = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            int dotIndex = fields[i].lastIndexOf(".");
            if (dotIndex == -1) {
                ids[i] = "id";
            } else {
                ids[i] = fields[i].substring(0, dotIndex) + ".id";
            }
        }
        return ids;
    }

    /**
     * A missing node, query or query context gives false.
     */
    public static boolean hasOrderFields(QueryTreeNode node) {
        if (node == null) {
            return false;
        }
        SingleQuery query = node.getQuery();
        if (query == null) {
            return false;
        }
        QContext allCtx = query.getAllCtx();
        if (allCtx == null) {
            return false;
        }
        return allCtx.isHasOrderField();
    }

    /**
     * <p>Title: optimizeOnCostEnable</p>
     * <p>Description: 是否开启成本优化 </p>
     *
     * @param ctx
     * @return
     */
    public static boolean optimizeOnCostEnable(QContext ctx) {
        // An explicit ORMHint value wins. Otherwise the tenant's OPTIMIZE_ON_COST setting decides,
        // which needs a RequestContext; a null ctx goes straight to the setting.
        if (ctx != null && ctx.getORMHint() != null && ctx.getORMHint()
                .isOrmOptOnCost() != null) {
            return ctx.getORMHint()
                    .isOrmOptOnCost();
        } else {
            String tenantId = RequestContext.get()
                    .getTenantId();
            return ORMConfig.OPTIMIZE_ON_COST.getBoolean(tenantId);
        }
    }


    /**
     * <p>Title:getFullTypeName </p>
     * <p>Description:基础资料特殊处理，因字段可能是别名 </p>
     *
     * @param
     * @return
     */
    public static String getFullTypeName(IDataEntityProperty propertyType, String itemclassfieldFullObjName,
                                         QContext ctx) throws Exception {
        // Reads the type property name from an ItemClassProp by reflection, then qualifies it with
        // the path of the nearest entity on itemclassfieldFullObjName that declares that property.
        // Reflection failures propagate, including an IllegalArgumentException from invoke when
        // propertyType is not an ItemClassProp.
        Class<?> aClass = Class.forName("kd.bos.entity.property.ItemClassProp");
        Method getTypePropName = aClass.getDeclaredMethod("getTypePropName");
        String typeName = (String) getTypePropName.invoke(propertyType);
        typeName = getFullTypeNameRecursively(typeName, itemclassfieldFullObjName, ctx);
        return typeName;
    }

    /**
     * Walks from fullObjectName toward the root until an entity item declares typeName, then
     * prefixes typeName with that entity's path minus the root. Example: itemtype found on
     * bill.entry gives entry.itemtype, and found on bill gives itemtype. If no level declares it,
     * typeName comes back unchanged.
     */
    private static String getFullTypeNameRecursively(String typeName, String fullObjectName, QContext ctx) {
        if (StringUtils.isEmpty(typeName) || StringUtils.isEmpty(fullObjectName)) {
            return typeName;
        } else {
            EntityItem entityItem = ctx.getEntityItem(fullObjectName);
            if (entityItem != null && entityItem.entityType.getProperties()
                    .containsKey(typeName)) {
                int index = fullObjectName.indexOf(".");
                if (index != -1) {
                    typeName = fullObjectName.substring(index + 1) + "." + typeName;
                }
                return typeName;
            } else {
                int lastDotIndex = fullObjectName.lastIndexOf(".");
                if (lastDotIndex != -1) {
                    return getFullTypeNameRecursively(typeName, fullObjectName.substring(0, lastDotIndex), ctx);
                } else {
                    return typeName;
                }
            }
        }
    }

    /**
     * <p>Title: isIgnoreCase</p>
     * <p>Description: 是否不区分大小写搜索
     * 规则：
     * 开启了忽略大小写时，Oracle、PostgreSQL、MySQL、达梦及es返回true
     * 未开启时只有mysql返回true
     * </p>
     *
     * @param  dataEntityType
     * @return
     */
    public static boolean isIgnoreCase(IDataEntityType dataEntityType, boolean isEs) {
        // Uses the entity type's route key directly, so no name lookup or route-key cache is
        // involved.
        return isIgnoreCase(isEs, dataEntityType.getDBRouteKey());
    }

    public static boolean isIgnoreCase(String entityName, boolean isEs) {
        // Resolves the entity's route key once per tenant, account and entity name, using a
        // throwaway type cache. If the lookup throws inside computeIfAbsent, nothing is cached and
        // the exception reaches the caller.
        RequestContext requestContext = RequestContext.get();
        String key = requestContext.getTenantId() + "_" + requestContext.getAccountId() + "_" + entityName;
        String routeKey = entityNameToRouteKey.computeIfAbsent(key, k -> ORMConfiguration.innerGetDataEntityType(entityName, new HashMap<>()).getDBRouteKey());
        return isIgnoreCase(isEs,routeKey);
    }

    /**
     * Returns true or false when the quick-search parameter has a non-blank value, true only for
     * "true" in any case after trimming. Returns null when the parameter is unset.
     */
    public static Boolean isQuickSearchFromES() {
        String systemParam = getSystemParam(ORMConstants.SYSTEMPARAM_QUICKSEARCH_ENABLE);
        if (systemParam != null && systemParam.trim().length() > 0) {
            return "true".equals(systemParam.trim()
                    .toLowerCase(Locale.ENGLISH));
        }
        return null;
    }

    /**
     * Reads a custom system parameter through
     * SystemParamServiceHelper.loadCustomParameterFromCache by reflection, trying the key as
     * given, upper-cased and lower-cased. Values and misses are cached per thread in params, while
     * the Method and one CustomParam per key are shared across threads in
     * systemParmHelperInstance. A null or blank key gives null.
     */
    private static String getSystemParam(String key) {
        if (key == null || key.trim().length()==0) {
            return null;
        }
        Map<String, String> paramMap = params.get();
        String result = paramMap.get(key);
        if (result != null) {
            if (result.equals(ORMConstants.NOVALUE_FLAG)) {
                return null;
            }
            return result;
        }

        // The Method is chosen by name and by a single parameter whose simple type name is
        // CustomParam, both compared case-insensitively. If none is found, computeIfAbsent stores
        // nothing, so the scan is repeated on later calls.
        Method cacheMethod = (Method) systemParmHelperInstance.computeIfAbsent("SystemParamServiceHelper", v -> {
            try {
                Class<?> aClass = Class.forName("kd.bos.servicehelper.parameter.SystemParamServiceHelper");
                Method[] declaredMethods = aClass.getDeclaredMethods();
                for (Method method : declaredMethods) {
                    String name = method.getName();
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    if (name.equalsIgnoreCase("loadCustomParameterFromCache") && parameterTypes.length == 1
                            && parameterTypes[0].getSimpleName().equalsIgnoreCase("CustomParam")) {
                        return method;
                    }
                }
                return null;
            } catch (Throwable e1) {
                logger.error("get Method error:{}", e1.getMessage());
                paramMap.put(key,  ORMConstants.NOVALUE_FLAG);
                return null;
            }
        });
        if (cacheMethod == null) {
            return null;
        }
        Object cacheInstance = systemParmHelperInstance.computeIfAbsent(key + "_CustomParam", v -> {
            try {
                Class<?> aClass = Class.forName("kd.bos.entity.param.CustomParam");
                 // The CustomParam is built with the key in all three casings, matching the three
                 // lookups made on the result below.
                 Constructor<?> declaredConstructor = aClass.getDeclaredConstructor(Set.class);
                 Set<String> set = new HashSet<>();
                 set.add(key);
                 set.add(key.toUpperCase(Locale.ENGLISH));
                 set.add(key.toLowerCase(Locale.ENGLISH));
                 return declaredConstructor.newInstance(set);
            } catch (Throwable e1) {
                logger.error("new CustomParam error:{}", e1.getMessage());
                paramMap.put(key, ORMConstants.NOVALUE_FLAG);
                return null;
            }
        });
        if (cacheInstance == null) {
            return null;
        }
        try {
            // The result is cast to Map<String,String>. The first non-null hit among the three
            // casings is cached for this thread; if none hits, NOVALUE_FLAG is cached.
            Map<String, String> resultMap = (Map<String, String>) cacheMethod.invoke(null, cacheInstance);
            result = resultMap.get(key);
            if (result!=null) {
                paramMap.put(key, result);
            } else {
                result = resultMap.get(key.toUpperCase(Locale.ENGLISH));
                if (result!=null) {
                    paramMap.put(key, result);
                } else {
                    result = resultMap.get(key.toLowerCase(Locale.ENGLISH));
                    if (result!=null) {
                        paramMap.put(key, result);
                    } else {
                        paramMap.put(key, ORMConstants.NOVALUE_FLAG);
                    }
                }
            }
            return result;
        } catch (Throwable e) {
            logger.error("invoke method error:{}", e.getMessage());
            paramMap.put(key, ORMConstants.NOVALUE_FLAG);
            return null;
        }
    }



    /**
     * Only like and not like, trimmed and in any case, and only with a hint attached, can be
     * case-insensitive. ilike operators and filters without a QFilterHint give false.
     */
    public static boolean isIgnoreCase(QFilter filter, IDataEntityType entityType) {
        // 只在like或者not like下判断ignorecase
        if (!(filter.getCP()
                .trim()
                .toLowerCase(Locale.ENGLISH)
                .equals("like") || filter.getCP()
                .trim()
                .toLowerCase(Locale.ENGLISH)
                .equals("not like"))) {
            return false;
        }
        return filter.getQFilterHint() != null && isIgnoreCase(entityType, false);
    }

    /**
     * <p>Title:isMainExtOptOpen </p>
     * <p>Description: 是否打开主子扩展优化开关 </p>
     *
     * @param ormHintOpen 不为null按传入参数执行，否则按配置项
     * @return
     */
    public static boolean isMainExtOptOpen(Boolean ormHintOpen) {
        if (ormHintOpen != null) {
            return ormHintOpen;
        }
        // Without a hint value the tenant's ENABLE_OPTIMIZE_EXTEND_MAINTABLE setting decides, with
        // null counting as off; this path needs a RequestContext.
        String tenantId = RequestContext.get()
                .getTenantId();
        Boolean mainExtOptOpen = ORMConfig.ENABLE_OPTIMIZE_EXTEND_MAINTABLE.getBoolean(tenantId);
        return mainExtOptOpen == null ? false : mainExtOptOpen;
    }

    /**
     * The main/extension optimization takes precedence: when it is on, this returns false.
     * Otherwise an explicit hint value decides, and failing that the global ENABLE_INNERJOIN
     * setting.
     */
    public static boolean useInnerJoin(ORMHint ormHint) {
        if (isMainExtOptOpen(ormHint == null ? null : ormHint.isOptMainExtJoin())) {

            return false;
        }
        if (ormHint != null && ormHint.isUseInnerJoinOpt() != null) {
            return ormHint.isUseInnerJoinOpt();
        }
        return ORMConfig.ENABLE_INNERJOIN.getBoolean();
    }

    /**
     * A hint value takes precedence; otherwise the threshold comes from HugeInConfig.inThreshold.
     */
    public static int toTempTableSize(ORMHint ormHint) {
        if(ormHint != null && ormHint.getToTempTableSize() != null)
            return ormHint.getToTempTableSize();
        return HugeInConfig.inThreshold();
    }

    /**
     * A non-blank system parameter other than true turns case-insensitivity off outright. When it
     * is true, or when either tenant property orm.opt.pg.ignorecase or IGNORE_CASE is true,
     * Oracle, PostgreSQL, MySQL and DM return true, and other databases return true only when isEs
     * is set. Without any of these switches only MySQL returns true. The database type is resolved
     * before the tenant properties are read, so a RequestContext is needed.
     */
    private static boolean isIgnoreCase(boolean isEs, String routeKey) {
        String ignorecaseSystemParam = getSystemParam(ORMConstants.SYSTEMPARAM_IGNORE_CASE);
        boolean ignoreCase = false;
        if (ignorecaseSystemParam != null && ignorecaseSystemParam.trim().length() > 0) {
            ignoreCase = "true".equals(ignorecaseSystemParam.trim()
                    .toLowerCase(Locale.ENGLISH));
            if (!ignoreCase) {
                return false;
            }
        }
        DBType dbType = ORMUtil.getDBType(routeKey);
        String tenantId = RequestContext.get()
                .getTenantId();
        String oldIgnoreCase = SystemPropertyUtils.getProptyByTenant("orm.opt.pg.ignorecase", tenantId);
        String newIgnoreCase = SystemPropertyUtils.getProptyByTenant(ORMConstants.IGNORE_CASE, tenantId);
        if (ignoreCase || "true".equalsIgnoreCase(oldIgnoreCase) || "true".equalsIgnoreCase(newIgnoreCase)) {
            switch (dbType) {
                case Oracle:
                case Postgres:
                case MySQL:
                case DM:
                    return true;
                default:
                    if (isEs) {
                        return true;
                    }
                    return false;
            }
        } else {
            switch (dbType) {
                case MySQL:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * 聚合函数名：count、max、min、avg、sum
     */
    static final String[] AGGREGATE_FUNCTION_NAMES = new String[] { "count", "max", "min", "avg", "sum" };

}
