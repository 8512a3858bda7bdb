/*
 * Carries the inputs of one multi-table query to MultiQueryBuilder, which reads these
 * package-private fields directly. Every field except joinFilters is final, so only joinFilters
 * can change after construction.
 */
package kd.bos.orm.query.multi;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORMHint;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QFilter;

/**
 * What a multi-table query is asked for, as given to MultiQuery.create, plus the join filters
 * the filter functions add while the query is built.
 */
public class MultiQueryParameter {

    final DBRoute dbRoute;
    final IDataEntityType entityType;
    /**
     * If this is null or blank, MultiQueryBuilder selects only the root's primary key.
     */
    final String selectFields;
    /**
     * When true and the root key is not already selected, the builder appends it to the select
     * fields; returnFields still leave it out.
     */
    final boolean shouldSelectPK;
    final QFilter[] filters;
    final String groupBys;
    final QFilter[] havings;
    final String orderBys;
    /**
     * A negative top with limit > 0 becomes start + limit, e.g. start 20 and limit 10 give top 30;
     * only the root statement gets top, start and limit.
     */
    final int top;
    final int start;
    final int limit;
    /**
     * The builder replaces a null cache, hint or optimization with a fresh default.
     */
    final Map<String, IDataEntityType> entityTypeCache;
    final ORMHint ormHint;
    final ORMOptimization optimization;
    final Distinctable distinctable;

    /** Join filters added by QFilterMultiTypeBasedataFunction (null when none). */
    QFilter[] joinFilters;

    /**
     * Stores each argument as given, arrays by reference, without checking them.
     */
    public MultiQueryParameter(DBRoute dbRoute, IDataEntityType entityType, String selectFields,
            boolean shouldSelectPK, QFilter[] filters, String groupBys, QFilter[] havings, String orderBys, int top,
            int start, int limit, Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint,
            ORMOptimization optimization, Distinctable distinctable) {
        this.dbRoute = dbRoute;
        this.entityType = entityType;
        this.selectFields = selectFields;
        this.shouldSelectPK = shouldSelectPK;
        this.filters = filters;
        this.groupBys = groupBys;
        this.havings = havings;
        this.orderBys = orderBys;
        this.top = top;
        this.start = start;
        this.limit = limit;
        this.entityTypeCache = entityTypeCache;
        this.ormHint = ormHint;
        this.optimization = optimization;
        this.distinctable = distinctable;
    }
}
