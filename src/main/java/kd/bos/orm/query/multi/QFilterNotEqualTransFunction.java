/*
 * Rewrites negative filter conditions (!=, <>, not in, is not null, not like) whose property
 * reaches an object in another database into conditions the main query can run alone. apply
 * decides from the tenant switch or the ORM hint whether the operator is transformed, then runs
 * transfer on the filter and on each nested filter. transfer may first shorten a primary-key
 * property to its referencing property. When the condition still spans databases, query turns it
 * positive and resolves it through per-object id queries in queryRecursionBySingleQuery. The
 * original filter is then rewritten in place as "not in ids" or "1 = 1", with maskCurrent called
 * before each rewrite.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NotLikeHint;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.util.CosmicDataTypeEnum;
import kd.bos.orm.util.ORMTuple;

/**
 * 将跨库的否定条件(!=、not in、is not null、not like)转换为：<br>
 * 先按肯定条件单表查询出ids，再对原过滤属性使用not in
 */
public class QFilterNotEqualTransFunction implements Function<QFilter, QFilter> {
    /**
     * Root entity name; full object names are built as rootObjName + "." + path, and a path equal
     * to it means the root itself.
     */
    private String rootObjName;
    /**
     * Query context supplying entity items by full object name, the ORM hint and the entity type
     * cache.
     */
    private QContext ctx;

    private static final Log logger = LogFactory.getLog(QFilterNotEqualTransFunction.class);

    public QFilterNotEqualTransFunction(String rootObjName, QContext ctx) {
        this.rootObjName = rootObjName;
        this.ctx = ctx;
    }

    @Override
    public QFilter apply(QFilter filter) {
        String cp = filter.getCP();
        ORMHint ormHint = ctx.getORMHint();
        String tenantId = RequestContext.get().getTenantId();
        // Each negative operator is transformed only if its tenant switch or its hint flag is on;
        // operators matched by none of these branches fall through to transfer without a switch
        // check.
        if ("!=".equalsIgnoreCase(cp) || "<>".equalsIgnoreCase(cp)) {
            if (!ORMConfig.NOTEQUAL_ENABLE.getBoolean(tenantId) && !ormHint.isNotEqualTransEnable()) {
                return filter;
            }
        } else if ("not in".equalsIgnoreCase(cp)) {
            if (!ORMConfig.NOTIN_ENABLE.getBoolean(tenantId) && !ormHint.isNotInTransEnable()) {
                return filter;
            }
        } else if ("is not null".equalsIgnoreCase(cp)) {
            if (!ORMConfig.NOTNULL_ENABLE.getBoolean(tenantId) && !ormHint.isNotNullTransEnable()) {
                return filter;
            }
        } else if ("not like".equalsIgnoreCase(cp) && !ORMConfig.NOTLIKE_ENABLE.getBoolean(tenantId) && !ormHint.isNotLikeTransEnable()) {
            return filter;
        }
        transfer(filter);
        // Nested filters are transferred under the outer filter's switch check; their own
        // operators are not tested against the switches here.
        List<QFilter.QFilterNest> nests = filter.getNests(true);
        if (nests != null && !nests.isEmpty()) {
            for (QFilter.QFilterNest nest : nests) {
                transfer(nest.getFilter());
            }
        }
        return filter;
    }

    private void transfer(QFilter filter) {
        if (filter == null) {
            return;
        }
        // Runs before the cross-database check, so that check and the later query see the
        // shortened property.
        handlePrimaryKey(filter);
        // Both start empty and are handed to isCpExpectedAndCrossDB; configs then goes to query,
        // where the recursion reads it to test whether objects still span databases.
        Map<String, Set<DBConfig>> configs = new HashMap<>();
        Set<String> allFullOjbectNames = new HashSet<>();
        if (ORMUtil.isCpExpectedAndCrossDB(filter, configs, allFullOjbectNames, ctx, rootObjName)) {
            query(filter, configs);
        }
    }

