package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.crossdb.QFilterCrossDBOrTransFunction;

/**
 * Turns a MultiQueryParameter into a MultiQuery: the select fields, filters, group by, having,
 * order by and paging of an entity split into SQL statements (SingleQuery), one for the objects
 * (entries, base data...) that share the root's database and one more for each referenced part
 * on another database, which is hash-joined to its parent's rows by the parent's foreign key.
 * <p>
 * Filters pass the filter functions first. Filters, join filters and havings are then kept in
 * maps shared by all the statements, under the path of the object they reach deepest; each
 * statement renders those of the objects it reads.
 */
public class MultiQueryBuilder {

    private static final String INNER = "INNER_";
    /** The alias prefix of the fields an order made in memory sorts by. */
    public static final String ORDER_BY = "ORDERBY_";

    private final MultiQueryParameter mp;
    private String root;
    private QContext allCtx;
    /** Objects that a filter or expression ties to an object outside their own subtree. */
    private final Set<String> pinned = new HashSet<>();
    /** Objects with filters or havings: their JOINs must be made even when nothing is selected. */
    private final Set<String> filtered = new HashSet<>();

    public MultiQueryBuilder(MultiQueryParameter mp) {
        this.mp = mp;
    }

    public MultiQuery build() {
        IDataEntityType rootType = mp.entityType;
        root = rootType.getName().toLowerCase(Locale.ENGLISH);
        String pkName = rootType.getPrimaryKey().getName();
        Map<String, IDataEntityType> cache = mp.entityTypeCache == null ? new HashMap<>() : mp.entityTypeCache;
        ORMHint hint = mp.ormHint == null ? new ORMHint() : mp.ormHint;
        ORMOptimization optimization = mp.optimization == null ? new ORMOptimization() : mp.optimization;

        String select = mp.selectFields == null || mp.selectFields.trim().isEmpty() ? pkName : mp.selectFields;
        List<PropertyField> fieldList = ORMUtil.parseQueryFieldInfo(select, root, rootType);
        PropertyField[] returnFields = fieldList.toArray(new PropertyField[0]);
        if (mp.shouldSelectPK && !selectsRootKey(fieldList, pkName)) {
            fieldList.add(new PropertyField("", pkName, pkName));
        }
        PropertyField[] selectFields = fieldList.toArray(new PropertyField[0]);

        allCtx = new QContext(rootType, root, selectFields, cache, hint, mp.distinctable, false, new HashMap<>(), null);
        allCtx.setAllAndQFilter(ORMUtil.isAllAndFilter(mp.filters));
        allCtx.setHasOrderField(mp.orderBys != null && !mp.orderBys.trim().isEmpty());

        Map<String, QFilter> allFilterMap = new HashMap<>();
        Map<String, QFilter> allJoinFilterMap = new HashMap<>();
        Map<String, QFilter> allHavingFilterMap = new HashMap<>();
        List<QFilter> joins = new ArrayList<>();
        allCtx.setJoinFilters(joins);
        List<QFilter> filters = transform(mp.filters, joins);
        if (mp.joinFilters != null) {
            Collections.addAll(joins, mp.joinFilters);
        }
        for (QFilter filter : filters) {
            put(allFilterMap, objectOf(filter), filter);
        }
        for (QFilter join : joins) {
            String path = QueryUtils.fullPath(root, join.getJoinEntityPath());
            put(allJoinFilterMap, path, join);
        }
        if (mp.havings != null) {
            for (QFilter having : mp.havings) {
                if (having != null) {
                    put(allHavingFilterMap, objectOf(having), having.copy());
                }
            }
        }
        filtered.addAll(allFilterMap.keySet());
        filtered.addAll(allHavingFilterMap.keySet());
        List<OrderByInfo> orderBys = OrderByInfo.parse(mp.orderBys, root);
        List<GroupByInfo> groupBys = GroupByInfo.parse(mp.groupBys, root);

        // Every object the query reaches, parents before children.
        Set<String> objects = new TreeSet<>(Comparator.comparingInt(String::length).thenComparing(s -> s));
        objects.add(root);
        objects.addAll(filtered);
        for (PropertyField pf : selectFields) {
            objects.add(homeOf(pf));
        }
        // Objects ordered or grouped by: their JOINs are made even when nothing of them is selected.
        Set<String> ordered = new HashSet<>();
        for (OrderByInfo o : orderBys) {
            ordered.add(tie(o.getPropertySegExpress().getPropertyFields()));
        }
        for (GroupByInfo g : groupBys) {
            ordered.add(tie(g.getPropertySegExpress().getPropertyFields()));
        }
        objects.addAll(ordered);
        for (String o : new ArrayList<>(objects)) {
            for (int dot = o.lastIndexOf('.'); dot > 0; dot = o.lastIndexOf('.', dot - 1)) {
                objects.add(o.substring(0, dot));
            }
        }

        // Split the objects by database: a referenced object on another database starts a group.
        Map<String, String> groupOf = new HashMap<>();
        Map<String, DBRoute> groups = new LinkedHashMap<>();
        groups.put(root, ReuseDBRoute.useDBRoute(rootType, mp.dbRoute));
        for (String o : objects) {
            if (o.equals(root)) {
                groupOf.put(o, root);
                continue;
            }
            String parentGroup = groupOf.get(o.substring(0, o.lastIndexOf('.')));
            EntityItem ei = allCtx.getEntityItem(o);
            DBRoute route = ei == null ? null : ReuseDBRoute.useDBRoute(ei.entityType, null);
            if (ei != null && ei.joinProperty != null && ei.joinProperty.getParentOriginProperty() instanceof IComplexProperty
                    && !pinned.contains(o) && !shareDB(groups.get(parentGroup), route, ei.entityType)) {
                groupOf.put(o, o);
                groups.put(o, route);
            } else {
                groupOf.put(o, parentGroup);
            }
        }

        Map<String, List<PropertyField>> fieldsOf = new HashMap<>();
        for (String g : groups.keySet()) {
            fieldsOf.put(g, new ArrayList<>());
        }
        for (PropertyField pf : selectFields) {
            fieldsOf.get(groupOf.get(homeOf(pf))).add(pf);
        }
        // Each part on another database is linked by the parent's foreign key and its own key.
        Map<String, String> parentFKs = new HashMap<>();
        for (String g : groups.keySet()) {
            if (!g.equals(root)) {
                EntityItem ei = allCtx.getEntityItem(g);
                String parent = g.substring(0, g.lastIndexOf('.'));
                String alias = INNER + g.substring(root.length() + 1);
                fieldsOf.get(groupOf.get(parent)).add(
                        new PropertyField(parent, ei.joinProperty.getParentOriginProperty().getName(), alias));
                fieldsOf.get(g).add(new PropertyField(g, ei.entityType.getPrimaryKey().getName(), alias));
                parentFKs.put(g, alias);
            }
        }

        // An order by fields of another database is made in memory on the joined rows: each
        // ordered property is then selected as ORDERBY_<i> (see QueryOptimizater).
        boolean orderApart = false;
        for (OrderByInfo o : orderBys) {
            orderApart |= !root.equals(groupOf.get(o.getFullObjectName()));
        }
        for (int i = 0; orderApart && i < orderBys.size(); i++) {
            PropertySegExpress pse = orderBys.get(i).getPropertySegExpress();
            if (pse.isProperty()) {
                PropertyField pf = pse.getPropertyField();
                String path = QueryUtils.fullPath(root, pf.getFullObjectName());
                fieldsOf.get(groupOf.get(path)).add(new PropertyField(path, pf.getName(), ORDER_BY + i));
            }
        }

        int top = mp.top;
        if (mp.limit > 0 && top < 0) {
            // Paging reads limit rows from start: the SQL takes TOP limit,start only with a top.
            top = mp.start + mp.limit;
        }
        allCtx.setPaging(top, mp.start, mp.limit);
        List<SingleQuery> queries = new ArrayList<>(groups.size());
        for (Map.Entry<String, DBRoute> group : groups.entrySet()) {
            String g = group.getKey();
            List<PropertyField> performJoins = new ArrayList<>();
            boolean withFilter = false;
            for (String o : filtered) {
                withFilter |= g.equals(groupOf.get(o));
            }
            for (String o : objects) {
                if ((filtered.contains(o) || ordered.contains(o)) && g.equals(groupOf.get(o)) && !o.equals(g)) {
                    EntityItem ei = allCtx.getEntityItem(o);
                    performJoins.add(new PropertyField(o, ei.entityType.getPrimaryKey().getName(), null));
                }
            }
            boolean isRoot = g.equals(root);
            queries.add(new SingleQuery(group.getValue(), parentFKs.get(g), allCtx.getEntityItem(g).entityType, g,
                    fieldsOf.get(g).toArray(new PropertyField[0]), performJoins, allJoinFilterMap, allFilterMap,
                    orderBys, groupBys, allHavingFilterMap, isRoot ? top : -1, isRoot ? mp.start : 0,
                    isRoot ? mp.limit : -1, allCtx, withFilter && !isRoot, true, true, mp.shouldSelectPK));
        }
        return new MultiQuery(queries.toArray(new SingleQuery[0]), selectFields, returnFields, optimization, allCtx,
                mp.shouldSelectPK);
    }

