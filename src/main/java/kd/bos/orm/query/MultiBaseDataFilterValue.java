package kd.bos.orm.query;

/**
 * A filter value on a multi-type base data field: the value, the base data entity it refers to
 * and the field holding the reference. The value is mutable, the converters rewrite it in place.
 */
public class MultiBaseDataFilterValue {

    private final String baseDataName;
    private final String joinProperty;
    private Object value;

    public MultiBaseDataFilterValue(String baseDataName, String joinProperty, Object value) {
        this.baseDataName = baseDataName;
        this.joinProperty = joinProperty;
        this.value = value;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public String getJoinProperty() {
        return joinProperty;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return QFilterUtil.parametertoString(this);
    }
}
