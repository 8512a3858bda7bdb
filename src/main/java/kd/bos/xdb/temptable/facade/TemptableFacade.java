package kd.bos.xdb.temptable.facade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * A real table in the default database with one column {@code fid}, filled with the values of a
 * large IN list so that queries can join it. Its statements run on their own autocommit
 * connection, outside any transaction.
 */
public class TemptableFacade {

    private final String name;
    private final TemptableType type;
    private boolean closed;

    TemptableFacade(String name, TemptableType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    /** Adds the values (one row each); numbers for PK_LONG, text otherwise. */
    public void insert(Set<Object> values) {
        run(con -> {
            try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + name + " (fid) VALUES (?)")) {
                for (Object v : values) {
                    if (type == TemptableType.PK_LONG) {
                        ps.setLong(1, v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString()));
                    } else {
                        ps.setString(1, String.valueOf(v));
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
    }

    /** Removes the rows (the table stays). */
    public void cleanData() {
        if (!closed) {
            // DELETE rather than TRUNCATE: it does not wait for transactions still reading the table
            execute("DELETE FROM " + name);
        }
    }

    /** Drops the table; a second call does nothing. */
    public void close() {
        if (!closed) {
            closed = true;
            execute("DROP TABLE IF EXISTS " + name);
        }
    }

    void execute(String sql) {
        run(con -> {
            try (Statement st = con.createStatement()) {
                st.execute(sql);
            }
        });
    }

    private interface Work {
        void run(Connection con) throws SQLException;
    }

    private static void run(Work work) {
        try (kd.bos.db.tx.TXHandle ignored = TX.notSupported("temptable");
                Connection con = TX.__getConnectionSkipWriteArchiveCheck(null, false)) {
            work.run(con);
        } catch (SQLException e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