    /**
     * The filters after the filter functions, MultiType first; the functions that rewrite only a
     * filter's head are also given each nest. Join filters go to joins instead.
     */
    @SuppressWarnings("unchecked")
    private List<QFilter> transform(QFilter[] filters, List<QFilter> joins) {
        List<QFilter> ret = new ArrayList<>();
        if (filters == null) {
            return ret;
        }
        Function<QFilter, QFilter>[] functions = new Function[] {new QFilterMultiTypeBasedataFunction(mp, allCtx),
                new QFilterValueConverterFunction(root, allCtx), new QFilterGLanEqualAndLikeTransFunction(root, allCtx),
                new QFilterFtlikeTransFunction(root, allCtx), new QFilterDecryptTransFunction(root, allCtx),
                new QFilterPrivacyPropTransFunction(root, allCtx), new QFilterNotEqualTransFunction(root, allCtx),
                new QFilterCrossDBOrTransFunction(root, allCtx)};
        for (QFilter filter : filters) {
            if (filter == null) {
                continue;
            }
            // the functions and the maps below change filters: the caller's stay as they are
            filter = filter.copy();
            if (filter.isJoinFilter() || filter.isJoinSQLFilter()) {
                joins.add(filter);
                continue;
            }
            for (Function<QFilter, QFilter> f : functions) {
                filter = f.apply(filter);
                if (!(f instanceof QFilterNotEqualTransFunction)) {
                    for (QFilter.QFilterNest nest : filter.getNests(true)) {
                        f.apply(nest.getFilter());
                    }
                }
            }
            ret.add(filter);
        }
        return ret;
    }

