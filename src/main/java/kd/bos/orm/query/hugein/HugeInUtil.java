/*
 * Rewrites IN conditions with many values so the query no longer binds every value inline.
 * findOptInFilter first turns ftlike filters that carry an IN back into plain conditions. It then
 * deduplicates each candidate's values and keeps those whose count reaches the temp-table size
 * from the ORM hint, or 2000 on DM. A chosen filter is then rewritten in one of three ways: a
 * table-variable subquery bound as one parameter, an IN subquery over a filled temp table, or an
 * inner join to that temp table with the original filter masked. Both temp-table paths force write
 * mode, may set a sharding hint from primary-key values, register the table with the current
 * temptable context, and return an AutoRelease that closes that hint.
 */
package kd.bos.orm.query.hugein;

import java.lang.reflect.Array;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.SqlParameter;
import kd.bos.db.pktemptable.PKTempTableHint;
import kd.bos.db.pktemptable.PKTempTableHints;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.splittingread.ThreadReadWriteContext;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.ShardingHinter;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.QFilterEvaluator;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QFilterJoinSQLTransFunction;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;
import kd.bos.xdb.temptable.facade.TemptableFacades;
import kd.bos.xdb.temptable.facade.TemptableType;
import kd.bos.xdb.util.Pair;

import org.apache.logging.log4j.util.Strings;

/**
 * 大值IN查询优化：IN的值过多时，转为变量表或临时表查询。
 */
public class HugeInUtil {

    /**
     * Value given to the rewritten QParameter when the IN values now live in a temp table, so no
     * value list is bound; toString gives it a readable name wherever the parameter is printed.
     */
    public static final Object REMOVED_PARAMETER = new Object() {
        @Override
        public String toString() {
            return "REMOVED_PARAMETER";
        }
    };

    /**
     * 达梦数据库下需要优化的IN值数量阈值
     */
    private static final int dm_max_in_count = 2000;

    /**
     * 查找可优化的IN子Filter
     *
     * @param filter 待查找的Filter
     * @return 可优化的QFilter
     */
    public static List<QFilter> findOptInFilter(QFilter filter, DBRoute dbRoute, QContext ctx) {
        // Runs first because the cp "ftlike" does not contain "in", so such filters would be
        // skipped by the scan below unless they were turned back into their IN form.
        transFTLikeFilter(filter);
        // The root and every filter returned by getNests(true) are checked, root first; parentMap
        // links each nested filter to its nest entry for the check.
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        List<QFilter> allFilters = new ArrayList<>(nests.size() + 1);
        allFilters.add(filter);
        final Map<QFilter, QFilter.QFilterNest> parentMap = new HashMap<>(nests.size());
        for (QFilter.QFilterNest nest : nests) {
            parentMap.put(nest.getFilter(), nest);
            allFilters.add(nest.getFilter());
        }
        List<QFilter> ret = new ArrayList<>(allFilters.size());
        for (QFilter f : allFilters) {
            // The check has a side effect: each IN filter it reaches gets its deduplicated values
            // written back, even when it is not selected.
            if (__isOptInFilter(f, parentMap, dbRoute, ctx)) {
                ret.add(f);
            }
        }
        return ret;
    }

    /**
     * 查找可优化的IN子Filter
     */
    public static List<QFilter> findOptInFilter(QFilter filter, DBRoute dbRoute){
        // A null context makes the threshold come from toTempTableSize with a null ORM hint.
        return findOptInFilter(filter,dbRoute,null);
    }