    /**
     * When the switch is on, a non-join negative filter on the primary key of a referenced object
     * is rewritten to compare the object path itself instead of its key field.
     */
    private void handlePrimaryKey(QFilter filter) {
        if (!ORMConfig.NOTEQUAL_OPT_PRIMARYKEY.getBoolean()) {
            return;
        }
        if (filter.isJoinFilter() || filter.isJoinSQLFilter()) {
            return;
        }
        String filterCp = filter.getCP();
        if (!"not in".equalsIgnoreCase(filterCp) && !"<>".equalsIgnoreCase(filterCp) && !"!=".equalsIgnoreCase(filterCp)
                && !"not like".equalsIgnoreCase(filterCp) && !"is not null".equalsIgnoreCase(filterCp)) {
            return;
        }
        PropertyField propertyField;
        try {
            // The first parsed field of the property expression is used; if parsing throws, the
            // context's parsed property is used instead.
            propertyField = SelectFields.parseFrom(filter.getProperty()).createPropertyFields(rootObjName).get(0);
        } catch (Exception e) {
            logger.error("getFilterProperty error", e);
            propertyField = filter.__getParsedProperty(ctx);
        }
        String filterProperty = ORMUtil.getFullObjectName(rootObjName, propertyField);
        // If the full name resolves to the root itself, the raw property string is examined
        // instead.
        if (rootObjName.equals(filterProperty)) {
            filterProperty = filter.getProperty();
        }
        int dotIndex = filterProperty.lastIndexOf(".");
        // A property without a dot, or one whose object part is the root, belongs to the root and
        // is left unchanged.
        if (dotIndex == -1) {
            return;
        }
        String fullObject = filterProperty.substring(0, dotIndex);
        if (fullObject.equalsIgnoreCase(rootObjName)) {
            return;
        }
        // The root prefix is added when missing so ctx.getEntityItem receives a full object name.
        String prefix = rootObjName + ".";
        String newFullObjectName = fullObject;
        if (!newFullObjectName.startsWith(prefix)) {
            newFullObjectName = prefix + newFullObjectName;
        }
        EntityItem entityItem = ctx.getEntityItem(newFullObjectName);
        if (entityItem == null) {
            return;
        }

        IDataEntityProperty propertyType = entityItem.getPropertyItem(filterProperty.substring(dotIndex + 1)).getPropertyType();
        if (propertyType instanceof ISimpleProperty) {
            ISimpleProperty simpleProperty = (ISimpleProperty) propertyType;
            String cp = filter.getCP();
            // Only a plain key field qualifies, not an expression; the operator test repeats the
            // one above.
            if (simpleProperty.isPrimaryKey() && propertyField != null && !propertyField.getPropertySegExpress().isExpress()
                && ("not in".equalsIgnoreCase(cp) || "<>".equalsIgnoreCase(cp) || "!=".equalsIgnoreCase(cp) || "not like".equalsIgnoreCase(cp) || "is not null".equalsIgnoreCase(cp))) {
                // The object path before the last dot replaces the property: for a filterProperty
                // of org.id, dotIndex is 3 and the property becomes org.
                filter.__setProperty(fullObject);
            }
        }
    }

