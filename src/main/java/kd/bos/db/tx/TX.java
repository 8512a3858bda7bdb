package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Transactions of the current thread. A transaction holds one connection (autocommit off) per
 * database it touches; statements run through {@link #__getConnectionSkipWriteArchiveCheck}
 * use it. Ending it commits or rolls back every connection, then tells its commit listeners.
 */
public final class TX {

    private static final Log log = LogFactory.getLog(TX.class);
    private static final ThreadLocal<Context> current = new ThreadLocal<>();

    /** One transaction, or a suspended scope (not a transaction) when notSupported. */
    static final class Context {
        final String name;
        final Context outer;
        final boolean suspended;
        final Map<DBConfig, Connection> connections = new LinkedHashMap<>();
        final List<CommitListener> listeners = new ArrayList<>();
        boolean rollback;

        Context(String name, Context outer, boolean suspended) {
            this.name = name;
            this.outer = outer;
            this.suspended = suspended;
        }
    }

    private TX() {
    }

    public static boolean inTX() {
        Context c = current.get();
        return c != null && !c.suspended;
    }

    /** Starts a new transaction, suspending the current one until the handle closes. */
    public static TXHandle requiresNew(String name) {
        return begin(name, false);
    }

    /** Joins the current transaction, or starts one when there is none. */
    public static TXHandle required(String name) {
        return inTX() ? new TXHandle(current.get(), false) : begin(name, false);
    }

    /** Runs without a transaction (statements autocommit) until the handle closes. */
    public static TXHandle notSupported(String name) {
        return begin(name, true);
    }

    private static TXHandle begin(String name, boolean suspended) {
        Context c = new Context(name, current.get(), suspended);
        current.set(c);
        return new TXHandle(c, true);
    }

    /**
     * Adds a listener to the current transaction; without one, the work is already committed, so
     * the listener is told at once.
     */
    public static void addCommitListener(CommitListener listener) {
        if (inTX()) {
            current.get().listeners.add(listener);
        } else {
            listener.onCommitted();
            listener.onEnded(false);
        }
    }

    /**
     * A connection to the route's database: inside a transaction the transaction's own (closing
     * it does nothing), else a pooled autocommit one (closing it gives it back). The flag is not
     * used: this layer keeps no write archive.
     */
    public static Connection __getConnectionSkipWriteArchiveCheck(String routeKey, boolean skip) {
        DBConfig config = DataSourceFactory.getDBConfig(routeKey);
        try {
            if (inTX()) {
                Context c = current.get();
                Connection con = c.connections.get(config);
                if (con == null) {
                    con = DataSourceFactory.borrow(config);
                    con.setAutoCommit(false);
                    c.connections.put(config, con);
                }
                return DelegateConnection.wrap(con, config, () -> { });
            }
            Connection con = DataSourceFactory.borrow(config);
            return DelegateConnection.wrap(con, config, () -> DataSourceFactory.release(config, con));
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    /** Ends a scope: commits (or rolls back) its connections, restores the outer one, tells listeners. */
    static void end(Context c) {
        current.set(c.outer);
        if (c.suspended) {
            return;
        }
        boolean rollbacked = c.rollback;
        SQLException failure = null;
        for (Map.Entry<DBConfig, Connection> e : c.connections.entrySet()) {
            Connection con = e.getValue();
            try {
                if (rollbacked) {
                    con.rollback();
                } else {
                    con.commit();
                }
            } catch (SQLException ex) {
                // a failed commit rolls back what is left
                failure = ex;
                rollbacked = true;
                try {
                    con.rollback();
                } catch (SQLException ignored) {
                    log.warn("rollback failed", ignored);
                }
            }
            DataSourceFactory.release(e.getKey(), con);
        }
        for (CommitListener l : c.listeners) {
            try {
                if (!rollbacked) {
                    l.onCommitted();
                }
                l.onEnded(rollbacked);
            } catch (RuntimeException ex) {
                log.error("commit listener of transaction " + c.name + " failed", ex);
            }
        }
        if (failure != null) {
            throw new KDException(failure, BosErrorCode.sQL, BosRes.get("bos-ormengine", "TX_0",
                    "Transaction {0} failed to commit: {1}", c.name, failure.getMessage()));
        }
    }
}