    /**
     * 将ftlike中包含IN的转换过滤条件还原到filter本身，并递归处理nests
     *
     * @param filter 查询filter
     */
    private static void transFTLikeFilter(QFilter filter) {
        // Needed because the recursion below passes nest filters straight in.
        if (filter == null) {
            return;
        }
        QParameter qp = filter.__getSelfDefinedQParameter();
        QFilter q = qp == null ? null : qp.getMatchTransferQFilter();
        // Only an ftlike filter whose match-transfer filter is, or directly nests, an IN is
        // rewritten; it takes that filter's property, value and cp, so it becomes a plain IN the
        // scan can pick up.
        if ("ftlike".equalsIgnoreCase(filter.getCP()) && q != null && containsIn(q)) {
            filter.__setProperty(q.getProperty());
            filter.__setValue(q.getValue());
            filter.__setCP(q.getCP());
            // Must run while qp still holds the transfer filter, since the next line clears it.
            tranferSelfParamterToNests(filter, qp.getMatchTransferQFilter());
            // Cleared so the filter is rendered from its new property, cp and value rather than
            // from the ftlike parameter.
            filter.__setSelfDefinedQParameter(null);
        }
        List<QFilterNest> nests = filter.getNests(false);
        if (CollectionUtils.isEmpty(nests)) {
            return;
        }
        for (QFilterNest nest : nests) {
            // Recurses into each nest, so ftlike filters at any depth are rewritten.
            transFTLikeFilter(nest.getFilter());
        }
    }

