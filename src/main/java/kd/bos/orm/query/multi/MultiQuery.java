/*
 * Builds a multi-table ORM query from a list of per-table SingleQuery objects, runs it, and also
 * answers count and sum/count aggregate requests over the same data. create() assembles the
 * queries through a builder. getDataSet() passes them to a QueryOptimizater, then reshapes the
 * root data set to the requested columns, applying distinct and ordering and fixing nullability in
 * the row metadata. Counts are chosen by scene: a count(1) wrapper around the first query's SQL, a
 * count over a given query, or a plain row iteration. SQL counts fall back to streaming rows when
 * the SQL or its parameter list grows too large. In-memory aggregates skip repeated entity ids,
 * first with bitsets or tries up to a configured row cap, then by sorting the remaining rows by
 * their id columns.
 */
package kd.bos.orm.query.multi;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.util.bitset.BitSetFactory;
import kd.bos.algo.util.bitset.LongBitSet;
import kd.bos.algo.util.trie.TrieTree;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DataSetDataType;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.Distinctable;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.SqlTreeNode;
import kd.bos.orm.query.hugein.AutoRelease;
import kd.bos.orm.query.optimize.QueryOptimizater;
import kd.bos.orm.query.optimize.QueryTreeNode;
import kd.bos.orm.query.optimize.QueryTreeNodeVisitor;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.temptable.facade.TemptableFacadeContext;
import kd.bos.xdb.temptable.facade.TemptableFacadeContexts;

import org.apache.log4j.Logger;

/***
 * 多表查询
 */
public class MultiQuery {

	/**
	 * Element 0 is the root query used by every count path and by the DISTINCT keyword checks;
	 * resetQuery may replace that element in place even though the array reference is final.
	 */
	private final SingleQuery[] queries;// 所有参与生成dataset的单表查询集合
	/**
	 * Its order fixes the column order of genRowMeta and of the default projection in getDataSet.
	 */
	private final PropertyField[] selectFields;// 用户要求返回的字段
	/**
	 * The constructors do not take distinctable, so it is assigned after build(); while it stays
	 * null, neither buildReturnDataSet nor the SQL count paths add any DISTINCT handling.
	 */
	public static MultiQuery create(DBRoute dbRoute, IDataEntityType entityType, String selectFields, boolean shouldSelectPK, 
			QFilter[] filters, String groupBys, QFilter[] havings, 
			String orderBys, int top, int start, int limit, Map<String, IDataEntityType> entityTypeCache, ORMHint ormHint, 
			ORMOptimization optimization, Distinctable distinctable) {
		// Every argument is bundled into one parameter object so the builder can derive the
		// per-table queries and the shared context from it.
		MultiQueryParameter mp = new MultiQueryParameter(dbRoute, entityType, selectFields, shouldSelectPK, filters, groupBys, havings, orderBys,
				top,start,limit,entityTypeCache,ormHint,optimization,distinctable);
		MultiQueryBuilder builder=new MultiQueryBuilder(mp);
		MultiQuery multiQuery=builder.build();
		multiQuery.distinctable = distinctable;
		return multiQuery;
	}
	// 所有字段：包含了非pk字段
	// 固定保留返回字段（比如本来selectfield只有查询，select后但不在return中的字段）
	private PropertyField[] returnFields = null;

	private final ORMOptimization optimization;
	
	private final QContext allCtx;
	
	/**
	 * Written only by getDataSet after the optimizer has run, and left unchanged when the
	 * cross-aggregate branch returns early, so it reads false before any query.
	 */
	private  boolean queryWithTop;

	/**
	 * Read once per class load from the ksql.max_length system property, with a default of 2097152
	 * characters; any count SQL longer than this is counted by iterating rows instead.
	 */
	private static int max_sql_len=Integer.parseInt(System.getProperty("ksql.max_length", "2097152"));
	
	/**
	 * The surrounding spaces make the keyword match only as a separate word inside the select list
	 * examined by containsSomeKeyword.
	 */
	private static final String DISTINCT = " DISTINCT ";
	
	/**
	 * Only its nullness is tested here: non-null turns on the distinct decisions in the count
	 * paths and in buildReturnDataSet.
	 */
	private Distinctable distinctable;
	
	/**
	 * 是否应该在selectfiled中自动加上pk主键字段
	 */
	private boolean shouldSelectPK;
	
	private static Logger logger = Logger.getLogger(MultiQuery.class);
	
	/**
	 * Leaves returnFields null and shouldSelectPK false, so getDataSet projects onto selectFields.
	 */
	MultiQuery(SingleQuery[] queries, PropertyField[] selectFields, 
			ORMOptimization optimization, QContext allCtx) {
		this.queries = queries;
		this.selectFields = selectFields;
		this.optimization = optimization;
		this.allCtx = allCtx;
	}
	
	/**
	 * With shouldSelectPK left false, a non-null returnFields becomes the projection that
	 * getDataSet uses.
	 */
	MultiQuery(SingleQuery[] queries, PropertyField[] selectFields, PropertyField[] returnFeilds,
			ORMOptimization optimization, QContext allCtx) {
		this.queries = queries;
		this.selectFields = selectFields;
		this.returnFields = returnFeilds;
		this.optimization = optimization;
		this.allCtx = allCtx;
	}
	
	/**
	 * Passing shouldSelectPk as true makes getDataSet project onto selectFields even when
	 * returnFields is set.
	 */
	MultiQuery(SingleQuery[] queries, PropertyField[] selectFields, PropertyField[] returnFeilds,
			ORMOptimization optimization, QContext allCtx, boolean shouldSelectPk) {
		this.queries = queries;
		this.selectFields = selectFields;
		this.returnFields = returnFeilds;
		this.optimization = optimization;
		this.allCtx = allCtx;
		shouldSelectPK = shouldSelectPk;
	}
	
	public SingleQuery[] getQueries(){
		return queries;
	}
	
	/***
	 * 本次查询是否带有TOP
	 * <p/>
	 * <strong>只有在query或者select（非aggregate情况）后使用才有意义</strong>
	 * 
	 * @return
	 */
	public boolean isQueryWithTop() {
		return this.queryWithTop;
	}
	
	/**
	 * Each column takes the field alias as its name. A complex (reference) property is typed by
	 * its target's primary key, so a reference alias such as "org" gets the type of the org key. A
	 * missing property type falls back to the unknown type.
	 */
	public RowMeta genRowMeta() {
		Field[] fs = new Field[selectFields.length];
		int i = 0;
		for (PropertyField f : selectFields) {
			IDataEntityProperty dp = f.getPeropertyType();
			String name = f.getAlias();
			if (dp instanceof IComplexProperty) {
				dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
			}
			DataType dt = dp == null ? DateType.UnknownType : DataSetDataType.getDataType(dp.getPropertyType());
			fs[i++] = new Field(name, dt);
		}
		return new RowMeta(fs);
	}

	
	
	/**
	 * 根据最顶层数据库的查询增数量加速来获取符合条件的par_entity部分数据的总数
	 * 该方法仅仅在取totalCount时进行调用，其他地方不要调用
	 * @param algoKey
	 * @param customSelectFields
	 * @param top
	 * @param scene
	 * @param query
	 * @return
	 */
	public int queryForCount(String algoKey ,boolean customSelectFields,int top, int scene, SingleQuery query) {
		return getCount(algoKey, customSelectFields, top, null, scene, query);
	}

