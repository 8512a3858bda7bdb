package kd.bos.orm.query;

/**
 * Beacon that a SingleQuery context starts handling all filters, order by and group by in one
 * statement. No step of this engine listens for it, so the mark is a no-op kept for SingleQuery.
 */
public final class MergeDBBeacon {

    private MergeDBBeacon() {
    }

    public static void markAboutHandleAllFilterAndOrderAndGroupBy() {
        // nothing listens for the mark
    }
}