    /**
     * Looks only at the filter itself and at each filter from getNests(true); any filter in that
     * list whose cp is "in" in any case counts.
     */
    private static boolean containsIn(QFilter matchQFiler) {
        String cp = matchQFiler.getCP();
        if ("in".equalsIgnoreCase(cp)) {
            return true;
        }
        List<QFilterNest> nests = matchQFiler.getNests(true);
        if (CollectionUtils.isEmpty(nests)) {
            return false;
        }
        for (QFilterNest nest : nests) {
            QFilter filter = nest.getFilter();
            if (filter != null && "in".equalsIgnoreCase(filter.getCP())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the nest order: the transfer filter's nests come first, then the filter's own
     * nests, each keeping its and/or connector.
     */
    private static void tranferSelfParamterToNests(QFilter filter, QFilter matchQFilter) {
        if (matchQFilter == null) {
            return;
        }
        List<QFilterNest> nests = matchQFilter.getNests(false);
        if (CollectionUtils.isEmpty(nests)) {
            return;
        }
        // 清除原有nests，先加入转换过滤条件的nests，再加回原有nests
        List<QFilterNest> filterNests = filter.getNests(false);
        // The existing nests were captured just above, so they can be added back after the
        // transfer nests.
        filter.clearNests();
        for (QFilterNest nest : nests) {
            QFilter nestFilter = nest.getFilter();
            if (nest.isAnd()) {
                filter.and(nestFilter);
            } else {
                filter.or(nestFilter);
            }
        }
        for (QFilterNest nest : filterNests) {
            QFilter nestFilter = nest.getFilter();
            if (nest.isAnd()) {
                filter.and(nestFilter);
            } else {
                filter.or(nestFilter);
            }
        }
    }

    private static boolean __isOptInFilter(QFilter filter, Map<QFilter, QFilter.QFilterNest> parentMap, DBRoute dbRoute, QContext ctx) {
        // Expression values are excluded; the substring test accepts both "in" and "not in", in
        // any case.
        if (filter.isExpressValue() || filter.getCP() == null || filter.getCP().toLowerCase().indexOf("in") == -1) {
            return false;
        }
        // filter value is null
        final Object value = filter.getValue();
        if (value == null) {
            return false;
        }

        // filter value is not null, default is array
        final Object[] params;
        // Values go through QFilterUtil's duplicate removal, and the counts below use the
        // deduplicated length.
        params = QFilterUtil.getWithoutDuplicateInValues(value);

        // 去重后的值回写到filter
        filter.__setValue(params);

        final int size = params.length;
        HugeInConfig.limitInSize(size);
        // use variable table on dameng db.
        if (size >= dm_max_in_count && DB.getDBType(dbRoute) == DBType.DM) {
            return true;
        }

        // 达到临时表阈值时进行优化
        return size >= ORMUtil.toTempTableSize(ctx == null ? null : ctx.getORMHint());
    }

    /**
     * 优化QFilter中的IN查询，使用 UDT_INTTABLE 变量表
     * 
     * @param filter QFilter
     * 
     * @see #optWithVariableTable(QFilter, DBType)
     *
     */
    @Deprecated
    public static void optWithVariableTable(QFilter filter) {
        // Always uses the UDT_INTTABLE form and binds the raw value as one SqlParameter, without
        // typed array conversion.
        __alterInQFilter(filter, " IN (SELECT COLUMN_VALUE FROM UDT_INTTABLE(?))", false, false);
    }

    /**
     * 优化QFilter中的IN查询，按数据库类型使用对应的变量表
     * @param filter QFilter
     * @param dbType dbType
     */
    public static void optWithVariableTable(QFilter filter, DBType dbType) {
        Object value = filter.getValue();
        String inSql = " IN (SELECT COLUMN_VALUE FROM UDT_INTTABLE(?))";
        // DM keeps COLUMN_VALUE but aliases the table-valued call as TV.
        if (TableVariableUtil.isDMDbType(dbType)) {
            inSql = " IN (SELECT TV.COLUMN_VALUE FROM UDT_INTTABLE(?) as TV)";
        } else if (value.getClass().isArray() && TableVariableUtil.allowSetTableVariableParams(dbType)) {
            Object[] ps = (Object[]) value;
            if (ps[0] instanceof String) {
                inSql = " IN (SELECT TV.FID FROM UDT_VARCHARTABLE(?) as TV) ";
            } else {
                inSql = " IN (SELECT TV.FID FROM UDT_INTTABLE(?) as TV) ";
            }
        }
        // The same allowSetTableVariableParams result decides whether __alterInQFilter binds a
        // typed array or the raw value, so the SQL and the binding stay matched.
        __alterInQFilter(filter, inSql, false, TableVariableUtil.allowSetTableVariableParams(dbType));
    }

    /**
     * 将QFilter的IN条件改写为指定的IN子查询
     * 
     * @param filter QFilter
     * @param inSQL inSQL
     * @param removeParameter 移除QFilter的值
     * @param variableParams 以数组变量参数传递IN值
     */

    private static void __alterInQFilter(QFilter filter, String inSQL, boolean removeParameter, boolean variableParams) {
        final Object value = filter.getValue();
        // A copy is taken before the new parameter is attached, so the SQL builder can still
        // render the original property and cp.
        final QFilter oldFilter = filter.copy();
        // Cleared on the copy so rendering the copy does not reuse the parameter being built here.
        oldFilter.__setSelfDefinedQParameter(null);
        QParameter qp;
        if (removeParameter) {
            // Nothing is bound: the SQL reads its values from a temp table, so the marker object
            // stands in for the value.
            qp = new QParameter(filter.getProperty() + inSQL, REMOVED_PARAMETER);
        }
        // 以数组变量参数传递IN值
        else if (variableParams) {
            Object[] ps = (Object[]) value;
            SqlParameter parameter = new SqlParameter(ps);
            // The first element decides the binding type for every element.
            if (ps[0] instanceof String) {
                parameter.setDbType(Types.VARCHAR);
                // 非String[]时转为去重后的String[]
                if(!(ps instanceof String[])) {
                    Set<String> set = new HashSet<>(500);
                    for (int i = 0; i < ps.length; i++) {
                        set.add(ps[i].toString());
                    }
                    parameter.setValue(set.toArray(new String[set.size()]));
                }
            } else {
                // Each element is parsed with Long.parseLong on its toString, so Integer 5 and
                // Long 5 both become 5L and are stored once; a non-numeric text throws
                // NumberFormatException.
                Set<Long> set = new HashSet<>(500);
                parameter.setDbType(Types.BIGINT);
                for (int i = 0; i < ps.length; i++) {
                    set.add(Long.parseLong(ps[i].toString()));
                }
                parameter.setValue(set.toArray(new Long[set.size()]));
            }
            qp = new QParameter(filter.getProperty() + inSQL, parameter);
        } else {
            qp = new QParameter(filter.getProperty() + inSQL, new SqlParameter(value));
        }
        // The SQL is built lazily against the query context, from the copied filter, so the alias
        // reflects how the property was resolved in that query.
        qp.setSQLBuilder((sql, ctx) -> {
            PropertyField field = oldFilter.__getParsedProperty(ctx);
            if (oldFilter != null && !oldFilter.getProperty().equalsIgnoreCase(field.getAlias())) {
                oldFilter.toQParameter(ctx);
            }
            final String propertyAlias = oldFilter.getPropertyAlias(ctx, oldFilter.__getParsedProperty(ctx));
            final String cp = oldFilter.getCP();
            String s = propertyAlias;
            // For "not in", "T0.fid" becomes "T0.fid  NOT", trimmed to "T0.fid NOT", then " IN
            // (SELECT ...)" is appended; inSQL always starts with " IN".
            if ("not in".equalsIgnoreCase(cp.trim())) {
                s += " NOT ";
            }
            return s.trim() + inSQL;
        });
        // The filter keeps its property and value, but rendering now goes through this
        // self-defined parameter.
        filter.__setSelfDefinedQParameter(qp);
    }

    /**
     * 使用临时表以inner join方式优化IN查询
     * 
     * @param filter QFilter
     * @param rootFilter Root QFilter
     * @param dbRoute DBRoute
     * @param entityTypeCache entityTypeCache
     * @param dbType DB Type
     * @return 释放器与生成的join过滤条件，无法转换时返回null
     * @see #optWithTemplateTableAsSubQuery(QFilter, DBRoute, QContext)
     */
    public static Pair<AutoRelease, QFilter> optWithTemplateTableAsJoin(QFilter filter, QFilter rootFilter,
            DBRoute dbRoute, Map<String, IDataEntityType> entityTypeCache, DBType dbType, String fullObjName,
            QContext ctx) {

        // Returns null, leaving the filter untouched, when it is NOT IN or when the root filter
        // does not allow turning it into a join.
        if (!__canTransToJoin(filter, rootFilter)) {
            return null;
        }

        Set<Object> noNullValueSet = __asNoNullValueSet(filter.getValue());

        // Below the threshold the values are replaced by the null-free set and no temp table is
        // used; ctx must be non-null here, unlike in the subquery variant.
        if (noNullValueSet.size() < ORMUtil.toTempTableSize(ctx.getORMHint())) {
            filter.__setValue(noNullValueSet);
            return null;
        }

        // 请勿在只读模式下建表
        if (!ThreadReadWriteContext.isAllowUseTempTable()) {
            // In read-only mode null is returned and the filter keeps its values unchanged.
            return null;
        }

        // 使用临时表存放数据，需要强制设置为写模式
        ThreadReadWriteContext.forceSetWriteMode();

        // 针对分库分表 使用分表算法直接计算出执行SQL将走的分库
        final ShardingHintContext shc = tryHint(filter, noNullValueSet);

        TemptableFacade table = __createTempTableFacade(filter, noNullValueSet, ctx);

        String innerJoinSql;
        innerJoinSql = getInnerSql(filter, ctx, table, fullObjName);

        // The join SQL is wrapped as a join filter on the main object, then
        // QFilterJoinSQLTransFunction is applied to it before it is returned.
        QFilter joinFilter = QFilter.joinSQL(fullObjName, innerJoinSql, null);

        QFilterJoinSQLTransFunction function = new QFilterJoinSQLTransFunction();
        function.apply(joinFilter);

        // The original IN is masked now that the join filter does the filtering.
        filter.maskCurrent();
        // A synthetic entity type for the temp table, on the same route and with key id mapped to
        // column fid, is put in the caller's cache under the table name.
        DynamicObjectType dt = __createDataEntityType(table.getName(), dbRoute.getRouteKey());
        entityTypeCache.put(table.getName(), dt);

        // The caller must close or call onQueried on the release, and add the join filter to the
        // query.
        return new Pair<>(createAutoRelease(shc), joinFilter);
    }

    /**
     * onQueried releases the sharding hint this call set; close does the same for the callers
     * that never call onQueried (aggregate, count with top), so the hint does not outlive the query.
     */
    private static AutoRelease createAutoRelease(ShardingHintContext shc) {
        return new AutoRelease() {
            @Override
            public void close() {
                onQueried();
            }

            @Override
            public void onQueried() {
                // shc is null when a hint was already active or none could be derived, so a hint
                // set by outer code is never closed here.
                if (shc != null) {
                    shc.close();
                }
            }
        };
    }

    private static ShardingHintContext tryHint(QFilter filter, Set<Object> noNullValueSet) {
        // A hint is derived only when the thread has none yet, and only from the first parsed
        // property field.
        ShardingHintContext shc = ShardingHintContext.get();

        if (shc == null && !filter.__getParsedPropertyFields().isEmpty()) {
            PropertyField pf = filter.__getParsedPropertyFields().get(0);
            // fid
            if (pf.getEntityType().getPrimaryKey() == pf.getPeropertyType()) {
                shc = ShardingHinter.tryHint(pf.getEntityType(), noNullValueSet.toArray());
                if (shc != null) {
                    shc.set();
                    return shc;
                }
            }
        }
        return null;
    }

    private static boolean __canTransToJoin(QFilter filter, QFilter rootFilter) {

        if (filter.getCP() != null) {
            // Spaces are removed before comparing, so "not in", "NOT  IN" and "notin" are all
            // rejected.
            String cp = filter.getCP().replaceAll(" ", "").toLowerCase(Locale.ENGLISH);
            if ("notin".equals(cp)) {
                return false;
            }
        }

        // The evaluator returns false only for this filter, so the join is allowed only when the
        // root filter then evaluates to false, meaning this condition alone can exclude a row.
        QFilterEvaluator evalor = f -> f != filter;

        return !rootFilter.eval(evalor);
    }

    /**
     * Accepts an array, including primitive arrays read through reflection, a Collection, or any
     * other Iterable; nulls are removed and equal values merged, so {1, null, 1, 2} becomes {1,
     * 2}; Integer 1 and Long 1 stay separate.
     */
    private static Set<Object> __asNoNullValueSet(Object values) {
        Set<Object> noNullValueSet = new HashSet<>();
        if (values.getClass().isArray()) {
            int size = Array.getLength(values);
            for (int i = 0; i < size; i++) {
                noNullValueSet.add(Array.get(values, i));
            }
        } else if (values instanceof Collection) {
            noNullValueSet.addAll((Collection<?>)values);
        } else {
            for (Object value : (Iterable<?>)values) {
                noNullValueSet.add(value);
            }
        }
        noNullValueSet.remove(null);
        return noNullValueSet;
    }

    private static TemptableFacade __createTempTableFacade(QFilter filter, Set<Object> noNullValueSet, QContext ctx) {
        TemptableFacade table;

        // The type of one element from the set picks the table; callers only reach here after the
        // size check, so the set is not empty.
        if (Number.class.isAssignableFrom(noNullValueSet.iterator().next().getClass())) {
            table = TemptableFacades.create(TemptableType.PK_LONG);

        } else {
            PropertyField pf = filter.__getParsedProperty(ctx);
            // For an expression property, the expression's first property field decides the column
            // kind.
            if (pf.isExpress()) {
                final List<PropertyField> fields = new ArrayList<>(pf.getPropertySegExpress().getPropertyFields());
                pf = fields.get(0);
            }

            // Primary-key or complex-property columns use the string-key table; other string
            // columns use the big-string table.
            if (pf.getPeropertyType() == pf.getEntityType().getPrimaryKey() || pf.getPeropertyType() instanceof IComplexProperty) {
                // 主键或复杂属性使用字符串主键临时表
                table = TemptableFacades.create(TemptableType.PK_STRING);

            } else {
                // 按字符串值的最大长度创建临时表
                int maxStringLength = 0;
                for (Object o : noNullValueSet) {
                    if (o instanceof String) {
                        maxStringLength = Math.max(((String)o).length(), maxStringLength);
                    }
                }
                // The hint sizes the table to the longest String value, so "ab" and "abcde" give
                // 5; try-with-resources ends the hint right after creation.
                try (PKTempTableHint ignored = PKTempTableHints.newHint(maxStringLength)) {
                    table = TemptableFacades.create(TemptableType.BIG_STRING);
                }
            }
        }

        table.insert(noNullValueSet);
        // The filled table is registered with the current temptable context.
        TemptableFacadeContexts.get().add(table);
        return table;
    }

    /**
     * Describes the temp table as an entity with one key property, id, stored in column fid, which
     * the join SQL refers to.
     */
    private static DynamicObjectType __createDataEntityType(String name, String dbRouteKey) {
        DynamicObjectType dt = new DynamicObjectType();
        dt.setName(name);
        dt.setAlias(name);
        dt.setDBRouteKey(dbRouteKey);
        DynamicSimpleProperty pid = new DynamicSimpleProperty();
        pid.setAlias("fid");
        pid.setName("id");
        pid.setPrimaryKey(true);
        dt.getProperties().add(pid);
        return dt;
    }

    /**
     * 使用临时表以 IN (SELECT FID FROM 临时表) 子查询方式优化IN查询
     * 
     * @param filter QFilter
     * @param dbRoute DBRoute
     * @see #optWithTemplateTableAsJoin(QFilter, QFilter, DBRoute, Map, DBType, String, QContext)
     */
    public static AutoRelease optWithTemplateTableAsSubQuery(QFilter filter, DBRoute dbRoute, QContext ctx) {
        Set<Object> noNullValueSet = __asNoNullValueSet(filter.getValue());

        // Unlike the join variant, a null context is allowed here.
        if (noNullValueSet.size() < ORMUtil.toTempTableSize(ctx == null ? null : ctx.getORMHint())) {
            filter.__setValue(noNullValueSet);
            return null;
        }

        // 请勿在只读模式下建表
        if (!ThreadReadWriteContext.isAllowUseTempTable()) {
            return null;
        }

        // 使用临时表存放数据，需要强制设置为写模式
        ThreadReadWriteContext.forceSetWriteMode();

        // 针对分库分表 使用分表算法直接计算出执行SQL将走的分库
        final ShardingHintContext shc = tryHint(filter, noNullValueSet);

        TemptableFacade table = __createTempTableFacade(filter, noNullValueSet, ctx);

        // No values are bound: the original column is matched against the temp table's fid column.
        String inSQL = " IN (SELECT FID FROM " + table.getName() + ")";

        // 移除原参数，改为临时表子查询
        __alterInQFilter(filter, inSQL, true, false);

        // The release only closes the sharding hint.
        return createAutoRelease(shc);
    }

    /**
     * 生成与临时表联结的inner join SQL
     * @param filter QFilter
     * @param ctx QContext
     * @param table 临时表
     * @param sqlObjectName 主表
     * @return InnerSQL
     */
    private static String getInnerSql(QFilter filter, QContext ctx, TemptableFacade table, String sqlObjectName) {
        // Works out which table alias owns the filtered column, then joins the temp table's fid to
        // that column.
        PropertyField propertyField = filter.__getParsedProperty(ctx);
        String propertyEntityAlias;
        String joinField = propertyField.getField();
        // Without an entity alias the root name is the text before the first dot, so "a.b" gives
        // "a", and "a" stays "a".
        if (StringUtils.isEmpty(propertyField.getEntityAlias())) {
            String fullObjectName = propertyField.getFullObjectName();
            int index = fullObjectName.indexOf(".");
            String rootName = fullObjectName;
            if (index != -1) {
                rootName = fullObjectName.substring(0, index);
            }
            IDataEntityProperty propertyType =
                QueryUtils.getPropertyType(propertyField, filter, ctx, rootName, fullObjectName);
            // Multi-language properties use the "_L" table alias unless single-language mode is on
            // and the field is a GL field; otherwise a table group gives the "_group" alias.
            if (propertyType != null && ORMConfiguration.isMultiLangPropertyType(propertyType)
                && (!ORMConfiguration.useSingleLang() || !propertyField.isGLField())) {
                // 多语言字段使用多语言表的别名
                propertyEntityAlias = ctx.getSimpleEntityAlias(fullObjectName + "_L");
            } else {
                String tableGroup = propertyType == null ? "" : propertyType.getTableGroup();
                if (tableGroup != null && tableGroup.length() > 0) {
                    propertyEntityAlias = ctx.getSimpleEntityAlias(fullObjectName + "_" + tableGroup);
                } else {
                    propertyEntityAlias = ctx.getSimpleEntityAlias(fullObjectName);
                }
            }
        } else {
            String fullObjectName = propertyField.getEntityAlias();
            // With new aliasing, a primary key reached through a reference is joined on the
            // referencing column instead. For fullName "a.b.id", sqlObjectName "x" and main entity
            // "a": "a.b" differs from "x", so joinFieldName is "b" and the owner is "a"; joinField
            // becomes property b's alias in entity a, with "_" plus its table group appended when
            // there is one.
            if (ORMConfig.ALIAS_NEW.getBoolean()) {
                IDataEntityProperty peropertyType = propertyField.getPeropertyType();
                if (peropertyType != null && !ORMConfiguration.isEntryEntityType(peropertyType.getParent()) && peropertyType instanceof DynamicSimpleProperty) {
                    DynamicSimpleProperty simpleProperty = (DynamicSimpleProperty)peropertyType;
                    if (simpleProperty.isPrimaryKey()) {
                        String fullName = propertyField.getFullName();
                        int index = fullName.lastIndexOf(".");
                        if (index != -1) {
                            fullName = fullName.substring(0, index);
                            if (!fullName.equalsIgnoreCase(sqlObjectName)) {
                                index = fullName.lastIndexOf(".");
                                if (index != -1) {
                                    String joinFieldName = fullName.substring(1 + index);
                                    fullName = fullName.substring(0, index);
                                    String rootName = ctx.getMainEntityItem().getFullObjectName();
                                    // The owner path is made absolute against the main entity's
                                    // full name unless it already is that name or starts with it.
                                    if (fullName.equals(rootName)) {
                                        fullObjectName = fullName;
                                    } else if (!fullName.startsWith(rootName + ".")) {
                                        fullObjectName = rootName + "." + fullName;
                                    } else {
                                        fullObjectName = fullName;
                                    }
                                    EntityItem entityItem = ctx.getEntityItem(fullObjectName);
                                    joinField = entityItem.getPropertyItem(joinFieldName).getPropertyType().getAlias();
                                    String group = entityItem.getPropertyItem(joinFieldName).getPropertyType().getTableGroup();
                                    if (Strings.isNotEmpty(group)) {
                                        fullObjectName = fullObjectName + "_" + group;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            propertyEntityAlias = ctx.getSimpleEntityAlias(fullObjectName);
        }
        String simpleEntityAlias = ctx.getSimpleEntityAlias(table.getName());
        String innerJoinSQL;
        // An expression is rendered in full and compared to the temp table's fid; otherwise
        // alias.column is used, for example "inner join T t1 on a0.fcol=t1.fid".
        if (propertyField.isExpress()) {
            String sql = filter.getPropertyAlias(ctx, filter.__getParsedProperty(ctx));
            innerJoinSQL = "inner join " + table.getName() + " " + simpleEntityAlias + " on " + sql + "=" + simpleEntityAlias + ".fid";
        } else {
            innerJoinSQL = "inner join " + table.getName() + " " + simpleEntityAlias + " on " + propertyEntityAlias + "." + joinField + "=" + simpleEntityAlias + ".fid";
        }
        return innerJoinSQL;
    }

}
