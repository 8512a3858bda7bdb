package kd.bos.orm.query;

/**
 * Hint of a full-text (ftlike) filter: contains or start-with. It is not a {@link LikeHint}, so a
 * filter carrying it gets no '%' from the filter itself.
 */
public class FTLikeHint extends QFilterHint {

    public FTLikeHint(boolean appendLeftPercent, boolean appendRightPercent) {
        super(appendLeftPercent, appendRightPercent, false);
    }
}
