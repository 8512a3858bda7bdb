package kd.bos.fulltext.common.util;

import kd.bos.util.ConfigurationUtil;

/**
 * Full-text settings.
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    /** fulltext.maxmatchsize: the page size of a full-text search, default 10000. */
    public static int getMaxMatchSize() {
        return ConfigurationUtil.getInteger("fulltext.maxmatchsize", 10000);
    }
}
