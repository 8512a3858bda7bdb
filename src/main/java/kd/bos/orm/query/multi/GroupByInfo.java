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

    /**
     * @param groupBy one item, e.g. {@code entry.material} or {@code year(bizdate)}
     * @param rootObjName the root entity's name
     */
    public GroupByInfo(String groupBy, String rootObjName) {
        this(parse0(groupBy, rootObjName), rootObjName);
    }

    GroupByInfo(PropertyField pf, String rootObjName) {
        this.propertySegExpress = pf.getPropertySegExpress();
        this.rootObjName = rootObjName.toLowerCase(Locale.ENGLISH);
    }

    /** The items of a comma-separated list, in order; null or blank gives none. */
    public static List<GroupByInfo> parse(String groupBys, String rootObjName) {
        List<GroupByInfo> list = new ArrayList<>();
        if (groupBys != null) {
            for (PropertyField pf : SelectFields.parseFrom(groupBys).createPropertyFields(rootObjName)) {
                list.add(new GroupByInfo(pf, rootObjName));
            }
        }
        return list;
    }

    static PropertyField parse0(String item, String rootObjName) {
        List<PropertyField> pfs = SelectFields.parseFrom(item).createPropertyFields(rootObjName);
        if (pfs.size() != 1) {
            throw new IllegalArgumentException("One item expected: " + item);
        }
        return pfs.get(0);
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
            String path = pf.getFullObjectName().toLowerCase(Locale.ENGLISH);
            if (path.isEmpty()) {
                path = root;
            } else if (!path.equals(root) && !path.startsWith(root + '.')) {
                path = root + '.' + path;
            }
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
