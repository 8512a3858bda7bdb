package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.sql.tree.Literal;
import kd.bos.audit.sql.ForbidExpressPropertyFilter;
import kd.bos.audit.sql.ForbidPKRangeFilter;
import kd.bos.bundle.BosRes;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.privacy.IPrivacyProperty;
import kd.bos.db.DB;
import kd.bos.db.DBExt;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.DataSetDataType;
import kd.bos.db.PeekingDataSet;
import kd.bos.db.QueryMeta;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.pktemptable.utils.TableVariableUtil;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.EntityItemJoinProperty;
import kd.bos.orm.query.MergeDBBeacon;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.NoSuchPropertyException;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.orm.query.QParameter;
import kd.bos.orm.query.SqlRequest;
import kd.bos.orm.query.cache.CacheableLazyQueryHashJoinDataSet;
import kd.bos.orm.query.cache.QueryHashJoinDataSetContext;
import kd.bos.orm.query.crossdb.TenantAccountCrossDBRuntime;
import kd.bos.orm.query.fulltext.QMatches;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.orm.query.hugein.HugeInUtil;
import kd.bos.orm.query.optimize.JoinDBTodo;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.oql.g.expr.SelectFields;
import kd.bos.orm.query.privacy.PrivacyDataQuery;
import kd.bos.orm.query.privacy.PrivacyDataSet;
import kd.bos.orm.query.privacy.PrivacyFieldInfo;
import kd.bos.orm.query.privacy.PrivacyPeekingDataSet;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.util.ConfigurationUtil;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;
import kd.bos.xdb.util.Pair;

/**
 * Instances are mutable: selectFields, queryParameter, the paging values and the shared filter
 * maps can all change after construction. The opt* methods hand the same filter maps, order and
 * group lists and QContext to the new query, so writing to them through one query is visible
 * through the others.
 */
@SuppressWarnings("unchecked")
public class SingleQuery {
	/**
	 * The trailing space is part of the contract with query(): the generated SQL begins with
	 * exactly this prefix, optionally followed by DISTINCT, and query() relies on startsWith and
	 * substring of these lengths to place TOP and the parallel hint.
	 */
	public static final String SQL_KEY_SELECT = "SELECT ";
	private static final String SQL_KEY_DISTINCT = "DISTINCT ";
	private static final String SQL_KEY_SELECT_DISTINCT = SQL_KEY_SELECT + SQL_KEY_DISTINCT;

	/**
	 * Picks the join-table ordering used by sortJoinTable: true orders by alias depth and name
	 * (sortByWords), false orders so that each table follows the table its ON condition points to
	 * (sortByOnCondition). It starts false and is updated by the configuration observer below.
	 */
	private static boolean SORT_JOINTABLE_BYWORDS = false;
	private static final boolean ENABLE_OPTIMIZE_LANG_MAINTABLE;
	static {
		// Registers a callback, so the ordering mode can change while the process runs; queries
		// built afterwards use the new value.
		ConfigurationUtil.observeBoolean("orm.opt.sortjointable.bywords", SORT_JOINTABLE_BYWORDS, value-> SORT_JOINTABLE_BYWORDS = value);

		// Read once from a system property that defaults to "true"; when false,
		// tryReplaceMainByLang returns the no-op result and the main table is never swapped for
		// its language table.
		ENABLE_OPTIMIZE_LANG_MAINTABLE = Boolean
				.parseBoolean(System.getProperty("orm.optimize.langmaintable", "true"));
	}

	private static final Log log = LogFactory.getLog(SingleQuery.class);

	/**
	 *主表是多语言表，替换为多语言表
	 */
	private interface LangReplaceMain extends AutoCloseable{

		/**
		 * Redeclared without a throws clause, so createQueryParameter can release it in a finally
		 * block with no checked exception to handle.
		 */
		@Override
		public void close();
		/**
		 * Key is a language-table join, value is the main-table join that it replaces;
		 * doCreateQueryParameter leaves the mapped main joins out of the JOIN list.
		 */
		Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap();

		/**
		 * The language-table join that becomes the FROM table when the replaced main table is the
		 * query's own root table, or null when the root table stays in FROM.
		 */
		JoinTableInfo replaceFromJoinTableInfo();

	}




	/**
	 * Shared no-op result returned whenever the language replacement does not apply: nothing to
	 * close, no replaced joins and no FROM replacement, so doCreateQueryParameter builds the plain
	 * SELECT over the entity's own table.
	 */
	private static final LangReplaceMain empty_LangReplaceMain = new LangReplaceMain() {
		@Override
		public void close() {

		}

		@Override
		public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
			return Collections.<JoinTableInfo, JoinTableInfo>emptyMap();
		}

