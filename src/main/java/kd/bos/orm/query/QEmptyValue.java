package kd.bos.orm.query;

/**
 * The "empty" value of a property: NULL, a blank text or a zero id. A filter {@code p = value}
 * matches empty rows and {@code p != value} non-empty rows.
 */
public final class QEmptyValue {

    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "' '";
    }
}