	public int queryForCount(String algoKey ,boolean customSelectFields,int top, QFilter[] filters, int scene, SingleQuery query) {
		return getCount(algoKey, customSelectFields, top, filters, scene, query);
	}

	/**
	 * Scene 1 counts the root query, scene 2 counts the query passed in, and any other scene runs
	 * the full query and counts rows. With custom select fields in scene 1, the raw SQL is wrapped
	 * as is, so top and filters are ignored.
	 */
	private int getCount(String algoKey ,boolean customSelectFields,int top, QFilter[] filters, int scene, SingleQuery query) {
		if (scene == 1) {
			if (customSelectFields) {
				SingleQuery.QueryParameter qp = queries[0].getQueryParameter();
				String sql = "select count(1) c from(" + qp.getSql()
								+ ") C";
				try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams());){
					return ds.iterator().next().getInteger(0);
				}
			}
			// Re-aligns the root query's select list with this.selectFields before counting, so
			// the count reflects the columns the caller asked for.
			resetQuery();
			return getCountForSingleQuery(algoKey, this.queries[0], top, filters);
		} else if (scene == 2) {
			return getCountFromSingleQuery(algoKey, query, top, filters);
		} else {
			return getCount0(algoKey, top, filters);
		}
	}

	// 方案二中在select发生变化情况
	// 有变化就需要重新归集计算，填充count字段
	private void resetQuery() {
		// When the two select lists differ in length, the root query is rebuilt from the
		// comma-joined names; fields a and b give "a,b". Any failure is logged and the old query
		// is kept.
		try {
			PropertyField[] fields = this.selectFields;
			PropertyField [] selectFields = queries[0].getSelectFields();
			if(fields != null && selectFields != null 
					&& fields.length != selectFields.length) {
				StringBuilder countSelectName = new StringBuilder();
				for(int i = 0;i < fields.length; i++) {
					countSelectName.append(fields[i].getName());
					if(i != fields.length - 1) {
						countSelectName.append(",");
					}
				}
				SingleQuery query = queries[0].optRebuildForCount(countSelectName.toString());
				queries[0] = query;
			}
		} catch(Exception e) {
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * Expects returnFields to be set, since it aligns the query's select list to returnFields
	 * before building the SQL.
	 */
	private int getCountForSingleQuery(String algoKey ,SingleQuery query, int top,
			QFilter[] filters) {
		if (query.getSelectFields().length != returnFields.length) {
			query = query.optRebuildFields(returnFields);
		}
		// Sub-query nodes must be folded into the query before its SQL can be wrapped in a count.
		if (!CollectionUtils.isEmpty(query.getSubQueryNodes())) {
			query = QueryUtils.rebuildQuery(algoKey ,query);
		}
		SingleQuery.QueryParameter qp = query.getQueryParameter();
		String qpSql = qp.getSql().trim();
		// An existing DISTINCT in the select list tells addDistinctTop to extend it with TOP
		// rather than add a second DISTINCT.
		boolean containsDistinct = containsSomeKeyword(qpSql.toUpperCase(), DISTINCT);
		boolean needDistinct = false;
		if (distinctable != null) {
			needDistinct = ORMUtil.needDistinct(query.getSelectFields(),this.allCtx,filters);
		}
		qpSql = addDistinctTop(qpSql, containsDistinct, needDistinct, top);
		String sql = "select count(1) from ( "+qpSql+" ) C";
		// Because && binds tighter than ||, the fallback triggers on an overlong SQL, or on a
		// non-null parameter array longer than the temp-table threshold taken from the hint.
		if (sql.length() > max_sql_len || qp.getParams() != null && qp.getParams().length > ORMUtil.toTempTableSize(this.allCtx.getORMHint())) {
			return getCountTraditional(algoKey ,needDistinct, query, top);
		} else {
			// The statement always runs on the root query's route, even when the query was rebuilt
			// above.
			try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams());){
				return ds.iterator().next().getInteger(0);
			}
		}
	}

	/**
	 * Unlike scene 1, the query given by the caller is changed in place by removeUselessField
	 * before its SQL is read.
	 */
	private int getCountFromSingleQuery(String algoKey ,SingleQuery query, int top, QFilter[] filters) {
		query.removeUselessField(true, true);
		SingleQuery.QueryParameter qp = query.getQueryParameter();
		String qpSql = qp.getSql().trim();
		boolean containsDistinct = containsSomeKeyword(qpSql.toUpperCase(), DISTINCT);
		boolean needDistinct = false;
		if (distinctable != null) {
			needDistinct = ORMUtil.needDistinct(query.getSelectFields(),this.allCtx,filters);
		}
		qpSql = addDistinctTop(qpSql, containsDistinct,needDistinct,top);
		String sql = "select count(1) from ( "+qpSql+" ) C";
		if (sql.length() > max_sql_len || qp.getParams() != null && qp.getParams().length > ORMUtil.toTempTableSize(this.allCtx.getORMHint())) {
			return getCountTraditional(algoKey, needDistinct, query, top);
		} else {
			try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams());){
				return ds.iterator().next().getInteger(0);
			}
		}		
	
	}

	/**
	 * um下的分页拼装
	 * @param algoKey
	 * @param distinct
	 * @param query
	 * @param top
	 * @return
	 */
	private int getCountTraditional(String algoKey , boolean distinct, SingleQuery query, int top) {
		// The shape test is made on the root query, not on the query argument; only the non-single
		// branch rebuilds sub-query nodes before iterating.
		if (this.allLevelSingle(this.queries[0])) {
			return getCountForAllLevelSingle(algoKey ,distinct, query, top);
		} else {
			if (!CollectionUtils.isEmpty(query.getSubQueryNodes())) {
				query = QueryUtils.rebuildQuery(algoKey, query);
			}
			return getCountSingle(query, algoKey, distinct, top);
		}
	}
	
	/**
	 * With cross-aggregate-into-SQL, the data set already holds one row whose columns are the
	 * aggregate values in funcs order. Otherwise the rows are aggregated in memory with id
	 * de-duplication.
	 */
	public Object[] queryForAggregate(String algoKey , AggregateFuncs aggregateFuncs, QFilter[] filters) {
		String[] funcs = aggregateFuncs.getFuncs();
		String[] aliasFields = aggregateFuncs.getAliasFields();
		try (DataSet ds = query(algoKey); ) {
			Object[] result;
			if(this.queries[0].getAllCtx().isCrossAggregateIntoSql()) {
				result = new Object[funcs.length];
				Row row = ds.iterator().next();
				
				for(int i=0, len=funcs.length; i<len; ++i) {
					result[i] = row.get(i);
				}
			}
			else {
				result = aggregateByDataSet(funcs, aggregateFuncs.getFields(), aliasFields, ds, filters);
			}
			return result;
		}
	}
	
	public DataSet queryForAggregate(String algoKey , AggregateFuncs aggregateFuncs, String[] groupbyFields) {
		// aggregateByDataSet reads every row into its builder before the try block closes the
		// source set.
		try (DataSet ds = query(algoKey) ) {
			return aggregateByDataSet(aggregateFuncs, ds, groupbyFields);
		}
	}

	public DataSet query(String  algoKey) {
		return getDataSet(algoKey, null, null);
	}
	
	public DataSet query(String  algoKey, QFilter[] filters, String orderBys) {
		return getDataSet(algoKey, filters, orderBys);
	}
	
	/**
	 * The cross-aggregate path returns the optimizer's root set untouched. Otherwise returnFields
	 * defines the output unless shouldSelectPK is set or returnFields is null.
	 */
	private DataSet getDataSet(String algoKey, QFilter[] filters, String orderBys) {
		QueryOptimizater opt = new QueryOptimizater(this.optimization, this.selectFields, this.allCtx);
		DataSet root = opt.query(algoKey, this.queries);
		
		if(this.allCtx.isCrossAggregateIntoSql()) {
			return root;
		}
		this.queryWithTop = opt.isQueryRootWithTop();
		RowMeta rm = root.getRowMeta();
		if (!shouldSelectPK && returnFields != null) {
			// A column-count mismatch forces a projection; buildReturnDataSet also forces one when
			// the counts match but the aliases are in a different order.
			boolean reSelect = rm.getFieldCount() != returnFields.length;
			return buildReturnDataSet(reSelect, filters, orderBys, root, returnFields);
		} else {
			boolean reSelect = rm.getFieldCount() != selectFields.length;
			return buildReturnDataSet(reSelect, filters, orderBys, root, selectFields);
		}
	}
	
	private DataSet buildReturnDataSet(boolean reSelect, QFilter[] filters, String orderBys, DataSet root, PropertyField[] fields) {
		RowMeta rm = root.getRowMeta();
		if(!reSelect) {
			// Runs only when the counts match, so index i stays in range. Roots (id, name) against
			// fields (name, id) fail the case-insensitive match and force a projection.
			for(int i = 0; i < fields.length; i++ ) {
				if(!rm.getField(i).getAlias().equalsIgnoreCase(fields[i].getAlias())) {
					reSelect = true;
					break;
				}
			}
		}
		if (distinctable == null) {
			if (reSelect) {
				String[] alias = new String[fields.length];

				for (int i = 0; i < alias.length; i++) {
					alias[i] = fields[i].getAlias();
				}
				root = root.select(alias);
			}
			//跨库分页需要在这里重新构建rowmeta
			return rebuilDataSet(root, fields);
		}
		boolean needDistinct = false;
		// The check reads the root query's SQL, because that query produced the rows being
		// reshaped.
		boolean containsSomeKeyword = containsSomeKeyword(this.queries[0].getSql(), DISTINCT);

		// Without DISTINCT in the SQL, the need is decided here. With it, the decision is redone
		// only when projecting, since dropping columns can turn distinct rows into duplicates.
		if (!containsSomeKeyword) {
			needDistinct = ORMUtil.needDistinct(fields,this.allCtx,filters);
		}
		String[] alias;
		if (reSelect) {
			alias = new String[fields.length];
			for (int i = 0; i < alias.length; i++) {
				alias[i] = fields[i].getAlias();
			}

			if(containsSomeKeyword) {
				needDistinct = ORMUtil.needDistinct(fields,this.allCtx,filters);
			}
			// The order is reapplied after distinct only when every order item's column is among
			// the projected aliases; otherwise the result is distinct but left unsorted.
			if (needDistinct && needOrderBy(orderBys, alias)) {
				root  = root.select(needDistinct, alias).orderBy(orderBys.split(","));
			}else {
				root  = root.select(needDistinct,alias);
			}
		} else {
			if (needDistinct) {
				// Without a projection, distinct works on the whole row, so order columns are
				// checked against every current field name.
				String[] fieldNames = root.getRowMeta().getFieldNames();
				if (needOrderBy(orderBys, fieldNames)) {
					root = root.distinct().orderBy(orderBys.split(","));
				} else {
					root = root.distinct();
				}
			}
		}
		//跨库分页需要在这里重新构建rowmeta
		return rebuilDataSet(root, fields);
	}
	
	
	public SqlTreeNode getQuerySql() {
		return SqlTreeNode.create(queries);
	}
	
	/**
	 * Walks the optimized query tree depth-first, recording the largest join-table list found; a
	 * node with a null list is skipped.
	 */
	private static class MaxCountVisitor implements QueryTreeNodeVisitor {
		
		int maxCount;// 最大表数量

		@Override
		public void visit(QueryTreeNode node) {
			//加一个null值判断
			List<JoinTableInfo> joinTableInfoList = (node.getQuery().getCtx().getJoinTableList());
			if (joinTableInfoList != null && joinTableInfoList.size() > maxCount) {
				maxCount = joinTableInfoList.size();
			}
			
			for( QueryTreeNode child : node.getChildren() ) {
				child.accept(this);
			}
		}
	}
	
	public int getMaxQueryJoinTableCount() {
		// Builds the same optimal tree that query() would execute, but only inspects it and runs
		// no SQL.
		QueryOptimizater opt = new QueryOptimizater(this.optimization, this.selectFields, this.allCtx);
		QueryTreeNode treeNode = opt.getOptimalQueryTreeNode(queries);
		
		MaxCountVisitor v = new MaxCountVisitor();
		treeNode.accept(v);
		return v.maxCount;
	}
	
	@Override
	public String toString() {
		return Arrays.toString(queries);
	}
	
	/**
	 * Both phases share the id bitsets, the tries and the row iterator. The first phase consumes
	 * rows until a size cap is reached, and the second phase aggregates whatever the iterator
	 * still holds.
	 */
	private Object[] aggregateByDataSet(String[] funcs, String[] fields, String[] aliasFields, DataSet ds, QFilter[] filters) {
		int len = funcs.length;
		Map<String, LongBitSet> longBitSetMap = new HashMap<>(len);
		Map<String, TrieTree> trieTreeMap = new HashMap<>(len);
		String[] ids = ORMUtil.getIds(fields);
		//所有id字段归组
		Map<String, List<Integer>> groupIdFieldIndex = groupIdField(fields);
		// Id groups that do not match any select field are absent from this map, and calculate
		// then de-duplicates them.
		Map<String, Boolean> groupIdFieldNeedDistinct = groupIdFieldNeedDistinct(selectFields, this.allCtx, filters, groupIdFieldIndex.keySet());
		// 先按不重复id操作
		Iterator<Row> iterator = ds.iterator();
		Object[] result = aggregateByDistinctFirst(longBitSetMap, trieTreeMap, ds.getRowMeta(), iterator, ids,
				groupIdFieldIndex, funcs, fields, aliasFields, groupIdFieldNeedDistinct);
		// 如果数据量真的大于给定数量，需要进行排序后重新按顺序聚合，直到聚合完毕
		return aggregateByOrder(result, longBitSetMap, trieTreeMap, ds.getRowMeta(), iterator, ids, groupIdFieldIndex,
				funcs, fields, aliasFields, groupIdFieldNeedDistinct);
	}

	private DataSet aggregateByDataSet(AggregateFuncs aggregateFuncs, DataSet ds, String[] groupbyFields) {
		// Sorting by the group-by columns puts each group's rows next to each other, so keyMap
		// only ever holds the current group and is cleared when the key changes.
		DataSet orderDataset = ds.orderBy(groupbyFields);
		String[] ids = ORMUtil.getIds(aggregateFuncs.getFields());
		// 所有id字段归组
		Map<String, List<Integer>> groupIdFieldIndex = groupIdField(aggregateFuncs.getFields());
		//第一层key是groupby的值，第二层key是某个id字段名，值是该id字段对应的值集合
		Map<String, Map<String, Set<String>>> keyMap = new HashMap<>(1);
		Row row = null;
		StringBuilder keyBuilder = new StringBuilder();
		DataSetBuilder dataSetBuilder = Algo.create("aggregate_group").createDataSetBuilder(createAggregateRowMeta(aggregateFuncs, groupbyFields, ds.getRowMeta()));
		Object[] result = null;

		String[] funcs = aggregateFuncs.getFuncs();
		RowMeta rowMeta = ds.getRowMeta();
		String[] aliasFields = aggregateFuncs.getAliasFields();

		while (orderDataset.hasNext()) {
			row = orderDataset.next();
			//生成新的groupkey
			for (String field : groupbyFields) {
				// Each group value is followed by "_": the values 1001 and "A" give the key
				// "1001_A_".
				keyBuilder.append(row.get(field)).append("_");
			}
			String groupKey = keyBuilder.toString();
			Map<String, Set<String>> groupKeyMap = keyMap.get(keyBuilder.toString());
			//如果原来groupkey不存在，就初始化
			if (groupKeyMap == null) {
				//如果以前数据不为空，需要把以前数据对应的groupby的值可能更新了，那么这里先更新这个dataset
				if (result != null) {
					// A new key means the previous group is finished, so its accumulated row is
					// appended before a fresh result array is started.
					dataSetBuilder.append(result);
				}
				keyMap.clear();
				result = new Object[funcs.length + groupbyFields.length];
				groupKeyMap = new HashMap<>();
				keyMap.put(groupKey, groupKeyMap);
			}
			
			
			// Each distinct id column is handled once per row. Its aggregate fields from
			// groupIdFieldIndex are added only the first time that id value appears within the
			// current group.
			Set<String> idSet = new HashSet<>(ids.length);
			for (int i = 0; i < ids.length; i++) {
				if (!idSet.contains(ids[i])) {
					Set<String> idKeys = groupKeyMap.get(ids[i]);
					//idKeys为空说明需要初始化
					if (idKeys == null) {
						idKeys = new HashSet<>(2);
						groupKeyMap.put(ids[i], idKeys);
					}

					Object value;
					// When the id column is not in the row, the aggregated field's own value
					// stands in as the identity.
					Field field = rowMeta.getField(ids[i], false);
					if (field == null) {
						value = row.get(aliasFields[i]);
					}
					else {
						value = row.get(ids[i]);
					}
					
					// Group key "1001_A_" with id 42 gives "1001_A_42"; a second row with the same
					// id in that group adds nothing.
					String groupKeyId = groupKey + value;
					idSet.add(ids[i]);
					if (idKeys.add(groupKeyId)) {
						List<Integer> fieldIndex = groupIdFieldIndex.get(ids[i]);
						for (Integer index : fieldIndex) {
							String func = funcs[index];

							Object fieldValue = row.get(aliasFields[index]);
							if ("sum".equalsIgnoreCase(func)) {
								sumFunc(result, index, fieldValue);
							} else if ("count".equalsIgnoreCase(func)) {
								countFunc(result, index, fieldValue);
							}
							
						}
						
					}
				}
			}
			//设置result
			for(int i = 0, len1 = groupbyFields.length; i<len1; ++i) {
				// Group-by values go after the aggregate slots, matching the column layout built
				// by createAggregateRowMeta.
				result[funcs.length +i] = row.get(groupbyFields[i]);
			}
			
			//清除keyBuilder
			keyBuilder.setLength(0);
		}
		//如果有数据
		if (result != null) {
			dataSetBuilder.append(result);
		}
		return dataSetBuilder.build();
	}
	
	/**
	 * Adds values as BigDecimal parsed from their string form and skips nulls; 1.5 and then 2 give
	 * 3.5. The slot stays null if every value is null.
	 */
	private void sumFunc(Object[] result, int index, Object fieldValue) {
		if (fieldValue != null) {
			if (result[index] == null) {
				result[index] = new BigDecimal(fieldValue.toString());
			} else {
				result[index] = new BigDecimal(fieldValue.toString()).add((BigDecimal) result[index]);
			}
		}
	}
	
	/**
	 * Counts only non-null values; the slot stays null rather than 0 when none are seen.
	 */
	private void countFunc(Object[] result, int index, Object fieldValue) {
		if (fieldValue != null) {
			if (result[index] == null) {
				result[index] = 0;
			}
			result[index] = (Integer) result[index] + 1;
		}
	}

	/**
	 * 判断前后两个相同enity字段相同名称的取值是否一样
	 * 
	 * @param lastRowIds
	 * @param compareAndSet
	 * @param longBitSetMap
	 * @param trieTreeMap
	 * @param field
	 * @param value
	 * @return
	 */
	private boolean idExists(Map<String, Object> lastRowIds, boolean compareAndSet,
			Map<String, LongBitSet> longBitSetMap, Map<String, TrieTree> trieTreeMap, String field,
			Object value) {
		
		// The dedup key follows groupIdField: "a.b.c" maps to "a.b.id" and "c" maps to "id".
		// String ids are tracked in a trie and other ids in a long bitset. With compareAndSet
		// true, the id is recorded and the result tells whether it was already there. With false,
		// the recorded sets are only read, and for the bitset path the previous row's value is
		// compared next.
		String key;
		int dotIndex = field.lastIndexOf(".");
		if(dotIndex == -1) {
			key = "id";
		}
		else {
			key = field.substring(0, dotIndex) + ".id";
		}
		if (value instanceof String) {
			TrieTree trieTree = trieTreeMap.get(key);
			// The first string id seen for a key creates the trie and always reports the id as
			// new.
			if (trieTree == null) {
				trieTree = new TrieTree();
				trieTreeMap.put(key, trieTree);
				if (compareAndSet) {
					trieTree.insert((String) value);
				}
				return false;
			}
			if (trieTree.search((String) value)) {
				return true;
			}
			if (compareAndSet) {
				trieTree.insert((String) value);
				return false;
			}
		} else {
			LongBitSet bitSet = longBitSetMap.get(key);
			String idValue = value == null ? "" : String.valueOf(value);
			// The id is parsed from its string form; null or empty becomes 0, so a Long 123 maps
			// to bit 123.
			long id = StringUtils.isEmpty(idValue) ? 0 : Long.parseLong(idValue);
			
			if (bitSet == null && compareAndSet) {
				bitSet = BitSetFactory.createLong();
				longBitSetMap.put(key, bitSet);
				bitSet.set(id);
				return false;
			}
			
			// Bits set during the first phase also suppress the same ids in the sorted phase, so
			// nothing is counted twice across the two phases.
			if (bitSet != null && bitSet.get(id)) {
				return true;
			}
			if (compareAndSet) {
				bitSet.set(id);
				return false;
			}
		}
		
		// In the sorted phase equal ids are adjacent, so comparing with the last value per key is
		// enough; ids 5, 5, 7 give new, repeat, new.
		Object id = lastRowIds.get(key);
		if(null == id) {
			lastRowIds.put(key, value);
			return false;
		}
		
		if (id.equals(value)) {
			return true;
		}
		lastRowIds.put(key, value);
		return false;
	}

	private int getCount0(String algoKey , int top, QFilter[] filters) {
		// A top of -1 means no limit; otherwise iteration stops as soon as count reaches top.
		boolean hasTop = top != -1;
		int count = 0;
		try(DataSet ds = query(algoKey, filters, null)) {
			Iterator<Row> iterator = ds.iterator();
			while(iterator.hasNext()) {
				Row row = iterator.next();
				count++;
				if(hasTop && count >= top) {
					return count;
				}
			}
			return count;
		}
	}

	private boolean needOrderBy(String orderBys, String[] fieldsNames) {
		if (!StringUtils.isEmpty(orderBys)) {
			String[] orderbyArray = orderBys.split(",");
			return containsOrderBy(orderbyArray, fieldsNames);
		}
		return false;
	}

	/**
	 * Only the first word of each order item is compared, so "name desc" checks "name". The match
	 * is case-sensitive, and one missing column makes the whole result false.
	 */
	private boolean containsOrderBy(String[] orderbyArray, String[] fieldsNames) {
		Set<String> names = new HashSet<>(16);
		for (String name : fieldsNames) {
			names.add(name);
		}
		for (String orderBy : orderbyArray) {
			if (!names.contains(orderBy.split(" ")[0])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when every alias prefix (the text before the last dot, or "root" for aliases without a
	 * dot) occurs at most once. "id" with "entry.qty" passes; "id" with "name" fails. A null or
	 * empty select list counts as true.
	 */
	private boolean allLevelSingle(SingleQuery query) {
		Map<String, Integer> map = new HashMap<>();
		PropertyField[] selectFields = query.getSelectFields();
		if (selectFields != null && selectFields.length > 0) {
			for (PropertyField field : selectFields) {
				String alias = field.getAlias();
				int index = alias.lastIndexOf(".");
				if (index > 0) {
					String prefix = alias.substring(0, index);
					Integer entryCount = map.get(prefix);
					if (entryCount != null) {
						return false;
					}
					map.put(prefix, 1);
				} else {
					Integer root = map.get("root");
					if (root != null) {
						return false;
					}
					map.put("root", 1);
				}
 			}
		}
		
		return true;
	}
	
	/**
	 * 该方法主要是处理单表查询是，不需要构建联表语句，通过构建一个count(*)的方式直接查询数量
	 * @param algoKey
	 * @param distinct
	 * @param query
	 * @param top
	 * @return
	 */
	private int getCountForAllLevelSingle(String algoKey , boolean distinct, SingleQuery query, int top) {
		PropertyField[] selectFields = query.getSelectFields();
		List<QueryTreeNode> subQueryNodes = query.getSubQueryNodes();
		// With several fields, getCountSelectField yields a plain column list, so the rebuilt
		// query's rows are counted by iteration.
		if (selectFields != null && selectFields.length > 1) {
			String countSelectField = getCountSelectField(query, distinct);
			SingleQuery newQuery = query.optRebuildForCount(countSelectField);
			if (!CollectionUtils.isEmpty(subQueryNodes)) {
				newQuery.addSubQueryNodes(subQueryNodes);
				newQuery = QueryUtils.rebuildQuery(algoKey , newQuery);
			}
			return getCountSingle(newQuery, algoKey, distinct, top);
		}
		else {
			// A single field with a positive top is counted in SQL with a TOP clause.
			if(top>0){
				return handleTopCount(algoKey, query, top, new QFilter[] { query.getWhereFilter() });
			}
			String countSelectField = getCountSelectField(query, distinct);
			SingleQuery newQuery = query.optRebuildForCount(countSelectField);
			if (!CollectionUtils.isEmpty(subQueryNodes)) {
				newQuery.addSubQueryNodes(subQueryNodes);
				newQuery = QueryUtils.rebuildQuery(algoKey , newQuery);
			}
			// The rebuilt single-field query selects one count expression, so the first column of
			// its only row is the answer.
			try(DataSet ds = newQuery.query(algoKey, true);){
				return ds.iterator().next().getInteger(0);
			}
		}
	}

	/**
	 * 获取单表查询的count字段的名称。判断单表的主键中select中有无包含，当只有一个selectField的时候，直接采用判断是否有distinct的方式进行判断
	 * 然后拼接sql返回
	 * @param query
	 * @param distinct
	 * @return
	 */
	private String getCountSelectField(SingleQuery query, boolean distinct) {
		PropertyField[] selectFields = query.getSelectFields();
		if (selectFields != null && selectFields.length > 0) {
			
			// A lone select of the primary key on a top-level entity, in a query over one object,
			// counts that key directly; a root key "id" gives "count(id) c".
			if (selectFields.length == 1 && query.getQueryObjectCount() == 1) {
				PropertySegExpress pei = selectFields[0].getPropertySegExpress();
				if(pei != null && pei.isProperty()){
					IDataEntityType entityType = selectFields[0].getEntityType();
					String p = selectFields[0].getPropertyItem().getPropertyName();
					if (entityType.getParent() == null 
							&& entityType.getPrimaryKey().getName().equalsIgnoreCase(p)) {
						return "count("+p+")"+" c";
					}
				} 
			}
			if (selectFields.length == 1) {
				PropertyField selectField = selectFields[0];
				String name = selectField.getName();
				String alias = selectField.getAlias();
				// A field named "0" with alias "c" is the constant count column, so count(1) is
				// used instead.
				if ("0".equals(name) && "c".equalsIgnoreCase(alias)) {
					return "count(1) c";
				}
				if (distinct) {
					return "count( distinct " + selectField.getAlias() + ") c";
				} else {
					return "count(" + selectField.getAlias()+ ") c";
				}
			} else {
				// With several fields no aggregate is produced; "a" and "b" give "a,b", and the
				// caller counts the returned rows.
				StringBuilder countField = new StringBuilder();
				for(int i = 0; i<selectFields.length; i++) {
					countField.append(selectFields[i].getAlias());
					if(i < selectFields.length - 1) {
						countField.append(",");
					}
				}
				return countField.toString();
			}
		}
		return "count(1) c";
	}
	
	/**
	 * 采用遍历的方式来获取该查询（已经进行将查询结构利用临时表方式进行优化后的查询）的count 操作
	 * @param query
	 * @param algoKey
	 * @param distinct
	 * @param top counting stops at top when it is positive
	 * @return
	 */
	private int getCountSingle(SingleQuery query ,String algoKey ,boolean distinct, int top) {
		// A top of zero or less means no limit; with top 10 and 25 rows the result is 10. Distinct
		// runs in memory over the fetched rows.
		try(DataSet ds = query.query(algoKey,true);){
			DataSet distinctDataSet;
			if (distinct) {
				distinctDataSet = ds.distinct();
			} else {
				distinctDataSet = ds;
			}
			int count = 0;
			Iterator<Row> iterator = distinctDataSet.iterator();
			while(iterator.hasNext() && (top <= 0 || count < top)) {
				iterator.next();
				count ++;
			}
			return count;
		}
	}

	/**
	 * Assumes the SQL starts with SELECT, or with SELECT DISTINCT when containsDistinct is true,
	 * and swaps that prefix. "SELECT a FROM t" with distinct and top 5 becomes "SELECT DISTINCT
	 * TOP 5 a FROM t". Without distinct and top, the SQL is returned as is.
	 */
	private String addDistinctTop(String qpSql, boolean containsDistinct,
			boolean needDistinct, int top) {
		if(!containsDistinct) {
			if(needDistinct) {
				if(top > 0) {
					 qpSql = "SELECT DISTINCT TOP " + top + qpSql.substring("SELECT".length());
				}else {
					qpSql = "SELECT DISTINCT " + qpSql.substring("SELECT".length());
				}
			}else {
				if(top > 0) {
					qpSql = "SELECT TOP " + top + qpSql.substring("SELECT".length());
				}
			}
		}else {
			if( top > 0) {
				qpSql = "SELECT DISTINCT TOP "+ top +  qpSql.substring("SELECT DISTINCT".length());
			}
		}
		return qpSql;
	}
	
	/**
	 * Looks only between the first SELECT and the first FROM of the upper-cased SQL, so both words
	 * must be present with FROM after SELECT.
	 */
	private boolean containsSomeKeyword(String sql, String keyword) {
		sql = sql.toUpperCase();
		int selectIndex = sql.indexOf("SELECT");
		int fromIndex = sql.indexOf("FROM");
		String queryString = sql.substring(selectIndex, fromIndex);
		if (queryString.contains(keyword)) {
			return true;
		}
		return false;
	}

	/**
	 * Picks the sort columns for the second aggregation phase. It first tries aliases of
	 * primary-key simple properties found in the row: header keys, entry keys and sub-entry keys.
	 * It gathers them in a hash set, so their order is not kept. On an error, or when no key is
	 * found, it falls back to idField names present in the row: "id", names with two or more dots,
	 * and the rest.
	 */
	private String[] orderIds(String[] idField, RowMeta rowMeta) {
		Set<String> primaryKeys = new HashSet<>(2);
		Set<String> rowMetaFields = new HashSet<>(2);
		List<PropertyField> idFieldList = new ArrayList<>();
		List<PropertyField> entryFieldList = new ArrayList<>();
		List<PropertyField> subentryFieldList = new ArrayList<>();
		Map<String, PropertyField> fieldMap = new HashMap<>(selectFields.length);
		Set<String> idSet = new HashSet<>(2);
		
		try {
			for (PropertyField field : selectFields) {
				fieldMap.put(field.getAlias(), field);
			}
			//由于视图查询没有id字段，所以在此需要兼容处理，否则排序会报错不支持orderby string
			//离散序列也没有id
			for (Field field : rowMeta.getFields()) {
				String alias = field.getAlias();
				rowMetaFields.add(alias);
				PropertyField propertyField = fieldMap.get(alias);
				if (propertyField == null || propertyField.getPeropertyType() == null 
						|| !(propertyField.getPeropertyType() instanceof ISimpleProperty)) {
					continue;
				}
				ISimpleProperty simpleProperty = (ISimpleProperty) propertyField.getPeropertyType();
				if (simpleProperty.isPrimaryKey()) {
					primaryKeys.add(field.getAlias());
					String fullObjectName = propertyField.getFullObjectName();
					if (fullObjectName.lastIndexOf(".") == -1) {
						idFieldList.add(propertyField);
					}
					else {
						if(ORMConfiguration.isSubEntityType(propertyField.getEntityType())) {
							subentryFieldList.add(propertyField);
						}
						else if(ORMConfiguration.isEntryEntityType(propertyField.getEntityType())) {
							entryFieldList.add(propertyField);
						}
					}
				}
			}
			if (primaryKeys.size() > 0) {
				for (PropertyField id : idFieldList) {
					idSet.add(id.getAlias());
				}

				for (PropertyField id : entryFieldList) {
					idSet.add(id.getAlias());
				}

				for (PropertyField id : subentryFieldList) {
					idSet.add(id.getAlias());
				}
				return idSet.toArray(new String[idSet.size()]);
			}
		} catch (Exception e) {
			logger.error("parse orderby field error", e);
		}
		idSet.clear();
		Set<String> entryIdSet = new HashSet<>(2);
		Set<String> subentryIdSet = new HashSet<>(2);
		for (String id : idField) {
			if (!rowMetaFields.contains(id)) {
				continue;
			}
			if ("id".equalsIgnoreCase(id)) {
				idSet.add(id);
			}
			else if(id.indexOf(".") != id.lastIndexOf(".")) {
				subentryIdSet.add(id);
			}
			else {
				entryIdSet.add(id);
			}
		}
		if (!entryIdSet.isEmpty()) {
			idSet.addAll(entryIdSet);
		}
		if (!subentryIdSet.isEmpty()) {
			idSet.addAll(subentryIdSet);
		}
		return idSet.toArray(new String[idSet.size()]);
	}

	//先按不重复id操作
	private Object[] aggregateByDistinctFirst(Map<String, LongBitSet> longBitSetMap, Map<String, TrieTree> trieTreeMap,
			RowMeta rowMeta, Iterator<Row> rowIterator, String[] ids, Map<String, List<Integer>> groupIdFieldIndex,
			String[] funcs, String[] fields, String[] aliasFields, Map<String, Boolean> groupIdFieldNeedDistinct) {
		// The cap depends on which id stores are in use: string ids, alone or together with long
		// ids, use the string-key cap, and long ids alone use the long cap. Before any id is
		// stored there is no cap. The row that crosses the cap is already aggregated, and the rest
		// stay in the iterator.
		Object[] result = new Object[funcs.length];
		int rowCount = 0;
		while (rowIterator.hasNext()) {
			//这里不像其他地方一样直接套用databuildIter,是由于把后面的部分重新构建dataSet，而这部分数据有可能已经是与原来不一样了
			Row row = rowIterator.next();
			calculate(null, true, result, row, longBitSetMap, trieTreeMap, rowMeta, ids, groupIdFieldIndex, funcs,
					fields, aliasFields, groupIdFieldNeedDistinct);
			rowCount++;
			if (!longBitSetMap.isEmpty() && !trieTreeMap.isEmpty()) {
				if (rowCount > ORMConfig.AGGREGATE_STRINGPRIMARY_MAXSIZE.getInt()) {
					break;
				}
			}
			else if (!longBitSetMap.isEmpty()) {
				if (rowCount > ORMConfig.AGGREGATE_LONGPRIMARY_MAXSIZE.getInt()) {
					break;
				}
			}
			else if (!trieTreeMap.isEmpty()) {
				if (rowCount > ORMConfig.AGGREGATE_STRINGPRIMARY_MAXSIZE.getInt()) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * 最终取出来的数据没办法全部放入内存，所以需要根据排序后的id来聚合
	 * 
	 * @param result
	 * @param longBitSetMap
	 * @param trieTreeMap
	 * @param rowMeta
	 * @param rowIterator
	 * @param ids
	 * @param groupIdFieldIndex
	 * @param funcs
	 * @param fields
	 * @param aliasFields
	 * @param groupIdFieldNeedDistinct
	 */
	private Object[] aggregateByOrder(Object[] result, Map<String, LongBitSet> longBitSetMap, Map<String, TrieTree> trieTreeMap,
			RowMeta rowMeta, Iterator<Row> rowIterator, String[] ids, Map<String, List<Integer>> groupIdFieldIndex,
			String[] funcs, String[] fields, String[] aliasFields, Map<String, Boolean> groupIdFieldNeedDistinct) {
		// Rows left over from the first phase are wrapped into a new data set and sorted by id
		// columns. They are then aggregated against the first-phase sets and the last-row map.
		if (rowIterator.hasNext()) {
			//会占用较大内存，因为rowIterator会一次load很多数据进来，然后生成一个databuildIter,又把这个databuildIter放到了newdataset中，可以理解为database里面执行排序都有很多缓存操作
			DataSet newDataSet = Algo.create("test").createDataSet(new LeftDataSetIterator(rowIterator), rowMeta);
			Set<String> idKeys = groupIdFieldIndex.keySet();
			String[] orderBy = orderIds(idKeys.toArray(new String[idKeys.size()]), rowMeta);
			newDataSet = newDataSet.orderBy(orderBy);
			Map<String, Object> lastRowIds = new HashMap<>();
			while (newDataSet.hasNext()) {
				Row row = newDataSet.next();
				calculate(lastRowIds, false, result, row, longBitSetMap, trieTreeMap, rowMeta, ids, groupIdFieldIndex,
						funcs, fields, aliasFields, groupIdFieldNeedDistinct);
			}
			// Closing the sorted data set closes the one it was sorted from.
			newDataSet.close();
		}
		return result;
	}

	/**
	 * groupIdFieldNeedDistinct：entity的id可能出现多次，对于子表不同列的聚合，需要进行去重。
	 * 对于字段选择针对某一个id进行聚合，根据行数生成不同key+行数的组合判断相同行是否已经聚合过，（key+fieldvvalue)的组合判断不同行的是否相同，必须都是以上两种不同的key取，
	 * 同一key的记录肯定是科重的，不同key+行数的facecount是不能正确永远不重复的。
	 * @param lastRowIds
	 * @param compareAndSet
	 * @param result
	 * @param row
	 * @param longBitSetMap
	 * @param trieTreeMap
	 * @param rowMeta
	 * @param ids
	 * @param groupIdFieldIndex
	 * @param funcs
	 * @param fields
	 * @param aliasFields
	 * @param groupIdFieldNeedDistinct
	 */
	public  void calculate(Map<String, Object> lastRowIds, boolean compareAndSet, Object[] result, Row row,
			Map<String, LongBitSet> longBitSetMap, Map<String, TrieTree> trieTreeMap, RowMeta rowMeta, String[] ids,
			Map<String, List<Integer>> groupIdFieldIndex, String[] funcs, String[] fields, String[] aliasFields, Map<String, Boolean> groupIdFieldNeedDistinct) {

		// Within each id group only the first field performs the dedup check, and its outcome
		// applies to every aggregate field of that group in this row.
		Iterator<Map.Entry<String, List<Integer>>> iterator = groupIdFieldIndex.entrySet().iterator();
		int fieldCount = rowMeta.getFieldCount();
		while (iterator.hasNext()) {
			Map.Entry<String, List<Integer>> next = iterator.next();
			List<Integer> fieldIndex = next.getValue();
			String id = next.getKey();
			int count = 0;//记录循环次数
			boolean firstFieldIdExists = false;//记录第一个出现id是否有重复
			
			for (Integer index : fieldIndex) {
				String func = funcs[index];
				Object fieldValue = row.get(aliasFields[index]);
				String existField = fields[index];

				Object idValue;
				//这种情况是只有一个字段时
				if(fieldCount == 1) {
					idValue = fieldValue;
				}
				else {
					Field field = rowMeta.getField(ids[index], false);
					if (field == null) {
						idValue = row.get(aliasFields[index]);
						// Switching existField to the alias makes idExists derive the dedup key
						// from the alias when the id column is absent.
						existField = aliasFields[index];
					} else {
						idValue = row.get(ids[index]);
					}
				}
				
				//当前的id字段是否需要去重
				Boolean needDistinct = groupIdFieldNeedDistinct.get(id);
				// An id explicitly marked as not needing distinct is always aggregated; a missing
				// flag counts as needing dedup.
				if(needDistinct != null && !needDistinct) {
					firstFieldIdExists = false;
				}
				else {
					//对于不需要去重的数据，不会进到if语句中
					//如果是循环到同一id字段的第一个，则需要更新一行的所有相同entity的相同列的id
					if(count == 0) {
						if (compareAndSet) {
							//存起来是首次出现，只有发现相同时再去重（要设置去重时把后面的获取的idExist也返回true)
							firstFieldIdExists = idExists(null, true, longBitSetMap, trieTreeMap, existField, idValue);
						} else {
							//存起来是不相等则更新成最新的值，如果发现多个值都进行记录
							firstFieldIdExists = idExists(lastRowIds, false, longBitSetMap, trieTreeMap, existField, idValue);
						}
					}
				}
				
				if ("sum".equalsIgnoreCase(func) && !firstFieldIdExists) {
					sumFunc(result, index, fieldValue);
				} else if ("count".equalsIgnoreCase(func) && !firstFieldIdExists) {
					countFunc(result, index, fieldValue);
				}
				++count;
			}
		}
	}

	/**
	 * Groups field indexes by the id of the entity level they belong to: ["amount", "entry.qty",
	 * "entry.price"] gives {"id": [0], "entry.id": [1, 2]}.
	 */
	private Map<String, List<Integer>> groupIdField(String[] fields) {
		String key;
		Map<String, List<Integer>> groupFieldIndex = new HashMap<>();
		List<Integer> fieldList;
		for (int i = 0; i < fields.length; i++) {
			int dotIndex = fields[i].lastIndexOf(".");
			
			if (dotIndex != -1) {
				key = fields[i].substring(0, dotIndex) + ".id";
			} else {
				key = "id";
			}
			
			fieldList = groupFieldIndex.get(key);
			if (fieldList == null) {
				fieldList = new ArrayList<>();
				groupFieldIndex.put(key, fieldList);
			}
			fieldList.add(i);
		}

		return groupFieldIndex;
	}

	public Object[] aggregateBySql(boolean shouldMerge, String algoKey , AggregateFuncs aggregateFuncs, QFilter[] filters) {
		SingleQuery singleQuery; 
		// Merging folds the query tree into one query so a single SQL statement can compute the
		// aggregates; otherwise the root query is used alone.
		if(shouldMerge) {
			QueryTreeNode root = QueryTreeNode.create(queries); 
			QueryUtils.tryMergeQuery(root, allCtx, optimization.isReduceUnnessesaryJoin());
			singleQuery = root.getQuery();
		}
		else {
			singleQuery = queries[0];
		}
		
		return ORMUtil.aggregateBySql(algoKey, singleQuery, aggregateFuncs, filters);
	}

	/**
	 * Sum columns are typed BigDecimal and every other function Integer, matching what sumFunc and
	 * countFunc store. A customer alias wins over the field alias, and group-by columns copy their
	 * fields from the source metadata.
	 */
	private RowMeta createAggregateRowMeta(AggregateFuncs aggregateFuncs, String[] groupbyFields, RowMeta meta) {
		String[] funcs = aggregateFuncs.getFuncs();
		String[] aliasFields = aggregateFuncs.getAliasFields();
		String[] customerAlias = aggregateFuncs.getCustomerAlias();
		Field[] fields = new Field[funcs.length + groupbyFields.length];
		for (int i = 0; i < funcs.length; i++) {
			DataType dataType;
			if (funcs[i].trim().toLowerCase(Locale.ENGLISH).startsWith("sum")) {
				dataType = DataType.BigDecimalType;
			} else {
				dataType = DataType.IntegerType;
			}
			Field field = new Field(customerAlias[i] == null ? aliasFields[i] : customerAlias[i], dataType);
			fields[i] = field;
		}
		for (int i = 0; i < groupbyFields.length; i++) {
			fields[funcs.length + i] = meta.getField(groupbyFields[i]);
		}
		return new RowMeta(fields);
	}

	/**
	 * 处理有top的count查询，查询完毕后释放临时表。
	 * @param algoKey
	 * @param query
	 * @param top
	 * @param filters
	 * @return
	 */
	private int handleTopCount(String algoKey, SingleQuery query, int top, QFilter[] filters) {
		// The temp-table context wraps the whole count, so the tables created for oversized IN
		// filters are released in the finally block before the context closes. Unlike the other
		// SQL counts, this path has no length fallback.
		try(TemptableFacadeContext temptableContext = TemptableFacadeContexts.create("MultiQuery.handleTopCount");) {
			try (AutoRelease autoRelease = query.optInFilter()) {// 处理in过大问题，生成临时表
				if (query.getSelectFields().length != returnFields.length) {
					query = query.optRebuildFields(returnFields);
				}
				if (!CollectionUtils.isEmpty(query.getSubQueryNodes())) {
					query = QueryUtils.rebuildQuery(algoKey, query);
				}
				SingleQuery.QueryParameter qp = query.getQueryParameter();
				String qpSql = qp.getSql().trim();
				boolean containsDistinct = containsSomeKeyword(qpSql.toUpperCase(), DISTINCT);
				boolean needDistinct = false;
				if (distinctable != null) {
					needDistinct = ORMUtil.needDistinct(query.getSelectFields(), allCtx, filters);
				}
				qpSql = addDistinctTop(qpSql, containsDistinct, needDistinct, top);
				String sql = "select count(1) from ( " + qpSql + " ) C";
				try (DataSet ds = DB.queryDataSet(algoKey, queries[0].getDBRoute(), sql, qp.getParams());) {
					return ds.iterator().next().getInteger(0);
				}
			} finally {
				ORMUtil.__releaseTemptable(temptableContext.getTableList());
			}
		}
	}

	/**
	 * 跨库分页的时候创建的dataSet的rowmeta的nullable的属性直接为true，需要重新构建
	 * @param origionDataSet
	 * @param origionFields
	 * @return
	 */
	private DataSet rebuilDataSet(DataSet origionDataSet, PropertyField[] origionFields){
		// Any failure while rebuilding, or no change in nullability, returns the original data set
		// unchanged.
		RowMeta newRowMeta;
		try {
			newRowMeta = rebuildRowMetaForNullable(origionDataSet.getRowMeta(), origionFields);
		} catch(Exception e) {
			logger.warn("rebuild rowmeta error:" + e.getMessage(), e);
			return origionDataSet;
		}
		if(null == newRowMeta) {
			return origionDataSet;
		}
		return new RebuildNullableDataSet(origionDataSet, newRowMeta);
	}
	
	/**
	 * Nullability comes from the matched property's isEnableNull, and columns without a property
	 * become non-nullable. Null is returned when every column already agrees; a nullable "name"
	 * whose property disallows nulls triggers a rebuild.
	 */
	private RowMeta rebuildRowMetaForNullable(RowMeta dataSetRowMeta, PropertyField[] origionFields) {

		Map<String, PropertyField> fieldAliasMap = new HashMap<>(origionFields.length);
		for(PropertyField origionField : origionFields) {
			fieldAliasMap.put(origionField.getAlias(), origionField);
		}
		
		Field[] dataSetFields = dataSetRowMeta.getFields();
		Field[] newFields = new Field[dataSetFields.length];
		int count = 0;
		boolean needRebuild = false;
		for(Field dataSetField : dataSetFields) {
			PropertyField field = fieldAliasMap.get(dataSetField.getAlias());
			boolean isNullable;
			if(null == field || null == field.getPeropertyType()) {
				isNullable = false;
			}
			else {
				isNullable = field.getPeropertyType().isEnableNull();
			}
			newFields[count++] = new Field(dataSetField.getName(), dataSetField.getAlias(), dataSetField.getDataType(), isNullable);
			if(dataSetField.isNullable() != isNullable) {
				needRebuild = true;
			}
		}
		
		if(needRebuild) {
			return new RowMeta(newFields);
		}
		
		return null;
		
	}

	/**
	 * Exposes the source rows unchanged under a new row metadata; iteration goes straight to the
	 * source's inner iterator, and closing it closes the source.
	 */
	private static class RebuildNullableDataSet extends AbstractDataSet {

		private DataSet origionDataSet;

		private RowMeta newRowMeta;

		public RebuildNullableDataSet(DataSet dataSet, RowMeta newRowMeta) {
			// The cast requires the source to be an AbstractDataSet.
			super("RebuildNullableDataSet", (AbstractDataSet) dataSet);
			this.origionDataSet = dataSet;
			this.newRowMeta = newRowMeta;
		}

		protected RowMeta createTargetRowMeta() {
			return this.newRowMeta;
		}

		protected InnerRowIterator createIterator() {
			return ((AbstractDataSet) origionDataSet).innerIterator();
		}

		@Override
		public void realClose() {
			if (origionDataSet != null) {
				origionDataSet.close();
			}
		}
	}

	/**
	 * 根据不同的id字段返回是否需要去重
	 * true表示需要去重，false则不需要
	 * @param selectFields
	 * @param allCtx
	 * @param filters
	 * @param ids
	 * @return
	 */
	private Map<String, Boolean> groupIdFieldNeedDistinct(PropertyField[] selectFields, QContext allCtx, QFilter[] filters, Set<String> ids) {
		// For each id key, the first select field matching it case-insensitively is used, by alias
		// or by full name behind the root object name. With root "bill", "entry.id" matches
		// "bill.entry.id". Keys with no match stay out of the map.
		Map<String, Boolean> distinctMap =new HashMap<>(ids.size());
		String rootObjName = allCtx.getMainEntityItem().getFullObjectName().toLowerCase(Locale.ENGLISH);
		for (String field : ids) {
			String fieldLowerCase = field.toLowerCase(Locale.ENGLISH);
			for (PropertyField selectField : selectFields) {
				if (fieldLowerCase.equals(selectField.getAlias().toLowerCase(Locale.ENGLISH))
						|| (rootObjName + "." + fieldLowerCase).equals(selectField.getFullName().toLowerCase(Locale.ENGLISH))) {
					boolean b = ORMUtil.needDistinct(new PropertyField[]{selectField}, allCtx, filters);
					if (!b) {
						b = needDistinctWithJoinEntry(field, ids);
					}
					distinctMap.put(field, b);
					break;
				}
			}
		}
		return distinctMap;
	}
	
	/**
	 * Header "id" needs distinct when other id groups are present. "entry.id" needs it when a
	 * longer id starts with "entry.", such as "entry.sub.id". A dotless name other than "id"
	 * throws inside the try, which is logged and yields false.
	 */
	private boolean needDistinctWithJoinEntry(String field, Set<String> ids) {
		try {
			if ("id".equals(field)) {
				if (ids.size() > 1) {
					return true;
				}
			} else {
				int fieldLastDot = field.lastIndexOf('.');
				String fieldSubString = field.substring(0, fieldLastDot);
				for(String id : ids) {
                    if (id.length() > field.length() && id.startsWith(fieldSubString + ".")) {
                        return true;
                    }
                }
			}
		} catch (Exception e) {
			logger.warn("needDistinctWithJoinEntry occured an error: " + e.getMessage());
		}
		return false;
	}

}