		@Override
		public JoinTableInfo replaceFromJoinTableInfo() {
			return null;
		}
	};


	private IDataEntityType entityType;
	private String fullObjName;
	/**
	 * The columns written into SELECT. removeInnerField, removeSpecificInnerField,
	 * rebuildSelectFields and removeUselessField replace this array and set shouldRebuildSQL, so
	 * the cached SQL is regenerated before it is next used.
	 */
	private PropertyField[] selectFields;
	/** key: entityName, value: filter */
	private Map<String, QFilter> allJoinFilterMap;
	/**
	 * Where filters keyed by full object name, shared with sibling and derived queries;
	 * optResetFilter and optRebuildFields write into it, which changes what every query holding
	 * the map sees.
	 */
	private Map<String, QFilter> allFilterMap;
	/**
	 * Objects whose having and ON filters belong to this query; it starts with fullObjName,
	 * optInFilter starts its object list from it, and inheriteQueryRuntimeInfo unions it into
	 * derived queries.
	 */
	private Set<String> curFilterObjSet = new HashSet<>();
	/**
	 * Fields that must be joined even when they are not selected; createQueryParameter registers
	 * them with ctx before anything reads the join list.
	 */
	private List<PropertyField> performJoinFieldList;
	private List<OrderByInfo> allOrderByList;
	private List<GroupByInfo> allGroupByList;
	private Map<String, QFilter> allHavingFilterMap;

	/**
	 * Paging for the TOP clause added by query(): top >= 0 turns it on, and limit > 0 switches
	 * from "TOP top" to "TOP limit,start".
	 */
	private int top;
	private int start;
	private int limit;

	private DBRoute dbRoute;
	private String parentFK;

	/**
	 * allCtx describes the whole multi-object query and is used for fallbacks (order, group,
	 * entity lookup); ctx is this object's own context, whose join list and aliases produce this
	 * SQL.
	 */
	private QContext allCtx;
	private QContext ctx;

	/**
	 * Every object whose columns end up in this SQL: fullObjName, the merged non-extension joins
	 * and the objects of the select list. getOrderInfoList, getGroupByInfoList and getWhereFilter
	 * filter the shared maps and lists by it, so their result depends on how far SQL building has
	 * gone.
	 */
	private Set<String> myFullObjNameSet = new HashSet<>();

	private QueryParameter queryParameter = null;

	/**
	 * True when the caller gave its own filter; isInnerJoin reports it, and
	 * setWithUserOriginFilter(true) also forces inner join.
	 */
	private boolean withUserOriginFilter = false;
	private boolean isForceInnerJoin = false;
	/**
	 * Merged where and having filters that went into generated SQL; inheriteQueryRuntimeInfo
	 * carries them into derived queries.
	 */
	private Set<QFilter> usedFilterAndHavingSet = new HashSet<>();
	/**
	 * When set, query() returns an empty dataset with the selected columns and never touches the
	 * database or temp tables.
	 */
	private boolean emptyQuery = false;

	/**
	 * When false, no ORDER BY is written and ordering does not stop the language or extension
	 * replacement.
	 */
	private boolean orderByOnSQL = true;
	/**
	 * Filled only by setDBConfigSet and inheriteQueryRuntimeInfo; this class just stores and
	 * copies it.
	 */
	private Set<DBConfig> dbConfigSet; // 需要执行查询的数据库
	/**
	 * Set by the select-field removers and by IN-list rewrites; getQueryParameter and query()
	 * regenerate queryParameter when it is true, and createQueryParameter clears it in finally
	 * even when building fails.
	 */
	private boolean shouldRebuildSQL = false;

	/**
	 * The SQL text and the positional parameters that go with it; the parameter order has to match
	 * the order of the placeholders in the text.
	 */
	public static class QueryParameter {
		String sql;
		Object[] params;
		/**
		 * The merged where filter the SQL was built from; query() checks it for a 1!=1 condition
		 * and for EXISTS sub-queries, which force a rebuild.
		 */
		QFilter genQueryParameterWhereQFilter;

		/**
		 * Appends more parameters after the current ones. Null or empty input is ignored; when
		 * nothing is held yet the given array itself is kept, otherwise a new array is made, e.g.
		 * [a, b] plus [c] gives [a, b, c].
		 */
		private void addParams(Object[] moreParams) {
			if( moreParams == null || moreParams.length <= 0 ) {
				return;
			}

			if( params == null || params.length == 0 ) {
				params = moreParams;
			} else {
				Object[] both = new Object[params.length + moreParams.length];
				System.arraycopy(params, 0, both, 0, params.length);
				System.arraycopy(moreParams, 0, both, params.length, moreParams.length);
				params = both;
			}
		}

		@Override
		public String toString() {
			return sql;
		}

		public String getSql() {
			return sql;
		}

		public Object[] getParams() {
			return params;
		}

	}

	/**
	 * Result of hasCrossDBObjectOrFilter for the last build; it is passed to getCrossDBTable and
	 * toJoinSql so table names can be qualified for another database.
	 */
	private boolean isWithCrossDBObjectOrFilter = false;
	/**
	 * Keeps the ItemClassProp id inner field and the multi-base-data pk field in optMerge; set
	 * after construction by the extra constructor and copied by most opt* methods.
	 */
	private boolean shouldSelectPk;
	/**
	 * Copy of the last filter seen by the private optInFilter whose value is a
	 * MultiBaseDataFilterValue; only the getter reads it.
	 */
	private QFilter multiTypeQFilter;
	/**
	 * Set by doCreateQueryParameter when it writes DISTINCT, and never cleared afterwards.
	 */
	private boolean hasDistinct;
	/** 当前SQL是否包含了exists子查询 */
	private boolean existsSubquery = false;
	/** 子查询，只支持单层 */
	private SingleQuery subQuey;
	/** key table_$_value entity_$_key*/
	private Map<String,String> tableToEntity=new HashMap<>();
	/**
	 * Carried over unchanged by every opt* method, which hand the same list to the new query.
	 */
	private List<QueryTreeNode> subQueryNodes = new ArrayList<>();
	private QFilter existsQFilter;

	/**
	 * Always builds the SQL during construction (initQueryParameter is true).
	 */
	private SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName,
			PropertyField[] selectFields, List<PropertyField> performJoinFieldList,
			Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap,
			List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList,
			Map<String, QFilter> allHavingFilterMap, int top, int start, int limit, QContext allCtx,
			boolean withUserOriginFilter, boolean orderByOnSQL) {
		this(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList,
				allJoinFilterMap, allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit,
				allCtx, withUserOriginFilter, true, orderByOnSQL);
	}

	/**
	 * Same as the main constructor, but also sets shouldSelectPk. It is assigned after the SQL is
	 * already built, which is harmless because only the merge helpers read it.
	 */
	SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName,
												 PropertyField[] selectFields, List<PropertyField> performJoinFieldList,
												 Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap,
												 List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList,
												 Map<String, QFilter> allHavingFilterMap, int top, int start, int limit, QContext allCtx,
												 boolean withUserOriginFilter, boolean initQueryParameter, boolean orderByOnSQL,boolean shouldSelectPk) {
		this(dbRoute, parentFK, entityType, fullObjName, selectFields, performJoinFieldList,
				allJoinFilterMap, allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit,
				allCtx, withUserOriginFilter, initQueryParameter, orderByOnSQL);
		this.shouldSelectPk=shouldSelectPk;
	}
	/**
	 * Stores the shared maps as given, without copying them, then derives this object's context
	 * and builds the SQL at once.
	 */
	SingleQuery(DBRoute dbRoute, String parentFK, IDataEntityType entityType, String fullObjName,
			PropertyField[] selectFields, List<PropertyField> performJoinFieldList,
			Map<String, QFilter> allJoinFilterMap, Map<String, QFilter> allFilterMap,
			List<OrderByInfo> allOrderByList, List<GroupByInfo> allGroupByList,
			Map<String, QFilter> allHavingFilterMap, int top, int start, int limit, QContext allCtx,
			boolean withUserOriginFilter, boolean initQueryParameter, boolean orderByOnSQL) {
		this.parentFK = parentFK;
		this.entityType = entityType;
		this.fullObjName = fullObjName;
		this.selectFields = selectFields;
		this.performJoinFieldList = performJoinFieldList;
		this.allJoinFilterMap = allJoinFilterMap;
		this.allFilterMap = allFilterMap;
		this.allOrderByList = allOrderByList;
		this.allGroupByList = allGroupByList;
		this.allHavingFilterMap = allHavingFilterMap;
		this.withUserOriginFilter = withUserOriginFilter;
		this.orderByOnSQL = orderByOnSQL;

		this.top = top;
		this.start = start;
		this.limit = limit;

		// The root object's own having and ON filters are always part of this query.
		curFilterObjSet.add(fullObjName);

		// The route can be swapped for one reused from the entity type; the local is overwritten
		// so the field gets the chosen route.
		dbRoute = ReuseDBRoute.useDBRoute(entityType, dbRoute);

		this.dbRoute = dbRoute;
		this.allCtx = allCtx;

		// When the SQL is not built here, the per-object context is told not to process filter,
		// order and group handling on its own.
		boolean silenceHandleAllFilterAndOrderAndGroupBy = !initQueryParameter;
		MergeDBBeacon.markAboutHandleAllFilterAndOrderAndGroupBy();

		// A fresh per-object context that shares the entity cache, hint, distinct rules and simple
		// alias map of allCtx, so aliases and hint changes are common to all objects of the query.
		ctx = new QContext(entityType, fullObjName, selectFields, allCtx.getEntityTypeCache(),
				allCtx.getORMHint(),allCtx.getDistinctable(), silenceHandleAllFilterAndOrderAndGroupBy, allCtx.getSimpleEntityAliasMap(), allCtx);

		// 解析
		TenantAccountCrossDBRuntime.parseEntityTables(this.entityType, allCtx.getEntityTypeCache());

		// Built eagerly, so getSql, getParams and getQuerySql return a statement right after
		// construction, and ctx's join list is populated as a side effect.
		queryParameter = this.createQueryParameter();
	}

	/**
	 * @param algoKey
	 * @param finallySingleQuery
	 * @return DataSet
	 */
	@SuppressWarnings("deprecation")
	public DataSet query(String algoKey, boolean finallySingleQuery) {
		// Plain query: the TOP clause is applied when finallySingleQuery is true, and inner fields
		// are removed.
		return (DataSet) query(algoKey, finallySingleQuery, -1, true);
	}


	public DataSet queryWithTop(String algoKey){
		// Applies the TOP clause and keeps inner fields in the result.
		return (DataSet) query(algoKey, true,-1,false);
	}
	public DataSet queryWithTop(String algoKey,boolean removeInnerField){
		return (DataSet) query(algoKey, true,-1,removeInnerField);
	}

	/**
	 * @param algoKey
	 * @param peekingSize
	 * @return PeekingDataSet
	 */
	public PeekingDataSet queryPeeking(String algoKey, int peekingSize) {
		// finallySingleQuery is false here, so no TOP clause is added even when top is set.
		return (PeekingDataSet) query(algoKey, false, peekingSize, false);
	}

	public PeekingDataSet queryPeekingForLazyHashJoin(String algoKey, int roleOnCostThreshold) {
		// Delegates to the cached lazy hash-join path; algoKey is not passed on.
		return CacheableLazyQueryHashJoinDataSet.queryPeekingForHashJoin(this, new QueryHashJoinDataSetContext(roleOnCostThreshold));
	}

	public PeekingDataSet queryPeekingWithTop(String algoKey, int peekingSize) {
		return (PeekingDataSet) query(algoKey, true, peekingSize, false);
	}

	/**
	 * only for lazy query.
	 */
	public PeekingDataSet queryPeekingWithTopForLazyQuery(String algoKey, int peekingSize, int queryTop) {
		// Overwrites the paging state for good. For example queryTop 100 gives limit 100 > 0, so
		// the SQL becomes "SELECT TOP 100,0 …".
		this.top = queryTop;
		this.start = 0;
		this.limit = queryTop;
		return queryPeekingWithTop(algoKey, peekingSize);
	}

	private Object query(String algoKey, boolean finallySingleQuery, int peekingSize,
			boolean removeInnerField) {
		JoinDBTodo.test();

		// Any peekingSize of 0 or less means a plain DataSet.
		boolean peeking = peekingSize > 0;
		// Returns before any temp table is created or any SQL is run.
		if (emptyQuery) {
			if(peeking) {
				return EmptyDataSet.createEmptyPeekingDataSet(algoKey, selectFields);
			} else {
				return EmptyDataSet.createEmptyDataSet(algoKey, selectFields);
			}
		}
		// Temp tables made while the query runs are collected by this context; the finally block
		// below decides whether they are dropped now or when the result closes.
		try(TemptableFacadeContext temptableContext=TemptableFacadeContexts.create("SingleQuery.query");) {
			// 优化in条件，查询过程中新建的临时表由temptableContext收集，查询结束后关闭
			AutoRelease autoRelease = optInFilter();
			auditFilter();
			// Skips the database only when the merged where SQL contains 1!=1 and all of its nests
			// are AND; a single OR nest could still let rows through, so in that case the query
			// runs.
			if (QueryConfig.isOneNotEqualsOneEnable()) {
				QFilter whereQFilter = queryParameter.genQueryParameterWhereQFilter;
				if (whereQFilter != null) {
					boolean skipQuery = whereQFilter.toQParameter(ctx).getSql().contains("1!=1");
					List<QFilterNest> nests = whereQFilter.getNests(true);
					for (QFilterNest nest : nests) {
						if (!nest.isAnd()) {
							skipQuery = false;
							break;
						}
					}
					if (skipQuery) {
						log.info("查询语句不执行:\n" + queryParameter.getSql());
						// Nothing is queried, so the temp tables made for IN lists go at once.
						if (autoRelease != null) {
							autoRelease.onQueried();
						}
						closeTemptableContextTableList(temptableContext.getTableList(), null);
						if (peeking) {
							return EmptyDataSet.createEmptyPeekingDataSet(algoKey, selectFields);
						} else {
							return EmptyDataSet.createEmptyDataSet(algoKey, selectFields);
						}
					}
				}
			}
			// 如果要去掉内部字段，会重新生成SQL语句
			removeInnerField(finallySingleQuery, removeInnerField);
			// A where filter with EXISTS is rebuilt on every run, even when nothing else changed.
			if(containsExists(queryParameter.genQueryParameterWhereQFilter)){
				shouldRebuildSQL=true;
			}
			if (shouldRebuildSQL) {
				queryParameter = createQueryParameter();
			}
			String sql = queryParameter.sql;
			// 分页时，需要添加TOP关键字
			if (finallySingleQuery && top >= 0) {
				if (sql.startsWith(SQL_KEY_SELECT_DISTINCT)) {
					if (limit > 0) {
						sql = SQL_KEY_SELECT_DISTINCT + "TOP " + limit + "," + start + ' '
								+ sql.substring(SQL_KEY_SELECT_DISTINCT.length());
					} else {
						sql = SQL_KEY_SELECT_DISTINCT + "TOP " + top + ' '
								+ sql.substring(SQL_KEY_SELECT_DISTINCT.length());
					}
				} else {
					if (limit > 0) {
						sql = SQL_KEY_SELECT + "TOP " + limit + "," + start + ' '
								+ sql.substring(SQL_KEY_SELECT.length());
					} else {
						sql = SQL_KEY_SELECT + "TOP " + top + ' '
								+ sql.substring(SQL_KEY_SELECT.length());
					}
				}
			}

			//并行处理
			boolean withParallel = QueryConfig.isParallelAlwaysEnable();
			if(withParallel){
				// Cutting at length-1 keeps the space after SELECT, so "SELECT TOP 5 x" becomes
				// "SELECT " + hint + " TOP 5 x".
				sql = SQL_KEY_SELECT + QueryConfig.getParallelHint() + sql.substring(SQL_KEY_SELECT.length() - 1);
			}

			// The prefix marks the statement as ORM-generated.
			String fullSQL = ORMImpl.ORM_SQL_PREFIX + sql;

			Object ret = null;
			try {
				if (peeking) {
					PeekingDataSet pds;
					// The hint can ask for the statement to run through DB.queryAlone; both
					// branches pass the same SQL, parameters and row metadata.
					if (ctx.getORMHint().isQueryAlone()) {
						pds = DB.queryAlone(() -> DBExt.queryPeekingDataSet(algoKey, dbRoute, fullSQL,
								queryParameter.params, peekingSize, createQueryMeta()));
					} else {
						pds = DBExt.queryPeekingDataSet(algoKey, dbRoute, fullSQL, queryParameter.params, peekingSize,
								createQueryMeta());
					}
					// Wraps the result when privacy fields are selected; the wrapper closes
					// autoRelease before it closes itself.
					ret = handPrivacyData(pds, autoRelease, dbRoute, ctx.getORMHint().getCacheSize());
				} else {
					DataSet ds;
					if (ctx.getORMHint().isQueryAlone()) {
						ds = DB.queryAlone(() -> DBExt.queryDataSet(algoKey, dbRoute, fullSQL,
								queryParameter.params, createQueryMeta()));
					} else {
						ds = DBExt.queryDataSet(algoKey, dbRoute, fullSQL, queryParameter.params,
								createQueryMeta());
					}
					ret = handPrivacyData(ds, autoRelease, dbRoute, ctx.getORMHint().getCacheSize());
				}
			} catch (Exception e) {
				throw e;
			} finally {
				// Runs whether execution succeeded or failed, so the IN-list helpers always learn
				// that the statement is done.
				if (autoRelease != null) {
					autoRelease.onQueried();
				}
				// Runs on success and failure alike. Inside a transaction, or when no dataset is
				// returned, the tables are released at once; otherwise they are closed when the
				// returned dataset closes.
				closeTemptableContextTableList(temptableContext.getTableList(),ret);
			}
			return ret;
		}
	}


	/**
	 * @param tables
	 */
	private void closeTemptableImmediate(List<TemptableFacade> tables) {
		// Closes each facade in list order; an exception from one stops the remaining closes.
		for (final TemptableFacade table : tables) {
			table.close();
		}
	}


	/**
	 * Ties closing of the temp tables to the dataset's afterClosed event; a result that is neither
	 * kind gets no listener.
	 */
	private void bindTemptableCloseListener(List<TemptableFacade> temptableList, Object ret) {
		if (ret instanceof PeekingDataSet) {
			((PeekingDataSet) ret).addListener(new DataSet.Listener() {

				@Override
				public void afterClosed() {
					closeTemptableImmediate(temptableList);
				}
			});
		} else if (ret instanceof DataSet) {
			((DataSet) ret).addListener(new DataSet.Listener() {

				@Override
				public void afterClosed() {
					closeTemptableImmediate(temptableList);

				}
			});
		}
	}

	/**
	 * close temptables.
	 * @param temptableList
	 */
	private void closeTemptableContextTableList(List<TemptableFacade> temptableList, Object ret) {
		// A copy is taken because the context's own list ends with the try-with-resources block,
		// while the listener may run much later.
		final List<TemptableFacade> tableList = new ArrayList<>(temptableList);
		// 在事务内，sql完成立即关闭
		boolean immediate = TX.inTX() || ret == null;
		if( immediate ) {
			ORMUtil.__releaseTemptable(tableList);
		} else {
			bindTemptableCloseListener(tableList, ret);
		}
	}

	private PeekingDataSet handPrivacyData(PeekingDataSet pds, AutoRelease autoRelease, DBRoute dbRoute, Integer cacheSize) {
		// Returns the dataset unchanged when privacy handling is off, when no selected column is a
		// privacy field, or when anything inside fails (the failure is logged), so a privacy error
		// never fails the query.
		try {
			if (!ORMConfig.PRIVACY_ENABLE.getBoolean()) {
				return pds;
			}
			// 检查 RowMeta 是否含 敏感信息
			String pkAlias = PrivacyDataQuery.getPkAlias(selectFields,entityType);
			Map<String, PrivacyFieldInfo> privacyFields = PrivacyDataQuery
					.getPrivacyFields(pds.getRowMeta(), selectFields, allCtx.getMainEntityItem().getFullObjectName(), pkAlias, allCtx);
			if (privacyFields == null || privacyFields.isEmpty()) {
				return pds;
			}
			// The wrapper resolves privacy values by the primary-key alias, using the entity's
			// table alias and the hint's cache size.
			PrivacyPeekingDataSet ppds = new PrivacyPeekingDataSet(pds, pkAlias, dbRoute,
					entityType.getAlias(), privacyFields, cacheSize);
			if (autoRelease != null) {
				ppds.addListener(new DataSet.Listener() {

					@Override
					public void beforeClosed() {
						autoRelease.close();
					}
				});
			}
			return ppds;
		} catch (Exception e) {
			log.error("handle privacy field error", e);
			return pds;
		}
	}

	/**
	 * Same as the peeking overload, for a plain DataSet.
	 */
	private DataSet handPrivacyData(DataSet ds, AutoRelease autoRelease, DBRoute dbRoute, Integer cacheSize) {
		try {
			if (!ORMConfig.PRIVACY_ENABLE.getBoolean()) {
				return ds;
			}
			// 检查 RowMeta 是否含 敏感信息
			String pkAlias = PrivacyDataQuery.getPkAlias(selectFields,entityType);
			Map<String, PrivacyFieldInfo> privacyFields = PrivacyDataQuery
					.getPrivacyFields(ds.getRowMeta(), selectFields, allCtx.getMainEntityItem().getFullObjectName(), pkAlias, allCtx);
			if (privacyFields == null || privacyFields.isEmpty()) {
				return ds;
			}
			PrivacyDataSet ppds = new PrivacyDataSet(ds, pkAlias, dbRoute,
					entityType.getAlias(), privacyFields, cacheSize);
			if (autoRelease != null) {
				ppds.addListener(new DataSet.Listener() {

					@Override
					public void beforeClosed() {
						autoRelease.close();
					}
				});
			}
			return ppds;
		} catch (Exception e) {
			log.error("handle privacy field error", e);
			return ds;
		}
	}

	/**
	 * 优化大数量in条件（表变量或临时表），并重新生成查询参数。
	 */
	public AutoRelease optInFilter() {
		// Returns null when the optimisation is off or when the configured strategy is to split IN
		// lists, which is handled elsewhere.
		if (!HugeInConfig.isEnableOpt() || HugeInConfig.getOptType() == HugeInConfig.OptType.split_in) {
			return null;
		}
		try {
			List<AutoRelease> all = new ArrayList<>();
			// first optimize root object.
			Set<String> objNameSet = new HashSet<>();
			// Starts from the objects whose filters belong to this query.
			objNameSet.addAll(this.getCurFilterObjSet());

			// Sorting first puts parent entries before child entries, so the prefix test below can
			// climb nested entries in one pass.
			sortJoinTable(ctx.getJoinTableList());
			List<JoinTableInfo> joinTableList = ctx.getJoinTableList();
			// Adds entry-type joins that sit under an object already collected. Example: with
			// "bill" present, "bill.entry" is added, and then "bill.entry.sub" matches
			// "bill.entry.". Non-entry joins are not added.
			for (JoinTableInfo jti : joinTableList) {
				String joinObjectFullName = jti.getTableAlias();
				boolean shouldAdd = false;
				for (String name : objNameSet) {
					if (joinObjectFullName.startsWith(name + ".")) {
						// 仅单据体优化
						if (ORMConfiguration.isEntryEntityType(jti.getEntityItem().entityType)) {
							shouldAdd = true;
							break;
						}
					}
				}
				if (shouldAdd)
					objNameSet.add(joinObjectFullName);
			}

			// Both the where and the having filter of each collected object are checked for large
			// IN lists.
			for (String objName : objNameSet) {
				QFilter whereFilter = allFilterMap.get(objName);
				if (whereFilter != null) {
					optInFilter(whereFilter, all);
				}
				QFilter havingFilter = allHavingFilterMap.get(objName);
				if (havingFilter != null) {
					optInFilter(havingFilter, all);
				}
			}

			// The table-variable path adds nothing to the list but sets shouldRebuildSQL, so in
			// that case query() rebuilds the SQL later.
			if (all.isEmpty()) {
				return null;
			} else if (all.size() == 1) {
				this.queryParameter = createQueryParameter();
				return all.get(0);
			} else {
				this.queryParameter = createQueryParameter();
				return new AutoRelease() {

					@Override
					public void close() {
						for (AutoRelease ar : all) {
							ar.close();
						}
					}

					@Override
					public void onQueried() {
						for (AutoRelease ar : all) {
							ar.onQueried();
						}
					}
				};
			}
		} catch (Exception e) {
			// Checked failures leave as runtime exceptions.
			throw ExceptionUtil.asRuntimeException(e);
		}
	}

	private void optInFilter(QFilter filterLinks, List<AutoRelease> all) {
		// Keeps a copy of the filter when its value is a multi-base-data filter value; the last
		// one seen wins.
		if (filterLinks.getValue() instanceof MultiBaseDataFilterValue) {
			this.multiTypeQFilter = filterLinks.copy();
		}
		// Picks the IN filters that are large enough to rewrite for this route.
		List<QFilter> inFilters = HugeInUtil.findOptInFilter(filterLinks, dbRoute, allCtx);
		DBType dbType = DB.getDBType(dbRoute);
		for (QFilter filter : inFilters) {
			// Databases that allow table variables get the IN list rewritten in place, so only a
			// rebuild is needed.
			if (TableVariableUtil.allowUseTableVariable(dbType)) {
				HugeInUtil.optWithVariableTable(filter, dbType);
				shouldRebuildSQL = true;
			} else {
				try {
					// Parsing the properties first gives the temp-table helper resolved fields to
					// decide with.
					if ( filter.__getParsedPropertyFields().isEmpty()) {
						filter.toQParameter(ctx); // 先解析属性，免得影响后续判断
					}
					// First tries joining the temp table: the returned ON filter is ANDed with any
					// ON filter already stored for its join path in the shared map, so the next
					// build adds the join.
					Pair<AutoRelease, QFilter> pair = HugeInUtil.optWithTemplateTableAsJoin(filter, filterLinks, dbRoute,
							ctx.getEntityTypeCache(), dbType, fullObjName, ctx);
					if (pair != null) {
						QFilter newFilter = pair.getValue();
						newFilter.toQParameter(ctx);
						QFilter oldJoinFilter = allJoinFilterMap.get(newFilter.getJoinEntityPath());
						if (oldJoinFilter == null) {
							allJoinFilterMap.put(newFilter.getJoinEntityPath(), newFilter);
						} else {
							allJoinFilterMap.put(newFilter.getJoinEntityPath(), newFilter.and(oldJoinFilter));
						}
						all.add(pair.getKey());
						shouldRebuildSQL = true;
						// Turns off the main/extension join optimisation on the shared hint, so
						// later builds of every object go through the language replacement path.
						allCtx.getORMHint().setOptMainExtJoin(false);
					} else {
						// When no join can be formed, the IN list becomes a sub-query over the
						// temp table instead.
						AutoRelease releaseTable = HugeInUtil.optWithTemplateTableAsSubQuery(filter, dbRoute, ctx);
						if (releaseTable != null) {
							all.add(releaseTable);
							shouldRebuildSQL = true;
						}
					}
				} catch (RuntimeException e) {
					// Read-only database errors are logged and swallowed, so the query still runs
					// with the original IN list; any other error is rethrown.
					if (PKTempTableUtil.isReadOnlyException(e)) {
						log.error(e);
					} else {
						throw e;
					}
				}
			}
		}
	}

	public SqlRequest getQuerySql() {
		// Uses the cached statement without the rebuild check that getQueryParameter does.
		return new SqlRequest(queryParameter.sql, queryParameter.params, dbRoute, parentFK);
	}

	public QueryMeta createQueryMeta() {

		// Without conversion every column is typed unknown and nullable and gets no decrypt
		// function.
		boolean isConvertField = ctx.getORMHint().isConvertField();
		QueryMeta qm = new QueryMeta();
		Field[] fs = new Field[selectFields.length];
		int i = 0;
		for (PropertyField f : selectFields) {
			IDataEntityProperty dp = f.getPeropertyType();
			String name = f.getAlias();
			if (isConvertField) {
				// A reference property is typed by its target's primary key, since that key is the
				// value the column holds.
				if (dp instanceof IComplexProperty) {
					dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
				}

				DataType dt = getDataType(f, dp);

				// Columns without a property, such as expressions, are treated as nullable.
				boolean nullable = dp == null ? true : dp.isEnableNull();
				Field fieldItem = new Field(name, dt, nullable);
				fs[i++] = fieldItem;
				// Privacy columns get the converter of the sibling property named "<name>_pr";
				// otherwise encrypted columns get a decrypt function; a property is never given
				// both.
				if (dp instanceof ISimpleProperty) {
					if (((ISimpleProperty) dp).getPrivacyType() != 0) {
							if (dp.getParent() != null) {
								String privacyName = dp.getName() + "_pr";
								IDataEntityProperty privacyProp = dp.getParent().getProperties()
										.get(privacyName);
								if (privacyProp instanceof IPrivacyProperty) {
									qm.setTransFunction(fieldItem, FieldDecrypt.getPrivacyConverter((IPrivacyProperty) privacyProp));
								}
							}
					}else if (((ISimpleProperty) dp).isEncrypt()) {
						qm.setTransFunction(fieldItem, FieldDecrypt.get((ISimpleProperty) dp));
					}
				}
			} else {
				Field fieldItem = new Field(name, DateType.UnknownType, true);
				fs[i++] = fieldItem;
			}
		}
		qm.setRowMeta(new RowMeta(fs));
		return qm;
	}

	private DataType getDataType(PropertyField field, IDataEntityProperty dp) {
		// A field named NULL gets the null type; a property maps to its dataset type; otherwise
		// the expression literal's type is used, falling back to unknown.
		Object o = null;
		String fiedldName = field.getName();
		if ("NULL".equalsIgnoreCase(fiedldName)) {
			o = DateType.NullType;
		} else if (dp != null) {
			o = DataSetDataType.getDataType(dp.getPropertyType());
		} else {
			Literal literal = field.getPropertySegExpress().getLiteral();
			if (literal != null) {
				o = literal.getDataType();
			}
			if (o == null) {
				o = DateType.UnknownType;
			}
		}
		return (DataType) o;
	}

	private void auditFilter() {
		// Audits the merged where and having filters and all their nests with two optional checks:
		// expression filters, and ranges on the primary key.
		List<QFilter> allFilter = new LinkedList<>();
		QFilter whereFilter = getWhereFilter();
		if (whereFilter != null) {
			allFilter.add(whereFilter);
			for (QFilterNest nest : whereFilter.getNests(true)) {
				allFilter.add(nest.getFilter());
			}
		}
		QFilter havingFilter = getHavingFilter();
		if (havingFilter != null) {
			allFilter.add(havingFilter);
			for (QFilterNest nest : havingFilter.getNests(true)) {
				allFilter.add(nest.getFilter());
			}
		}
		if (allFilter.isEmpty()) {
			return;
		}
		// Lower-cased so that it can be compared against filter properties and expression values.
		String pk = entityType.getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);
		for (QFilter filter : allFilter) {
			// 表达式查询
			if (ForbidExpressPropertyFilter.isEnable()) {
				// An expression on the property side, or an expression value (or one that cannot
				// be parsed), is reported; the whole audit stops once the auditor returns true.
				PropertyField pf = filter.__getParsedProperty(ctx);
				if (pf.isExpress() && ForbidExpressPropertyFilter.audit(queryParameter.sql)) {
					return;
				}
				if (filter.isExpressValue()) {
					pf = filter.__getParsedExpressValue(ctx);
					if (pf == null || pf.isExpress()) {
						if (ForbidExpressPropertyFilter.audit(queryParameter.sql)) {
							return;
						}
					}
				}
			}
			// 主键范围查询
			if (ForbidPKRangeFilter.isEnable()) {
				// A range on the primary key is caught either as "id > 100" or as a column
				// compared to the key by expression value; the first hit is reported and the audit
				// ends.
				if ((!filter.isExpressValue() && pk.equalsIgnoreCase(filter.getProperty()))
						|| (filter.isExpressValue() && pk.equalsIgnoreCase(String.valueOf(filter.getValue())))) {
					String cp = filter.getCP();
					if ("<".equals(cp) || ">".equals(cp) || ">=".equals(cp) || "<=".equals(cp)) {
						ForbidPKRangeFilter.audit(queryParameter.sql);
						return;
					}
				}
			}
		}
	}

	public boolean withCrossDBObjectOrFilter() {
		return isWithCrossDBObjectOrFilter;
	}

	private boolean hasCrossDBObjectOrFilter(QFilter whereFilter, QFilter havingFilter) {
		return this.hasCrossDBObjectOrFilter(whereFilter) || this.hasCrossDBObjectOrFilter(havingFilter);
	}

	/**
	 * Looks only at recombined filters that have nests. For each one it gathers the objects of the
	 * filter and its nests, then walks every object up its dot prefixes, e.g. "bill.entry.sub",
	 * "bill.entry", "bill", gathering their route keys; if they cannot share a database the answer
	 * is true.
	 */
	private boolean hasCrossDBObjectOrFilter(QFilter filterChain) {
		if (filterChain != null) {
			Set<String> objectNames = new HashSet<>(4);
			Set<String> routeKeys = new HashSet<>(4);
			for (QFilter filter : filterChain.recombine()) {
				List<QFilterNest> nests = filter.getNests(true);
				if (nests.isEmpty()) {
					continue;
				}
				objectNames.clear();
				for (PropertyField pf : filter.__getParsedPropertyFields()) {
					objectNames.add(pf.getFullObjectName());
				}
				for (QFilterNest nest : nests) {
					for (PropertyField pf : nest.getFilter().__getParsedPropertyFields()) {
						objectNames.add(pf.getFullObjectName());
					}
				}
				routeKeys.clear();
				for (String fullName : objectNames) {
					while (true) {
						String routeKey = this.ctx.getEntityItem(fullName).entityType.getDBRouteKey().toLowerCase();
						routeKeys.add(routeKey);
						int i = fullName.lastIndexOf('.');
						if (i == -1) {
							break;
						}
						fullName = fullName.substring(0, i);
					}
				}
				if (!TenantAccountCrossDBRuntime.useSameDB(routeKeys)) {
					// could not use same dbroute.

					if (!TenantAccountCrossDBRuntime.isCrossDBEnable()) {
						// With cross-database queries disabled, the orm.crossdb.check system
						// property turns the finding into an exception; otherwise true is returned
						// either way.
						if (Boolean.parseBoolean(System.getProperty("orm.crossdb.check",
								"false"))) {
							throw new RuntimeException("Found cross object or filter (crossdb disabled): " + filter);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	public void setEmptyQuery(boolean emptyQuery) {
		this.emptyQuery = emptyQuery;
	}

	public QContext getAllCtx() {
		return allCtx;
	}

	public QContext getCtx() {
		return ctx;
	}

	public List<OrderByInfo> getOrderInfoList() {
		// Keeps the order items whose object is in myFullObjNameSet, in the shared list's order.
		List<OrderByInfo> ret = new ArrayList<>();
		for (OrderByInfo orderBy : this.allOrderByList) {
			if (this.myFullObjNameSet.contains(orderBy.getFullObjectName())) {
				ret.add(orderBy);
			}
		}
		return ret;
	}

	public List<GroupByInfo> getGroupByInfoList() {
		List<GroupByInfo> ret = new ArrayList<>();
		for (GroupByInfo groupBy : this.allGroupByList) {
			if (this.myFullObjNameSet.contains(groupBy.getFullObjectName())) {
				ret.add(groupBy);
			}
		}
		return ret;
	}

	public boolean isInnerJoin() {
		// Either a forced inner join or a user filter makes this query join as inner.
		return isForceInnerJoin || withUserOriginFilter;
	}

	public void forceInnerJoin() {
		this.isForceInnerJoin = true;
	}

	void setWithUserOriginFilter(boolean withUserOriginFilter) {
		// Setting true also forces inner join; setting false leaves an earlier forced inner join
		// in place.
		this.withUserOriginFilter = withUserOriginFilter;
		if (withUserOriginFilter) {
			this.forceInnerJoin();
		}
	}

	public boolean withWhereFilter() {
		for (String objName : this.myFullObjNameSet) {
			QFilter objFilter = allFilterMap.get(objName);
			if (objFilter != null) {
				return true;
			}
		}
		return false;
	}

	public QFilter getWhereFilter() {
		// ANDs copies of the where filters of every object in myFullObjNameSet, so the shared
		// filters are not changed by and(); null when none exist.
		QFilter ret = null;
		for (String objName : this.myFullObjNameSet) {
			QFilter objFilter = allFilterMap.get(objName);
			if (objFilter == null) {
				continue;
			}
			objFilter = objFilter.copy();
			if (ret == null) {
				ret = objFilter;
			} else {
				ret = ret.and(objFilter);
			}
		}
		return ret;
	}

	public QFilter getHavingFilter() {
		// Unlike getWhereFilter, this uses curFilterObjSet; copies are ANDed so the shared map
		// entries stay as they are.
		QFilter ret = null;
		for (String objName : this.curFilterObjSet) {
			QFilter objFilter = allHavingFilterMap.get(objName);
			if (objFilter == null) {
				continue;
			}
			objFilter = objFilter.copy();
			if (ret == null) {
				ret = objFilter;
			} else {
				ret = ret.and(objFilter);
			}
		}
		return ret;
	}

	public QFilter getJoinOnFilter() {
		// Collects ON filters from curFilterObjSet; tryReplaceMainByLang and
		// tryReplaceMainByExtend look in it for raw join SQL.
		QFilter ret = null;
		for (String objName : this.curFilterObjSet) {
			QFilter objFilter = allJoinFilterMap.get(objName);
			if (objFilter == null) {
				continue;
			}
			objFilter = objFilter.copy();
			if (ret == null) {
				ret = objFilter;
			} else {
				ret = ret.and(objFilter);
			}
		}
		return ret;
	}

	int getQueryObjectCount() {
		return this.myFullObjNameSet.size();
	}

	public Set<String> getCurFilterObjSet() {
		return curFilterObjSet;
	}

	public List<OrderByInfo> getAllOrderByList() {
		return allOrderByList;
	}

	public Map<String, QFilter> getAllWhereFilterMap() {
		return allFilterMap;
	}

	public void setOrderByOnSQL(boolean orderByOnSQL) {
		this.orderByOnSQL = orderByOnSQL;
	}

	public boolean isOrderByOnSQL() {
		return orderByOnSQL;
	}

	public QueryParameter getQueryParameter() {
		// Rebuilds on demand: a where filter with EXISTS, or any pending change to fields or IN
		// lists, produces fresh SQL and parameters first.
		if(containsExists(queryParameter.genQueryParameterWhereQFilter)){
			shouldRebuildSQL=true;
		}
		if (shouldRebuildSQL) {
			queryParameter = createQueryParameter();
		}
		return queryParameter;
	}

	private QueryParameter createQueryParameter() {
		// Registering these with ctx before reading the join list makes their tables part of the
		// join list.
		if (performJoinFieldList != null) {
			for (PropertyField field : performJoinFieldList) {
				ctx.putPerformJoinField(field);
			}
		}

		// Copies are made so that and() below does not change filters in the shared maps.
		QFilter whereFilter = allFilterMap.get(fullObjName);
		if (whereFilter != null) {
			whereFilter = whereFilter.copy();
		}
		QFilter havingFilter = allHavingFilterMap.get(fullObjName);
		if ( havingFilter != null ) {
			havingFilter = havingFilter.copy();
		}

		myFullObjNameSet.add(fullObjName);
		// Folds the where and having filters of joined entries and base data into this statement
		// and marks those objects as covered; extension and language joins are skipped here.
		for (JoinTableInfo join : ctx.getJoinTableList()) {
			//将非扩展表、非多语言表的过滤条件合并到主表实体中
			JoinTableTypeEnum type = join.getJoinTableType();
			if (type == JoinTableTypeEnum.extend || type == JoinTableTypeEnum.multi_lang) {
				continue;
			}
			String joinFullObjName = join.getEntityItem().getFullObjectName();
			QFilter joinWhereFilter = allFilterMap.get(joinFullObjName);
			if (joinWhereFilter != null) {
				joinWhereFilter = joinWhereFilter.copy();
			}
			if (whereFilter == null) {
				whereFilter = joinWhereFilter;
			} else {
				if (joinWhereFilter != null) {
					whereFilter = whereFilter.and(joinWhereFilter);
				}
			}
			QFilter joinHavingFilter = allHavingFilterMap.get(joinFullObjName);
			if (joinHavingFilter != null) {
				joinHavingFilter = joinHavingFilter.copy();
			}
			if (havingFilter == null) {
				havingFilter = joinHavingFilter;
			} else {
				if (joinHavingFilter != null) {
					havingFilter = havingFilter.and(joinHavingFilter);
				}
			}

			myFullObjNameSet.add(joinFullObjName);
		}

		// Two replacement strategies: with the main/extension optimisation off, only language
		// tables can replace a main table; with it on, extension and language tables are both
		// considered.
		Boolean mainExtOptOpen = ORMUtil.isMainExtOptOpen(allCtx.getORMHint().isOptMainExtJoin());
		if (!mainExtOptOpen) {
			try {
				// The alias map set by the replacement is cleared by close, and again in finally,
				// so it never leaks into a later build.
				LangReplaceMain replace = tryReplaceMainByLang(whereFilter, havingFilter);
				try {
					return doCreateQueryParameter(whereFilter, havingFilter, replace.replaceMainJoinTableInfoMap(), replace.replaceFromJoinTableInfo(), false);
				} finally {
					replace.close();
				}
			} finally {
				shouldRebuildSQL = false;
				ctx.setReplaceEntityAliasMap(null);
			}
		} else {
			try {
				// The extension plan maps a main join to several extension joins;
				// replaceJoinFieldForExtend re-points their ON conditions and flattens the plan
				// into an extension-to-main map for the SQL writer.
				ExtendReplaceMain extendReplaceMain = tryReplaceMainByExtend(whereFilter, havingFilter);
				try {
					Map<JoinTableInfo, List<JoinTableInfo>> joinTableInfoJoinTableInfoMap = extendReplaceMain.replaceMainJoinTableInfoMap();
					Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap = replaceJoinFieldForExtend(
							extendReplaceMain.withOutReplaceJoinTableInfo(), joinTableInfoJoinTableInfoMap);
					return doCreateQueryParameter(whereFilter, havingFilter, replaceMainJoinTableInfoMap,
							extendReplaceMain.replaceFromJoinTableInfo(), true);
				} finally {
					extendReplaceMain.close();
				}
			} finally {
				shouldRebuildSQL = false;
				ctx.setReplaceEntityAliasMap(null);
			}
		}

	}

	private boolean hasJoinSQLFilter(QFilter f) {
		// True when the filter or any of its nests is a raw join SQL filter; the replacements give
		// up then, since that SQL names the original tables.
		if (f != null) {
			if (f.isJoinSQLFilter()) {
				return true;
			}
			for (QFilterNest nest : f.getNests(true)) {
				if (nest.getFilter().isJoinSQLFilter()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 *   主表是多语言表，替换为多语言表
	 */

	private LangReplaceMain tryReplaceMainByLang(QFilter whereFilter, QFilter havingFilter) {

		// Tries to drop a main table whose columns are all served by its language table, so only
		// the language table is read. It gives up when raw join SQL is present, or when the root
		// object is in the allCtx set of objects handled for general-ledger language translation.
		if (!ENABLE_OPTIMIZE_LANG_MAINTABLE) {
			return empty_LangReplaceMain;
		}

		// has join sql.
		if (this.hasJoinSQLFilter(whereFilter) || this.hasJoinSQLFilter(this.getJoinOnFilter()) || hasJoinSQLFilter(havingFilter)) {
			return empty_LangReplaceMain;
		}
		if(allCtx.getgLanTransLanFullObjectNameSet().contains(fullObjName)){
			return empty_LangReplaceMain;
		}
		//prePerformJoin
		this.tryReplaceMainByLang_prePerformJoin( whereFilter, havingFilter);

		Map<SingleQueryTableInfo, SingleQueryTableInfo> mainLangTableInfoMap = new HashMap<>();
		Map<String, SingleQueryTableInfo> allTableInfoMap = new HashMap<>(4);
		// Table infos keyed by alias; the root table is keyed by fullObjName.
		allTableInfoMap.put(fullObjName,
				SingleQueryTableInfo.createSingleQueryTableInfoByFromTable(entityType, fullObjName));
		for (JoinTableInfo join : ctx.getJoinTableList()) {
			allTableInfoMap.put(join.getTableAlias(), SingleQueryTableInfo.createSingleQueryTableInfoByJoinTable(join));
		}

		// Pairs each language join with the join it hangs off; when there is none, with the root
		// table. Pairs whose language object is in the general-ledger translation set are left
		// out.
		for (JoinTableInfo langJoin : ctx.getJoinTableList()) {
			if (langJoin.getJoinTableType() != JoinTableTypeEnum.multi_lang) {
				continue;
			}
			boolean findMain = false;
			String mainAlias = langJoin.getJoinTableAlias();
			for (JoinTableInfo mainJoin : ctx.getJoinTableList()) {
				if (mainJoin.getTableAlias().equals(mainAlias)) {
					SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(mainJoin.getTableAlias());
					SingleQueryTableInfo langTableInfo = allTableInfoMap.get(langJoin.getTableAlias());
					if(!allCtx.getgLanTransLanFullObjectNameSet().contains(langTableInfo.getFullObjectName())) {
						mainLangTableInfoMap.put(mainTableInfo, langTableInfo);
					}
					findMain = true;
					break;
				}
			}
			if (!findMain) {
				SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(fullObjName);
				SingleQueryTableInfo langTableInfo = allTableInfoMap.get(langJoin.getTableAlias());
				if(!allCtx.getgLanTransLanFullObjectNameSet().contains(langTableInfo.getFullObjectName())) {
					mainLangTableInfoMap.put(mainTableInfo, langTableInfo);
				}
			}
		}

		// replace main
		Map<SingleQueryTableInfo, SingleQueryTableInfo> replaceMap = new HashMap<>();
		if (!mainLangTableInfoMap.isEmpty()) {
			Map<String, String> replaceAliasMap = new HashMap<>();
			for (Map.Entry<SingleQueryTableInfo, SingleQueryTableInfo> entry : mainLangTableInfoMap.entrySet()) {
				SingleQueryTableInfo mainJoin = entry.getKey();
				SingleQueryTableInfo langJoin = entry.getValue();
				// The swap is allowed only when the main table is the root or is joined on its
				// primary key; neither side is an inner join; and select, where, having, the
				// language join's own filter, order and group need nothing from the main table but
				// its key or multi-language columns.
				boolean canIgnoreJoin = true;
				if (!mainJoin.isFromTable()
						&& !mainJoin.joinTable.getField().equalsIgnoreCase(mainJoin.entityType.getPrimaryKey().getAlias())) {
					canIgnoreJoin = false;
				}
				if (!mainJoin.isFromTable()) {
					canIgnoreJoin &= mainJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
				}
				if (!langJoin.isFromTable()) {
					canIgnoreJoin &= langJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
				}
				canIgnoreJoin &= canReplaceByLang_selectFields(mainJoin);
				if (canIgnoreJoin) {
					String pk = mainJoin.entityType.getPrimaryKey().getName().toLowerCase();
					canIgnoreJoin &= canReplaceByLang_QFilter(mainJoin, langJoin, pk, whereFilter);
					if (canIgnoreJoin) {
						canIgnoreJoin &= canReplaceByLang_QFilter(mainJoin, langJoin, pk, havingFilter);
					}
					if (canIgnoreJoin && langJoin.joinTable.getJoinFilters() != null) {
						canIgnoreJoin &= this.canReplaceByLang_QFilter(mainJoin, langJoin, pk, langJoin.joinTable.getJoinFilters());
					}
					if (canIgnoreJoin) {
						canIgnoreJoin &= canReplaceByLang_orderBy(mainJoin, langJoin, pk);
					}
					if (canIgnoreJoin) {
						canIgnoreJoin &= canReplaceByLang_groupBy(mainJoin, langJoin, pk);
					}
				}

				if (canIgnoreJoin) {
					// Any other table joined to the main alias has to use the primary key, which
					// the language table also carries; a join on any other field keeps the main
					// table.
					for (SingleQueryTableInfo join : allTableInfoMap.values()) {
						if (join.isFromTable()) {
							continue;
						}
						if (join == mainJoin || join == langJoin) {
							continue;
						}
						if (join.joinTable.getJoinTableAlias().equalsIgnoreCase(mainJoin.getTableAlias())) {
							String pkField = mainJoin.entityType.getPrimaryKey().getAlias();
							if (join.joinTable.getJoinField().equalsIgnoreCase(pkField)) {
								continue;
							}
							canIgnoreJoin = false;
							break;
						}
					}
				}

				// The main alias will resolve to the language alias, and the language join stands
				// in for the main table.
				if (canIgnoreJoin) {
					replaceAliasMap.put(mainJoin.getTableAlias(), langJoin.getTableAlias());
					replaceMap.put(langJoin, mainJoin);
				}
			}

			Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap = new HashMap<>();
			JoinTableInfo replaceFromJoinTableInfo = null;
			// A replaced root table moves its language join into FROM; a replaced joined table
			// goes into the map that doCreateQueryParameter uses to skip the main join.
			for (Map.Entry<SingleQueryTableInfo, SingleQueryTableInfo> engry : replaceMap.entrySet()) {
				SingleQueryTableInfo main = engry.getValue();
				if (main.isFromTable()) {
					replaceFromJoinTableInfo = engry.getKey().joinTable;
				} else {
					replaceMainJoinTableInfoMap.put(engry.getKey().joinTable, main.joinTable);
				}
			}
			// Aliases are redirected through ctx until close, so columns of the main table are
			// written against the language table.
			ctx.setReplaceEntityAliasMap(replaceAliasMap);


			JoinTableInfo aReplaceFromJoinTableInfo = replaceFromJoinTableInfo;

			return new LangReplaceMain() {

				@Override
				public void close() {

					ctx.setReplaceEntityAliasMap(null);

				}

				@Override
				public Map<JoinTableInfo, JoinTableInfo> replaceMainJoinTableInfoMap() {
					return replaceMainJoinTableInfoMap;
				}

				@Override
				public JoinTableInfo replaceFromJoinTableInfo() {
					return aReplaceFromJoinTableInfo;
				}
			};
		}

		return empty_LangReplaceMain;
	}

	private boolean canReplaceByLang_selectFields( SingleQueryTableInfo mainJoin) {

		// Fields without an entity alias are expressions, so each field inside them is checked,
		// and then the field itself.
		String joinFullObjectAliasName = mainJoin.getTableAlias();

		for (PropertyField pf : selectFields) {

			String fullObjectAliasName = pf.getEntityAlias();
			if (StringUtils.isEmpty(fullObjectAliasName)) {
				Collection<PropertyField> propertyFields = pf.getPropertySegExpress().getPropertyFields();
				if (propertyFields != null && propertyFields.size() > 0) {
					for(PropertyField mulField : propertyFields) {
						String entityAlias = mulField.getEntityAlias();
						if (!ignore(joinFullObjectAliasName, entityAlias, mulField)) {
							return false;
						}
					}
				}
			}
			if (!ignore(joinFullObjectAliasName, fullObjectAliasName, pf)) {
				return false;
			}
		}
		return true;
	}

	private boolean ignore(String joinFullObjectAliasName, String entityAlias, PropertyField field) {
		// A field on the main table passes only if it is its primary key and not an expression; a
		// multi-language field that cannot skip the main table fails wherever it sits.
		if (joinFullObjectAliasName.equals(entityAlias)) {
			boolean isPKField = field.getEntityType().getPrimaryKey().getName().equalsIgnoreCase(field.getName());
			if (field.isExpress() || !isPKField) {
				return false;
			}
		}

		if(field.isMultiLangProperty() && !field.canIgnoreJoinMainTable()) { return false; }

		return true;
	}



	private boolean canReplaceByLang_orderBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk) {
		// Without ORDER BY in SQL, ordering cannot block the swap. Items on other objects and the
		// primary key pass, as do multi-language property types of the main entity; expressions
		// and other columns block it.
		if (this.orderByOnSQL) {
			// order by.
			for (OrderByInfo ob : this.getOrderInfoList()) {
				String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
				PropertySegExpress pe = ob.getPropertySegExpress();
				if (pe != null && !pe.isExpress()) {
					if (!ob.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
						continue;
					}
					PropertyField pf = pe.getPropertyField();
					if (pf.getName().equals(pk)) {
						continue;
					}
					if(pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) { return false; }

					IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
					if(pType != null && ORMConfiguration.isMultiLangPropertyType(pType)){
						continue;
					}
					return false;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	private boolean canReplaceByLang_groupBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk) {
		// group by.
		for (GroupByInfo gb : this.getGroupByInfoList()) {
			String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
			PropertySegExpress pe = gb.getPropertySegExpress();
			if (pe != null && !pe.isExpress()) {
				if (!gb.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
					continue;
				}
				PropertyField pf = pe.getPropertyField();
				if (pf.getName().equals(pk)) {
					continue;
				}
				if(pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) { return false; }

				IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
				if(pType != null && ORMConfiguration.isMultiLangPropertyType(pType)){
					continue;
				}

				return false;
			} else {
				return false;
			}
		}
		return true;
	}

	private void tryReplaceMainByLang_prePerformJoin( QFilter whereFilter, QFilter havingFilter) {
		// Parsing is done for its side effect of registering joins on ctx. A missing order
		// property is ignored; a missing group property is retried on allCtx.
		if (whereFilter != null) {
			// try parse all OR Filter
			whereFilter.toQParameter(ctx);
		}
		// order by.
		if (this.orderByOnSQL) {
			for (OrderByInfo orderBy : this.getOrderInfoList()) {
				try {
					ctx.getOrderBy(orderBy);
				} catch (NoSuchPropertyException e) {
				}
			}
		}
		for (GroupByInfo groupBy : this.getGroupByInfoList()) {
			try {
				ctx.getGroupBy(groupBy);
			} catch (NoSuchPropertyException e) {
				log.warn("multiBasedata getOrderBy failed , try allCtx, fullObjName=" + fullObjName);
				allCtx.getGroupBy(groupBy);
			}

		}

		if (havingFilter != null) {
			// try parse all OR Filter
			havingFilter.toQParameter(ctx);
		}

	}




	private boolean canReplaceByLang_QFilter( SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk, QFilter whereFilter) {
		// Checks the filter and every nest: full-text matching blocks the swap, and both the
		// property and any expression value have to be servable by the language table.
		if (whereFilter != null) {
			List<QFilter> segs = new ArrayList<>(16);
			segs.add(whereFilter);
			for (QFilterNest nest : whereFilter.getNests(true)) {
				segs.add(nest.getFilter());
			}
			String mainFullObjectName = mainJoin.getTableAlias();
			for (QFilter f : segs) {

				if (QMatches.isFtlike(f)) {
					return false;
				}

				PropertyField pf = f.__getParsedProperty(ctx);
				if(pf.isMultiLangProperty() && !pf.canIgnoreJoinMainTable()) { return false; }

				if (!langHasProperty(pf, mainFullObjectName, mainJoin, pk, false)) {
					return false;
				}
				if (f.isExpressValue()) {
					pf = f.__getParsedExpressValue(ctx);
					if(pf == null || !langHasProperty(pf, mainFullObjectName, mainJoin, pk, false)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private boolean langHasProperty( PropertyField rootPF, String mainFullObjectName, SingleQueryTableInfo mainJoin,
			String pk, boolean isMatchPF) {
		// The field is swapped for the one ctx keeps, registering its join; a null result counts
		// as servable. Only fields of the main table are checked, and since every caller passes
		// false for isMatchPF, fields of other objects pass.
		rootPF = ctx.putPerformJoinField(rootPF);
		if (rootPF != null) {
			List<PropertyField> pfs = new ArrayList<>();
			if (rootPF.isExpress()) {
				pfs.addAll(rootPF.getPropertySegExpress().getPropertyFields());
			} else {
				pfs.add(rootPF);
			}
			for (PropertyField pf : pfs) {
				if (mainFullObjectName.equals(pf.getFullObjectName())) {
					if (!pf.getName().equals(pk)) {
						IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
						if(pType != null && ORMConfiguration.isMultiLangPropertyType(pType)){
							continue;
						}
						return false;
					}
				} else if (isMatchPF) {
					return false;
				}
			}
		}
		return true;
	}

	private QueryParameter doCreateQueryParameter(QFilter whereFilter, QFilter havingFilter, Map<JoinTableInfo, JoinTableInfo> replaceTableInfoMap,
												  JoinTableInfo replaceFromJoinTableInfo,boolean replaceExtend) {
		// Read again here because optInFilter may have changed the hint since the caller checked.
		Boolean mainExtOptOpen = ORMUtil.isMainExtOptOpen(allCtx.getORMHint().isOptMainExtJoin());

		QueryParameter ret = new QueryParameter();
		String sqlWhere = null;
		QParameter whereQP = null;
		if (whereFilter != null) {
			// Where, order, group and having are translated before the join list is sorted and
			// written.
			whereQP = whereFilter.toQParameter(ctx);
			sqlWhere = whereQP.getSql();
		}

		// Objects of the select list join the set, so their order and group items are picked up
		// below.
		myFullObjNameSet.addAll(ctx.getCurrentSelectObjectSet());
		String sqlOrderBy = null;
		if (this.orderByOnSQL) {
			for (OrderByInfo orderBy : this.getOrderInfoList()) {
				String seg;
				try {
					// An order item that the object's context cannot resolve is resolved through
					// the whole-query context instead.
					seg = ctx.getOrderBy(orderBy);
				} catch (NoSuchPropertyException e) {
					log.warn("multiBasedata getOrderBy failed , try allCtx, fullObjName=" + fullObjName);
					seg = allCtx.getOrderBy(orderBy);
				}
				if (sqlOrderBy == null) {
					// Items are joined with commas, e.g. "ORDER BY a.f1, b.f2"; group and having
					// below follow the same pattern.
					sqlOrderBy = "\r\nORDER BY " + seg;
				} else {
					sqlOrderBy += ", " + seg;
				}
			}
		}

		StringBuilder sqlGroupBy = null;
		for (GroupByInfo groupBy : this.getGroupByInfoList()) {
			String seg;
			try {
				seg = ctx.getGroupBy(groupBy);
			} catch (NoSuchPropertyException e) {
				log.warn("multiBasedata getOrderBy failed , try allCtx, fullObjName=" + fullObjName);
				seg = allCtx.getGroupBy(groupBy);
			}
			if (sqlGroupBy == null) {
				sqlGroupBy = new StringBuilder("\r\nGROUP BY ").append(seg);
			} else {
				sqlGroupBy.append(", ").append(seg);
			}
		}

		String sqlHaving = null;
		QParameter havingQP = null;
		if (havingFilter != null) {
			havingQP = havingFilter.toQParameter(ctx);
			sqlHaving = "\r\nHAVING " + havingQP.getSql();
		}
		// 对关联表排序
		sortJoinTable(ctx.getJoinTableList());

		StringBuilder sql = new StringBuilder(1024);
		sql.append(SQL_KEY_SELECT);

		// 结果集去重
		boolean hasDistinct = false;
		// 先判断基础资料的distinctableEntityNameSet
		if (ctx.getDistinctable() != null && fullObjName.indexOf('.') == -1) {
			Map<String, Boolean> joinEntitySelectFieldMap = new HashMap<>(16);
			for (JoinTableInfo join : ctx.getJoinTableList()) {
				joinEntitySelectFieldMap.put(join.getEntityItem().getFullObjectName(), Boolean.FALSE);
			}
			for (PropertyField f : selectFields) {
				if (f.isExpress()) {
					if (f.getPropertySegExpress() != null) {
						for (PropertyField ef : f.getPropertySegExpress().getPropertyFields()) {
							if (joinEntitySelectFieldMap.containsKey(ef.getFullObjectName())) {
								joinEntitySelectFieldMap.put(ef.getFullObjectName(), Boolean.TRUE);
							}
						}
					}
				} else if ((joinEntitySelectFieldMap.containsKey(f.getFullObjectName()))) {
					joinEntitySelectFieldMap.put(f.getFullObjectName(), Boolean.TRUE);
				}
			}
			if (ctx.getDistinctable().distinct(entityType, joinEntitySelectFieldMap, ctx)) {
				hasDistinct = true;
				this.hasDistinct = true;
			}
		}

		// 判断是否多基础资料(去掉加去重)
		if (!hasDistinct) {
			for (JoinTableInfo join : ctx.getJoinTableList()) {
				EntityItem ei = join.getEntityItem();
				if (ORMConfiguration.isMulBasedata(ei.entityType)) {
					// 如果是多基础资料类型
					hasDistinct = true;
					this.hasDistinct = true;
					break;
				}
			}
		}

		if (hasDistinct)
			sql.append(SQL_KEY_DISTINCT);

		// Must be known before table names are resolved, because getCrossDBTable and toJoinSql
		// take it.
		this.isWithCrossDBObjectOrFilter = this.hasCrossDBObjectOrFilter(whereFilter, havingFilter);

		// fix select
		sql.append(ctx.getSelects(fullObjName, hasDistinct, selectFields));
		sql.append("\r\nFROM ");
		QParameter langAsMainQP = null;
		// When the replacement moved a table into FROM, its table and alias are written instead of
		// the entity's own table.
		if(replaceFromJoinTableInfo != null) {
			//主表被替换时修改from表
			if(replaceFromJoinTableInfo.getJoinTableType() == JoinTableTypeEnum.extend) {
				String langAlias = ctx.getSimpleEntityAlias(replaceFromJoinTableInfo.getTableAlias());
				// For an extension table, tableToEntity records the object name plus the table's
				// last "_" suffix, e.g. a table ending "_a" maps to "<object>_a".
				String tableName = TenantAccountCrossDBRuntime.getCrossDBTable((replaceFromJoinTableInfo.getEntityItem() == null) ? null : replaceFromJoinTableInfo.getEntityItem().entityType.getDBRouteKey(), replaceFromJoinTableInfo.getTable(), dbRoute.getRouteKey(), isWithCrossDBObjectOrFilter);
				String table = replaceFromJoinTableInfo.getTable();
				int index = table.lastIndexOf("_");
				tableToEntity.put(tableName.toLowerCase(),fullObjName.toLowerCase()+table.substring(index));
				sql.append(tableName).append(' ').append(langAlias).append(" ");
			}else {
				String langAlias = ctx.getSimpleEntityAlias(replaceFromJoinTableInfo.getTableAlias());
				String tableName = TenantAccountCrossDBRuntime.getCrossDBTable((replaceFromJoinTableInfo.getEntityItem() == null) ? null : replaceFromJoinTableInfo.getEntityItem().entityType.getDBRouteKey(), replaceFromJoinTableInfo.getTable(), dbRoute.getRouteKey(), isWithCrossDBObjectOrFilter);
				if (StringUtils.isEmpty(tableName)) {
					throw new KDException(BosErrorCode.tableNotDefined, "the table of the entity '" + fullObjName + "' is not exists!");
				}
				sql.append(tableName).append(' ').append(langAlias);
				QFilter joinFilter = replaceFromJoinTableInfo.getJoinFilters();
				// The language table as FROM needs its locale condition and its own join filter in
				// WHERE, e.g. "x.FLocaleId='<lang>' AND (…)" in front of the user filter.
				String langFilterSQL = langAlias + '.' + "FLocaleId" + "='" + ctx.getORMHint().getLang() + '\'';
				if (joinFilter != null) {
					langAsMainQP = joinFilter.toQParameter(ctx);
					langFilterSQL += " AND (" + langAsMainQP.getSql() + ')';
				}
				if (sqlWhere == null) {
					sqlWhere = langFilterSQL;
				} else {
					sqlWhere = langFilterSQL + " AND (" + sqlWhere + ')';
				}
				tableToEntity.put(tableName.toLowerCase(),fullObjName.toLowerCase()+"_l");
			}
		}
		else {
			// Without a replacement, FROM names the entity's table, qualified for cross-database
			// use when needed; a missing table name fails fast.
			String tableName = TenantAccountCrossDBRuntime.getCrossDBTable(entityType.getDBRouteKey(), entityType.getAlias(), dbRoute.getRouteKey(), isWithCrossDBObjectOrFilter);
			if (StringUtils.isEmpty(tableName)) {
				throw new KDException(BosErrorCode.tableNotDefined, "the table of the entity '" + fullObjName + "' is not exists!");
			}
			tableToEntity.put(tableName.toLowerCase(),fullObjName.toLowerCase());
			sql.append(tableName).append(' ').append(ctx.getSimpleEntityAlias(fullObjName)).append(" ");
		}

		List<JoinTableInfo> joinWithFilters = new ArrayList<>();
		// 处理JOIN表
		List<JoinTableInfo> joinTableList = handlerJoinOrderForTemp(ctx.getJoinTableList());
		//  移除主表为多语言表的JoinTableInfo 对象
		if (!mainExtOptOpen) {
			// With REPLACE_EXTEND on, joins of the replaced objects are copied onto the new main
			// table and the list is sorted again.
			if (ORMConfig.REPLACE_EXTEND.getBoolean()) {
				boolean copyAndSet = copyAndSet(joinTableList, replaceTableInfoMap, replaceFromJoinTableInfo,replaceExtend);
				if (copyAndSet) {
					sortJoinTable(joinTableList);
				}
			}
		}
		for (JoinTableInfo join : joinTableList) {
			// Replaced main joins, and the join already written as FROM, are not joined again.
			if (replaceTableInfoMap.containsValue(join) || join == replaceFromJoinTableInfo) {
				// 如果是可以作为main的扩展表则略过
				continue;
			}
			if(!mainExtOptOpen){
				// With REPLACE_EXTEND off, a language join that stands in for a main join takes
				// over that main join's field and parent alias.
				if (!ORMConfig.REPLACE_EXTEND.getBoolean()) {
					JoinTableInfo mainJoin = replaceTableInfoMap.get(join);
					if (mainJoin != null) {
						join = join.copy();
						join.setJoinField(mainJoin.getJoinField());
						join.setJoinTableAlias(mainJoin.getJoinTableAlias());
					}
				}
			}
			JoinTableTypeEnum type = join.getJoinTableType();
			// Extension and language joins only get an ON filter when inner joins are used and all
			// filters are ANDed; then the filter stored under their alias is copied into the join.
			if (type == JoinTableTypeEnum.extend || type == JoinTableTypeEnum.multi_lang) {
				if(ORMUtil.useInnerJoin(allCtx.getORMHint()) && allJoinFilterMap != null && !allJoinFilterMap.isEmpty()){
					//内连接且全为and条件时，为扩展表、多语言表加join filter
					if (allCtx.isAllAndQFilter()) {
						Iterator<Map.Entry<String, QFilter>> iterator = allJoinFilterMap.entrySet().iterator();
						while( iterator.hasNext()) {
							Map.Entry<String, QFilter>next= iterator.next();
							String key = next.getKey();
							String tableAlias = join.getTableAlias() == null ? join.getTableAlias() : join.getTableAlias().toLowerCase(Locale.ENGLISH);
							if(key.equalsIgnoreCase(tableAlias) ){
								QFilter value = next.getValue();
								QFilter newFilter = value.copy();
								join.setJoinFilter(newFilter);
								newFilter.maskCurrent();
							}
						}
						joinWithFilters.add(join);
					}
				}
			} else {
				// Other joins take their object's ON filter. A metadata join property filter is
				// used as it is; otherwise the first nest has to be AND, or the call fails, since
				// only QFilter.join-built filters are accepted.
				QFilter joinFilter = allJoinFilterMap.get(join.getEntityItem().getFullObjectName());
				if (joinFilter != null && !joinFilter.isJoinSQLFilter()) {
					if (joinFilter.isOnMetaJoinPropertyFilter()) {
						join.setJoinFilter(joinFilter);
					} else {
						List<QFilterNest> joinFilterNests = joinFilter.getNests(false);
						if (!joinFilterNests.isEmpty()) {
							if (!joinFilterNests.get(0).isAnd()) {
								throw new IllegalArgumentException(BosRes.get("bos-ormengine", "SingleQuery_0",
										"the format of the JoinFilter is incorrect，please use QFilter.join to create。",
										new Object[]{null}));
							}
							QFilter nestFilter = joinFilter.copy();
							nestFilter.maskCurrent();
							join.setJoinFilter(nestFilter);
						}
					}
					joinWithFilters.add(join);
				}
			}
			// Records which object each joined table belongs to, keyed by the lower-cased table
			// name.
			String tableName = join.getTable().toLowerCase();
			tableToEntity.put(tableName, join.getTableAlias().toLowerCase());
			sql.append(join.toJoinSql(dbRoute.getRouteKey(), isWithCrossDBObjectOrFilter, ctx));
		}
		// copyAndSet moves joins but keeps their number, so a changed count means a join could not
		// be placed and the build fails.
		if (joinTableList.size() != ctx.getJoinTableList().size()) {
			throw new IllegalArgumentException(BosRes.get("bos-ormengine", "SingleQuery_1",
					"The on condition must be on the join object。", new Object[]{null}));
		}

		List<Object[]> joinSQLParams = new ArrayList<>();
		List<QFilter> joinFilters = new ArrayList<>();

		// Raw join SQL filters of covered objects are written after the joins as they are; an OR
		// nest among them is rejected.
		for (String objectName : myFullObjNameSet) {
			QFilter joinFilter = allJoinFilterMap.get(objectName);
			joinFilters.clear();
			if (joinFilter != null && joinFilter.isJoinSQLFilter()) {
				joinFilters.add(joinFilter);
				List<QFilterNest> nests = joinFilter.getNests(true);
				for (QFilterNest nest : nests) {
					if (nest.getFilter().isJoinSQLFilter()) {
						if (nest.isAnd()) {
							joinFilters.add(nest.getFilter());
						} else {
							throw new RuntimeException("Join filter cann't be or: " + joinFilter);
						}
					}
				}

				for (QFilter joinFilterItem : joinFilters) {
					sql.append("\r\n");
					QParameter qp = joinFilterItem.__getSelfDefinedQParameter();
					sql.append(qp.getSql());
					joinSQLParams.add(qp.getParameters());
				}
			}
		}

		if (sqlWhere != null) {
			sql.append("\r\nWHERE ").append(sqlWhere);
		}
		if (sqlGroupBy != null) {
			sql.append(sqlGroupBy);
		}
		if (sqlHaving != null) {
			sql.append(sqlHaving);
		}
		if (sqlOrderBy != null) {
			sql.append(sqlOrderBy);
		}

		// Parameters are added in the order their placeholders appear: join ON filters, raw join
		// SQL, the language filter, where, then having.
		ret.sql = sql.toString();
		if(whereFilter != null) {
			usedFilterAndHavingSet.add(whereFilter);
		}
		if(havingFilter != null) {
			usedFilterAndHavingSet.add(havingFilter);
		}
		for (JoinTableInfo join : joinWithFilters) {
			ret.addParams(join.getJoinParameters());
		}
		for(Object[] ps : joinSQLParams) {
			ret.addParams(ps);
		}
		// The language table's join filter leads the WHERE clause.
		if (langAsMainQP != null) {
			ret.addParams(langAsMainQP.getParameters());
		}
		if (whereQP != null) {
			ret.addParams(whereQP.getParameters());
		}
		if (havingQP != null) {
			ret.addParams(havingQP.getParameters());
		}
		ret.genQueryParameterWhereQFilter = whereFilter;

		// The IN optimisation leaves marker parameters for values it moved out of the SQL; they
		// are dropped so the parameter count matches the placeholders.
		if (ret.params != null && ret.params.length > 0) {
			boolean hasRemoveParameter = false;
			for (Object param : ret.params) {
				if (param == HugeInUtil.REMOVED_PARAMETER) {
					hasRemoveParameter = true;
					break;
				}
			}
			if (hasRemoveParameter) {
				List<Object> newParams = new ArrayList<>(ret.params.length);
				for (Object param : ret.params) {
					if (param != HugeInUtil.REMOVED_PARAMETER) {
						newParams.add(param);
					}
				}
				ret.params = newParams.toArray();
			}
		}
		return ret;
	}

	private void sortJoinTable(List<JoinTableInfo> joinTableList) {
		// Sorts in place, using the mode chosen by configuration.
		if (SORT_JOINTABLE_BYWORDS) {
			sortByWords(joinTableList);
		} else {
			sortByOnCondition(joinTableList);
		}
	}

	public Set<String> getTables(boolean withMainEntity, boolean withMainEntityEntry, boolean withExtends, boolean withLang) {
		// Lower-cased table names: the main table when asked, entry, extension and language tables
		// by flag, and every other join table in all cases.
		Set<String> tableNameSet = new HashSet<>(ctx.getJoinTableList().size() + 1);
		if (withMainEntity) {
			tableNameSet.add(entityType.getAlias().toLowerCase());
		}
		for (JoinTableInfo join : ctx.getJoinTableList()) {
			String joinTable = join.getTable().toLowerCase();
			switch (join.getJoinTableType()) {
				case entry:
					if (withMainEntityEntry) {
						tableNameSet.add(joinTable);
					}
					break;
				case extend:
					if (withExtends) {
						tableNameSet.add(joinTable);
					}
					break;
				case multi_lang:
					if (withLang) {
						tableNameSet.add(joinTable);
					}
					break;
				default:
					tableNameSet.add(joinTable);
					break;
			}
		}
		return tableNameSet;
	}

	public IDataEntityType getDataEntityType() {
		return entityType;
	}

	public String[] getSelectFieldAlias() {
		// Aliases in select order, matching the result columns.
		String[] alias = new String[selectFields.length];
		for (int i = 0; i < alias.length; i++) {
			alias[i] = selectFields[i].getAlias();
		}
		return alias;
	}

	public PropertyField[] getSelectFields() {
		return selectFields;
	}

	public String getFullObjName() {
		return fullObjName;
	}

	public String getParentFK() {
		return parentFK;
	}

	@Override
	public String toString() {
		return fullObjName;
	}

	public DBRoute getDBRoute() {
		return dbRoute;
	}

	public void setDBRoute(DBRoute dbRoute) {
		// The cached SQL is not rebuilt; the new route is used at the next execution.
		this.dbRoute = dbRoute;
	}

	public Set<DBConfig> getDBConfigSet() {
		return dbConfigSet;
	}

	public void setDBConfigSet(Set<DBConfig> dbConfigSet) {
		this.dbConfigSet = dbConfigSet;
	}

	Set<QFilter> usedFilterAndHaving() {
		return usedFilterAndHavingSet;
	}

	public SingleQuery optMerge(SingleQuery subBDQuery) {
		// Folds a sub base-data query into this one and returns a new query; a sub-query marked as
		// EXISTS is not merged and this query is returned.
		if(subBDQuery.isExistsSubquery()){
			return this;
		}
		List<PropertyField> mergedFields = new ArrayList<>(
				selectFields.length + subBDQuery.selectFields.length);
		EntityItem ei = allCtx.getEntityItem(subBDQuery.getFullObjName());
		Set<String> excludePKFieldSet = new HashSet<>(4);
		String fkName = ei.joinProperty.getParentJoinPropertyType().getName()
				.toLowerCase(Locale.ENGLISH);
		// This query's inner foreign-key field pointing at the sub object is dropped and
		// remembered, unless an ItemClassProp order needs it.
		for (PropertyField field : selectFields) {
			if (field.isInnerField() &&
				field.getName().toLowerCase(Locale.ENGLISH).equals(fkName)) {
				if(this.orderByItemClassProp(field)){
					mergedFields.add(field);
				}else{
					excludePKFieldSet.add(field.getEntityAlias() + '.' + field.getField());
				}
			} else {
				mergedFields.add(field);
			}
		}
		String pkName = ei.joinProperty.getSubJoinPropertyType().getName()
				.toLowerCase(Locale.ENGLISH);
		// Sub inner fields other than its key are kept when the ItemClassProp rule allows and they
		// are not a removable duplicate of the dropped key; the sub key is kept unless it is the
		// link to the parent or an inner field with the same alias is already merged.
		for (PropertyField field : subBDQuery.selectFields) {
			if (field.isInnerField()) {
				if (!field.getName().toLowerCase(Locale.ENGLISH).equals(pkName)) {
					
					if (returnMultiKTypeInnerField(field, subBDQuery)){
					if(!excludePKFieldSet.contains(field.getEntityAlias() + '.' + field.getField())
					   ||!needRemoveMultilBaseDatePkId(subBDQuery, field, pkName)){
						mergedFields.add(field);
					}}
				} else {
					String nameWithoutRoot = subBDQuery.getFullObjName();
					// Example: a sub object "bill.basedata" gives the link alias
					// QUERY_INNER_PK_PREFIX + "basedata".
					nameWithoutRoot = nameWithoutRoot.substring(nameWithoutRoot.indexOf('.') + 1);
					String linkParentPKAlias = ORMImpl.QUERY_INNER_PK_PREFIX + nameWithoutRoot;
					if (!field.getAlias().equals(linkParentPKAlias)) {
						boolean ignoreSameAliasCol = false;
						for (PropertyField mf : mergedFields) {
							if (mf.isInnerField() && field.getAlias().equals(mf.getAlias())) {
								ignoreSameAliasCol = true;
								break;
							}
						}
						if (!ignoreSameAliasCol) {
							mergedFields.add(field);
						}
					}
				}
			} else {
				if(returnMultiKTypeInnerField(field, subBDQuery)){
					if(!excludePKFieldSet.contains(field.getEntityAlias() + '.' + field.getField())
					   || !needRemoveMultilBaseDatePkId(subBDQuery, field, pkName)){
						 mergedFields.add(field);
					 }
				}
			}
		}
		PropertyField[] selectFields = mergedFields.toArray(new PropertyField[mergedFields.size()]);

		List<PropertyField> performJoinFieldList = new ArrayList<>();
		if(this.performJoinFieldList != null){
			performJoinFieldList.addAll(this.performJoinFieldList);
		}
		if(subBDQuery.performJoinFieldList != null){
			performJoinFieldList.addAll(subBDQuery.performJoinFieldList);
		}

		List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
		// The merged query is inner-joined or ordered in SQL if either input was.
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType,
				fullObjName, selectFields, performJoinFieldList, allJoinFilterMap,
				allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx,
				this.withUserOriginFilter || subBDQuery.withUserOriginFilter, this.orderByOnSQL || subBDQuery.orderByOnSQL);
		newQuery.shouldSelectPk=this.shouldSelectPk;
		// Runtime state of the sub query is copied first and then this query's; the second call
		// replaces dbConfigSet, so it ends as a copy of this query's set.
		inheriteQueryRuntimeInfo(newQuery, subBDQuery);
		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		return newQuery;
	}
	private boolean needRemoveMultilBaseDatePkId(SingleQuery subBDQuery,PropertyField field,String pkName){
		// The multi-base-data key can be dropped only when primary keys are not requested, no
		// deeper non-key field of the sub query sits under its alias, and the user did not select
		// it.
		if(shouldSelectPk){
			return false;
		}
		// 如果有同根的下级字段，不用去除
		PropertyField[] userSelectFields = allCtx.getUserSelectFields();
		for(PropertyField sameObjectField:subBDQuery.selectFields){
			if(sameObjectField!=field
			   && sameObjectField.getEntityAlias()!=null
			   && sameObjectField.getEntityAlias().startsWith(field.getEntityAlias() + '.')){
				if(!sameObjectField.isInnerField() || !sameObjectField.getName().equalsIgnoreCase(pkName)){
					return false;
				}
			}
		}
		// 如果用户指定返回的就有 那么不能去除
		for(PropertyField userSelectField:userSelectFields){
			String onlyName = userSelectField.getEntityAlias()+"."+userSelectField.getField();
			String multilBaseDatePkFieldName = field.getEntityAlias() + '.' + field.getField();
			if(onlyName.equals(multilBaseDatePkFieldName)){
				return false;
			}
		}
		return true;
	}
	/** 添加select字段，并去除指定的内部字段 */
	public SingleQuery optMergeFields(List<PropertyField> added, List<PropertyField> removedInner) {
		// An added field matching an existing inner field renames that field in place, which also
		// changes the field seen by this query; the others are appended.
		List<PropertyField> append = new ArrayList<>();
		for (PropertyField addField : added) {
			boolean exists = false;
			for (PropertyField field : this.selectFields) {
				if (field.isInnerField() && field.isSameWith(addField)) {
					field.setAlias(addField.getAlias());
					exists = true;
					break;
				}
			}
			if (!exists) {
				append.add(addField);
			}
		}
		int len = this.selectFields.length;
		int appendLen = append.size();
		PropertyField[] selectFields = new PropertyField[len + appendLen];
		System.arraycopy(this.selectFields, 0, selectFields, 0, len);
		for (int i = 0; i < appendLen; ++i) {
			selectFields[len + i] = append.get(i);
		}

		// Selected inner fields whose lower-cased name is among the removed names are dropped.
		if( removedInner.size() > 0 ) {
			Set<String> nameSet = new HashSet<>(removedInner.size());
			for (PropertyField rm : removedInner) {
				nameSet.add(rm.getName());
			}
			List<PropertyField> selectFieldList = new ArrayList<>(selectFields.length);
			for (PropertyField field : selectFields) {
				if(!field.isInnerField() || !nameSet.contains(field.getName().toLowerCase())){
					selectFieldList.add(field);
				}
			}
			if (selectFieldList.size() != selectFields.length) {
				selectFields = selectFieldList.toArray(new PropertyField[selectFieldList.size()]);
			}
		}

		List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType,
				fullObjName, selectFields, performJoinFieldList, allJoinFilterMap,
				allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx,
				this.withUserOriginFilter, this.orderByOnSQL);
		newQuery.shouldSelectPk=this.shouldSelectPk;

		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		return newQuery;
	}

	public SingleQuery optResetFilter(QFilter filter) {
		// Writes the filter into the shared map before building, so this query and all others
		// holding the map see the new root filter.
		List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
		allFilterMap.put(fullObjName, filter);
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType,
				fullObjName, selectFields, performJoinFieldList, allJoinFilterMap,
				allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx,
				this.withUserOriginFilter, this.orderByOnSQL);
		newQuery.shouldSelectPk=this.shouldSelectPk;
		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		return newQuery;
	}

	public SingleQuery optRebuild() {
		List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType,
				fullObjName, selectFields, performJoinFieldList, allJoinFilterMap,
				allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx,
				this.withUserOriginFilter, this.orderByOnSQL);
		newQuery.shouldSelectPk=this.shouldSelectPk;
		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		return newQuery;
	}

	public SingleQuery optRebuildForCount(String countSelectField) {
		return optRebuildFields(countSelectField);
	}

	public SingleQuery optRebuildFields(String selectFields) {
		// Parses a select string relative to the entity name and builds a query with those fields
		// only.
		List<PropertyField> list = SelectFields.parseFrom(selectFields).createPropertyFields(entityType.getName());
		PropertyField[] selectFieldsForCount = list.toArray(new PropertyField[list.size()]);
		return optRebuildFields(selectFieldsForCount);
	}

	public SingleQuery optRebuildFields(String selectFields, QFilter filter) {
		List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
		// Like optResetFilter, this writes into the shared where map.
		allFilterMap.put(fullObjName, filter);
		List<PropertyField> list = SelectFields.parseFrom(selectFields).createPropertyFields(entityType.getName());
		PropertyField[] selectFieldsForCount = list.toArray(new PropertyField[list.size()]);
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType, fullObjName,
				selectFieldsForCount, performJoinFieldList, allJoinFilterMap, allFilterMap,
				allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx, this.withUserOriginFilter,
				this.orderByOnSQL);
		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		return newQuery;
	}

	public SingleQuery optRebuildFields(PropertyField[] selectFields) {
		List<QueryTreeNode> subQueryNodesBak = this.subQueryNodes;
		SingleQuery newQuery = new SingleQuery(dbRoute, parentFK, entityType,
				fullObjName, selectFields, performJoinFieldList, allJoinFilterMap,
				allFilterMap, allOrderByList, allGroupByList, allHavingFilterMap, top, start, limit, allCtx,
				this.withUserOriginFilter, this.orderByOnSQL);
		inheriteQueryRuntimeInfo(newQuery, this);
		newQuery.subQueryNodes = subQueryNodesBak;
		return newQuery;
	}

	private void inheriteQueryRuntimeInfo(SingleQuery query, SingleQuery inheriteFrom) {
		// Sets and flags are combined (union and OR); dbConfigSet, by contrast, is replaced by a
		// copy of the source's set, or emptied when the source has none.
		query.usedFilterAndHavingSet.addAll(inheriteFrom.usedFilterAndHavingSet);
		query.curFilterObjSet.addAll(inheriteFrom.curFilterObjSet);
		query.withUserOriginFilter = query.withUserOriginFilter || inheriteFrom.withUserOriginFilter;
		query.isForceInnerJoin = query.isForceInnerJoin || inheriteFrom.isForceInnerJoin;
		query.orderByOnSQL = query.orderByOnSQL || inheriteFrom.orderByOnSQL;

		if (query.dbConfigSet == null) {
			query.dbConfigSet = new HashSet<>();
		} else {
			query.dbConfigSet.clear();
		}
		if (inheriteFrom.dbConfigSet != null) {
			query.dbConfigSet.addAll(inheriteFrom.dbConfigSet);
		}
	}

	public String getSql() {
		// Returns the cached SQL without the rebuild check.
		return queryParameter.sql;
	}

	public Object[] getParams() {
		return queryParameter.params;
	}

	public QFilter getGenQueryParameterWhereQFilter() {
		return queryParameter.genQueryParameterWhereQFilter;
	}

	/**
	 * 处理JOIN 顺序, TMP_ 临时表放在最后
	 */
	private List<JoinTableInfo> handlerJoinOrderForTemp(List<JoinTableInfo> joinTableList) {
		// Returns a new list; relative order in both groups is kept, and a null or empty input
		// gives an empty list.
		List<JoinTableInfo> newList = new ArrayList<>();
		List<JoinTableInfo> tempList = new ArrayList<>();
		if (!CollectionUtils.isEmpty(joinTableList)) {
			for (JoinTableInfo joinTableInfo : joinTableList) {
				if (joinTableInfo.getTable().startsWith("TMP_")) {
					tempList.add(joinTableInfo);
				} else {
					newList.add(joinTableInfo);
				}
			}
			if (!CollectionUtils.isEmpty(tempList)) {
				newList.addAll(tempList);
			}
		}
		return newList;
	}

	public boolean isExistsSubquery() {
		return existsSubquery;
	}

	public void setExistsSubquery(boolean existsSubquery) {
		this.existsSubquery = existsSubquery;
	}

	public SingleQuery getSubQuey() {
		return subQuey;
	}

	public Map<String, String> getTableToEntity() {
		return tableToEntity;
	}

	public List<QueryTreeNode> getSubQueryNodes() {
		return subQueryNodes;
	}

	public List<QueryTreeNode> clearSubQueryNodes() {
		// Swaps in a new empty list and returns it; derived queries that were handed the old list
		// keep it.
		return subQueryNodes=new ArrayList<>();
	}

	public void addSubQueryNode(QueryTreeNode subQueryNode) {
		this.subQueryNodes.add(subQueryNode);
	}

	public void addSubQueryNodes(List<QueryTreeNode> subQueryNodes) {
		this.subQueryNodes.addAll(subQueryNodes);
	}

	public Map<String, QFilter> getAllJoinFilterMap() {
		return allJoinFilterMap;
	}

	private boolean containsExists(QFilter filter){
		return QueryUtils.containsExists(filter);
	}

	public QFilter getExistsQFilter() {
		return existsQFilter;
	}

	public void setExistsQFilter(QFilter existsQFilter) {
		this.existsQFilter = existsQFilter;
	}

	private String getTableAlias(String tableAlias, EntityItem joinEntityItem) {
		// Lengthens the sort key of a join whose root differs from its parent's root to
		// "parent.join", so it sorts one or more levels deeper; e.g. "a.b" under parent "c.d"
		// becomes "c.d.a.b". Otherwise the alias is returned unchanged.
		if( joinEntityItem == null ) {
			return tableAlias;
		}
		String joinAlias = joinEntityItem.getFullObjectName();
		if (joinAlias == null) {
			return tableAlias;
		} else {
			int index = joinAlias.indexOf(".");
			String rootName = joinAlias.toUpperCase(Locale.ENGLISH);
			if (index != -1) {
				rootName = joinAlias.substring(0, index).toUpperCase(Locale.ENGLISH);
			}
			EntityItemJoinProperty joinProperty = joinEntityItem.joinProperty;
			if(joinProperty == null){
				return tableAlias;
			}else{
				EntityItem parentEI = joinProperty.getParentEntityItem();
				if(parentEI == null){
					return tableAlias;
				}else{
					String parentAlias = parentEI.getFullObjectName();
					if (parentAlias == null){
						return tableAlias;
					}
					int index1 = parentAlias.indexOf(".");
					String rootName1 = parentAlias.toUpperCase(Locale.ENGLISH);
					if (index1 != -1) {
						rootName1 = parentAlias.substring(0, index1).toUpperCase(Locale.ENGLISH);
					}
					if(!rootName.equals(rootName1)){
						// 不同主表过来的字段
						return parentAlias + "." + joinAlias;
					}
				}
			}
		}
		return  tableAlias;
	}

	/**
	 * 按层级及字母顺序排序，TEMP_ 开头的按关联别名排序。
	 * @param joinTableList
	 */
	private  void sortByWords(List<JoinTableInfo> joinTableList) {
		// Temp-table joins compare by the alias they join to; the rest by dot depth and then by
		// name, so "A.B" (one dot) comes before "A.B.C" (two dots).
		joinTableList.sort(new Comparator<JoinTableInfo>() {

			@Override
			public int compare(JoinTableInfo o1, JoinTableInfo o2) {
				String a1 = o1.getTableAlias().toUpperCase(Locale.ENGLISH);
				String a2 = o2.getTableAlias().toUpperCase(Locale.ENGLISH);
				if(a1.startsWith("TEMP_") || a2.startsWith("TEMP_")){
					return o1.getJoinTableAlias().compareTo(o2.getJoinTableAlias());
				}
				a1 = getTableAlias(a1,o1.getEntityItem());
				a2 = getTableAlias(a2,o2.getEntityItem());
				int level1 = a1.length() - a1.replaceAll("\\.", "").length();
				int level2 = a2.length() - a2.replaceAll("\\.", "").length();
				int dt = level1 - level2;
				if (dt == 0) {
					dt = a1.compareTo(a2);
				}
				return dt;
			}
		});
	}

	/**
	 * 按on条件的关联顺序排序，被关联的表排在前面.
	 * @param joinTableList
	 */
	private void sortByOnCondition(List<JoinTableInfo> joinTableList){
		// Rebuilds the list so each table follows the table its ON condition points to. It follows
		// the chain from the first table through getJoinTableAlias, inserting each referenced
		// table before its dependents; e.g. [B→A, A→main] becomes [A, B].
		if(joinTableList.size() <= 1){
			return;
		}
		LinkedList<JoinTableInfo> newJoinTableLIst = new LinkedList<JoinTableInfo>();
		Map<String,JoinTableInfo> currentTable = new HashMap<>(joinTableList.size());
		Map<String,JoinTableInfo> currentTableCopy = new HashMap<>(joinTableList.size());
		Iterator<JoinTableInfo> iterator = joinTableList.iterator();
		while(iterator.hasNext()){
			JoinTableInfo next = iterator.next();
			currentTable.put(next.getTableAlias(), next);
			currentTableCopy.put(next.getTableAlias(), next);
		}
		JoinTableInfo initTable = joinTableList.get(0);
		int addPosition = 0;
		while(true){
			newJoinTableLIst.add(addPosition,initTable);
			if(initTable != null){
				// 已加入的表移除，防止死循环，如join A on A.fuser = B.fuser
				currentTable.remove(initTable.getTableAlias());
				String joinKey = initTable.getJoinTableAlias();
				initTable = currentTable.get(joinKey);
			}
			// When the chain leaves the list, any remaining table is taken next (hash map order)
			// and placed by getPosition.
			if(initTable == null){
				Iterator<Entry<String, JoinTableInfo>> iterator1 = currentTable.entrySet().iterator();
				if(iterator1.hasNext()){
					Entry<String, JoinTableInfo> next = iterator1.next();
					initTable = next.getValue();
					addPosition = getPosition(initTable, currentTableCopy, newJoinTableLIst);
					continue;
				}
				break;
			}else{
				addPosition = getPosition(initTable, currentTableCopy, newJoinTableLIst);
				if(currentTable.isEmpty()){
					break;
				}
			}
		}
		joinTableList.clear();
		joinTableList.addAll(newJoinTableLIst);
	}

	/**
	 * 获取插入位置：排在所关联的表及其同层关联表之后.
	 * @param initTable
	 * @param currentTableCopy
	 * @param newJoinTableLIst
	 * @return
	 */
	private  int getPosition(JoinTableInfo initTable, Map<String,JoinTableInfo> currentTableCopy,LinkedList<JoinTableInfo> newJoinTableLIst){
		// Puts the table after the table it joins to and after any placed table whose object name
		// equals that alias, climbing upward while the referenced table is not yet placed; a table
		// joined to something outside the list goes to position 0.
		if(initTable == null){
			return 0;
		}
		String joinTableAlias = initTable.getJoinTableAlias();
		JoinTableInfo joinTableInfo = currentTableCopy.get(joinTableAlias);
		if(joinTableInfo == null){
			return 0;
		}
		int addPosition = newJoinTableLIst.indexOf(joinTableInfo);
		for(JoinTableInfo joinInfo : currentTableCopy.values()){
			String fieldFullObjectName = joinInfo.getEntityItem().getFullObjectName();
			if(fieldFullObjectName.equals(joinTableAlias)){
				if(newJoinTableLIst.indexOf(joinInfo) >= 0){
					addPosition = Math.max(addPosition, newJoinTableLIst.indexOf(joinInfo));
				}
			}
		}
		// 被关联的表尚未加入时，继续向上查找
		if(addPosition < 0){
			return getPosition(joinTableInfo, currentTableCopy, newJoinTableLIst);
		}
		return addPosition+1;
	}

	public int getTop() {
		return top;
	}

	// 是否需要去除内部字段
	public void removeInnerField(boolean finallySingleQuery, boolean removeInnerField) {
		// Only for the final query with removal asked for; the SQL is marked for rebuild only when
		// something was actually removed.
		if (finallySingleQuery && removeInnerField) {
			List<PropertyField> pfs = new ArrayList<>(selectFields.length);
			for (PropertyField pf : selectFields) {
				if (!pf.isInnerField()) {
					pfs.add(pf);
				}
			}
			if (pfs.size() < selectFields.length) {
				selectFields = pfs.toArray(new PropertyField[pfs.size()]);
				shouldRebuildSQL = true;
			}
		}
	}

	//特定去除内部字段。
	public void removeSpecificInnerField(String fieldAlias) {
		// Drops only the inner field with this alias, and not when it is an ItemClassProp field
		// needed for ordering; all other fields stay.
		List<PropertyField> pfs = new ArrayList<>();
		for (PropertyField pf : selectFields) {
			if (!pf.getAlias().equals(fieldAlias) || 
					(!pf.isInnerField() || this.orderByItemClassProp(pf))) {
				pfs.add(pf);
			}
		}
		if (pfs.size() < selectFields.length) {
			selectFields = pfs.toArray(new PropertyField[0]);
			shouldRebuildSQL = true;
		}
	}

	/** 保留用户需要的字段，其余直接丢弃. */
	public void rebuildSelectFields(List<String> fields) {
		// Keeps fields whose full name is listed, in select order; an empty list drops them all.
		List<PropertyField> pfs = new ArrayList<>(selectFields.length);
		for (PropertyField pf : selectFields) {
			if (fields.contains(pf.getFullName())) {
				pfs.add(pf);
			}
		}
		if (pfs.size() < selectFields.length) {
			selectFields = pfs.toArray(new PropertyField[0]);
			shouldRebuildSQL = true;
		}
	}

	/**
	 * 处理主表多语言表
	 */
	private boolean copyAndSet(List<JoinTableInfo> joinTableList, Map<JoinTableInfo, JoinTableInfo> replaceTableInfoMap, JoinTableInfo replaceFromJoinTableInfo,boolean replaceExtend) {
		// For each replaced-to-main pair, joins on the replaced entity (other than the main join
		// and the FROM replacement) are copied, given the main join's field and parent alias, and
		// moved to the front. In extension mode a language table joins the replaced table's alias
		// instead. Returns true when anything moved.
		if (replaceTableInfoMap == null || joinTableList == null) {
			return false;
		}
		if(joinTableList.size() == 0){
			return false;
		}
		List<JoinTableInfo> newJoinTableList = new ArrayList<>();
		// 是否有过替换
		boolean replace = false;
		// 遍歷要替換表
		Iterator<Entry<JoinTableInfo, JoinTableInfo>> repalceTableInfoiterator = replaceTableInfoMap.entrySet()
				.iterator();
		while (repalceTableInfoiterator.hasNext()) {
			Entry<JoinTableInfo, JoinTableInfo> repalceTableInfo = repalceTableInfoiterator.next();
			JoinTableInfo repalceTable = repalceTableInfo.getKey();
			// 替换到新的主表上
			JoinTableInfo mainTable = repalceTableInfo.getValue();
			// 遍歷原始的表，進行表數據的移除和替換
			Iterator<JoinTableInfo> joinTableInfoIterator = joinTableList.iterator();
			while (joinTableInfoIterator.hasNext()) {
				// 原始中的表
				JoinTableInfo joinTableInfo = joinTableInfoIterator.next();
				EntityItem entityItem = joinTableInfo.getEntityItem();
				// 是不是需要替换到新主表上
				if (mainTable != joinTableInfo && joinTableInfo != replaceFromJoinTableInfo
						&& (repalceTable.getEntityItem() == entityItem
						|| repalceTable.getEntityItem().getFullObjectName()
						.equalsIgnoreCase(entityItem.getFullObjectName()))) {
					// 设置新的on条件
					joinTableInfo = joinTableInfo.copy();
					if (joinTableInfo.getJoinTableType() == JoinTableTypeEnum.multi_lang && replaceExtend) {
						joinTableInfo.setJoinTableAlias(repalceTable.getTableAlias());
					} else {
						joinTableInfo.setJoinTableAlias(mainTable.getJoinTableAlias());
					}
					joinTableInfo.setJoinField(mainTable.getJoinField());
					replace = true;

					newJoinTableList.add(joinTableInfo);
					joinTableInfoIterator.remove();
				}
			}
		}
		if (replace) {
			if (joinTableList != null && joinTableList.size() > 0) {
				newJoinTableList.addAll(joinTableList);
			}
			joinTableList.clear();
			joinTableList.addAll(newJoinTableList);
		}
		return replace;
	}

	public QFilter getMultiTypeQFilter() {
		return multiTypeQFilter;
	}

	public void setAllJoinFilterMap(Map<String, QFilter> allJoinFilterMap) {
		this.allJoinFilterMap = allJoinFilterMap;
	}

	public boolean isHasDistinct() {
		return hasDistinct;
	}


	/**
	 * Extension counterpart of LangReplaceMain: one main join can be served by several extension
	 * tables, and the joins that were not replaced are kept so they can be re-pointed.
	 */
	private interface ExtendReplaceMain extends AutoCloseable{

		@Override
		public void close();

		/**
		 * Key is a main join, value the extension or language joins standing in for it.
		 */
		public Map<JoinTableInfo, List<JoinTableInfo>> replaceMainJoinTableInfoMap();

		public JoinTableInfo replaceFromJoinTableInfo();

		/**
		 * Joins left as they are; their parent alias may still be redirected to a replacement
		 * table.
		 */
		public List<JoinTableInfo> withOutReplaceJoinTableInfo();

	}

	/**
	 * Its null withOutReplaceJoinTableInfo is never read, since replaceJoinFieldForExtend returns
	 * at once on the empty map.
	 */
	private static final ExtendReplaceMain empty_ExtendReplaceMain = new ExtendReplaceMain() {
		@Override
		public void close() {

		}

		@Override
		public Map<JoinTableInfo, List<JoinTableInfo>> replaceMainJoinTableInfoMap() {
			return Collections.<JoinTableInfo, List<JoinTableInfo>>emptyMap();
		}

		@Override
		public JoinTableInfo replaceFromJoinTableInfo() {
			return null;
		}

		@Override
		public List<JoinTableInfo> withOutReplaceJoinTableInfo() {
			return null;
		}
	};


	/**
	 * Gives the extension tables the ON condition of the main join they replace: the first
	 * non-language extension takes the main join's parent and field, and the other extensions of
	 * that main join to it.
	 */
	private Map<JoinTableInfo, JoinTableInfo> replaceJoinFieldForExtend(
			List<JoinTableInfo> withOutReplaceJoinTableInfo,
			Map<JoinTableInfo, List<JoinTableInfo>> extendJoinMap) {
		if (extendJoinMap == null || extendJoinMap.isEmpty()) {
			return Collections.EMPTY_MAP;
		}
		Map<JoinTableInfo, JoinTableInfo> returnMap = new HashMap<>(8);

		Iterator<Entry<JoinTableInfo, List<JoinTableInfo>>> iterator = extendJoinMap.entrySet().iterator();
		Map<String, String> replaceEntityAliasMap = this.ctx.getReplaceEntityAliasMap();
		//将扩展表的join条件替换为原主表的join条件
		while (iterator.hasNext()) {
			Entry<JoinTableInfo, List<JoinTableInfo>> next = iterator.next();
			// 原始主表的信息
			JoinTableInfo maintableInfo = next.getKey();
			// 扩展表的信息
			List<JoinTableInfo> extendTables = next.getValue();
			// 替换后的第一个扩展表
			JoinTableInfo firstJoinTable = null;
			// 要替换的扩展表
			JoinTableInfo firstJoinTableBak = null;
			//igonre entry extend ,eg:bd_country_entity00_l

			if (extendTables.size() == 1 && ORMConfiguration.isEntryEntityType(maintableInfo.getEntityItem().entityType) && extendTables.get(0).getJoinTableType() == JoinTableTypeEnum.multi_lang) {
				iterator.remove();
				continue;
			}
			if (extendTables.size() != 1) {
				for (int i = 0; i < extendTables.size(); i++) {
					JoinTableInfo extendTableInfo = extendTables.get(i);
					if (extendTableInfo.getJoinTableType() != JoinTableTypeEnum.multi_lang) {
						firstJoinTableBak = extendTables.get(i);
						firstJoinTable = firstJoinTableBak.copy();
						break;
					}
				}
			} else {
				firstJoinTableBak = extendTables.get(0);
				firstJoinTable = firstJoinTableBak.copy();
			}
			for (int i = 0; i < extendTables.size(); i++) {
				JoinTableInfo extendTableInfo = extendTables.get(i);
				EntityItem entityItem = extendTableInfo.getEntityItem();
				// 第一个扩展表的连接条件就是需要替换的主表的连接条件
				if (extendTableInfo == firstJoinTableBak) {
					// 关联的表已被替换时，使用替换后的别名
					String replaceJoinTableAlias = replaceEntityAliasMap.get(maintableInfo.getJoinTableAlias());
					// When the main join's parent was itself replaced, the replacement alias is
					// used so the join points at a table present in the SQL.
					if (replaceJoinTableAlias == null) {
						replaceJoinTableAlias = maintableInfo.getJoinTableAlias();
					}
					// An entry extension joins on its parent's primary-key alias on both sides.
					if (ORMConfiguration.isEntryEntityType(entityItem.entityType)) {
						// 分录需要关联字段
						String alias = entityItem.getParentEntityItem().entityType.getPrimaryKey().getAlias();
						extendTableInfo.setJoinTableAlias(replaceJoinTableAlias);
						extendTableInfo.setField(alias);
						extendTableInfo.setJoinField(alias);
					} else {
						// 如果该表有父表，则设置joinfield
						if (entityItem.getParentEntityItem() != null) {
							extendTableInfo.setJoinField(maintableInfo.getJoinField());
							extendTableInfo.setJoinTableAlias(replaceJoinTableAlias);
						} else {
							extendTableInfo.setJoinTableAlias(replaceJoinTableAlias);
							if (maintableInfo.getJoinField() != null) {
								extendTableInfo.setJoinField(maintableInfo.getJoinField());
							}
						}
					}

				} else {
					// 其他扩展表关联第一个扩展表
					extendTableInfo.setJoinTableAlias(firstJoinTable.getTableAlias());
				}
				// Mapping the extension to the main join lets doCreateQueryParameter find the
				// replaced main join among the values and skip it.
				returnMap.put(extendTableInfo, maintableInfo);
			}

		}

		// 未替换的关联表，关联到已替换的表时改用替换后的别名
		if (replaceEntityAliasMap != null && replaceEntityAliasMap.size() > 0) {
			if (!withOutReplaceJoinTableInfo.isEmpty()) {
				for (JoinTableInfo joinTableInfo : withOutReplaceJoinTableInfo) {
					String joinTableAlias = joinTableInfo.getJoinTableAlias();
					if (replaceEntityAliasMap.containsKey(joinTableAlias)) {
						joinTableInfo.setJoinTableAlias(replaceEntityAliasMap.get(joinTableAlias));
					}
				}
			}
		}

		return returnMap;
	}

	/**
	 *   主表是多扩展（拆表），替换为多扩展表
	 */
	private ExtendReplaceMain tryReplaceMainByExtend(QFilter whereFilter, QFilter havingFilter) {
		// has join sql.
		if (this.hasJoinSQLFilter(whereFilter) || this.hasJoinSQLFilter(this.getJoinOnFilter()) || hasJoinSQLFilter(havingFilter)) {
			return empty_ExtendReplaceMain;
		}
		//prePerformJoin
		tryReplaceMainByLang_prePerformJoin( whereFilter, havingFilter);
		// Groups each extension or language join under its main table.
		Map<SingleQueryTableInfo, List<SingleQueryTableInfo>> mainExtendTableInfoMap = new HashMap<>();
		Map<String, SingleQueryTableInfo> allTableInfoMap = new HashMap<>(4);
		allTableInfoMap.put(fullObjName,
				SingleQueryTableInfo.createSingleQueryTableInfoByFromTable(entityType, fullObjName));
		// 获取所有的joinInfo
		for (JoinTableInfo join : ctx.getJoinTableList()) {
			allTableInfoMap.put(join.getTableAlias(), SingleQueryTableInfo.createSingleQueryTableInfoByJoinTable(join));
		}
		List<JoinTableInfo> withOutReplaceJoinTableInfo = new ArrayList<>(2);
		// 分出主扩展表和主表的关系
		for (JoinTableInfo extendJoinTable : ctx.getJoinTableList()) {
			if (extendJoinTable.getJoinTableType() != JoinTableTypeEnum.extend
					&& extendJoinTable.getJoinTableType() != JoinTableTypeEnum.multi_lang) {
				withOutReplaceJoinTableInfo.add(extendJoinTable);
				continue;
			}
			boolean findMain = false;
			for (JoinTableInfo mainJoin : ctx.getJoinTableList()) {
				JoinTableTypeEnum joinTableType = mainJoin.getJoinTableType();
				if (joinTableType == JoinTableTypeEnum.extend
						|| joinTableType == JoinTableTypeEnum.multi_lang) {
					continue;
				}
				if (mainJoin.getTableAlias()
						.equalsIgnoreCase(extendJoinTable.getEntityItem().getFullObjectName())) {
					SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(mainJoin.getTableAlias());
					SingleQueryTableInfo extendTable = allTableInfoMap.get(extendJoinTable.getTableAlias());
					List<SingleQueryTableInfo> singleQueryTableInfos = mainExtendTableInfoMap.get(mainTableInfo);
					if (singleQueryTableInfos == null) {
						singleQueryTableInfos = new ArrayList<>(2);
						mainExtendTableInfoMap.put(mainTableInfo, singleQueryTableInfos);
					}
					singleQueryTableInfos.add(extendTable);
					findMain = true;
					break;
				}
			}
			if (!findMain) {
				String extendTableAlias = extendJoinTable.getTableAlias();
				// 构造的实体应该是主表的信息，eg； dt.DD.INV_SE_DISPATCHLOG_E,dt.DD.INV_SE_DISPATCHLOG_E_r,dt.DD.INV_SE_DISPATCHLOG_E_l
				int index = extendTableAlias.lastIndexOf("_");
				String mainTableAlias =extendTableAlias.substring(0, index);

				SingleQueryTableInfo mainTableInfo = allTableInfoMap.get(mainTableAlias);
				if (mainTableInfo == null) {
					mainTableInfo = SingleQueryTableInfo.createSingleQueryTableInfoByFromTable(allCtx.getEntityItem(mainTableAlias).entityType, mainTableAlias);
				}
				SingleQueryTableInfo extendTable = allTableInfoMap.get(extendJoinTable.getTableAlias());
				// 获取mainTableInfo的全部扩展表关系
				List<SingleQueryTableInfo> singleQueryTableInfos = mainExtendTableInfoMap.get(mainTableInfo);
				if (singleQueryTableInfos == null) {
					singleQueryTableInfos = new ArrayList<>(2);
					mainExtendTableInfoMap.put(mainTableInfo, singleQueryTableInfos);
				}
				singleQueryTableInfos.add(extendTable);
			}
		}

		Map<SingleQueryTableInfo, List<JoinTableInfo>> joinTableToSingleQueryTableInfo = new HashMap<>();
		// replace main
		if (!mainExtendTableInfoMap.isEmpty()) {
			Map<String, String> replaceAliasMap = new HashMap<>();
			for (Entry<SingleQueryTableInfo, List<SingleQueryTableInfo>> entry : mainExtendTableInfoMap.entrySet()) {
				// 主表
				SingleQueryTableInfo mainJoin = entry.getKey();
				// 扩展表
				List<SingleQueryTableInfo> extendJoins = entry.getValue();
				// 是否可以进行优化
				boolean canIgnoreJoin = true;

				// canIgnore ANDs into the running flag, so once one extension of a main table
				// fails, the rest of that main table's extensions fail too; other joins to the
				// main alias must also use its primary key.
				for(SingleQueryTableInfo extendJoin : extendJoins){
					canIgnoreJoin = canIgnore(canIgnoreJoin,mainJoin, extendJoin, whereFilter,havingFilter);
					if(canIgnoreJoin){
						// 其他表关联主表时，须以主键关联
						for (SingleQueryTableInfo join : allTableInfoMap.values()) {
							if (join.isFromTable()) {
								continue;
							}
							if (join == mainJoin || join == extendJoin) {
								continue;
							}
							if (join.joinTable.getJoinTableAlias().equalsIgnoreCase(mainJoin.getTableAlias())) {
								String pkField = mainJoin.entityType.getPrimaryKey().getAlias();
								if (join.joinTable.getJoinField().equalsIgnoreCase(pkField)) {
									continue;
								}
								canIgnoreJoin = false;
								break;
							}
						}
					}
					if(canIgnoreJoin){
						List<JoinTableInfo> joinTableInfos = joinTableToSingleQueryTableInfo.get(mainJoin);
						if (joinTableInfos == null) {
							joinTableInfos = new ArrayList<>(2);
							joinTableToSingleQueryTableInfo.put(mainJoin, joinTableInfos);
						}
						// if canIgnoreJoin true , add
						joinTableInfos.add(extendJoin.joinTable);
						continue ;
					}
					// if canIgnoreJoin false , add this extend table to withOutReplaceJoinTableInfo
					withOutReplaceJoinTableInfo.add(extendJoin.joinTable);

				}
			}

			Map<JoinTableInfo, List<JoinTableInfo>> replaceMainJoinTableInfoMap = new HashMap<>();
			JoinTableInfo replaceFromJoinTableInfo = null;
			Iterator<Entry<SingleQueryTableInfo, List<JoinTableInfo>>> iterator = joinTableToSingleQueryTableInfo.entrySet().iterator();
			// Builds the plan: an entry served only by its language table is dropped; for the root
			// table the first suitable extension becomes FROM; for joined main tables the first
			// extension or non-entry language table takes over the alias and the rest are listed
			// under the main join.
			while(iterator.hasNext()){
				Entry<SingleQueryTableInfo, List<JoinTableInfo>> next = iterator.next();
				// 原始中得主表
				SingleQueryTableInfo mainTableInfo = next.getKey();
				List<JoinTableInfo> extendTablesList = next.getValue();
				if (mainTableInfo.joinTable != null && extendTablesList.size() == 1
						&& ORMConfiguration.isEntryEntityType(mainTableInfo.joinTable.getEntityItem().entityType) && extendTablesList.get(0).getJoinTableType() == JoinTableTypeEnum.multi_lang) {
					iterator.remove();
					continue;
				}
				for(JoinTableInfo temp : extendTablesList){
					if (replaceFromJoinTableInfo == null) {
						// 将主表替换为扩展表
						if (mainTableInfo.isFromTable()) {
							if (temp.getJoinTableType() != JoinTableTypeEnum.multi_lang) {
								replaceFromJoinTableInfo = temp;
								replaceAliasMap.put(mainTableInfo.getTableAlias(), temp.getTableAlias());
								continue;
							}
							if (temp.getJoinTableType() == JoinTableTypeEnum.multi_lang) {
								boolean contiansIsNull = containsIsNullContidion(this.getWhereFilter());
								// 包含多语言字段的 is null 条件且只有一个扩展表时，不替换为主表
								if (contiansIsNull && (!contiansIsNull || extendTablesList.size() <= 1)) {
									continue;
								}
								replaceFromJoinTableInfo = temp;
								replaceAliasMap.put(mainTableInfo.getTableAlias(), temp.getTableAlias());
								continue;
							}
						} else {
							// join的话，就把主表替换为扩展表
							String fullObjectName = mainTableInfo.joinTable.getEntityItem().getFullObjectName();
							SingleQueryTableInfo mainTable = allTableInfoMap.get(fullObjectName);
							// 已经替换的主表不再替换
							if (!replaceAliasMap.containsKey(mainTableInfo.joinTable.getTableAlias())
									&& ((temp.getJoinTableType() == JoinTableTypeEnum.multi_lang
									&& !ORMConfiguration.isEntryEntityType(temp.getEntityItem().entityType))
									|| temp.getJoinTableType() == JoinTableTypeEnum.extend)) {
								replaceAliasMap.put(mainTableInfo.joinTable.getTableAlias(), temp.getTableAlias());
							}
							List<JoinTableInfo> joinTableInfos = replaceMainJoinTableInfoMap.get(mainTable.joinTable);
							if (joinTableInfos == null) {
								joinTableInfos = new ArrayList<>(2);
								replaceMainJoinTableInfoMap.put(mainTable.joinTable, joinTableInfos);
							}
							joinTableInfos.add(temp);
							continue;
						}
					}

					// 替换有父实体的关联主表
					if(mainTableInfo.joinTable!=null && mainTableInfo.joinTable.getEntityItem()!=null
							&& mainTableInfo.joinTable.getEntityItem().getParentEntityItem()!=null){
						String fullObjectName = mainTableInfo.joinTable.getEntityItem().getFullObjectName();
						SingleQueryTableInfo mainTable = allTableInfoMap.get(fullObjectName);
						// 已经替换的主表不再替换
						if (!replaceAliasMap.containsKey(mainTableInfo.joinTable.getTableAlias())
								&& ((temp.getJoinTableType() == JoinTableTypeEnum.multi_lang
								&& !ORMConfiguration.isEntryEntityType(temp.getEntityItem().entityType))
								|| temp.getJoinTableType() == JoinTableTypeEnum.extend)) {
							replaceAliasMap.put(mainTableInfo.joinTable.getTableAlias(), temp.getTableAlias());
						}

						List<JoinTableInfo> joinTableInfos = replaceMainJoinTableInfoMap.get(mainTable.joinTable);
						if (joinTableInfos == null) {
							joinTableInfos = new ArrayList<>(2);
							replaceMainJoinTableInfoMap.put(mainTable.joinTable, joinTableInfos);
						}
						joinTableInfos.add(temp);
						continue;
					}

					// Remaining extensions of the root table are listed under the FROM
					// replacement, or, for extension and language tables, under the join whose
					// alias is the FROM alias without its last "_" suffix.
					List<JoinTableInfo> joinTableInfos = replaceMainJoinTableInfoMap.get(replaceFromJoinTableInfo);
					JoinTableTypeEnum joinTableType =replaceFromJoinTableInfo.getJoinTableType();
					if (joinTableInfos == null) {
						joinTableInfos = new ArrayList<>(2);
					}
					joinTableInfos.add(temp);

					if (joinTableType == JoinTableTypeEnum.multi_lang || joinTableType == JoinTableTypeEnum.extend) {
						String tableAlias = replaceFromJoinTableInfo.getTableAlias();
						int index = tableAlias.lastIndexOf("_");
						tableAlias = tableAlias.substring(0, index);
						SingleQueryTableInfo singleQueryTableInfo = allTableInfoMap.get(tableAlias);
						if(singleQueryTableInfo != null && singleQueryTableInfo.joinTable != null) {
							replaceMainJoinTableInfoMap.put(singleQueryTableInfo.joinTable, joinTableInfos);
						}
					} else {
						replaceMainJoinTableInfoMap.put(replaceFromJoinTableInfo, joinTableInfos);
					}
				}
			}

			// Aliases are redirected through ctx; close clears them, and createQueryParameter also
			// clears them in finally.
			ctx.setReplaceEntityAliasMap(replaceAliasMap);

			JoinTableInfo aReplaceFromJoinTableInfo = replaceFromJoinTableInfo;
			return new ExtendReplaceMain() {

				@Override
				public void close() {

					ctx.setReplaceEntityAliasMap(null);

				}

				@Override
				public Map<JoinTableInfo, List<JoinTableInfo>> replaceMainJoinTableInfoMap() {
					return replaceMainJoinTableInfoMap;
				}

				@Override
				public JoinTableInfo replaceFromJoinTableInfo() {
					return aReplaceFromJoinTableInfo;
				}

				@Override
				public List<JoinTableInfo> withOutReplaceJoinTableInfo() {
					return withOutReplaceJoinTableInfo;
				}

			};
		}

		return empty_ExtendReplaceMain;
	}

	private boolean canReplaceByExtend_selectFields( SingleQueryTableInfo mainJoin) {
		// Same walk over select fields as the language check, but a main-table column passes when
		// its property is stored in a table group.
		String joinFullObjectAliasName = mainJoin.getTableAlias();
		String pk = mainJoin.entityType.getPrimaryKey().getName().toLowerCase();
		for (PropertyField pf : selectFields) {

			String fullObjectAliasName = pf.getEntityAlias();
			if (StringUtils.isEmpty(fullObjectAliasName)) {
				Collection<PropertyField> propertyFields = pf.getPropertySegExpress().getPropertyFields();
				if (propertyFields != null && propertyFields.size() > 0) {
					for(PropertyField mulField : propertyFields) {
						String entityAlias = mulField.getEntityAlias();
						if (!ignoreForExtend(mainJoin, pk, joinFullObjectAliasName, entityAlias, mulField,selectFields)) {
							return false;
						}
					}
				}
			}
			if (!ignoreForExtend(mainJoin, pk, joinFullObjectAliasName, fullObjectAliasName, pf,selectFields)) {
				return false;
			}
		}
		return true;
	}

	private boolean ignoreForExtend(SingleQueryTableInfo mainJoin, String pk, String joinFullObjectAliasName, String entityAlias, PropertyField field, PropertyField[] fields){

		// 同一对象存在总账多语言字段时不能替换
		if (!hasMultiGlLangProperty(Arrays.asList(fields), field)) {
			return false;
		}
		// For fields of the main alias, the primary key and table-grouped properties pass; any
		// other column is read only from the main table.
		if (joinFullObjectAliasName.equals(entityAlias)) {
			List<PropertyField> pfs = new ArrayList<>();
			if (field.isExpress()) {
				pfs.addAll(field.getPropertySegExpress().getPropertyFields());
			} else {
				pfs.add(field);
			}
			for (PropertyField pf : pfs) {
				if (joinFullObjectAliasName.equals(pf.getFullObjectName())) {
					if (!pf.getName().equals(pk)) {
						IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
						String tableGroup = pType.getTableGroup();
						if (!StringUtils.isEmpty(tableGroup)) {
							continue;
						}
						return false;
					}
				}
			}
		}
		return true;
	}

	// 判断同一对象的字段中是否存在总账多语言字段，存在时返回false
	private boolean hasMultiGlLangProperty(List<PropertyField> fields, PropertyField field){
		// Expressions are expanded on both sides before objects are compared, ignoring case.
		List<PropertyField> tempFields = new ArrayList<>();
		for(PropertyField tempField : fields) {
			if(tempField.isExpress()){
				tempFields.addAll(tempField.getPropertySegExpress().getPropertyFields());
			}else{
				tempFields.add(tempField);

			}
		}
		List<PropertyField> pfs = new ArrayList<>();
		if (field.isExpress()) {
			pfs.addAll(field.getPropertySegExpress().getPropertyFields());
		} else {
			pfs.add(field);
		}
		for (PropertyField pf : pfs) {
			for(PropertyField tempField : tempFields) {
				if (pf.getFullObjectName().equalsIgnoreCase(tempField.getFullObjectName())) {
					if(tempField.isMultiLangProperty() && tempField.isGLField()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private boolean canReplaceByExtend_orderBy(SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk) {
		// Ordering on the key, on table-grouped properties, or on multi-language fields passes; an
		// unknown property, an expression or any other column blocks the swap.
		if (this.orderByOnSQL) {
			// order by
			for (OrderByInfo ob : this.getOrderInfoList()) {
				String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
				PropertySegExpress pe = ob.getPropertySegExpress();
				if (pe != null && !pe.isExpress()) {
					if (!ob.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
						continue;
					}
					PropertyField pf = pe.getPropertyField();
					// id字段的话allow
					if (pf.getName().equals(pk)) {
						continue;
					}
					IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
					if(pType == null){
						return false;
					}
					String tableGroup = pType.getTableGroup();
					if (!StringUtils.isEmpty(tableGroup)) {
						continue;
					}
					if(pf.isMultiLangProperty()){
						continue;
					}
					return false;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	private boolean canReplaceByExtend_groupBy( SingleQueryTableInfo mainJoin, SingleQueryTableInfo extendJoin, String pk) {
		// group by.
		for (GroupByInfo gb : this.getGroupByInfoList()) {
			String mainFullObjectName = mainJoin.getFullObjectName().toLowerCase(Locale.ENGLISH);
			PropertySegExpress pe = gb.getPropertySegExpress();
			if (pe != null && !pe.isExpress()) {
				if (!gb.getFullObjectName().toLowerCase(Locale.ENGLISH).equals(mainFullObjectName)) {
					continue;
				}
				PropertyField pf = pe.getPropertyField();
				// id字段的话allow
				if (pf.getName().equals(pk)) {
					continue;
				}
				IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
				if(pType == null){
					return false;
				}
				String tableGroup = pType.getTableGroup();
				if (!StringUtils.isEmpty(tableGroup)) {
					continue;
				}
				if(pf.isMultiLangProperty()){
					continue;
				}
				return false;
			} else {
				return false;
			}
		}
		return true;
	}

	private boolean canReplaceByExtend_QFilter( SingleQueryTableInfo mainJoin, SingleQueryTableInfo langJoin, String pk, QFilter whereFilter) {
		// First gathers every field the filters and the select list reference; then rejects
		// full-text filters and IN lists large enough for a temp table, and checks each filter
		// field against the gathered set.
		if (whereFilter != null) {
			List<QFilter> segs = new ArrayList<>(16);
			segs.add(whereFilter);
			for (QFilterNest nest : whereFilter.getNests(true)) {
				segs.add(nest.getFilter());
			}
			String mainFullObjectName = mainJoin.getTableAlias();
			List<PropertyField> tempFields = new ArrayList<>();
			for (QFilter f : segs) {
				if (QMatches.isFtlike(f)) {
					continue;
				}
				PropertyField pf = f.__getParsedProperty(ctx);
				if (f.isExpressValue()) {
					PropertyField tempPF = f.__getParsedExpressValue(ctx);
					// 直接值
					if (tempPF == null ) {
						tempFields.add(pf);
						continue;
					}
					if(tempPF.isExpress()){
						tempFields.addAll(tempPF.getPropertySegExpress().getPropertyFields());
					}else{
						tempFields.add(tempPF);
					}
					continue;
				}
				tempFields.add(pf);
			}

			for (PropertyField selectField : selectFields) {
				if(selectField.isExpress()){
					tempFields.addAll(selectField.getPropertySegExpress().getPropertyFields());
				}else{
					tempFields.add(selectField);
				}
			}
			for (QFilter f : segs) {
				if (QMatches.isFtlike(f) || canToTempTable(f)) {
					return false;
				}
				PropertyField pf = f.__getParsedProperty(ctx);
				if (f.isExpressValue()) {
					PropertyField tmepPF = f.__getParsedExpressValue(ctx);
					if (tmepPF == null) {
						tmepPF = pf;
					}
					if (tmepPF == null || !extendHasProperty(tempFields, tmepPF, mainFullObjectName, mainJoin, pk, false)) {
						return false;
					}
				} else if (!extendHasProperty(tempFields, pf, mainFullObjectName, mainJoin, pk, false)) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean extendHasProperty(List<PropertyField> tempFields, PropertyField rootPF, String mainFullObjectName, SingleQueryTableInfo mainJoin,
			String pk, boolean isMatchPF) {
		// A main-table field passes when it is table-grouped or multi-language. The primary key
		// passes only when some gathered field of the same object is table-grouped, so at least
		// one column is actually read from an extension table.
		rootPF = ctx.putPerformJoinField(rootPF);
		if (rootPF != null) {
			List<PropertyField> pfs = new ArrayList<>();
			if (rootPF.isExpress()) {
				pfs.addAll(rootPF.getPropertySegExpress().getPropertyFields());
			} else {
				pfs.add(rootPF);
			}

			for (PropertyField pf : pfs) {
				if(pf == null){
					continue;
				}
				if (mainFullObjectName.equals(pf.getFullObjectName())) {
					if (!pf.getName().equals(pk)) {
						IDataEntityProperty pType = mainJoin.entityType.getProperties().get(pf.getName());
						if(pType == null){
							return false;
						}
						String tableGroup = pType.getTableGroup();
						if (!StringUtils.isEmpty(tableGroup)) {
							continue;
						}
						if(pf.isMultiLangProperty()){
							continue;
						}
						return false;
					}
					boolean existExtend = false;
					for(PropertyField field : tempFields) {
						if (pf == null || field == null
								|| !pf.getFullObjectName().equalsIgnoreCase(field.getFullObjectName())) {
							continue;
						}
						IDataEntityProperty pType = field.getPeropertyType();
						if (pType == null) {
							continue;
						}
						String tableGroup = pType.getTableGroup();
						if (!StringUtils.isEmpty(tableGroup)) {
							existExtend = true;
							break;
						}
					}
					if(!existExtend) {
						return false;
					}
				}
			}
		}
		return true;
	}

	// ItemClassProp 关联的 id 内部字段，仅在需要选主键或已被选择时返回
	private boolean returnMultiKTypeInnerField(PropertyField field,SingleQuery subQuey) {
		// Decides whether an inner field survives optMerge. Only the "<property>.id" field of an
		// object joined through ItemClassProp is at stake: it is kept when primary keys are
		// requested or its alias is selected in either query. Any failure is logged and the field
		// is kept.
		try{
			EntityItem entityItem = allCtx.getEntityItem(field.getFullObjectName());
			EntityItemJoinProperty joinProperty = entityItem.joinProperty;
			if(joinProperty == null){
				return true;
			}
			IDataEntityProperty parentJoinPropertyType = joinProperty.getParentJoinPropertyType();
			if(parentJoinPropertyType == null || !"kd.bos.entity.property.ItemClassProp".equalsIgnoreCase(parentJoinPropertyType.getClass().getName())){
				return true;
			}
			String name = parentJoinPropertyType.getName();
			if(!(name+".id").equalsIgnoreCase(field.getAlias())){
				return true;
			}
			if(shouldSelectPk||selectFieldContainthisField(field,subQuey)){
				return true;
			}
			return false;
		}catch(Exception e){
			log.error("judge error:",e);
			return true;
		}
	}
	private boolean selectFieldContainthisField(PropertyField field,SingleQuery subQuey){
		// Aliases are compared trimmed and case-insensitively, first against this query's fields,
		// then the sub query's.
		for(PropertyField selectField:selectFields){
			if(field.getAlias().trim().equalsIgnoreCase(selectField.getAlias().trim())){
				return true;
			}
		}
		for(PropertyField selectField:subQuey.getSelectFields()){
			if(field.getAlias().trim().equalsIgnoreCase(selectField.getAlias().trim())){
				return true;
			}
		}
		return false;
	}

	/**
	 * 去除无用字段：只保留用户指定返回的非内部字段
	 */
	void removeUselessField(boolean finallySingleQuery, boolean removeInnerField) {
		// Keeps only non-inner fields that the user selected; a rebuild is marked when something
		// was dropped.
		if (finallySingleQuery && removeInnerField) {
			List<PropertyField> pfs = new ArrayList<>(selectFields.length);
			PropertyField[] userSelectFields = this.allCtx.getUserSelectFields();
			for (PropertyField pf : selectFields) {
				if (!pf.isInnerField() && userFieldsContains(pf, userSelectFields)) {
					pfs.add(pf);
				}
			}
			if (pfs.size() < selectFields.length) {
				selectFields = pfs.toArray(new PropertyField[pfs.size()]);
				shouldRebuildSQL = true;
			}
		}
	}

	private boolean userFieldsContains(PropertyField pf, PropertyField[] userSelectFields) {
		// A field matches by identity, or by full name or alias ignoring case.
		for (PropertyField tempfield : userSelectFields) {
			if (pf == tempfield) {
				return true;
			} else {
				if (pf.getFullName().toLowerCase(Locale.ENGLISH)
						.equals(tempfield.getFullName().toLowerCase(Locale.ENGLISH))) {
					return true;
				}
				if (pf.getAlias().toLowerCase(Locale.ENGLISH)
						.equals(tempfield.getAlias().toLowerCase(Locale.ENGLISH))) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean canIgnore(boolean canIgnoreJoin,SingleQueryTableInfo mainJoin, SingleQueryTableInfo extendJoin,QFilter whereFilter,QFilter havingFilter){
		// ANDs into the flag it is given: inner joins on either side block the swap, then select
		// fields, where, having, the extension's own ON filter, order and group are checked,
		// stopping at the first failure.
		if (!mainJoin.isFromTable()) {
			canIgnoreJoin &= mainJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
		}
		if (!extendJoin.isFromTable()) {
			canIgnoreJoin &= extendJoin.joinTable.getJoin() != ORMHint.JoinHint.INNER;
		}
		canIgnoreJoin &= canReplaceByExtend_selectFields(mainJoin);
		if (canIgnoreJoin) {
			String pk = mainJoin.entityType.getPrimaryKey().getName().toLowerCase();
			canIgnoreJoin &= canReplaceByExtend_QFilter(mainJoin, extendJoin, pk, whereFilter);
			if (canIgnoreJoin) {
				canIgnoreJoin &= canReplaceByExtend_QFilter(mainJoin, extendJoin, pk, havingFilter);
			}
			if (canIgnoreJoin && extendJoin.joinTable.getJoinFilters() != null) {
				canIgnoreJoin &= this.canReplaceByExtend_QFilter(mainJoin, extendJoin, pk, extendJoin.joinTable.getJoinFilters());
			}
			if (canIgnoreJoin) {
				canIgnoreJoin &= canReplaceByExtend_orderBy(mainJoin, extendJoin, pk);
			}
			if (canIgnoreJoin) {
				canIgnoreJoin &= canReplaceByExtend_groupBy(mainJoin, extendJoin, pk);
			}
		}
		return canIgnoreJoin;
	}

	/**
	 * 判断条件中是否含主对象多语言字段的 is null（或空值）条件
	 * @param whereFilter
	 * @return
	 */
	private boolean containsIsNullContidion(QFilter whereFilter) {
		// Looks for an is-null or empty-value condition on a multi-language field of the main
		// object (property name without a dot), in the filter and recursively in its nests.
		if(whereFilter == null){
			return false;
		}
		String filterProperty = whereFilter.getProperty();
		PropertyField field = whereFilter.__getParsedProperty(ctx);
		if( field != null ) {
			if (field.isMultiLangProperty() && filterProperty != null) {
				if (filterProperty.trim().indexOf(".") == -1) {
					if (whereFilter.getCP().trim().toLowerCase(Locale.ENGLISH).equals("is null")
							|| whereFilter.getValue() instanceof QEmptyValue) {
						return true;
					}
				}
			}
		}
		List<QFilterNest> nests = whereFilter.getNests(true);
		for (QFilterNest nest : nests) {
			if (containsIsNullContidion(nest.getFilter())) {
				return true;
			}
		}
		return false;
	}

	// in条件的参数个数达到临时表阈值时，会使用临时表
	private boolean canToTempTable(QFilter filter) {
		// True for a non-expression filter whose operator contains "in" and whose distinct values
		// reach the temp-table threshold of the hint; e.g. [1, 1, 2, 3] counts as 3.
		if(filter == null){
			return false;
		}
		if(filter.isExpressValue() || filter.getCP() == null || !(filter.getCP().toLowerCase().indexOf("in") != -1)){
			return false;
		}
        Object value = filter.getValue();
		if(value != null){
			Object[] params = QFilterUtil.getWithoutDuplicateInValues(value);
			int size = params.length;
			return size >= ORMUtil.toTempTableSize(this.ctx == null ? null : this.ctx.getORMHint());
		}
		return false;
	}

	private boolean orderByItemClassProp(PropertyField field){
		// True for an ItemClassProp field that some order item refers to below the field itself,
		// which is what keeps it in the select list.
		if("kd.bos.entity.property.ItemClassProp".equalsIgnoreCase(field.getPeropertyType().getClass().getName())){
			List<OrderByInfo> allOrderByList = this.getAllOrderByList();
			for(OrderByInfo orderByInfo:allOrderByList){
				if(field.getFullName().equalsIgnoreCase(orderByInfo.getFullObjectName())){
					String orderByInfoFullName = orderByInfo.getPropertySegExpress().getPropertyField().getFullName();
					//支持层级
					String[] split = orderByInfoFullName.split(orderByInfo.getFullObjectName());
					if(split.length>1){
						return true;
					}
				}
			}
		}
		return false;
	}
}