    private void query(QFilter filter, Map<String, Set<DBConfig>> configs) {
        // filterBak and backupValue keep the original property and value, because filter itself is
        // overwritten before the 1 = 1 branch and the type condition read them.
        QFilter filterBak = filter.copy();
        Object backupValue = filter.getValue();

        // 将否定条件转换为对应的肯定条件
        QFilter newFilter = transCp(filter);
        // 递归执行单表查询
        ORMTuple<CosmicDataTypeEnum, String> ret = queryRecursionBySingleQuery(newFilter, configs);

        CosmicDataTypeEnum type = ret.t1;
        String newProperty = ret.t2;
        // The recursion signals that no rows matched by leaving newFilter as property "1",
        // operator != and value 1.
        boolean is1NotEquals1 = "!=".equalsIgnoreCase(newFilter.getCP()) && ORMConstants.ONE_INTEGER == newFilter.getValue() && "1".equalsIgnoreCase(newFilter.getProperty());
        // 备份原始filter的属性
        filter.maskCurrent();
        // 内层查询结果为 1 != 1 即没有数据，否定条件恒成立，直接转成 1 = 1
        if (!is1NotEquals1) {
            // newFilter的值为查询出的ids，原条件转换为 not in
            filter.__setCP("not in");
            // newFilter's value now holds the ids found, and newProperty is the path where the
            // last recursion level stopped.
            filter.__setValue(newFilter.getValue());
            filter.__setProperty(newProperty);

            // A negative condition on a referenced object's field holds only where the reference
            // is not empty, as in one SQL: a non-empty check is added (not for multiple base data).
            if (type != CosmicDataTypeEnum.MULTIPLE_BASE_DATA) {
                filter.addFirstNest(new QFilter(newProperty, "!=", QEmptyValue.value), "AND");
            }
        } else {
            // Nothing matched the positive condition, so the negative one holds for every row and
            // becomes 1 = 1. A non-empty check on the referencing property is still added.
            filter.__setCP("=");
            filter.__setValue(1);
            filter.__setProperty("1");
            String recursionProperty = "";
            // The non-empty check goes on the reference: for a multi-base-data value its join
            // property, otherwise the filter property without its last segment, e.g. org.name
            // gives org.
            if (filterBak.getValue() instanceof MultiBaseDataFilterValue) {
                MultiBaseDataFilterValue value = (MultiBaseDataFilterValue) filterBak.getValue();
                recursionProperty = value.getJoinProperty();
            } else {
                String filterProperty = ORMUtil.getFilterProperty(ctx, filterBak, rootObjName);
                int index = filterProperty.lastIndexOf(".");
                recursionProperty = filterProperty.substring(0, index);
            }
            EntityItem entityItem = ctx.getEntityItem(rootObjName + "." + recursionProperty);
            // The check is skipped when that reference is itself a multi-base-data entity.
            boolean isMulbasedata = entityItem != null && ORMConfiguration.isMulBasedata(entityItem.entityType);
            if (!isMulbasedata) {
                filter.addFirstNest(new QFilter(recursionProperty, "!=", QEmptyValue.value), "AND");
            }
        }

        // 多类别基础资料需追加基础资料类型条件
        if (backupValue instanceof MultiBaseDataFilterValue) {
            MultiBaseDataFilterValue value = (MultiBaseDataFilterValue) backupValue;
            String joinProperty = value.getJoinProperty();
            String fullObjectName = ORMUtil.getFullObjectName(rootObjName, joinProperty);
            EntityItem entityItem = ctx.getEntityItem(fullObjectName);
            String property = joinProperty;
            // Only the last segment of the join property is looked up on the entity item, e.g. a.b
            // gives b.
            int index = joinProperty.lastIndexOf(".");
            if (index != -1) {
                property = joinProperty.substring(index + 1);
            }
            setMultiTypeBaseDataType(property, entityItem, fullObjectName, filter, value);
        }
    }

    /**
     * Builds a positive copy of the filter: != and <> become =, not in becomes in, is not null
     * becomes is null, and every other operator becomes like; the original filter keeps its
     * operator.
     */
    private QFilter transCp(QFilter filter) {
        QFilter newFilter = filter.__copy(false);
        String cp = filter.getCP();
        if ("!=".equalsIgnoreCase(cp) || "<>".equalsIgnoreCase(cp)) {
            newFilter.__setCP("=");
        } else if ("not in".equalsIgnoreCase(cp)) {
            newFilter.__setCP("in");
        } else if ("is not null".equalsIgnoreCase(cp)) {
            newFilter.__setCP("is null");
        } else {
            newFilter.__setCP("like");
            // A NotLikeHint is replaced by its reverse() so the like query carries the matching
            // hint.
            if (filter.getQFilterHint() != null && filter.getQFilterHint() instanceof NotLikeHint) {
                newFilter.setQFilterHint(((NotLikeHint) filter.getQFilterHint()).reverse());
            }
        }
        return newFilter;
    }

