package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.query.oql.g.expr.SelectFields;

/**
 * One GROUP BY item: a property or an expression of the root entity's paths.
 */
public class GroupByInfo {

    private final PropertySegExpress propertySegExpress;
    private final String rootObjName;

    private GroupByInfo(PropertyField pf, String rootObjName) {
        this.propertySegExpress = pf.getPropertySegExpress();
        this.rootObjName = rootObjName.toLowerCase(Locale.ENGLISH);
    }

    /**
     * The items of a comma-separated list, in order, e.g. {@code entry.material, year(bizdate)};
     * null or blank gives none.
     */
    public static List<GroupByInfo> parse(String groupBys, String rootObjName) {
        List<GroupByInfo> list = new ArrayList<>();
        if (groupBys != null) {
            for (PropertyField pf : SelectFields.parseFrom(groupBys).createPropertyFields(rootObjName)) {
                list.add(new GroupByInfo(pf, rootObjName));
            }
        }
        return list;
    }

    public PropertySegExpress getPropertySegExpress() {
        return propertySegExpress;
    }

    /** The full object path of the item's property (the deepest one of an expression), else the root. */
    public String getFullObjectName() {
        return objectOf(propertySegExpress, rootObjName);
    }

    static String objectOf(PropertySegExpress pse, String root) {
        String ret = root;
        for (PropertyField pf : pse.getPropertyFields()) {
            String path = QueryUtils.fullPath(root, pf.getFullObjectName());
            if (path.length() > ret.length()) {
                ret = path;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return propertySegExpress.toString();
    }
}
