package kd.bos.db.tx;

/**
 * A scope of {@link TX}: closing it ends the transaction it started (commit, or rollback when
 * marked) and restores the outer one. A handle that joined an outer transaction ends nothing;
 * marking it for rollback marks the outer transaction.
 */
public class TXHandle implements AutoCloseable {

    private final TX.Context context;
    private final boolean owner;
    private boolean closed;

    TXHandle(TX.Context context, boolean owner) {
        this.context = context;
        this.owner = owner;
    }

    public void markRollback() {
        context.rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner) {
            TX.end(context);
        }
    }
}