    /**
     * 递归单对象查询 <br>
     * 1）非跨对象的属性，识别类型后直接返回; <br>
     * 2）跨库的多对象属性，递归成单表查询，并把条件改写为上一级属性 in ids <br>
     *
     * @param configs 当前整棵过滤树涉及的 dbConfig 信息，用于判断是否仍然跨库
     */
    private ORMTuple<CosmicDataTypeEnum, String> queryRecursionBySingleQuery(QFilter filter, Map<String, Set<DBConfig>> configs) {
        String filterProperty = ORMUtil.getFilterProperty(ctx, filter, rootObjName);
        int index = filterProperty.lastIndexOf(".");
        if (index == -1) {
            // 非跨对象，直接返回
            return new ORMTuple<>(CosmicDataTypeEnum.BASIC, filterProperty);
        }
        String property = filterProperty.substring(index + 1);
        // The filter now names only the last segment, because it is queried against the object
        // that owns that field.
        filter.__setProperty(property);
        String fullObjectName = null;
        String entityName;
        String recursionProperty;
        // For a multi-base-data value the base data entity is queried directly with the wrapped
        // value, and the join property becomes the next level up.
        if (filter.getValue() instanceof MultiBaseDataFilterValue) {
            MultiBaseDataFilterValue value = (MultiBaseDataFilterValue) filter.getValue();
            entityName = value.getBaseDataName();
            // filter的值，需要重新表示成 MultiBaseDataFilterValue里面的filter值
            filter.__setValue(value.getValue());
            recursionProperty = value.getJoinProperty();
            fullObjectName = entityName;
        } else {
            fullObjectName = ORMUtil.getFullObjectName(rootObjName, filterProperty);
            entityName = getEntityName(fullObjectName);
            // recursionProperty is the reference path one level up; it later becomes the property
            // of the "in ids" condition.
            recursionProperty = filterProperty.substring(0, index);
            if (ORMConfig.NOTEQUAL_SAMEDBMERGE_ENABLE.getBoolean()) {
                // 同库的多个对象合并为一次查询
                for (; ; ) {
                    int recursionDot = recursionProperty.lastIndexOf(".");
                    if (recursionDot == -1) {
                        break;
                    }
                    int objectDot = fullObjectName.lastIndexOf(".");
                    String newFullObject = fullObjectName.substring(0, objectDot);
                    EntityItem entityItem = ctx.getEntityItem(newFullObject);
                    if (ORMConfiguration.isEntryEntityType(entityItem.entityType)) {
                        // 分录排除在外
                        break;
                    }
                    Set<String> allFullOjbectNames = new HashSet<>();
                    allFullOjbectNames.add(fullObjectName);
                    allFullOjbectNames.add(newFullObject);
                    // Only the config entries of these two objects are kept, so the check ignores
                    // the rest of the filter tree.
                    Map<String, Set<DBConfig>> newConfigs = new HashMap<>(2);
                    Iterator<Map.Entry<String, Set<DBConfig>>> iterator = configs.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, Set<DBConfig>> entry = iterator.next();
                        String key = entry.getKey();
                        if (allFullOjbectNames.contains(key)) {
                            newConfigs.put(key, entry.getValue());
                        }
                    }
                    if (ORMUtil.isExistsCrossDB(ctx, newFullObject, newConfigs, allFullOjbectNames)) {
                        break;
                    }
                    // 没有跨库了才进行收缩
                    fullObjectName = newFullObject;
                    entityName = getEntityName(newFullObject);
                    int subDot = recursionProperty.lastIndexOf(".");
                    if (subDot != -1) {
                        property = recursionProperty.substring(subDot + 1) + "." + filter.getProperty();
                        recursionProperty = recursionProperty.substring(0, subDot);
                        filter.__setProperty(property);
                    }
                }
            }
        }

        MultiQuery multiQuery = createMultiQuery(entityName, fullObjectName, filter);
        // The query selects only id from the chosen object, routed to that entity's database.
        DataSet dataSet = multiQuery.query(getClass().getName());
        // 备份当前filter的信息，之后修改当前filter的属性不影响原始的filter信息
        filter.maskCurrent();
        List<Object> ids = new ArrayList<>(16);
        // All ids are read into memory; the list becomes the value of the in condition.
        while (dataSet.hasNext()) {
            ids.add(dataSet.next().get("id"));
        }
        dataSet.close();
        if (ids.isEmpty()) {
            // 没有查到任何数据，改为 1 != 1 的条件
            filter.__setProperty("1");
            filter.__setCP("!=");
            filter.__setValue(1);
            return new ORMTuple<>(CosmicDataTypeEnum.BASIC, "1");
        }
        // 确定新属性
        filter.__setProperty(recursionProperty);
        filter.__setCP("in");
        filter.__setValue(ids);
        int recursionLastDot = recursionProperty.lastIndexOf(".");
        // A reference directly on the root needs no further query.
        if (recursionLastDot == -1) {
            return new ORMTuple<>(CosmicDataTypeEnum.BASIC, recursionProperty);
        }

