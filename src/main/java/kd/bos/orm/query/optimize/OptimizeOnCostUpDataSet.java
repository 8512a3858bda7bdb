/*
 * Data set whose rows come from re-running a lazily pulled-up parent query with id batches taken
 * from its child data sets; the batching itself lives in OptimizeOnCostUpIter, a new one of which
 * is created on each createIterator call. The constructor settles the row meta up front, and
 * realClose closes the latest iterator's batch and every child data set.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.datatype.AnyType;
import kd.bos.db.QueryMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.SingleQuery;

/**
 * 成本优化模式上拉数据集
 */
public class OptimizeOnCostUpDataSet extends AbstractDataSet {
	/**
	 * Child data sets keyed by the same names as querys; their rows supply the ids.
	 */
	private Map<String, DataSet> originDataSets;
	private Map<String, SingleQuery> querys;
	private QueryTreeNode lazyQueryNode;
	private RowMeta rowMeta;
	private QueryOptimizater qo;
	private OptimizeOnCostUpIter iter;

	public OptimizeOnCostUpDataSet(Map<String, DataSet> originDataSets, Map<String, SingleQuery> querys,
			List<AbstractDataSet> dataSets, QueryTreeNode lazyQueryNode, QueryOptimizater qo) {
		// The environment comes from the first data set in the list, so the list must not be
		// empty.
		super("OptimizeOnCostUpDataSet", dataSets.get(0).getEnvironment(), new ArrayList<>());
		this.originDataSets = originDataSets;
		this.lazyQueryNode = lazyQueryNode;
		this.querys = querys;
		this.qo = qo;
		QueryMeta queryMeta = lazyQueryNode.getQuery().createQueryMeta();
		RowMeta rowMeta = queryMeta.getRowMeta();
		Field[] fields = rowMeta.getFields();
		boolean hasUnkownType = false;
		for(Field field : fields) {
			DataType dataType = field.getDataType();
			// A single field of unknown or any type is enough to need a probe query.
			if(dataType  == DataType.UnknownType || dataType ==  AnyType.instance) {
				hasUnkownType = true;
				break;
			}
		}
		if(hasUnkownType) {
			//用恒假条件执行一次查询以取得实际的rowmeta
			SingleQuery query = lazyQueryNode.getQuery();
			QFilter bakQFilter = query.getWhereFilter();
			SingleQuery singleQuery = query.optResetFilter(new QFilter("1", "!=", 1));
			// The probe data set is closed at once, since it is only needed for its row meta.
			DataSet dataSet = singleQuery.queryWithTop("OptimizeOnCostUpDataSet", false);
			this.rowMeta = dataSet.getRowMeta();
			dataSet.close();
			query.optResetFilter(bakQFilter);//还原现场
		}
		else {
			this.rowMeta =rowMeta;
		}
		
	}

	protected RowMeta createTargetRowMeta() {
		return rowMeta;
	}

	protected InnerRowIterator createIterator() {
		// A new iterator is built on each call; only the latest is kept in iter for realClose.
		iter = new OptimizeOnCostUpIter(originDataSets,querys,lazyQueryNode,qo);
		return iter;
	}
	
	@Override
	public void realClose() {
		// Closes the child data sets that feed the id batches, and the batch last loaded.
		if (iter != null) {
			iter.close();
		}
		if(originDataSets != null && originDataSets.size() > 0) {
			Collection<DataSet> values = originDataSets.values();
			for(DataSet dataSet : values) {
				dataSet.close();
			}
		}
	}
	
}
