package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.multi.GroupByInfo;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.JoinTableTypeEnum;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.PropertySegExpress;
import kd.bos.orm.query.multi.QueryUtils;

/**
 * The resolution context of one query rooted at an object path (the whole query's "allCtx" at
 * the root entity, or one SingleQuery's context at the object it reads). It resolves property
 * paths of the root entity into EntityItems and columns, collects the JOINs they need and renders
 * select, order-by and group-by SQL.
 * <p>
 * Paths are lower-case and start with the root entity's name. The tables of a query are named by
 * object paths: an object's own table by its full object name, an extension table by
 * {@code <full object name>_<group>} and the locale table by {@code <full object name>_l}; the
 * short SQL alias of each path comes from {@link #getSimpleEntityAlias}, through the alias map that
 * all contexts of a query share.
 */
public class QContext {

    private final String fullObjName;
    private final String rootObjName;
    private final PropertyField[] userSelectFields;
    private final Map<String, IDataEntityType> entityTypeCache;
    private final ORMHint ormHint;
    private final Distinctable distinctable;
    private final Map<String, String> simpleEntityAliasMap;
    private final QContext parentAllCtx;
    private final EntityItem mainEntityItem;

    private final Map<String, EntityItem> entityItems = new HashMap<>();
    /** Extension and locale JOINs by table alias path, listed only once used. */
    private final Map<String, JoinTableInfo> tableJoins = new HashMap<>();
    private final List<JoinTableInfo> joinTableList = new ArrayList<>();
    private final Set<String> gLanTransLanFullObjectNameSet;
    private Map<String, String> replaceEntityAliasMap;

    /** The query's join filters (set by the query builder on the whole query's context). */
    private List<QFilter> joinFilters = new ArrayList<>();
    private boolean allAndQFilter;
    private boolean hasOrderField;
    /** The query's top, start and limit (set by the query builder). */
    private int[] paging = {-1, 0, -1};

    /**
     * Gives the root its alias first and resolves the select fields at once, so the JOINs they
     * need are listed from the start.
     *
     * @param fullObjName the object path the context is rooted at, e.g. {@code bill} or
     *            {@code bill.customer}
     * @param silenceHandleAllFilterAndOrderAndGroupBy kept for the callers' signature; filters,
     *            order-by and group-by are resolved when they are rendered
     * @param simpleEntityAliasMap object path to short alias, shared by all contexts of a query
     * @param parentAllCtx the whole query's context, which resolves the objects outside this one;
     *            null for the whole query's context itself
     */
    public QContext(IDataEntityType entityType, String fullObjName, PropertyField[] selectFields,
                    Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, Distinctable distinctable,
                    boolean silenceHandleAllFilterAndOrderAndGroupBy, Map<String, String> simpleEntityAliasMap,
                    QContext parentAllCtx) {
        this.fullObjName = fullObjName.toLowerCase(Locale.ENGLISH);
        int dot = this.fullObjName.indexOf('.');
        this.rootObjName = dot == -1 ? this.fullObjName : this.fullObjName.substring(0, dot);
        this.userSelectFields = selectFields == null ? new PropertyField[0] : selectFields;
        this.entityTypeCache = entityTypeCache;
        this.ormHint = ormHint;
        this.distinctable = distinctable;
        this.simpleEntityAliasMap = simpleEntityAliasMap;
        this.parentAllCtx = parentAllCtx;
        this.gLanTransLanFullObjectNameSet = parentAllCtx == null ? new HashSet<>()
                : parentAllCtx.getgLanTransLanFullObjectNameSet();
        this.mainEntityItem = new EntityItem(this.fullObjName, entityType, null);
        entityItems.put(this.fullObjName, mainEntityItem);
        getSimpleEntityAlias(this.fullObjName);
        for (PropertyField pf : userSelectFields) {
            resolveSelect(pf);
        }
    }

    public Map<String, IDataEntityType> getEntityTypeCache() {
        return entityTypeCache;
    }

    public ORMHint getORMHint() {
        return ormHint;
    }

    public Distinctable getDistinctable() {
        return distinctable;
    }

