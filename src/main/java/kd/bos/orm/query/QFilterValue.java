package kd.bos.orm.query;

/**
 * A filter value that is a property expression rather than a literal, e.g. {@code new
 * QFilter("qty", ">", new QFilterValue("entry.minqty"))} compares two columns.
 */
public class QFilterValue {

    private final String express;

    public QFilterValue(String express) {
        this.express = express;
    }

    @Override
    public String toString() {
        return express;
    }
}
