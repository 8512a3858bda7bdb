package kd.bos.orm.query.crossdb;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.datasource.DBType;

/**
 * Settings of cross-database queries: a table of another database is named in the SQL of the
 * main one (schema-qualified or through a link). Off by default.
 */
public final class CrossDBConfig {

    /** Gives the name under which a table of another database is reached. */
    public interface CrossDBPattern {
        String genCrossDBTable(String user, String schema, String table);
    }

    /** schema.table, or user.table when the config names no schema. */
    private static final CrossDBPattern SCHEMA_PATTERN = (user, schema, table) ->
            (schema == null || schema.isEmpty() ? user : schema) + '.' + table;

    /** table@user, the database-link form. */
    private static final CrossDBPattern LINK_PATTERN = (user, schema, table) -> table + '@' + user;

    private CrossDBConfig() {
    }

    /** orm.crossdb.enable, default false. */
    public static boolean isCrossDBEnable() {
        return ConfigurationUtil.getBoolean("orm.crossdb.enable", false);
    }

    /** orm.crossdb.onlyorfilter: rewrite only queries with a cross-database OR filter, default false. */
    public static boolean isCrossDBEnableOnlyOrFilter() {
        return ConfigurationUtil.getBoolean("orm.crossdb.onlyorfilter", false);
    }

    /** True when orm.crossdb.entities is "*" (the default): every entity takes part. */
    public static boolean isAllEntity() {
        return "*".equals(ConfigurationUtil.getString("orm.crossdb.entities", "*").trim());
    }

    /** The lower-case entity names listed (comma-separated) in orm.crossdb.entities. */
    public static Set<String> getCrossDBEntitySet() {
        String text = ConfigurationUtil.getString("orm.crossdb.entities", "*").toLowerCase(Locale.ENGLISH);
        Set<String> set = new HashSet<>();
        for (String name : text.split(",")) {
            if (!name.trim().isEmpty()) {
                set.add(name.trim());
            }
        }
        return set;
    }

    /** orm.crossdb.logchange: log the table map changes, default false. */
    public static boolean isCrossDBLogChange() {
        return ConfigurationUtil.getBoolean("orm.crossdb.logchange", false);
    }

    /** orm.crossdb.type (schema or link), default schema. */
    public static CorssDBType getCorssDBType() {
        String type = ConfigurationUtil.getString("orm.crossdb.type", CorssDBType.schema.name()).trim();
        return CorssDBType.link.name().equalsIgnoreCase(type) ? CorssDBType.link : CorssDBType.schema;
    }

    /** The naming pattern of the configured type; every database type uses the same forms. */
    public static CrossDBPattern getCorssDBPattern(DBType dbType) {
        return getCorssDBType() == CorssDBType.link ? LINK_PATTERN : SCHEMA_PATTERN;
    }
}
