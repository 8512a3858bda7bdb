package kd.bos.orm.query;

/**
 * How a filter's value is turned into a pattern: whether '%' is added on the left and/or right
 * and whether LIKE wildcards in the value are escaped first. Hints are immutable and equal when
 * their class and flags are equal.
 */
public abstract class QFilterHint {

    /** like '%v%' */
    public static final LikeHint CONTAINS = new LikeHint(true, true, true);
    /** like 'v%' */
    public static final LikeHint STARTWITH = new LikeHint(false, true, true);
    /** like '%v' */
    public static final LikeHint ENDWITH = new LikeHint(true, false, true);
    /** Full-text contains. */
    public static final FTLikeHint FTLIKE_CONTAINS = new FTLikeHint(true, true);
    /** Full-text start-with. */
    public static final FTLikeHint FTLIKE_STARTWITH = new FTLikeHint(false, true);

    private final boolean appendLeftPercent;
    private final boolean appendRightPercent;
    private final boolean escape;

    QFilterHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
        this.appendLeftPercent = appendLeftPercent;
        this.appendRightPercent = appendRightPercent;
        this.escape = escape;
    }

    public boolean isAppendLeftPercent() {
        return appendLeftPercent;
    }

    public boolean isAppendRightPercent() {
        return appendRightPercent;
    }

    public boolean isEscape() {
        return escape;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        QFilterHint h = (QFilterHint) o;
        return h.appendLeftPercent == appendLeftPercent && h.appendRightPercent == appendRightPercent
                && h.escape == escape;
    }

    @Override
    public int hashCode() {
        return (appendLeftPercent ? 1 : 0) + (appendRightPercent ? 2 : 0) + (escape ? 4 : 0);
    }
}