    public Map<String, String> getSimpleEntityAliasMap() {
        return simpleEntityAliasMap;
    }

    public PropertyField[] getUserSelectFields() {
        return userSelectFields;
    }

    public EntityItem getMainEntityItem() {
        return mainEntityItem;
    }

    /** The JOINs the resolved paths need, parents first; callers may sort the list in place. */
    public List<JoinTableInfo> getJoinTableList() {
        return joinTableList;
    }

    /** Objects whose multi-language filters were rewritten to key lists (shared with the whole query). */
    public Set<String> getgLanTransLanFullObjectNameSet() {
        return gLanTransLanFullObjectNameSet;
    }

    public Map<String, String> getReplaceEntityAliasMap() {
        return replaceEntityAliasMap;
    }

    /**
     * While set, getSimpleEntityAlias gives a mapped table path the alias of its replacement
     * (e.g. a main table read from its locale or extension table); null clears it.
     */
    public void setReplaceEntityAliasMap(Map<String, String> replaceEntityAliasMap) {
        this.replaceEntityAliasMap = replaceEntityAliasMap;
    }

    public void setJoinFilters(List<QFilter> joinFilters) {
        this.joinFilters = joinFilters;
    }

    /** True when every filter of the query is joined by AND (set by the query builder). */
    public boolean isAllAndQFilter() {
        return allAndQFilter;
    }

    public void setAllAndQFilter(boolean allAndQFilter) {
        this.allAndQFilter = allAndQFilter;
    }

    /** True when the query has order-by fields (set by the query builder). */
    public boolean isHasOrderField() {
        return hasOrderField;
    }

    public void setHasOrderField(boolean hasOrderField) {
        this.hasOrderField = hasOrderField;
    }

    /** Whether a cross-object aggregate is computed in SQL: never, no query builder asks for it. */
    public boolean isCrossAggregateIntoSql() {
        return false;
    }

    /** The query's top, start and limit, for rows paged in memory. */
    public int[] getPaging() {
        return paging;
    }

    public void setPaging(int top, int start, int limit) {
        this.paging = new int[] {top, start, limit};
    }

    /** True when the item's JOIN is an INNER JOIN. */
    public boolean isInnerJoinEntityItem(EntityItem ei) {
        return ei != null && ei.join != null && ei.join.getJoin() == ORMHint.JoinHint.INNER;
    }

    /**
     * The short SQL alias ({@code A}, {@code B}, ... then {@code T26}, ...) of a table path, given
     * on first use and shared through the alias map. Case does not matter.
     */
    public String getSimpleEntityAlias(String fullPath) {
        if (fullPath == null) {
            return null;
        }
        String key = fullPath.toLowerCase(Locale.ENGLISH);
        if (replaceEntityAliasMap != null) {
            for (Map.Entry<String, String> e : replaceEntityAliasMap.entrySet()) {
                if (e.getKey().equalsIgnoreCase(key)) {
                    key = e.getValue().toLowerCase(Locale.ENGLISH);
                    break;
                }
            }
        }
        return aliasOf(key);
    }

    private String aliasOf(String key) {
        synchronized (simpleEntityAliasMap) {
            String alias = simpleEntityAliasMap.get(key);
            if (alias == null) {
                int n = simpleEntityAliasMap.size();
                alias = n < 26 ? String.valueOf((char) ('A' + n)) : "T" + n;
                simpleEntityAliasMap.put(key, alias);
            }
            return alias;
        }
    }

    /** The object paths of the select fields (of an expression, of the fields in it). */
    public Set<String> getCurrentSelectObjectSet() {
        Set<String> set = new HashSet<>();
        for (PropertyField pf : userSelectFields) {
            if (pf.isExpress()) {
                for (PropertyField f : pf.getPropertySegExpress().getPropertyFields()) {
                    set.add(f.getFullObjectName());
                }
            } else {
                set.add(pf.getFullObjectName());
            }
        }
        return set;
    }

