/*
 * Prepares filters whose value is a MultiBaseDataFilterValue so they can run against the named
 * base data entity through a left join. apply points the filter property at the base data entity,
 * converts string values to the Java type of the target property, and appends a join from the join
 * property to "baseDataName.id" onto the shared MultiQueryParameter's joinFilters. A filter on the
 * join property itself only has its value converted to the base data primary key type and adds no
 * join. Both the filter and mp are changed in place, and filters with other values pass through
 * untouched.
 */
package kd.bos.orm.query.multi;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

import kd.bos.bundle.BosRes;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemProperty;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;

public class QFilterMultiTypeBasedataFunction implements Function<QFilter, QFilter> {

    /**
     * Its joinFilters array grows by one join for each filter rewritten through the "1" or
     * sub-property branches.
     */
    private MultiQueryParameter mp;
    private QContext ctx;
    /**
     * The date pattern is used for 10-character strings and the date-time pattern for all others.
     */
    private SimpleDateFormat dateSdf = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateTimeSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public QFilterMultiTypeBasedataFunction(MultiQueryParameter mp, QContext ctx) {
        this.mp = mp;
        this.ctx = ctx;
    }

    @Override
    public QFilter apply(QFilter filter) {
        if (filter == null) {
            return filter;
        }
        Object value = filter.getValue();

        if (value instanceof MultiBaseDataFilterValue) {
            String filterProperty = filter.getProperty();
            MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue) value;
            String baseDataName = multi.getBaseDataName();

            if (StringUtils.isEmpty(baseDataName)) {
                throw new IllegalArgumentException("not declare basedtaname!");
            }

            // property: joinProperty
            // property: baseDataName.xxx    joinPropetry: joinProperty
            // property: baseDataName       joinPropetry: joinProperty
            String joinProperty = multi.getJoinProperty();
            // A "1" filter, unless it uses ftlike or match, keeps its property and gets a string
            // value parsed to Integer, so a non-numeric string throws NumberFormatException; the
            // join is still added.
            if ("1".equalsIgnoreCase(filterProperty) && !"ftlike".equalsIgnoreCase(filter.getCP()) && !"match".equalsIgnoreCase(filter.getCP())) {
                if (multi.getValue() instanceof String) {
                    multi.setValue(Integer.parseInt((String) multi.getValue()));
                }
            } else {
                // Assumes the property starts with the join property; e.g. join "mb", property
                // "mb.name" and base data "bd_x" give the new property "bd_x.name".
                int index = joinProperty.length();

                if (filterProperty.equalsIgnoreCase(joinProperty)) {
                    Class<?> propertyType = this.ctx.getEntityItem(multi.getBaseDataName()).entityType.getPrimaryKey().getPropertyType();
                    filter.__setValue(tranferValue(propertyType, multi.getValue()));
                    return filter;
                }
                filter.__setProperty(baseDataName + "" + filterProperty.substring(index));

                convertValue(multi, filterProperty, index);
            }

            QFilter join = QFilter.join(joinProperty, baseDataName + ".id", null, ORMHint.JoinHint.LEFT, true);

            int length = 1;
            QFilter[] newJoinFilters;
            // Copies the existing joins into an array one slot longer and puts the new join last,
            // so earlier joins keep their order.
            if (this.mp.joinFilters != null) {
                length = this.mp.joinFilters.length + 1;
                newJoinFilters = new QFilter[length];
                for (int i = 0; i < mp.joinFilters.length; i++) {
                    newJoinFilters[i] = this.mp.joinFilters[i];
                }
                newJoinFilters[length - 1] = join;
            } else {
                newJoinFilters = new QFilter[length];
                newJoinFilters[0] = join;
            }

            this.mp.joinFilters = newJoinFilters;
        }