    private static void put(Map<String, QFilter> map, String path, QFilter filter) {
        QFilter old = map.get(path);
        map.put(path, old == null ? filter : old.and(filter));
    }

    /** The deepest object a filter reaches (its head and nests); the objects it ties get pinned. */
    private String objectOf(QFilter filter) {
        List<QFilter> all = new ArrayList<>();
        all.add(filter);
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            all.add(nest.getFilter());
        }
        List<PropertyField> flat = new ArrayList<>();
        for (QFilter f : all) {
            if (f.isJoinFilter() || f.isJoinSQLFilter()) {
                continue;
            }
            try {
                addFields(flat, f.__getParsedProperty(allCtx));
                addFields(flat, f.__getParsedExpressValue(allCtx));
            } catch (NoSuchPropertyException e) {
                // Kept at the root: the query that renders the filter reports it.
            }
        }
        return tie(flat);
    }

    /** The field, or the fields of an expression; none for null. */
    private static void addFields(List<PropertyField> list, PropertyField pf) {
        if (pf != null && pf.isExpress()) {
            list.addAll(pf.getPropertySegExpress().getPropertyFields());
        } else if (pf != null) {
            list.add(pf);
        }
    }

    /** The object of a select field: its own, or the deepest one of an expression's fields. */
    private String homeOf(PropertyField pf) {
        return tie(pf.isExpress() ? pf.getPropertySegExpress().getPropertyFields() : List.of(pf));
    }

    /**
     * The deepest object of the fields; when they reach several objects, the objects below their
     * common ancestor are pinned to the ancestor's SQL.
     */
    private String tie(Collection<PropertyField> fields) {
        String deepest = root;
        String common = null;
        List<String> paths = new ArrayList<>();
        for (PropertyField pf : fields) {
            String path = QueryUtils.fullPath(root, pf.getFullObjectName());
            paths.add(path);
            deepest = path.length() > deepest.length() ? path : deepest;
            while (common != null && !path.equals(common) && !path.startsWith(common + '.')) {
                common = common.substring(0, Math.max(common.lastIndexOf('.'), 0));
            }
            common = common == null ? path : common;
        }
        if (paths.size() > 1) {
            for (String path : paths) {
                for (String p = path; p.length() > common.length(); p = p.substring(0, p.lastIndexOf('.'))) {
                    pinned.add(p);
                }
            }
        }
        return deepest;
    }

    private boolean selectsRootKey(List<PropertyField> fields, String pkName) {
        for (PropertyField pf : fields) {
            if (!pf.isExpress() && pf.getName().equalsIgnoreCase(pkName)
                    && (pf.getFullObjectName().isEmpty() || pf.getFullObjectName().equals(root))) {
                return true;
            }
        }
        return false;
    }

    /** True when the object's tables can be joined in the SQL of the given route. */
    private static boolean shareDB(DBRoute groupRoute, DBRoute route, IDataEntityType type) {
        if (route == null || groupRoute == null || route.equals(groupRoute)) {
            return true;
        }
        RequestContext rc = RequestContext.get();
        String tenant = rc == null ? null : rc.getTenantId();
        String account = rc == null ? null : rc.getAccountId();
        for (DBConfig a : DataSourceFactory.getDBConfigs(tenant, groupRoute.getRouteKey(), account, new String[0])) {
            for (DBConfig b : DataSourceFactory.getDBConfigs(tenant, route.getRouteKey(), account,
                    new String[] {type.getAlias()})) {
                if (a.canSharing(b)) {
                    return true;
                }
            }
        }
        return false;
    }
}
