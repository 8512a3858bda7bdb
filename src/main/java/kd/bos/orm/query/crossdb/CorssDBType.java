package kd.bos.orm.query.crossdb;

/**
 * How a table in another database is named: through its schema, or through a database link.
 */
public enum CorssDBType {
    schema, link
}
