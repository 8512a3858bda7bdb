package kd.bos.orm.datasync;

/**
 * Marks the current thread as collecting data-sync changes until closed.
 */
public final class DtsThreadContext implements AutoCloseable {

    private static final ThreadLocal<DtsThreadContext> CURRENT = new ThreadLocal<>();

    private DtsThreadContext() {
    }

    public static DtsThreadContext create() {
        DtsThreadContext ctx = new DtsThreadContext();
        CURRENT.set(ctx);
        return ctx;
    }

    @Override
    public void close() {
        CURRENT.remove();
    }
}
