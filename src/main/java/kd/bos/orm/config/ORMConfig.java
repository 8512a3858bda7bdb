/*
 * Declares the ORM's named configuration switches as static ORMConfigItem constants, each pairing
 * a key, a typed default and a description. Nothing is read when the constants are built. A value
 * is looked up through ConfigurationUtil only when a caller invokes one of the item's typed
 * getters, and nothing is cached here, so each call asks again. The getter used must match the
 * item's type parameter, because the default is cast to that type before the lookup.
 */
package kd.bos.orm.config;

import kd.bos.util.ConfigurationUtil;

/**
 * Holds only static constants and the nested item class, with no instance state.
 */
public class ORMConfig {

    /**
     * Boolean item with default true, to be read with getBoolean or getBoolean(tenantId).
     */
    public static final ORMConfig.ORMConfigItem<Boolean> CROSS_DB_OR_OPT_ = new ORMConfigItem<>(
            "orm.opt.cross.db.or.repair", true, "ORM cross or query repair");
    /**
     * Off by default; the description names _ and \ as the characters concerned, the backslash
     * being written \\ in source.
     */
    public static final ORMConfig.ORMConfigItem<Boolean> FUZZY_QUERY_SUPPORT_SPECIAL_CHAR = new ORMConfigItem<>(
            "orm.opt.support.special.char", false, "ORM fuzzy query support special character. E.g. _ \\");

    /**
     * 普通聚合使用dataset方式查询
     */
    public static final ORMConfig.ORMConfigItem<Boolean> AGGREGATE_BY_SQL = new ORMConfigItem<>(
            "orm.aggregate.samedb.bysql", true, "ORM aggregate query only use dataSet mode");
    /**
     * 跨库聚合使用dataset方式查询
     */
    public static final ORMConfig.ORMConfigItem<Boolean> AGGREGATE_CROSSDB_BY_SQL = new ORMConfigItem<>(
            "orm.aggregate.crossdb.bysql", true, "ORM aggregate query only use dataSet mode");

    /**
     * 普通聚合使用内存方式回填(关闭则使用datset回填方式)
     * 
     */
    public static final ORMConfig.ORMConfigItem<Boolean> AGGREGATE_INMEMORY = new ORMConfigItem<>(
            "orm.aggregate.inmemoery", true, "ORM aggregate query only use dataSet mode");

    /**
     * Boolean item whose default of true is what the getter hands to ConfigurationUtil along with
     * the key.
     */
    public static final ORMConfig.ORMConfigItem<Boolean> PRIVACY_ENABLE = new ORMConfigItem<>(
            "orm.opt.privacy.enable", true,"enc or dec from privacy center \\");

    /**
     * Integer item with default 500, so it must be read with getInt; getLong or getBoolean would
     * fail their casts with ClassCastException because the default is an Integer.
     */
    public static final ORMConfig.ORMConfigItem<Integer> INNER_JOIN_IN_SIZE = new ORMConfigItem<>(
            "orm.opt.innerjoin.in.size", 500,"inner join in size \\");

    /**
     * Boolean item with default true; ENALBE_CROSSDB_OR below uses the same description text under
     * a different key.
     */
    public static final ORMConfig.ORMConfigItem<Boolean> CROSSDBOR_CROSSSCHEMA = new ORMConfigItem<>(
            "orm.opt.crossdbor.crossschema", true,"crossdbor  crossschema\\");

    /**
     * 跨库或开关
     */
    public static final ORMConfig.ORMConfigItem<Boolean> ENALBE_CROSSDB_OR = new ORMConfigItem<>(
            "orm.enable.crossdbor", true,"crossdbor  crossschema\\");

    /**
     * Unlike most switches here, this one defaults to false.
     */
    public static final ORMConfig.ORMConfigItem<Boolean> LOG_RECORD = new ORMConfigItem<>(
            "orm.enable.log.record", false, "crossdbor  crossschema\\");

    /**
     * 逃逸字符，例如：[]&lt;&gt;
     */
    public static final ORMConfig.ORMConfigItem<String> ESCAPE_CHARS = new ORMConfigItem<>(
            "orm.escape.chars", "", "ORM support escape chars");

    /**
     * 主表扩展连接查询替换扩展表上的扩展(使用主表)
     */
    public static final ORMConfig.ORMConfigItem<Boolean> REPLACE_EXTEND = new ORMConfigItem<>(
            "orm.optimize.replaceextend", true, "ORM support escape chars");

