/*
 * Holds string and integer constants for the ORM: configuration keys in dotted form, system
 * parameter names in underscore form, literal values such as true, false and id, and aggregate
 * function names. The class only groups these values and has no state or behavior.
 */
package kd.bos.orm.config;

public class ORMConstants {

    /**
     * Private, so the class cannot be instantiated from outside; every member is static.
     */
    private ORMConstants() {
        // Hide constructor
    }

    /**
     * PG数据库忽略大小写开关
     */
    @Deprecated
    public final static String PG_IGNORE_CAE = "orm.opt.pg.ignorecase";
    /**
     * 支持所有数据库,忽略大小写开关
     */
    public final static String IGNORE_CASE = "orm.opt.ignorecase";
    /**
     * org_id,自定义类型
     */
    public final static String SYSTEMPARAM_IGNORE_CASE = "orm_opt_ignorecase";

    /**
     * withoutValue标识
     */
    public final static String NOVALUE_FLAG = "withoutValue";

    /**
     * org_id,自定义类型
     */
    public final static String SYSTEMPARAM_QUICKSEARCH_ENABLE = "orm_quicksearch_enable";
    /**
     * count聚合内存
     */
    public final static String COUNT_IN_MEMORY="orm.opt.count.inmemory";
    /**
     * true
     */
    public final static String TRUE_STRING = "true";
    /**
     * false
     */
    public final static String FALSE_STRING = "false";
    /**
     * id
     */
    public final static String ID = "id";
    /**
     * .id
     */
    public final static String DOT_ID = ".id";
    /**
     * sum
     */
    public final static String FUNC_SUM = "sum";
    /**
     * count
     */
    public final static String FUNC_COUNT = "count";
    /**
     * 1
     */
    public final static String ONE_STRING = "1";
    /**
     * Boxed Integer counterpart of ONE_STRING.
     */
    public final static Integer ONE_INTEGER = 1;

}
