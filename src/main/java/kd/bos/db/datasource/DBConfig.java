package kd.bos.db.datasource;

import java.util.Objects;

import kd.bos.xdb.datasource.DBType;

/**
 * One database a route reaches: its JDBC url, user and schema. Two configs are equal when they
 * reach the same database the same way, whatever the route key.
 */
public class DBConfig {

    private final String url;
    private final String user;
    private final String password;
    private final String schema;
    private final boolean readOnly;

    public DBConfig(String url, String user, String password, String schema, boolean readOnly) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.schema = schema;
        this.readOnly = readOnly;
    }

    /** True when both configs reach the same database, so one SQL can join their tables. */
    public boolean canSharing(DBConfig other) {
        return other != null && Objects.equals(getSharingId(), other.getSharingId());
    }

    /** Identifies the database: configs with the same id can share one SQL. */
    public String getSharingId() {
        return url;
    }

    public String getUrl() {
        return url;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getSchema() {
        return schema;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public DBType getDBType() {
        return DBType.ofUrl(url);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DBConfig)) {
            return false;
        }
        DBConfig c = (DBConfig) o;
        return Objects.equals(url, c.url) && Objects.equals(user, c.user) && Objects.equals(schema, c.schema)
                && readOnly == c.readOnly;
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, user, schema, readOnly);
    }

    @Override
    public String toString() {
        return user + "@" + url + (readOnly ? " (read-only)" : "");
    }
}
