package kd.bos.orm.datasync;

/**
 * Marks the current thread as collecting data-sync changes until closed. Contexts nest: closing
 * one restores the one it replaced.
 */
public final class DtsThreadContext implements AutoCloseable {

    private static final ThreadLocal<DtsThreadContext> CURRENT = new ThreadLocal<>();

    private final DtsThreadContext previous;

    private DtsThreadContext(DtsThreadContext previous) {
        this.previous = previous;
    }

    public static DtsThreadContext create() {
        DtsThreadContext ctx = new DtsThreadContext(CURRENT.get());
        CURRENT.set(ctx);
        return ctx;
    }

    @Override
    public void close() {
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}
