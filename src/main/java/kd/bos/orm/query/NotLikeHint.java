package kd.bos.orm.query;

/**
 * Hint of a not like filter, with the same flags as {@link LikeHint}.
 */
public class NotLikeHint extends QFilterHint {

    public NotLikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
        super(appendLeftPercent, appendRightPercent, escape);
    }

    /**
     * The like hint with the same flags, for the positive form of the filter.
     */
    public QFilterHint reverse() {
        return new LikeHint(isAppendLeftPercent(), isAppendRightPercent(), isEscape());
    }
}