        // The object owning recursionProperty is looked up as root + "." + its path without the
        // last segment; if it is missing, an IllegalArgumentException is thrown.
        String newFullObjectSuffix = recursionProperty.substring(0, recursionLastDot);
        EntityItem entityItem = ctx.getEntityItem(rootObjName + "." + newFullObjectSuffix);
        if (entityItem == null) {
            throw new IllegalArgumentException(" the entity  " + newFullObjectSuffix + " not exists");
        }
        if (ORMConfiguration.isEntryEntityType(entityItem.entityType)) {
            // 分录本身不用处理
            return new ORMTuple<>(CosmicDataTypeEnum.ENTRY_OR_SUBENTRY, recursionProperty);
        }
        EntityItem mulBaseDataEntityItem = ORMUtil.getMulBaseDataEntityItem(entityItem);
        if (mulBaseDataEntityItem != null) {
            // 多选基础资料，交由调用方特殊处理
            return new ORMTuple<>(CosmicDataTypeEnum.MULTIPLE_BASE_DATA, recursionProperty);
        }
        Set<String> allFullOjbectNames = new HashSet<>();
        allFullOjbectNames.add(newFullObjectSuffix);
        allFullOjbectNames.add(rootObjName);
        // 与根对象仍然跨库时继续递归
        if (ORMUtil.isExistsCrossDB(ctx, rootObjName, configs, allFullOjbectNames)) {
            return queryRecursionBySingleQuery(filter, configs);
        }

        // UNKNOWN marks a reference whose object is no longer cross-database with the root, so the
        // main query can evaluate the in condition.
        return new ORMTuple<>(CosmicDataTypeEnum.UNKNOWN, recursionProperty);
    }

    /**
     * Resolves a full object name to its entity type name, throwing IllegalArgumentException when
     * the context has no such object.
     */
    private String getEntityName(String fullObjectName) {
        EntityItem entityItem = ctx.getEntityItem(fullObjectName);
        if (entityItem == null) {
            throw new IllegalArgumentException(" the entity  " + fullObjectName + " not exists");
        }
        return entityItem.entityType.getName();
    }

    private MultiQuery createMultiQuery(String entityName, String fullObjectName, QFilter filter) {
        IDataEntityType dt;
        // Ordinary values take the entity type from the context item and fall back to a lookup by
        // name on failure; multi-base-data values are always looked up by base data name.
        if (!(filter.getValue() instanceof MultiBaseDataFilterValue)) {
            try {
                dt = ctx.getEntityItem(fullObjectName).entityType;
            } catch (Exception e) {
                // 取不到实体类型时按实体名称重新获取
                logger.error("ger DataEntity error", e);
                dt = ORMConfiguration.innerGetDataEntityType(entityName, ctx.getEntityTypeCache());
            }
        } else {
            // value类型是MultiBaseDataFilterValue
            dt = ORMConfiguration.innerGetDataEntityType(entityName, ctx.getEntityTypeCache());
        }
        DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
        // The query is built over this single filter with id as the selected field and the
        // entity's database route.
        return MultiQuery.create(dbRoute, dt, "id", false, new QFilter[]{filter}, null, null, null, -1, 0, -1, ctx.getEntityTypeCache(), ctx.getORMHint(), new ORMOptimization(), null);
    }

    /**
     * 向filter首部添加多类别基础资料的类型条件
     */
    private void setMultiTypeBaseDataType(String property, EntityItem entityItem, String fullObjectName, QFilter filter, MultiBaseDataFilterValue value) {
        IDataEntityProperty propertyType = entityItem.getPropertyItem(property).getPropertyType();
        // A failure to resolve the type field is logged and the type condition is skipped, leaving
        // the not in or 1 = 1 rewrite in place.
        try {
            String typeName = ORMUtil.getFullTypeName(propertyType, fullObjectName, ctx);
            // Added as the first nest with AND: the type field must equal the base data name.
            filter.addFirstNest(new QFilter(typeName, "=", value.getBaseDataName()), "AND");
        } catch (Exception exception) {
            logger.error("get multitypebasedata type error", exception);
        }
    }
}
