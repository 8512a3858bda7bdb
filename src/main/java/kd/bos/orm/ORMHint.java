/*
 * Carries per-query options for the ORM layer and works out which SQL join to use for each entity
 * path. A static set of table names, built from the comma-separated value of orm.inner_join_tables
 * by the callback registered in the static block, marks tables for the inner-join optimization and
 * is read through isInnerJoinConfigured. Each instance holds hint state that callers fill in
 * through plain setters. joinHint combines the caller's JoinHinter with a fallback so the answer
 * is always a JoinHint constant, and getCacheQueryObjects returns an empty object when none was
 * set.
 */
package kd.bos.orm;

import java.util.HashSet;
import java.util.Set;

import kd.bos.lang.Lang;
import kd.bos.orm.query.cache.CacheQueryObjects;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public final class ORMHint {
    private static final String INNER_JOIN_TABLES = "orm.inner_join_tables";

    /**
     * The set is replaced as a whole and never changed after it is assigned: the callback fills a
     * fresh local set and only then assigns it, so volatile lets readers on other threads see
     * either the old or the new complete set. It starts empty, so no table counts as configured
     * until the callback has run.
     */
    private static volatile Set<String> innerJoinTables = new HashSet<>();

    static {
        ConfigurationUtil.observeString(INNER_JOIN_TABLES, "", value -> {
            Set<String> set = new HashSet<>();
            // An empty value skips the split and assigns an empty set, which clears any earlier
            // entries.
            if (value.length() > 0) {
                String[] tables = value.split(",");
                for (String table : tables) {
                    // Each entry is trimmed and lowercased, and blank pieces are dropped; for
                    // example " T_A, t_b ,," becomes {t_a, t_b}, and duplicates collapse in the
                    // set.
                    table = table.trim().toLowerCase();
                    if (table.length() > 0) {
                        set.add(table);
                    }
                }
            }
            innerJoinTables = set;
        });
    }

    /**
     * 判断表是否配置了只使用内关联优化(根据配置了单表)
     * <p>
     * 开关查询开关：kd.bos.orm.config.ORMConfig#ENABLE_INNERJOIN
     *
     * @see kd.bos.orm.config.ORMConfig#ENABLE_INNERJOIN
     */
    @SdkInternal
    public static boolean isInnerJoinConfigured(String tableName) {
        // The argument is lowercased to match the stored entries, so "T_B" matches the example
        // above; null returns false instead of throwing.
        return tableName == null ? false : innerJoinTables.contains(tableName.toLowerCase());
    }

    private JoinHinter joinHinter;

    private String queryOrders;

    private boolean selectNullIfNotExistsProperty;

    private boolean queryAlone = false;
    /**
     * Taken from Lang.get() when the hint is constructed, not when the query runs; setLang
     * overrides it.
     */
    private Lang lang = Lang.get();

    private Integer cacheSize;

    /**
     * Defaults to true; only $setConvertField changes it.
     */
    private boolean isConvertField = true;

    private CacheQueryObjects cacheQueryObjects;

    /**
     * These four flags start false and change only through their setters.
     */
    private boolean NotEqualTransEnable;
    private boolean NotInTransEnable;
    private boolean NotLikeTransEnable;
    private boolean NotNullTransEnable;

    /**
     * Boxed so it stays null until setOrmOptOnCost is called, giving a third state beside true and
     * false; the same holds for optMainExtJoin, useInnerJoinOpt, cacheSize and toTempTableSize.
     */
    private Boolean ormOptOnCost;

    // 是否查询多语言（仅控制多语言字段，不影响普通非多语言字段）
    private boolean loadMultiLang;

    // 是否优化跨库主表扩展字段
    private Boolean optMainExtJoin;

    // 是否使用INNER JOIN优化
    private Boolean useInnerJoinOpt;

    private Integer toTempTableSize;
    public JoinHinter getJoinHinter() {
        return joinHinter;
    }

    public void setJoinHinter(JoinHinter joinHinter) {
        this.joinHinter = joinHinter;
    }

    public JoinHint joinHint(String entityPath) {
        // Because LEFT is passed as the fallback, this overload never returns DEFAULT.
        return joinHint(entityPath, JoinHint.LEFT);
    }

    /**
     * 返回joinHint，在JoinHint.DEFAULT时，返回 replaceDefaultHint
     * 
     * @param replaceDefaultHint 是可以为null，null时用LEFT替换DEFAULT
     */
    public JoinHint joinHint(String entityPath, JoinHint replaceDefaultHint) {
        // Resolution order: a non-null, non-DEFAULT answer from joinHinter wins; otherwise
        // replaceDefaultHint is used, or LEFT when that is null. For example, a hinter returning
        // INNER gives INNER, while no hinter, or one returning DEFAULT, with a null fallback gives
        // LEFT. DEFAULT comes back only if the caller passes DEFAULT as the fallback.
        JoinHint hint = null;
        if (joinHinter != null) {
            hint = joinHinter.hint(entityPath);
        }
        if (hint != null && hint != JoinHint.DEFAULT) {
            return hint;
        }
        return replaceDefaultHint == null ? JoinHint.LEFT : replaceDefaultHint;
    }

    @SdkInternal
    public String getQueryOrders() {
        return queryOrders;
    }

    @SdkInternal
    public void setQueryOrders(String queryOrders) {
        this.queryOrders = queryOrders;
    }

    @SdkInternal
    public boolean isSelectNullIfNotExistsProperty() {
        return selectNullIfNotExistsProperty;
    }

    @SdkInternal
    public void setSelectNullIfNotExistsProperty(boolean b) {
        this.selectNullIfNotExistsProperty = b;
    }

    @SdkInternal
    public boolean isQueryAlone() {
        return queryAlone;
    }

    @SdkInternal
    public void setQueryAlone(boolean queryAlone) {
        this.queryAlone = queryAlone;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public Integer getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(Integer cacheSize) {
        this.cacheSize = cacheSize;
    }

    @SdkInternal
    public void setCacheQueryObjects(String cacheQueryObjects) {
        // Each call parses the string into a new CacheQueryObjects, replacing any earlier one.
        this.cacheQueryObjects = new CacheQueryObjects(cacheQueryObjects);
    }

    @SdkInternal
    public CacheQueryObjects getCacheQueryObjects() {
        // Callers get CacheQueryObjects.EMPTY rather than null when nothing was set.
        return cacheQueryObjects == null ? CacheQueryObjects.EMPTY : cacheQueryObjects;
    }

    @SdkInternal
    public boolean isConvertField() {
        return isConvertField;
    }

    @SdkInternal
    public void $setConvertField(boolean isConvertField) {
        this.isConvertField = isConvertField;
    }

    public boolean isNotEqualTransEnable() {
        return NotEqualTransEnable;
    }

    public void setNotEqualTransEnable(boolean notEqualTransEnable) {
        NotEqualTransEnable = notEqualTransEnable;
    }

    public boolean isNotInTransEnable() {
        return NotInTransEnable;
    }

    public void setNotInTransEnable(boolean notInTransEnable) {
        NotInTransEnable = notInTransEnable;
    }

    public boolean isNotLikeTransEnable() {
        return NotLikeTransEnable;
    }

    public void setNotLikeTransEnable(boolean notLikeTransEnable) {
        NotLikeTransEnable = notLikeTransEnable;
    }

    public boolean isNotNullTransEnable() {
        return NotNullTransEnable;
    }

    public void setNotNullTransEnable(boolean notNullTransEnable) {
        NotNullTransEnable = notNullTransEnable;
    }

    public Boolean isOrmOptOnCost() {
        return ormOptOnCost;
    }

    public void setOrmOptOnCost(Boolean ormOptOnCost) {
        this.ormOptOnCost = ormOptOnCost;
    }

    public boolean isLoadMultiLang() {
        return loadMultiLang;
    }

    public void setLoadMultiLang(boolean loadMultiLang) {
        this.loadMultiLang = loadMultiLang;
    }

    /**
     * 该开关表示是否优化跨库主表扩展表联合查询。
     */
    public Boolean isOptMainExtJoin() {
        return optMainExtJoin;
    }

    public void setOptMainExtJoin(Boolean optMainExtJoin) {
        this.optMainExtJoin = optMainExtJoin;
    }

    public Boolean isUseInnerJoinOpt() {
        return useInnerJoinOpt;
    }

    public void setUseInnerJoinOpt(Boolean useInnerJoinOpt) {
        this.useInnerJoinOpt = useInnerJoinOpt;
    }

    public void setToTempTableSize(Integer toTempTableSize) {
        this.toTempTableSize = toTempTableSize;
    }

    public Integer getToTempTableSize() {
        return toTempTableSize;
    }

    /**
     * Functional interface, so callers can supply a lambda; a null or DEFAULT result makes
     * joinHint use its fallback.
     */
    @FunctionalInterface
    @SdkPublic
    public interface JoinHinter {

        /**
         * 判断指定实体属性使用的join
         * 
         * @param entityPath 例如Repair.aRepairMaterials， Repair.aRepairMaterials.material
         * @return 返回null：默认LEFT JOIN
         */
        JoinHint hint(String entityPath);
    }

    /**
     * DEFAULT and LEFT produce the same SQL text from getJoin; DEFAULT differs only in that
     * joinHint replaces it with the caller's fallback.
     */
    @SdkPublic
    public enum JoinHint {

        /**
         * 默认的
         */
        DEFAULT("LEFT JOIN"),

        /**
         * 左联
         */
        LEFT("LEFT JOIN"),

        /**
         * 内联
         */
        INNER("INNER JOIN");

        private String join;

        JoinHint(String join) {
            this.join = join;
        }

        /**
         * Returns the SQL join keyword fixed by the constant; for example, INNER gives "INNER
         * JOIN".
         */
        @SdkInternal
        public String getJoin() {
            return join;
        }
    }
}
