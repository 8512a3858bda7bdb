package kd.bos.orm.query;

/**
 * Thread-local beacon: set when a query on this thread starts handling all its filters, order
 * by and group by in one statement (a SingleQuery context is built), so later steps of the same
 * query on this thread can tell that the merge has begun.
 */
public final class MergeDBBeacon {

    private static final ThreadLocal<Boolean> marked = new ThreadLocal<>();

    private MergeDBBeacon() {
    }

    public static void markAboutHandleAllFilterAndOrderAndGroupBy() {
        marked.set(Boolean.TRUE);
    }

    /**
     * Whether the mark was set on this thread since the last call; the mark is cleared.
     */
    public static boolean pollMark() {
        boolean b = marked.get() != null;
        marked.remove();
        return b;
    }
}
