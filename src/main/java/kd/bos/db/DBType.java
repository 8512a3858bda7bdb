package kd.bos.db;

/**
 * The kind of database behind a route, as the ORM distinguishes them.
 */
public enum DBType {
    Postgres, MySQL, Oracle, SQLServer, DM, UNKNOWN
}
