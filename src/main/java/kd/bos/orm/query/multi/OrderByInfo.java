package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.orm.query.oql.g.expr.SelectFields;

/**
 * One ORDER BY item: a property or an expression of the root entity's paths, with its direction.
 */
public class OrderByInfo {

    private final PropertySegExpress propertySegExpress;
    private final boolean desc;
    private final String rootObjName;

    /** The direction is read where the parser puts a trailing word: in the alias. */
    private OrderByInfo(PropertyField pf, String rootObjName) {
        this.propertySegExpress = pf.getPropertySegExpress();
        this.desc = "desc".equalsIgnoreCase(pf.getAlias());
        this.rootObjName = rootObjName.toLowerCase(Locale.ENGLISH);
    }

    /**
     * The items of a comma-separated list, in order, e.g. {@code billno, entry.qty desc}; null or
     * blank gives none.
     */
    public static List<OrderByInfo> parse(String orderBys, String rootObjName) {
        List<OrderByInfo> list = new ArrayList<>();
        if (orderBys != null) {
            for (PropertyField pf : SelectFields.parseFrom(orderBys).createPropertyFields(rootObjName)) {
                list.add(new OrderByInfo(pf, rootObjName));
            }
        }
        return list;
    }

    public PropertySegExpress getPropertySegExpress() {
        return propertySegExpress;
    }

    public boolean isDesc() {
        return desc;
    }

    /** The full object path of the item's property (the deepest one of an expression), else the root. */
    public String getFullObjectName() {
        return GroupByInfo.objectOf(propertySegExpress, rootObjName);
    }

    /** Orders by this field instead (e.g. a parent's foreign key in place of the child's key). */
    public void replaceWhenOneProperty(PropertyField pf) {
        propertySegExpress.replaceWhenOneProperty(pf);
    }

    /** The expression as written with its direction, e.g. {@code entry.qty desc}. */
    @Override
    public String toString() {
        return propertySegExpress + (desc ? " desc" : " asc");
    }
}
