package kd.bos.db.datasource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Deque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import kd.bos.util.ConfigurationUtil;

/**
 * Resolves route keys to databases and hands out JDBC connections. Settings (system properties,
 * then environment): {@code db.url}, {@code db.user}, {@code db.password} for the default
 * database, {@code db.<routeKey>.url/.user/.password/.schema/.readonly} for a route (each falls
 * back to the default). Idle autocommit connections are pooled per database.
 */
public final class DataSourceFactory {

    private static final int MAX_IDLE = 8;
    private static final Map<DBConfig, Deque<Connection>> idle = new ConcurrentHashMap<>();

    private DataSourceFactory() {
    }

    /** The databases that hold a route's tables: here always the one database of the route. */
    public static Set<DBConfig> getDBConfigs(String tenantId, String routeKey, String accountId, String[] tables) {
        return Collections.singleton(getDBConfig(routeKey));
    }

    /** The database of a route key; a null key gives the default database. */
    public static DBConfig getDBConfig(String routeKey) {
        String url = ConfigurationUtil.getString("db.url", "jdbc:postgresql://localhost:5432/orm");
        String user = ConfigurationUtil.getString("db.user", "postgres");
        String password = ConfigurationUtil.getString("db.password", "postgres");
        String schema = ConfigurationUtil.getString("db.schema", "public");
        boolean readOnly = ConfigurationUtil.getBoolean("db.readonly", false);
        if (routeKey != null) {
            String p = "db." + routeKey + ".";
            url = ConfigurationUtil.getString(p + "url", url);
            user = ConfigurationUtil.getString(p + "user", user);
            password = ConfigurationUtil.getString(p + "password", password);
            schema = ConfigurationUtil.getString(p + "schema", schema);
            readOnly = ConfigurationUtil.getBoolean(p + "readonly", readOnly);
        }
        return new DBConfig(url, user, password, schema, readOnly);
    }

    /** An open connection to the database with autocommit on: an idle pooled one, else a new one. */
    public static Connection borrow(DBConfig config) throws SQLException {
        Deque<Connection> pool = idle.get(config);
        Connection con;
        while (pool != null && (con = pool.pollFirst()) != null) {
            if (!con.isClosed()) {
                return con;
            }
        }
        con = DriverManager.getConnection(config.getUrl(), config.getUser(), config.getPassword());
        if (config.isReadOnly()) {
            con.setReadOnly(true);
        }
        return con;
    }

    /** Gives a borrowed connection back: it is pooled with autocommit on, or closed when the pool is full. */
    public static void release(DBConfig config, Connection con) {
        try {
            if (con.isClosed()) {
                return;
            }
            if (!con.getAutoCommit()) {
                con.rollback();
                con.setAutoCommit(true);
            }
            Deque<Connection> pool = idle.computeIfAbsent(config, k -> new ConcurrentLinkedDeque<>());
            if (pool.size() < MAX_IDLE) {
                pool.addFirst(con);
            } else {
                con.close();
            }
        } catch (SQLException e) {
            try {
                con.close();
            } catch (SQLException ignored) {
                // the connection is dropped either way
            }
        }
    }
}
