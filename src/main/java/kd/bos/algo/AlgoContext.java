package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * A scope on the current thread: the DataSets created while it is the innermost open context
 * are closed when it closes. Contexts nest; closing one makes the enclosing one current again.
 */
public final class AlgoContext implements AutoCloseable {

    private static final ThreadLocal<AlgoContext> CURRENT = new ThreadLocal<>();

    private final AlgoContext outer;
    private final List<DataSet> dataSets = new ArrayList<>();

    AlgoContext() {
        outer = CURRENT.get();
        CURRENT.set(this);
    }

    /** Registers a new DataSet with the current context, if any (called by AbstractDataSet). */
    public static void track(DataSet ds) {
        AlgoContext ctx = CURRENT.get();
        if (ctx != null) {
            ctx.dataSets.add(ds);
        }
    }

    /**
     * Closes the tracked DataSets, the newest first, and restores the enclosing context; a second
     * call finds nothing left to do.
     */
    @Override
    public void close() {
        if (CURRENT.get() == this) {
            if (outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(outer);
            }
        }
        RuntimeException error = null;
        for (int i = dataSets.size() - 1; i >= 0; i--) {
            try {
                dataSets.get(i).close();
            } catch (RuntimeException e) {
                if (error == null) {
                    error = e;
                } else {
                    error.addSuppressed(e);
                }
            }
        }
        dataSets.clear();
        if (error != null) {
            throw error;
        }
    }
}