    /**
     * The select list: each field as {@code alias.column "ALIAS"}, separated by commas; an empty
     * list selects the key of the root object.
     */
    public String getSelects(String fullObjName, boolean hasDistinct, PropertyField[] selectFields) {
        StringBuilder sb = new StringBuilder(256);
        for (PropertyField pf : selectFields) {
            resolveSelect(pf);
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(pf.toSelectField(true, this));
        }
        if (sb.length() == 0) {
            EntityItem ei = getEntityItem(fullObjName);
            sb.append(getSimpleEntityAlias(ei.getFullObjectName())).append('.')
                    .append(ei.entityType.getPrimaryKey().getAlias());
        }
        return sb.toString();
    }

    /** One ORDER BY item, e.g. {@code A.fbillno DESC}; NoSuchPropertyException if not resolvable here. */
    public String getOrderBy(OrderByInfo orderBy) {
        return toSql(orderBy.getPropertySegExpress()) + (orderBy.isDesc() ? " DESC" : " ASC");
    }

    /** One GROUP BY item; NoSuchPropertyException if not resolvable here. */
    public String getGroupBy(GroupByInfo groupBy) {
        return toSql(groupBy.getPropertySegExpress());
    }

    private String toSql(PropertySegExpress pse) {
        for (PropertyField pf : new ArrayList<>(pse.getPropertyFields())) {
            resolveSelect(pf);
        }
        return pse.toString(rootObjName, this);
    }

    private void resolveSelect(PropertyField pf) {
        if (putPerformJoinField(pf) == null) {
            pf.setField(PropertyField.as_null_field);
        }
    }