    /**
     * 主表先作子查询(开启后主表扩展的子查询的FROM语句中的表是主表的子查询)
     */
    public static final ORMConfigItem<Boolean> ENABLE_OPTIMIZE_EXTEND_MAINTABLE = new ORMConfigItem<>(
            "orm.optimize.extendmaintable", false, "orm.optimize.extendmaintable");

    /**
     * 表别名特殊处理
     */
    public static final ORMConfigItem<Boolean> ALIAS_NEW = new ORMConfigItem<>(
        "orm.opt.in.aliasnew.enable", true, "ORM in aliasnew enable");


    /**
     * Integer default of 1000000, read with getInt under the same rule as INNER_JOIN_IN_SIZE.
     */
    public static final ORMConfig.ORMConfigItem<Integer> AGGREGATE_LONGPRIMARY_MAXSIZE = new ORMConfigItem<>(
            "orm.opt.aggregate.longprimary.maxsize", 1000000, "ORM aggregate size");

    /**
     * Same default and getter rule as the long-key item above, under its own key.
     */
    public static final ORMConfig.ORMConfigItem<Integer> AGGREGATE_STRINGPRIMARY_MAXSIZE = new ORMConfigItem<>(
            "orm.opt.aggregate.stringprimary.maxsize", 1000000, "ORM aggregate size");

    /**
     *
     * QFilter中IS "property!=" notequal 仅关系实体且实体id {123,456}时优化
     *
     */
    public static final ORMConfig.ORMConfigItem<Boolean> NOTEQUAL_ENABLE = new ORMConfigItem<>(
            "orm.opt.notequal.enable", true, "ORM not equal tranfer enable");

    /**
     * IS "property not in"
     */
    public static final ORMConfig.ORMConfigItem<Boolean> NOTIN_ENABLE = new ORMConfigItem<>(
            "orm.opt.notin.enable", true, "ORM not in tranfer enable");

    /**
     * IS "property not null"
     */
    public static final ORMConfig.ORMConfigItem<Boolean> NOTNULL_ENABLE = new ORMConfigItem<>(
            "orm.opt.notnull.enable", true, "ORM not null tranfer enable");

    /**
     * IS "property not like "%value%" "
     */
    public static final ORMConfig.ORMConfigItem<Boolean> NOTLIKE_ENABLE = new ORMConfigItem<>(
            "orm.opt.notlike.enable", true, "ORM not like tranfer enable");

    /**
     * NOTEQUAL优化，多个相同ROUTE下的filter集合merge
     */
    public static final ORMConfig.ORMConfigItem<Boolean> NOTEQUAL_SAMEDBMERGE_ENABLE = new ORMConfigItem<>(
            "orm.opt.notequal.samedbmerge.enable", true, "ORM not equal samedbmerge tranfer enable");

    /**
     * NOTEQUAL优化，主键作为notequal条件的优化，本优化不考虑业务角度
     */
    public static final ORMConfig.ORMConfigItem<Boolean> NOTEQUAL_OPT_PRIMARYKEY = new ORMConfigItem<>(
            "orm.opt.notequal.optprimarykey.enable", true, "ORM support escape chars");

    /**
     * 根据NDV代价转化特定的notequal
     */
    public static final ORMConfigItem<Boolean> OPTIMIZE_ON_COST = new ORMConfigItem<>(
            "orm.opt.on.cost", false, "ORM support escape chars");

    /**
     * 基于代价的转化会读表ndv,提供缓存，提高效率。
     */
    public static final ORMConfigItem<Integer> OPTIMIZE_ON_COST_CACHESIZE = new ORMConfigItem<>(
            "orm.opt.on.cost.cachesize", 100000, "ORM support escape chars");

    /**
     * 判断Filter符不符合优化条件以提高转化效率。
     */
    public static final ORMConfigItem<Boolean> OPTIMIZE_ON_COST_JUDGEFILTER = new ORMConfigItem<>(
            "orm.opt.on.cost.judgefilter", false, "ORM support escape chars");

    /**
     * 对于glang中的like语句进行优化。
     */
    public static final ORMConfigItem<Boolean> GLANG_TRANS_ENABLE = new ORMConfigItem<>(
            "orm.opt.glang.trans.enable", false, "ORM GLang equal and like trans");

    /**
     * 快速搜索searchafter开关
     */
    public static final ORMConfigItem<Boolean> SEARCH_AFTER_ENABLE = new ORMConfigItem<>(
            "orm.opt.quicksearch.searchafter.enable", true, "quicksearch use searchafter");

