package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.optimize.QueryTreeNode;

/**
 * Helpers of the query tree: the key filters that let one query restrict another, merging a
 * query into its parent's SQL, and path and property lookups.
 */
public final class QueryUtils {

    private QueryUtils() {
    }

    /**
     * The full object path (lower case) of a path written with or without the root; null or ""
     * gives the root.
     */
    public static String fullPath(String root, String path) {
        String r = root.toLowerCase(Locale.ENGLISH);
        String p = path == null ? "" : path.toLowerCase(Locale.ENGLISH);
        return p.isEmpty() || p.equals(r) ? r : p.startsWith(r + '.') ? p : r + '.' + p;
    }

    /** The object path of the child, from the root: what the parent's filter names to reach it. */
    public static String getUpFullName(SingleQuery child, SingleQuery parent) {
        return child.getFullObjName();
    }

    /**
     * The filter that restricts the parent to the rows linked to the given child keys: a parent
     * holding a reference gets "reference in keys" (downFullName names the reference, e.g.
     * {@code customer} or {@code entry.material}); otherwise the child's key is named through
     * its path.
     */
    public static QFilter generateRoleUpCP(SingleQuery parent, SingleQuery child, String downFullName, Set<Object> ids) {
        EntityItem ei = child.getAllCtx().getEntityItem(child.getFullObjName());
        IDataEntityProperty link = ei.joinProperty == null ? null : ei.joinProperty.getParentOriginProperty();
        String property = downFullName;
        if (!(link instanceof IComplexProperty)) {
            property = downFullName + '.' + child.getDataEntityType().getPrimaryKey().getName();
        }
        return new QFilter(property, "in", ids);
    }

    /** filter AND add (filter is changed and returned). */
    public static QFilter generateRoleUpQFilter(QFilter filter, QFilter add) {
        return filter.and(add);
    }

    /**
     * The property naming a query's primary key in its filters: the object path without the root,
     * then the key, e.g. {@code customer.id}; kept with the root when the query's filter writes
     * it so. A multi-type base data is filtered through its reference itself, e.g. {@code group}.
     */
    public static String getDownFullName(QFilter filter, String fullObjName, String pkName, boolean isMulTypeBasedata) {
        String name = isMulTypeBasedata ? fullObjName : fullObjName + '.' + pkName;
        int dot = fullObjName.indexOf('.');
        String root = dot == -1 ? fullObjName : fullObjName.substring(0, dot);
        boolean withRoot = filter != null && filter.getProperty() != null
                && filter.getProperty().toLowerCase(Locale.ENGLISH).startsWith(root.toLowerCase(Locale.ENGLISH) + '.');
        int first = name.indexOf('.');
        return withRoot || first == -1 ? name : name.substring(first + 1);
    }

    /**
     * Runs the query's sub-query nodes first: each gives the values (its first column) that the
     * parent property named by its parentFK may take, ANDed to the query's filter. Returns the
     * rebuilt query, without sub-query nodes.
     */
    public static SingleQuery rebuildQuery(String algoKey, SingleQuery query) {
        QFilter filter = query.getAllWhereFilterMap().get(query.getFullObjName());
        filter = filter == null ? null : filter.copy();
        for (QueryTreeNode node : new ArrayList<>(query.getSubQueryNodes())) {
            Set<Object> values = new LinkedHashSet<>();
            try (DataSet ds = node.getQuery().query(algoKey, true)) {
                for (Row row : ds) {
                    values.add(row.get(0));
                }
            }
            QFilter in = new QFilter(node.getQuery().getParentFK(), "in", values);
            filter = filter == null ? in : filter.and(in);
        }
        query.clearSubQueryNodes();
        return query.optResetFilter(filter);
    }

    /**
     * Merges into each query the child queries (after their own children are merged) that can
     * run on its database, so that one SQL joins them. With reduceJoin, a child that only gives
     * inner fields and has no filter is dropped instead, since the parent's foreign key already
     * holds its key. Exists sub-queries and children that keep children of their own stay apart.
     */
    public static void tryMergeQuery(QueryTreeNode node, QContext allCtx, boolean reduceJoin) {
        for (QueryTreeNode child : new ArrayList<>(node.getChildren())) {
            tryMergeQuery(child, allCtx, reduceJoin);
            SingleQuery query = child.getQuery();
            if (!child.isLeaf() || query.isExistsSubquery()) {
                continue;
            }
            if (reduceJoin && !query.withWhereFilter() && !query.isInnerJoin() && onlyInnerFields(query)) {
                child.removeFromParentIncludeField();
            } else if (canShareDB(node.getQuery(), query)) {
                node.setQuery(node.getQuery().optMerge(query));
                child.removeFromParentIncludeField();
            }
        }
    }

    private static boolean onlyInnerFields(SingleQuery query) {
        for (PropertyField pf : query.getSelectFields()) {
            if (!pf.isInnerField()) {
                return false;
            }
        }
        return true;
    }

    private static boolean canShareDB(SingleQuery parent, SingleQuery child) {
        for (DBConfig p : dbConfigs(parent)) {
            for (DBConfig c : dbConfigs(child)) {
                if (p.canSharing(c)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Set<DBConfig> dbConfigs(SingleQuery query) {
        if (query.getDBConfigSet() != null && !query.getDBConfigSet().isEmpty()) {
            return query.getDBConfigSet();
        }
        RequestContext rc = RequestContext.get();
        Set<String> tables = query.getTables(true, true, true, true);
        return new HashSet<>(DataSourceFactory.getDBConfigs(rc == null ? null : rc.getTenantId(),
                query.getDBRoute().getRouteKey(), rc == null ? null : rc.getAccountId(),
                tables.toArray(new String[0])));
    }

    /** True when the filter or one of its nests is an exists or not exists condition. */
    public static boolean containsExists(QFilter filter) {
        if (filter == null) {
            return false;
        }
        if (isExists(filter)) {
            return true;
        }
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            if (isExists(nest.getFilter())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isExists(QFilter filter) {
        String cp = filter.getCP();
        return cp != null && cp.trim().toLowerCase(Locale.ENGLISH).endsWith("exists");
    }

    /**
     * The property a field stands for: the resolved one, else the property of that name on the
     * object of fullObjectName (a path without the root gets it); null when there is none.
     */
    public static IDataEntityProperty getPropertyType(PropertyField propertyField, QFilter filter, QContext ctx,
            String rootName, String fullObjectName) {
        if (propertyField.getPeropertyType() != null) {
            return propertyField.getPeropertyType();
        }
        EntityItem ei = ctx.getEntityItem(fullPath(rootName, fullObjectName));
        EntityItemProperty p = ei == null ? null : ei.getPropertyItem(propertyField.getName());
        return p == null ? null : p.getPropertyType();
    }
}
