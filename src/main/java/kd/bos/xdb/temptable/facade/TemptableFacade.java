package kd.bos.xdb.temptable.facade;

import java.math.BigDecimal;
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

    /**
     * Adds the values (one row each, equal values once: Integer 1 and Long 1 are one key); numbers
     * for PK_LONG, text otherwise. A PK_LONG table given a fraction (a decimal IN list) first gets
     * a numeric column, so 1.5 is not cut to 1. On failure the table is dropped: no context holds
     * it yet.
     */
    public void insert(Set<Object> values) {
        try {
            fill(values);
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    private void fill(Set<Object> values) {
        run(con -> {
            if (type == TemptableType.PK_LONG
                    && values.stream().anyMatch(v -> decimal(v).stripTrailingZeros().scale() > 0)) {
                try (Statement st = con.createStatement()) {
                    st.execute("ALTER TABLE " + name + " ALTER COLUMN fid TYPE numeric");
                }
            }
            String sql = "INSERT INTO " + name + " (fid) VALUES (?) ON CONFLICT DO NOTHING";
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object v : values) {
                    if (type == TemptableType.PK_LONG) {
                        ps.setBigDecimal(1, decimal(v));
                    } else {
                        ps.setString(1, String.valueOf(v));
                    }
                    ps.addBatch();
                }
                ps.executeBatch();
            }
        });
    }

    private static BigDecimal decimal(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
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