    /**
     * 新的hashjoin开关，主要针对基础资料多分录
     */
    public static final ORMConfigItem<Boolean> HASHJOIN_MULTI_ENTRIES_ENABLE = new ORMConfigItem<>(
            "orm.opt.hashjoin.multientries.enable", true,
            "Whether enable hashjoin crossdb basedata which has multi rows entry");

    /**
     * 是否对QFilter进行转换
     */
    public static final ORMConfig.ORMConfigItem<Boolean> QFILTER_CONVERT = new ORMConfigItem<>(
        "orm.opt.qfilter.convert.enable", false, "QFilter Convert");

    /**
     * innerjoin表，使用innerjoin数据的优化
     */
    public static final ORMConfig.ORMConfigItem<Boolean> ENABLE_INNERJOIN = new ORMConfigItem<>(
            "orm.opt.innerjoin.enable", true, "inner join optimize");

    /**
     * 快速查找开源条件内列表全查开关,开关打开后快速搜索面板初次加载时执行getall,当时需注意数据量,其他形参不生效
     */
    public static final ORMConfigItem<Boolean> QUICKSEARCH_QUERYALL = new ORMConfigItem<>(
            "orm.quicksearch.queryall.enable", false, "ORM quicksearch getall data");
    /**
     * 是否使用字段的表索引
     */
    public static final ORMConfigItem<Boolean> ENABLE_USEFIELDINDEX = new ORMConfigItem<>(
            "orm.opt.useFieldIndex.enable", true, "Use the index of the join field in the subquery column");

    /**
     * 是否开启通过快搜QueryAll改造后的日志和数据类型控制
     */
    public static final ORMConfigItem<Boolean> QUICKSEARCH_MULTYPE = new ORMConfigItem<>(
            "orm.quicksearch.multitype.enable", true, "ORM quicksearch multitype data");

    /**
     * 如果不能使用嵌套join，是否生成aggregate需要去重，和其子join，以及关联列表信息
     */
    public static final ORMConfigItem<Boolean> AGGREGATE_NEEDDISTINCT_WITH_JOINFILTER = new ORMConfigItem<>(
            "orm.aggregate.needdistinct.withjoinfilter", true, "ORM aggregate needDistinct with joinFilter");

    /***
     * support encode qfilter string
     */
    public static final ORMConfig.ORMConfigItem<Boolean> TWO_EQUAL_TWO_ENABLE = new ORMConfigItem<>(
            "orm.qfilter.twoeqtwo.enable", false, "Support encode qfilter string");

    /**
     * All three fields are final and set once by the constructor, so an item never changes after
     * it is built. The type parameter checks the default only at compile time; the getters cast
     * it, so each getter works only for the matching type.
     */
    public static class ORMConfigItem<T> {
        private final String key;
        private final T defaultValue;
        private final String description;

        public ORMConfigItem(String key, T defaultValue, String description) {
            this.key = key;
            this.defaultValue = defaultValue;
            this.description = description;
        }

        /**
         * Casts the default to Integer before the lookup; on a Boolean item this throws
         * ClassCastException, for example ENABLE_INNERJOIN.getInt().
         */
        public int getInt() {
            return ConfigurationUtil.getInteger(key, (Integer) defaultValue);
        }

        /**
         * Works only for items whose default is a Long. An Integer default such as
         * INNER_JOIN_IN_SIZE's 500 is not widened, so the cast throws ClassCastException.
         */
        public long getLong() {
            return ConfigurationUtil.getLong(key, (Long) defaultValue);
        }

        /**
         * Meant for String items such as ESCAPE_CHARS; on any other type the cast fails.
         */
        public String getString() {
            return ConfigurationUtil.getString(key, (String) defaultValue);
        }

        /**
         * Counterpart of getInt for Boolean items; the cast fails with ClassCastException on
         * Integer items such as INNER_JOIN_IN_SIZE.
         */
        public boolean getBoolean() {
            return ConfigurationUtil.getBoolean(key, (Boolean) defaultValue);
        }

        /**
         * Same as getBoolean(), but also passes the tenant id to ConfigurationUtil along with the
         * key and default.
         */
        public boolean getBoolean(String tenantId) {
            return ConfigurationUtil.getBoolean(key, (Boolean) defaultValue, tenantId);
        }

        @Override
        public String toString() {
            // Shows the default, not the currently configured value; for example, ENABLE_INNERJOIN
            // prints [orm.opt.innerjoin.enable=true,inner join optimize].
            return String.format("[%s=%s,%s]", this.key, this.defaultValue, this.description);
        }

        /**
         * Only the key has a getter; the default and description are reachable only through
         * toString.
         */
        public String getKey() {
            return this.key;
        }
    }
}
