package kd.bos.db.tx;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;

import kd.bos.db.datasource.DBConfig;
import kd.bos.xdb.datasource.DBType;

/**
 * A JDBC connection that knows the database it reaches. Its {@code close()} gives it back to
 * whoever owns it (the pool, or nothing while a transaction holds it).
 */
public interface DelegateConnection extends Connection {

    DBType getDBType();

    DBConfig getDBConfig();

    /** Wraps a connection; {@code close()} runs onClose instead of closing it. */
    static DelegateConnection wrap(Connection con, DBConfig config, Runnable onClose) {
        boolean[] closed = new boolean[1];
        return (DelegateConnection) Proxy.newProxyInstance(DelegateConnection.class.getClassLoader(),
                new Class<?>[] {DelegateConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getDBType":
                            return config.getDBType();
                        case "getDBConfig":
                            return config;
                        case "close":
                            if (!closed[0]) {
                                closed[0] = true;
                                onClose.run();
                            }
                            return null;
                        case "isClosed":
                            return closed[0] || con.isClosed();
                        case "equals":
                            return proxy == args[0];
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "toString":
                            return "DelegateConnection[" + config + "]";
                        default:
                            try {
                                return method.invoke(con, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                    }
                });
    }
}
