package kd.bos.db.tx;

/**
 * Told when the transaction it was added to ends: {@link #onCommitted()} after a commit, then
 * {@link #onEnded(boolean)} after a commit or a rollback.
 */
public interface CommitListener {

    void onCommitted();

    default void onEnded(boolean rollbacked) {
    }
}
