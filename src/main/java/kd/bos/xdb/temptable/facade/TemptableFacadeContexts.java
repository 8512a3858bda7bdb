package kd.bos.xdb.temptable.facade;

/**
 * The temp table contexts of the current thread; they nest.
 */
public final class TemptableFacadeContexts {

    private static final ThreadLocal<TemptableFacadeContext> current = new ThreadLocal<>();

    private TemptableFacadeContexts() {
    }

    /** Opens a context on the current thread; it is current until closed. The name is the caller's label only. */
    public static TemptableFacadeContext create(String name) {
        TemptableFacadeContext ctx = new TemptableFacadeContext(current.get());
        current.set(ctx);
        return ctx;
    }

    /** The innermost open context of the current thread, or null. */
    public static TemptableFacadeContext get() {
        return current.get();
    }

    /** Restores the outer context; a second call does nothing, as ctx is no longer current. */
    static void end(TemptableFacadeContext ctx) {
        if (current.get() == ctx) {
            current.set(ctx.outer);
        }
    }
}