        return filter;
    }

    /**
     * Converts the filter value to the type of the referenced base data property.
     */
    private void convertValue(MultiBaseDataFilterValue multi, String filterProperty, int index) {
        // index + 1 skips the dot after the join property; e.g. "mb.group.name" with join "mb"
        // gives entity "bd_x.group" and property "name".
        String bdProperty = filterProperty.substring(index + 1);
        int dotIndex = bdProperty.lastIndexOf(".");
        String fullObjectName = multi.getBaseDataName();
        if (dotIndex != -1) {
            fullObjectName += "." + bdProperty.substring(0, dotIndex);
            bdProperty = bdProperty.substring(dotIndex + 1);
        }
        EntityItem entityItem = this.ctx.getEntityItem(fullObjectName);
        if (entityItem == null) {
            throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "EntityItem_1", "The entity {0} is not exists.", new Object[]{fullObjectName}));
        }
        EntityItemProperty propertyItem = entityItem.getPropertyItem(bdProperty);
        if (propertyItem == null) {
            throw new NoSuchPropertyException(BosRes.get("bos-ormengine", "EntityItem_0", "Entity %1$s's property %2$s is not exists;Or the property's db field is not configured.", new Object[]{multi.getBaseDataName(), bdProperty}));
        }
        Class<?> propertyType = propertyItem.getPropertyType().getPropertyType();
        Object value = multi.getValue();
        // A null value is left as is, with no conversion attempted.
        if (value == null) {
            return;
        }
        // Collections and arrays both end up as a List, with each element converted.
        boolean isCollection = (value instanceof Collection);
        if (isCollection) {
            Collection collection = (Collection) value;
            Iterator iterator = collection.iterator();
            List<Object> values = new ArrayList<Object>(collection.size());
            while (iterator.hasNext()) {
                values.add(tranferValue(propertyType, iterator.next()));
            }
            multi.setValue(values);
        } else if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<Object> convertValue = new ArrayList<Object>(length);
            for (int i = 0; i < length; i++) {
                convertValue.add(tranferValue(propertyType, Array.get(value, i)));
            }
            multi.setValue(convertValue);
        } else {
            multi.setValue(tranferValue(propertyType, value));
        }
    }

    /**
     * Values that are not strings are returned unchanged, and strings for types not listed here
     * stay strings; parse errors such as NumberFormatException propagate to the caller, and an
     * empty string for a Character type fails on charAt.
     */
    private Object tranferValue(Class<?> propertyType, Object value) {
        if (!(value instanceof String)) {
            return value;
        }

        if (propertyType == Long.class || propertyType == Long.TYPE) {
            return Long.parseLong((String) value);
        }
        if (propertyType == Integer.class || propertyType == Integer.TYPE) {
            return Integer.parseInt((String) value);
        }
        if (propertyType == Byte.class || propertyType == Byte.TYPE) {
            return Byte.parseByte((String) value);
        }
        if (propertyType == Short.class || propertyType == Short.TYPE) {
            return Short.parseShort((String) value);
        }
        if (propertyType == Double.class || propertyType == Double.TYPE) {
            return Double.parseDouble((String) value);
        }
        if (propertyType == Character.class || propertyType == Character.TYPE) {
            return ((String) value).charAt(0);
        }
        if (propertyType == Boolean.class || propertyType == Boolean.TYPE) {
            return Boolean.parseBoolean((String) value);
        }
        if (propertyType == BigDecimal.class) {
            return new BigDecimal((String) value);
        }

        if (propertyType == Date.class || propertyType == Timestamp.class) {
            String dateStr = (String) value;
            Date returnDate;
            try {
                // A trimmed length of exactly 10 selects the yyyy-MM-dd pattern; any parse failure
                // is rethrown as a RuntimeException.
                if (dateStr.trim().length() == 10) {
                    returnDate = dateSdf.parse(dateStr);
                } else {
                    returnDate = dateTimeSdf.parse(dateStr);
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            // Timestamp targets are rebuilt from the parsed Date's epoch milliseconds.
            if (propertyType == Timestamp.class) {
                return new Timestamp(returnDate.getTime());
            } else {
                return returnDate;
            }
        }

        return value;
    }
}