    /**
     * Resolves a field against this context and lists the JOINs its path needs. A path without
     * the root entity's name gets it. The field itself is filled and returned: its full object
     * name, column, table alias path (the locale table's for a multi-language text, the extension
     * table's for a table group), property, entity type and property item; the fields of an
     * expression are resolved one by one. A reference names its key column in the owner; an entry
     * or multi-select base data names the key of its rows.
     *
     * @return the field, or null for a missing property when the hint selects NULL for it
     * @throws NoSuchPropertyException for an unknown property, or a path outside this context
     */
    public PropertyField putPerformJoinField(PropertyField pf) {
        if (pf == null) {
            return null;
        }
        String path = QueryUtils.fullPath(rootObjName, pf.getFullObjectName());
        if (pf.isExpress()) {
            pf.setFullObjectName(path);
            for (PropertyField f : new ArrayList<>(pf.getPropertySegExpress().getPropertyFields())) {
                resolveSelect(f);
            }
            return pf;
        }
        if (!path.equals(fullObjName) && !path.startsWith(fullObjName + ".")) {
            throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "QContext_0",
                    "The property {0} is not in the query of {1}.", pf.getFullName(), fullObjName));
        }
        EntityItem item = getEntityItem(path);
        if (item == null) {
            return missing(path, pf.getName());
        }
        IDataEntityProperty p = EntityItem.findProperty(item.entityType, pf.getName());
        if (p instanceof ICollectionProperty) {
            item = getEntityItem(path + '.' + pf.getName());
            p = item == null ? null : item.entityType.getPrimaryKey();
        }
        if (p == null || p.getAlias() == null || p.getAlias().trim().isEmpty()) {
            return missing(item == null ? path : item.entityType.getName(), pf.getName());
        }
        IDataEntityProperty column = p;
        String tableAlias = null;
        if (p instanceof ILocaleProperty && !((ILocaleProperty) p).useGlangText()) {
            IDataEntityType langType = langType(item.entityType);
            IDataEntityProperty lp = langType == null ? null : EntityItem.findProperty(langType, p.getName());
            if (lp != null && lp.getAlias() != null && !lp.getAlias().isEmpty()) {
                column = lp;
                tableAlias = langTable(item, langType);
            }
        }
        if (tableAlias == null) {
            tableAlias = tableOf(item, p);
        }
        perform(item);
        performTable(tableAlias);
        pf.setFullObjectName(path);
        pf.setField(column.getAlias());
        pf.setEntityAlias(tableAlias);
        pf.setPeropertyType(column);
        pf.setEntityType(item.entityType);
        pf.setMultiLangProperty(column != p);
        pf.setPropertyItem(item.getPropertyItem(p.getName()));
        if (pf.getPropertySegExpress() == null) {
            PropertySegExpress pse = new PropertySegExpress().appendProperty(pf.getParentFullName());
            pse.putFieldMap(pf.getFullName(), pf);
            pf.setPropertySegExpress(pse);
        }
        return pf;
    }

    private PropertyField missing(String entity, String property) {
        if (ormHint.isSelectNullIfNotExistsProperty()) {
            return null;
        }
        throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "EntityItem_0",
                "Entity {0}'s property {1} is not exists;Or the property's db field is not configured.",
                entity, property));
    }

    /**
     * The item of an object path (lower-cased), created on first use: a path under this
     * context's root walks its properties (an entry or multi-select base data leads to its rows,
     * a reference to the referenced base data); another path is left to the whole query's
     * context, which also takes a lone name, or the start of a path, as an entity of its own
     * (e.g. a base data named by a filter). Null when the path names no object. Lookup alone
     * lists no JOIN.
     */
    public EntityItem getEntityItem(String fullObjectName) {
        if (fullObjectName == null) {
            return null;
        }
        String path = fullObjectName.toLowerCase(Locale.ENGLISH);
        EntityItem item = entityItems.get(path);
        if (item != null) {
            return item;
        }
        if (path.startsWith(fullObjName + ".") || (parentAllCtx == null && path.indexOf('.') > 0)) {
            int dot = path.lastIndexOf('.');
            EntityItem parent = getEntityItem(path.substring(0, dot));
            item = parent == null ? null : createChild(parent, path.substring(dot + 1));
        } else if (parentAllCtx != null) {
            return parentAllCtx.getEntityItem(path);
        } else if (path.indexOf('.') == -1) {
            try {
                item = new EntityItem(path, ORMConfiguration.innerGetDataEntityType(fullObjectName, entityTypeCache), null);
            } catch (EntityNotExistsException e) {
                return null;
            }
        }
        if (item != null) {
            entityItems.put(path, item);
        }
        return item;
    }

    private EntityItem createChild(EntityItem parent, String name) {
        IDataEntityProperty p = EntityItem.findProperty(parent.entityType, name);
        String path = parent.getFullObjectName() + '.' + name;
        EntityItem item;
        if (p instanceof ICollectionProperty) {
            // child rows carry the parent's key in a column named like the parent's key column
            IDataEntityType rowType = ((ICollectionProperty) p).getItemType();
            ISimpleProperty pk = parent.entityType.getPrimaryKey();
            item = new EntityItem(path, rowType, new EntityItemJoinProperty(parent, p, pk, pk));
            item.join = newJoin(item, ORMConfiguration.isMulBasedata(rowType) ? JoinTableTypeEnum.mul_basedata
                    : JoinTableTypeEnum.entry, rowType.getAlias(), path, pk.getAlias(), parent.getFullObjectName(), pk.getAlias());
        } else if (p instanceof IComplexProperty) {
            IDataEntityType refType = ORMConfiguration.innerGetBaseDataEntityType((IComplexProperty) p, entityTypeCache);
            if (refType == null) {
                return null;
            }
            item = baseDataItem(path, parent, p, refType);
        } else if (p == null && parent.getFullObjectName().equals(rootObjName)) {
            return joinedEntity(parent, name);
        } else {
            return null;
        }
        return item;
    }

    /**
     * An entity named by one of the query's join filters, under the root: joined on the column of
     * the filter's property to the entity's key. Null when no join filter names it.
     */
    private EntityItem joinedEntity(EntityItem root, String name) {
        for (QFilter f : (parentAllCtx == null ? this : parentAllCtx).joinFilters) {
            if (!f.isJoinFilter() || !name.equals(f.getJoinEntityPath())) {
                continue;
            }
            String property = f.getProperty();
            int dot = property.lastIndexOf('.');
            EntityItem owner = dot == -1 ? root : getEntityItem(QueryUtils.fullPath(rootObjName, property.substring(0, dot)));
            IDataEntityProperty p = owner == null ? null : EntityItem.findProperty(owner.entityType, property.substring(dot + 1));
            if (p == null) {
                return null;
            }
            return baseDataItem(root.getFullObjectName() + '.' + name, owner, p,
                    ORMConfiguration.innerGetDataEntityType(name, entityTypeCache));
        }
        return null;
    }

    /** Base data reached from the owner's property p: joined on p's column to the base data's key. */
    private EntityItem baseDataItem(String path, EntityItem owner, IDataEntityProperty p, IDataEntityType refType) {
        ISimpleProperty pk = refType.getPrimaryKey();
        EntityItem item = new EntityItem(path, refType, new EntityItemJoinProperty(owner, p, p, pk));
        item.join = newJoin(item, JoinTableTypeEnum.basedata, refType.getAlias(), path, pk.getAlias(),
                tableOf(owner, p), p.getAlias());
        return item;
    }

    /** The table alias path holding a property's column: the owner's, or its extension table's. */
    private String tableOf(EntityItem owner, IDataEntityProperty p) {
        String group = p.getTableGroup();
        if (group == null || group.trim().isEmpty()) {
            return owner.getFullObjectName();
        }
        String alias = owner.getFullObjectName() + '_' + group.toLowerCase(Locale.ENGLISH);
        if (!tableJoins.containsKey(alias)) {
            String pk = owner.entityType.getPrimaryKey().getAlias();
            tableJoins.put(alias, newJoin(owner, JoinTableTypeEnum.extend, owner.entityType.getAlias() + '_' + group,
                    alias, pk, owner.getFullObjectName(), pk));
        }
        return alias;
    }

    private static IDataEntityType langType(IDataEntityType type) {
        IDataEntityProperty p = type.getProperties().get(DynamicLocaleProperty.NAME);
        return p instanceof ICollectionProperty ? ((ICollectionProperty) p).getItemType() : null;
    }

    /** The locale table alias path of an owner: rows of the owner's key in the query's language. */
    private String langTable(EntityItem owner, IDataEntityType langType) {
        String alias = owner.getFullObjectName() + "_l";
        if (!tableJoins.containsKey(alias)) {
            String pk = owner.entityType.getPrimaryKey().getAlias();
            JoinTableInfo join = newJoin(owner, JoinTableTypeEnum.multi_lang, langType.getAlias(), alias, pk,
                    owner.getFullObjectName(), pk);
            IDataEntityProperty locale = EntityItem.findProperty(langType, "localeid");
            join.setAndExpress(aliasOf(alias) + '.' + (locale == null ? "FLocaleId" : locale.getAlias())
                    + "='" + ormHint.getLang() + '\'');
            tableJoins.put(alias, join);
        }
        return alias;
    }

    /**
     * {@code JOIN table tableAlias ON tableAlias.field=joinTableAlias.joinField}; INNER when the
     * hint asks for it or the inner-join option covers the table, else LEFT.
     */
    private JoinTableInfo newJoin(EntityItem item, JoinTableTypeEnum type, String table, String tableAlias,
                                  String field, String joinTableAlias, String joinField) {
        JoinTableInfo join = new JoinTableInfo(item, type);
        join.setTable(table);
        join.setTableAlias(tableAlias);
        join.setField(field);
        join.setJoinTableAlias(joinTableAlias);
        join.setJoinField(joinField);
        boolean inner = ORMUtil.useInnerJoin(ormHint) && ORMHint.isInnerJoinConfigured(table);
        join.setJoin(ormHint.joinHint(tableAlias, inner ? ORMHint.JoinHint.INNER : ORMHint.JoinHint.LEFT));
        return join;
    }

    /** Lists the JOINs of an item and of its ancestors, parents first. */
    private void perform(EntityItem item) {
        if (item == null || item.join == null || joinTableList.contains(item.join)) {
            return;
        }
        perform(item.getParentEntityItem());
        performTable(item.join.getJoinTableAlias());
        joinTableList.add(item.join);
    }

    private void performTable(String tableAlias) {
        JoinTableInfo join = tableJoins.get(tableAlias);
        if (join != null && !joinTableList.contains(join)) {
            joinTableList.add(join);
        }
    }
}
