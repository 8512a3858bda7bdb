package kd.bos.orm.query.crossdb;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.MultiQuery;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QueryUtils;

/**
 * An OR whose conditions reach objects on databases that one SQL cannot join. ORMUtil.isExistsCrossDB
 * refuses it unless {@code orm.enable.crossdbor} is on; then each condition on such an object is run
 * on that object's database and becomes {@code <reference> in (ids found)}, so that the OR is left
 * on the objects of one database.
 */
public class QFilterCrossDBOrTransFunction implements Function<QFilter, QFilter> {

    private final String root;
    private final QContext ctx;

    public QFilterCrossDBOrTransFunction(String rootObjName, QContext ctx) {
        this.root = rootObjName.toLowerCase(Locale.ENGLISH);
        this.ctx = ctx;
    }

    @Override
    public QFilter apply(QFilter filter) {
        List<QFilter> conditions = new ArrayList<>();
        conditions.add(filter);
        boolean or = false;
        for (QFilter.QFilterNest nest : filter.getNests(true)) {
            conditions.add(nest.getFilter());
            or |= !nest.isAnd();
        }
        if (!or) {
            return filter;
        }
        Map<QFilter, PropertyField> fields = new LinkedHashMap<>();
        Set<String> objects = new HashSet<>();
        for (QFilter f : conditions) {
            if (f.isJoinFilter() || f.isJoinSQLFilter() || f.isExpressValue() || "1".equals(f.getProperty())) {
                continue;
            }
            try {
                PropertyField pf = f.__getParsedProperty(ctx);
                if (pf != null && !pf.isExpress()) {
                    fields.put(f, pf);
                    objects.add(QueryUtils.fullPath(root, pf.getFullObjectName()));
                }
            } catch (NoSuchPropertyException e) {
                // left as it is: the query that renders the filter reports it
            }
        }
        if (objects.size() < 2 || !ORMUtil.isExistsCrossDB(ctx, root, new HashMap<>(), objects)) {
            return filter;
        }
        String common = null;
        for (String path : objects) {
            while (common != null && !path.equals(common) && !path.startsWith(common + '.')) {
                common = common.substring(0, common.lastIndexOf('.'));
            }
            common = common == null ? path : common;
        }
        for (Map.Entry<QFilter, PropertyField> e : fields.entrySet()) {
            String path = QueryUtils.fullPath(root, e.getValue().getFullObjectName());
            // the first object below the common one, on the way to the condition's, on another database
            for (String o = common; !o.equals(path);) {
                int dot = path.indexOf('.', o.length() + 1);
                o = dot < 0 ? path : path.substring(0, dot);
                if (ORMUtil.isExistsCrossDB(ctx, root, new HashMap<>(), new HashSet<>(Arrays.asList(common, o)))) {
                    toIdsOf(e.getKey(), o, path.equals(o) ? e.getValue().getName()
                            : path.substring(o.length() + 1) + '.' + e.getValue().getName());
                    break;
                }
            }
        }
        return filter;
    }

    /** Runs the condition (property relative to the object) on the object's database: "object in (ids)". */
    private void toIdsOf(QFilter condition, String object, String property) {
        IDataEntityType dt = ctx.getEntityItem(object).entityType;
        QFilter there = condition.__copy(false);
        there.__setProperty(property);
        List<Object> ids = new ArrayList<>();
        try (DataSet ds = MultiQuery.create(new DBRoute(dt.getDBRouteKey()), dt, dt.getPrimaryKey().getName(), false,
                new QFilter[] {there}, null, null, null, -1, 0, -1, ctx.getEntityTypeCache(), ctx.getORMHint(),
                new ORMOptimization(), null).query(getClass().getName())) {
            ds.forEach(row -> ids.add(row.get(0)));
        }
        condition.__setProperty(object.substring(root.length() + 1));
        condition.__setCP("in");
        condition.__setValue(ids);
    }
}
