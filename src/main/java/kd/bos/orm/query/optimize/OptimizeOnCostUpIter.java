/*
 * Iterates the rows of a pulled-up parent query by feeding it primary-key ids from its child data
 * sets in batches. Each batch reads up to the configured cache size of rows from every child,
 * turns the collected ids into a condition added to the parent's original where filter, resets the
 * parent query with it and runs it; _hasNext loads a new batch whenever the current one runs dry.
 * The parent query's join filter map is restored after each batch, and close releases only the
 * last batch's data set.
 */
package kd.bos.orm.query.optimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * 成本优化模式上拉查询迭代器
 */
public class OptimizeOnCostUpIter extends InnerRowIterator {
	private QueryTreeNode node;
	/**
	 * One iterator per child data set, consumed across batches so no child row is read twice.
	 */
	private Map<String, Iterator<Row>> originIters;
	private Map<String, SingleQuery> querys;
	/**
	 * Alias of each child's primary-key column in its select list; null if the key is not
	 * selected.
	 */
	private Map<String, String> keyNames;
	private Iterator<Row> cacheRowIter;
    /**
     * Where filter captured at construction; each batch starts from a fresh copy, so id conditions
     * do not pile up across batches.
     */
    private QFilter originQFilter;
    private QueryOptimizater qo;
    private DataSet cacheDataSet;

