package kd.bos.orm.query;

/**
 * Hint of a like filter: the '%' to add around the value and whether to escape its wildcards.
 */
public class LikeHint extends QFilterHint {

    public LikeHint(boolean appendLeftPercent, boolean appendRightPercent, boolean escape) {
        super(appendLeftPercent, appendRightPercent, escape);
    }
}
