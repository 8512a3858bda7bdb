package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.config.ShardingConfig;

/**
 * Runs SQL on the database of a route. The SQL is written in the ORM's dialect and translated
 * by {@link SqlDialect}. Inside a transaction ({@link TX}) statements use the transaction's
 * connection; outside, they autocommit. Parameters are plain values or SqlParameters.
 */
public final class DB {

    /** Ids are drawn in the default database. */
    private static final DBRoute DEFAULT = new DBRoute(null);
    private static final long FIRST_ID = 100000L;
    private static final Set<String> sequences = ConcurrentHashMap.newKeySet();

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return DBExt.queryDataSet(algoKey, route, sql, params, null);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false);
                PreparedStatement ps = con.prepareStatement(prepare(sql))) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw error(e, sql);
        }
    }

    /** Runs an update; returns the number of rows changed. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false);
                PreparedStatement ps = con.prepareStatement(prepare(sql))) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (Exception e) {
            throw error(e, sql);
        }
    }

    /** Runs one statement per parameter row; returns the rows changed by each. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramRows) {
        try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(route.getRouteKey(), false);
                PreparedStatement ps = con.prepareStatement(prepare(sql))) {
            for (Object[] row : paramRows) {
                bind(ps, row);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (Exception e) {
            throw error(e, sql);
        }
    }

    /** Runs the callable outside the current transaction: its statements autocommit. */
    public static <T> T queryAlone(Callable<T> callable) {
        try (TXHandle ignored = TX.notSupported("queryAlone")) {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.sQL, e.getMessage());
        }
    }

    public static DBType getDBType(DBRoute route) {
        switch (DataSourceFactory.getDBConfig(route.getRouteKey()).getDBType()) {
            case postgresql:
                return DBType.Postgres;
            case mysql:
                return DBType.MySQL;
            case oracle:
                return DBType.Oracle;
            case sqlserver:
                return DBType.SQLServer;
            case dm:
                return DBType.DM;
            default:
                return DBType.UNKNOWN;
        }
    }

    /** The columns of a table (its name matched ignoring case) in the route's schema. */
    public static List<FieldInfo> getFieldInfo(DBRoute route, String tableName) {
        String schema = DataSourceFactory.getDBConfig(route.getRouteKey()).getSchema();
        return query(route, "SELECT column_name FROM information_schema.columns WHERE table_schema = ?"
                + " AND lower(table_name) = lower(?) ORDER BY ordinal_position", new Object[] {schema, tableName},
                rs -> {
                    List<FieldInfo> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new FieldInfo(rs.getString(1)));
                    }
                    return list;
                });
    }

    /** The SQL for PostgreSQL; when XDB is on, sharded tables go to the shard of the current hint. */
    private static String prepare(String sql) {
        return SqlDialect.toPostgres(isXDBEnable() ? ShardingHintContext.toShardSql(sql) : sql);
    }

    /** Setting {@code xdb.enable}. */
    public static boolean isXDBEnable() {
        return ConfigurationUtil.getBoolean("xdb.enable", false);
    }

    /** True when the table has sharding settings ({@code xdb.sharding.<table>}). */
    public static boolean isSharded(String tableName) {
        return ShardingConfig.get(tableName) != null;
    }

    /** Runs the callable for the XDB table manager of the route; this layer needs no further context. */
    public static <T> T __setupExtContextForUsingXdbTableManager(DBRoute route, boolean readOnly,
            Callable<T> callable) throws Exception {
        return callable.call();
    }

    public static long genLongId(String tableName) {
        return genLongIds(tableName, 1)[0];
    }

    /** Ids unique across calls and processes, from a sequence per table in the default database. */
    public static long[] genLongIds(String tableName, int count) {
        String seq = "kd_seq_" + tableName.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_]", "_");
        String name = seq.length() > 63 ? seq.substring(0, 63) : seq;
        return queryAlone(() -> {
            if (!sequences.contains(name)) {
                try (Connection con = TX.__getConnectionSkipWriteArchiveCheck(null, false);
                        Statement st = con.createStatement()) {
                    st.execute("CREATE SEQUENCE IF NOT EXISTS " + name + " START " + FIRST_ID);
                } catch (SQLException e) {
                    // another process created it at the same moment
                    if (!"23505".equals(e.getSQLState()) && !"42P07".equals(e.getSQLState())) {
                        throw e;
                    }
                }
                sequences.add(name);
            }
            return query(DEFAULT, "SELECT nextval('" + name + "') FROM generate_series(1, ?)",
                    new Object[] {count}, rs -> {
                        long[] ids = new long[count];
                        for (int i = 0; rs.next(); i++) {
                            ids[i] = rs.getLong(1);
                        }
                        return ids;
                    });
        });
    }

    public static String genStringId(String tableName) {
        return genStringIds(tableName, 1)[0];
    }

    /** The decimal text of long ids. */
    public static String[] genStringIds(String tableName, int count) {
        long[] ids = genLongIds(tableName, count);
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = Long.toString(ids[i]);
        }
        return result;
    }

    /** Binds plain values and SqlParameters; a parameter's JDBC type applies when it has one. */
    static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object value = params[i];
            int type = Types.OTHER;
            if (value instanceof kd.bos.dataentity.SqlParameter) {
                type = ((kd.bos.dataentity.SqlParameter) value).getDbType();
                value = ((kd.bos.dataentity.SqlParameter) value).getValue();
            }
            if (value instanceof java.util.Date && !(value instanceof java.sql.Date)) {
                value = new Timestamp(((java.util.Date) value).getTime());
            } else if (value instanceof Character) {
                value = value.toString();
            } else if (value instanceof Boolean && isText(type)) {
                value = (Boolean) value ? "1" : "0";
            }
            if (value == null) {
                ps.setNull(i + 1, type == Types.OTHER ? Types.NULL : type);
            } else if (type == Types.OTHER || type == Types.NULL || value instanceof Timestamp) {
                ps.setObject(i + 1, value);
            } else {
                ps.setObject(i + 1, value, type);
            }
        }
    }

    private static boolean isText(int type) {
        return type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR || type == Types.NVARCHAR
                || type == Types.LONGVARCHAR;
    }

    private static RuntimeException error(Exception e, String sql) {
        if (e instanceof KDException) {
            return (KDException) e;
        }
        if (e instanceof RuntimeException && !(e.getCause() instanceof SQLException)) {
            return (RuntimeException) e;
        }
        return new KDException(e, BosErrorCode.sQL, e.getMessage() + " [" + sql + "]");
    }
}
