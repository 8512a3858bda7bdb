package kd.bos.xdb.datasource;

import java.util.Locale;

/**
 * The kind of database a connection reaches, read from its JDBC url.
 */
public enum DBType {
    postgresql, mysql, oracle, sqlserver, dm, unknown;

    /** The kind named by a url such as {@code jdbc:postgresql://host/db}. */
    public static DBType ofUrl(String url) {
        String u = url == null ? "" : url.toLowerCase(Locale.ENGLISH);
        for (DBType t : values()) {
            if (u.startsWith("jdbc:" + t.name() + ":")) {
                return t;
            }
        }
        return unknown;
    }
}
