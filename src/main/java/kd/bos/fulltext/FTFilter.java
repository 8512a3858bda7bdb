package kd.bos.fulltext;

/**
 * A full-text condition tree. {@link #and} and {@link #or} change this filter into the
 * combination and return it, so chained calls group from the left:
 * {@code a.or(b).or(c).and(d)} is {@code ((a OR b) OR c) AND d}.
 */
public class FTFilter {

    private String field;
    private FTCompare compare;
    private FTValue value;
    /** "AND" or "OR" for a combination, null for a single condition. */
    private String op;
    private FTFilter left;
    private FTFilter right;

    public FTFilter(String field, FTCompare compare, FTValue value) {
        this.field = field;
        this.compare = compare;
        this.value = value;
    }

    private FTFilter() {
    }

    public FTFilter and(FTFilter other) {
        return combine("AND", other);
    }

    public FTFilter or(FTFilter other) {
        return combine("OR", other);
    }

    private FTFilter combine(String op, FTFilter other) {
        FTFilter copy = new FTFilter();
        copy.field = field;
        copy.compare = compare;
        copy.value = value;
        copy.op = this.op;
        copy.left = left;
        copy.right = right;
        this.field = null;
        this.compare = null;
        this.value = null;
        this.op = op;
        this.left = copy;
        this.right = other;
        return this;
    }

    /** The field of a single condition (null for a combination). */
    public String getField() {
        return field;
    }

    public FTCompare getCompare() {
        return compare;
    }

    public FTValue getValue() {
        return value;
    }

    /** "AND" or "OR" for a combination of {@link #getLeft()} and {@link #getRight()}, else null. */
    public String getOp() {
        return op;
    }

    public FTFilter getLeft() {
        return left;
    }

    public FTFilter getRight() {
        return right;
    }

    @Override
    public String toString() {
        return op == null ? field + ' ' + compare + ' ' + value : "(" + left + ' ' + op + ' ' + right + ')';
    }
}