	public OptimizeOnCostUpIter(Map<String, DataSet> originDataSets, Map<String, SingleQuery> querys,
			QueryTreeNode node,QueryOptimizater qo) {
		Set<Map.Entry<String, DataSet>> entries = originDataSets.entrySet();
		originIters = new HashMap<>(entries.size());
		keyNames = new HashMap<>(entries.size());
		this.qo = qo;

		for (Map.Entry<String, DataSet> entry : entries) {
			String key = entry.getKey();
			DataSet value = entry.getValue();
			originIters.put(key, value.iterator());
			SingleQuery childrenQuery = querys.get(key);
			EntityItem ei = childrenQuery.getAllCtx().getEntityItem(childrenQuery.getFullObjName());
			String pkName = ei.entityType.getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);
			String pkAlias = null;
			// The key column must match by name and belong to the child's own entity, not a joined
			// one.
			for (PropertyField field : childrenQuery.getSelectFields()) {
				if (field.getName().toLowerCase(Locale.ENGLISH).equals(pkName)
						&& field.getFullObjectName().equalsIgnoreCase(childrenQuery.getFullObjName())) {
					pkAlias = field.getAlias();
					break;
				}
			}
			keyNames.put(key, pkAlias);
		}
		this.node = node;
		this.querys = querys;
		originQFilter = node.getQuery().getWhereFilter();
	}

	protected boolean _hasNext() {
		// Null means no batch has been loaded yet.
		if (cacheRowIter != null) {
			boolean b = cacheRowIter.hasNext();
			if (!b) {
				// cacheData either leaves rows in cacheRowIter or closes after finding no more
				// ids, leaving the exhausted iterator in place so false is returned.
				cacheData();
				b = cacheRowIter.hasNext();
			}
			return b;
		}
		cacheData();
		return cacheRowIter != null && cacheRowIter.hasNext();
	}

	protected Row _next() {
		return cacheRowIter.next();
	}

	private void cacheData() {
		int cacheSize = ORMConfig.OPTIMIZE_ON_COST_CACHESIZE.getInt();
		// Repeats while a batch yields no parent rows, so _hasNext does not report false while
		// child ids remain.
		do {
			Map<String, Set<Object>> ids = new HashMap<>();
			Set<Map.Entry<String, Iterator<Row>>> entries = originIters.entrySet();
			// Round-robin read: each pass takes at most one row from every child, for cacheSize
			// passes. With cacheSize 1000 and children of 1500 and 300 rows, the first batch holds
			// 1000 and 300 ids and the next only the remaining 500 of the first child. Duplicate
			// ids collapse in the sets.
			for (int i = 0; i < cacheSize; i++) {
				Iterator<Map.Entry<String, Iterator<Row>>> iterator = entries.iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Iterator<Row>> next = iterator.next();
					String key = next.getKey();
					Iterator<Row> value = next.getValue();
					if (value.hasNext()) {
						Row row = value.next();
						String keyName = keyNames.get(key);
						Object	 id = row.get(keyName);
						Set<Object> objects = ids.get(key);
						if (objects == null) {
							objects = new HashSet<>(cacheSize);
							ids.put(key, objects);
						}
						objects.add(id);
					}
				}
			}
			// No child had rows left, so iteration ends.
			if (ids.isEmpty()) {
				close();
				return;
			}
			Iterator<Map.Entry<String, Set<Object>>> iterator = ids.entrySet().iterator();
			SingleQuery parentQuery = node.getQuery();
			//上拉前先备份关联过滤条件
			Map<String, QFilter> allJoinFilterMap = parentQuery.getAllJoinFilterMap();
			// The entries are copied into a separate map so they can be reinstated with
			// setAllJoinFilterMap after the batch query.
			Map<String, QFilter> allJoinFilterMapBak = new HashMap<>();
			if(allJoinFilterMap != null && allJoinFilterMap.size() > 0) {
				allJoinFilterMapBak.putAll(allJoinFilterMap);
			}
			while (iterator.hasNext()) {
				Map.Entry<String, Set<Object>> next = iterator.next();
				String fullObject = next.getKey();
				Set<Object> idSet = next.getValue();
				String downFullName = QueryUtils.getUpFullName(querys.get(fullObject), node.getQuery());
				// Drops the first dotted segment, so "a.b.c" becomes "b.c".
				int dot = downFullName.indexOf('.');
				if (dot != -1) {
					downFullName = downFullName.substring(dot + 1);
				}
				
				QFilter addFilter = QueryUtils.generateRoleUpCP(node.getQuery(), querys.get(fullObject), downFullName, idSet);
				QFilter filter = originQFilter == null ? null : originQFilter.copy();
				if (filter == null) {
					filter = addFilter;
				} else {
					filter = QueryUtils.generateRoleUpQFilter(filter, addFilter);
				}
				// optResetFilter returns the query to use from here on, and the node is pointed at
				// it.
				parentQuery = parentQuery.optResetFilter(filter);
				node.setQuery(parentQuery);
			}
			
			ORMOptimization opt = new ORMOptimization();
			// The peeking queries get the smaller of the two cost thresholds.
			int roleDownThreshold = Math.min(opt.getRootForcePushDownCostThreshold(), opt.getRoleOnCostThreshold());
		
			DataSet optimizeCostOn;
			if(node.getParent() == null && qo.isQueryRootWithTop()) { //当前上拉节点是根节点，则根据查询根节点的参数来寻找
				// An all-push-up root runs the whole query with its top limit; every other case
				// peeks up to the threshold.
				if(qo.isAllPushUp()) {
					optimizeCostOn = parentQuery.queryWithTop("OptimizeCostOnUp",true);
				}
				else {
					optimizeCostOn = parentQuery.queryPeekingWithTop("OptimizeCostOnUp",roleDownThreshold).getDataSet();
				}
			}
			else {
				optimizeCostOn = parentQuery.queryPeeking("OptimizeCostOnUp",roleDownThreshold).getDataSet();
			}
			
			// Releases the previous batch's data set before the new one takes its place.
			close();
			cacheDataSet = optimizeCostOn;
			cacheRowIter = optimizeCostOn.iterator();
			//还原现场
			parentQuery.setAllJoinFilterMap(allJoinFilterMapBak);
			node.setQuery(parentQuery);
		} while (!cacheRowIter.hasNext());
	}

	/** Closes the data set of the batch last loaded. */
	void close() {
		if (cacheDataSet != null) {
			cacheDataSet.close();
			cacheDataSet = null;
		}
	}
}
