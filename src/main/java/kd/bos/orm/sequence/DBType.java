package kd.bos.orm.sequence;

/**
 * The database kinds the ORM tells apart.
 */
public enum DBType {
    DM, SQLServer, Oracle, Postgres, MySQL, UNKNOWN
}
