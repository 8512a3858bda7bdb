/*
 * Runs one query's optimisation passes over a tree of QueryTreeNode objects, each holding a
 * SingleQuery, and then joins their results. withRoleOnPK and withRoleOnCost only mark nodes.
 * moveUpField drops leaf nodes that select nothing but their primary key and moves their filter
 * and ordering onto the parent's foreign key. queryWithRoleDown turns a parent's peeked
 * foreign-key values into an "in" filter on each child, or makes the child lazy. queryWithRoleUp
 * does the reverse with a child's primary-key values. The passes share node state (peeking data
 * set, pushed and lazy flags) and the options, context and threshold held by qo, and the push
 * passes need peeked data sets from earlier calls.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.algo.DataSet;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.bundle.BosRes;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.PeekingDataSet;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.OrderByInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.multi.QueryUtils;
import kd.bos.orm.query.multi.SingleQuery;
import kd.bos.orm.util.StringUtils;

/**
 *    代表一条查询对应的优化操作集合
*/
@SuppressWarnings("rawtypes")
class QueryOptimizeMate {
	/**
	 * Supplies the option flags (opt), the shared query context (allCtx) and roleOnCostThreshold
	 * used by every pass.
	 */
	private QueryOptimizater qo;
	private static Log logger = LogFactory.getLog(QueryOptimizeMate.class);
	
	QueryOptimizeMate(QueryOptimizater qo) {
		this.qo = qo;
	}
	
	/**
	 * 判断是否有主键上的或条件查询
	 * @param root
	 * @return
	 */
	boolean withRoleOnPK(QueryTreeNode root) {
		// Returns true when at least one node's where filter names that node's own primary key;
		// each such node gets pkRoleOn. Example: object "bd_a" with key "id" and a filter on "id"
		// gives the set {"bd_a.id"}, which matches.
		if (!qo.opt.isRoleOnPK())
			return false;
		
		// The anonymous visitor cannot assign a local variable, so the result is kept in a mutable
		// holder.
		final AtomicBoolean effectRole = new AtomicBoolean(false);
		// 主键or过滤的优化
		QueryTreeNodeVisitor visitor = new QueryTreeNodeVisitor() {
			@Override
			public void visit(QueryTreeNode node) {
				SingleQuery query = node.getQuery();
				boolean effectOnMe = query.withWhereFilter();
				if (effectOnMe) {
					Set<String> filterPropertySet = getFilterPropertySet(query.getFullObjName(), query.getWhereFilter());
					// The key is lowercased and qualified the same way getFilterPropertySet builds
					// its entries, so the lookup ignores case.
					String pkPropertyFieldName = query.getFullObjName().toLowerCase() + '.'
							+ query.getDataEntityType().getPrimaryKey().getName().toLowerCase();
					effectOnMe = filterPropertySet.contains(pkPropertyFieldName);
				}
				if (effectOnMe) {
					node.setPkRoleOn(true);
					if (!effectRole.get())
						effectRole.set(true);
				} else {
					// Descent stops at a matching node, so nodes below a marked node are never
					// marked.
					for (QueryTreeNode child : node.getChildren())
						child.accept(this);
				}
			}
		};
		root.accept(visitor);
		
		return effectRole.get();
	}

	/**
	 * 尝试在非主键上对cost进行优化
	 * @param root
	 * @return
	 */
	boolean withRoleOnCost(QueryTreeNode root) {
		// When the root may carry the role and has a filter, the root and every filtered
		// descendant are marked. Otherwise each child subtree is tried first, and the root alone
		// (not recursively) only when no child matched.
		if (!qo.opt.isRoleOnCost())
			return false;
		
		AtomicBoolean withRoleOnCost = new AtomicBoolean();
		
		// 先尝试root上的,root有条件，其它条件都放在root上
		if (root.canRoleOnCostIfRoot() && root.getQuery().withWhereFilter()) {
			tryRoleOnCost(root, true, withRoleOnCost);
		} else {
			// 首先尝试child上的条件
			for (QueryTreeNode child : root.getChildren())
				tryRoleOnCost(child, true, withRoleOnCost);
			
			// child上的没有才放上root上
			if (!withRoleOnCost.get())
				tryRoleOnCost(root, false, withRoleOnCost);
		}
		
		return withRoleOnCost.get();
	}
	
	/**
	 * Marks the node when it has a where filter; recursion continues whether or not the node
	 * matched, so a whole subtree is scanned.
	 */
	private void tryRoleOnCost(QueryTreeNode node, boolean recursive, AtomicBoolean withRoleOnCost) {
		if (node.getQuery().withWhereFilter()) {
			node.setCostRoleOn(true);
			withRoleOnCost.set(true);
		} 
		if (recursive) {
			for (QueryTreeNode child : node.getChildren())
				tryRoleOnCost(child, recursive, withRoleOnCost);
		}
	}
			
	/**
	 * 尝试将子节点上的fk字段下移到父亲上(前提是子节点除了该fk以外没有其它输出，只用于过滤了) 
	 * @param node
	 * @return
	 */
	List<PropertyField> moveUpField(QueryTreeNode node, final AtomicBoolean optimized) {
		// Works bottom-up and returns foreign-key fields the caller must add to its own select
		// list. A node tries to fold itself into its parent only when no descendant returned
		// fields, it is a leaf and it has a parent.
		List<PropertyField> ret = new ArrayList<>();
		// 先尝试下移到子或孙结点上
		for (QueryTreeNode subNode : new ArrayList<>(node.getChildren())) {
			List<PropertyField> subRet = moveUpField(subNode, optimized);
			ret.addAll(subRet);
		}
		
		// 再尝试下移到父亲上
		boolean moveUp = ret.size() == 0 && node.isLeaf() && node.getParent() != null;
		if (moveUp) {
			SingleQuery query = node.getQuery();
			EntityItem ei = qo.allCtx.getEntityItem(query.getFullObjName());
			
			// 情况1：该节点查询只有兄弟节点的fk没有其它输出，
			PropertyField[] fields = query.getSelectFields();
			// Case 1 needs exactly one selected field and an entity item that is not inner-joined.
			moveUp = !query.getCtx().isInnerJoinEntityItem(ei) && fields.length == 1;
		
			// 情况2：该节点只有上述的fk而没有它的条件，没有分组条件，也不能是多表ID，分录的情况,分录有且只有该表时才生效
			if (moveUp)
				moveUp = query.getGroupByInfoList().size() == 0 && query.getCurFilterObjSet().size() == 1;
			
			if (moveUp) {
				PropertyField pkPropertyField = fields[0];
				String pkField = query.getDataEntityType().getPrimaryKey().getAlias();
				
				// 如果该查询只查了主键
				if(pkField.equalsIgnoreCase(pkPropertyField.getField())){
					// 2. 过滤与排序条件必须仅限上述主键上，或者没有
					String pkPropertyFieldName = pkPropertyField.getParentFullName().toLowerCase();
					Set<String> filterPropertySet = getFilterPropertySet(query.getFullObjName(), query.getWhereFilter());
					// The filter may be absent or refer only to the key. Example: properties
					// {"bd_a.id"} with key name "bd_a.id" passes; {"bd_a.id","bd_a.name"} blocks
					// the move.
					moveUp = filterPropertySet.size() == 0 
							|| (filterPropertySet.size() == 1 && filterPropertySet.contains(pkPropertyFieldName));
					if (moveUp) {
						Set<String> orderByPropertySet = getOrderByPropertySet(query.getOrderInfoList());
						moveUp = orderByPropertySet.size() == 0
								|| (orderByPropertySet.size() == 1 && orderByPropertySet.contains(pkPropertyFieldName));
					}
					
					// 5.父节点（不是跟节点）外键通过主键方式joinPeeking数据集，只有ID字段，
					boolean usingPKjoin = true;
					if (moveUp) {
						// When the node is joined through a join-on filter, that filter's value,
						// as a string, must equal the key alias; otherwise the move is cancelled.
						if (query.getJoinOnFilter() != null) {
							String joinProperty = String.valueOf(query.getJoinOnFilter().getValue()) ;
							if(!pkPropertyField.getAlias().equalsIgnoreCase(joinProperty))
								usingPKjoin = false;
						}
						if (!usingPKjoin)
							moveUp = false;
					}
					if (moveUp) {
						if (!optimized.get())
							optimized.set(true);
							
						// 1.删除fk查询节点
						QueryTreeNode parentNode = node.getParent();
						// The parent is read before the node is detached because step 6 rebuilds
						// the parent's query.
						node.removeFromParentIncludeField();
						
						// 2.向上移动fk
						String fkName = ei.joinProperty.getParentOriginProperty().getName();
						// The new field sits on the parent entity item under the parent-side
						// property name but keeps the child key's alias, so values read by that
						// alias still line up.
						PropertyField fkField = new PropertyField(ei.joinProperty.getParentEntityItem().getFullObjectName(), fkName, pkPropertyField.getAlias());
						// Inner fields are not passed up for merging.
						if (!fkField.isInnerField()) {
							ret.add(fkField);
						}
						
						// 3. 替换处理过滤条件 注意，target/f1 == m1 和  f1 == m2这样不能加一起,且 xxx.f1 == m1 至少有一个肯定 xxx.f1 == m2 和xxx.f1 = m3也不行 跳过不优化
						QFilter filter = query.getWhereFilter();
						if (filter != null) {
							String filterProperty = fkField.getParentFullName();
							// The root filter and every nested filter are renamed to the parent's
							// foreign-key property, so a condition on the child key now applies to
							// the parent column.
							filter.__setProperty(filterProperty);
							for (QFilter.QFilterNest next : filter.getNests(true))
								next.getFilter().__setProperty(filterProperty);
							
							//设置父类过滤条件
							query.getAllWhereFilterMap().remove(query.getFullObjName());
							String parentFullObjectName = fkField.getFullObjectName();
							QFilter parentFilter = query.getAllWhereFilterMap().get(parentFullObjectName);
													
							if (parentFilter == null) {
								parentFilter = filter;
							} else {
								parentFilter = parentFilter.and(filter);
							}
							
							query.getAllWhereFilterMap().put(parentFullObjectName, parentFilter);
						}
						
						// 4. 替换处理排序条件,原则同上
						List<OrderByInfo> orderByList = query.getOrderInfoList();
						if (orderByList != null && orderByList.size() > 0) {
							for (OrderByInfo orderBy : orderByList) 
								orderBy.replaceWhenOneProperty(fkField);
						}
						
						// 6.重新进行字段合并
						parentNode.setQuery(parentNode.getQuery().optRebuild());
					}
				}
			}
		}
		
		// 合并上移的字段，并去掉不再需要的内部字段
		if(!moveUp && ret.size() > 0){
			PropertyField[] fields = node.getQuery().getSelectFields();
			String pkName = node.getQuery().getDataEntityType().getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);
			Set<String> subNodeFKNameSet = new HashSet<>(node.getChildren().size());
			for(QueryTreeNode subNode : node.getChildren()){
				EntityItem ei = qo.allCtx.getEntityItem(subNode.getQuery().getFullObjName());
				String fkName = getFKName(ei, subNode.getQuery(), node.getQuery());
				subNodeFKNameSet.add(fkName.toLowerCase());
			}
			
			List<PropertyField> removedInner = new ArrayList<>();
			for(PropertyField field : fields){
				if(field.isInnerField() 
						&& !pkName.equals(field.getName().toLowerCase(Locale.ENGLISH)) 
						&& !subNodeFKNameSet.contains(field.getName().toLowerCase()))
				removedInner.add(field);
			}
		
			SingleQuery newQuery = node.getQuery().optMergeFields(ret, removedInner);
			node.setQuery(newQuery);
			ret.clear();
		}
		
		return ret;
	}
	
	/**
	 * Collects the lowercased property names of the filter and all its nested filters, prefixing
	 * unqualified names with fullObjName. Example: "id" becomes "bd_a.id" and "bd_b.number" is
	 * kept. A null filter gives an empty set.
	 */
	private Set<String> getFilterPropertySet(String fullObjName, QFilter filter) {
		Set<String> propertySet = new HashSet<>();
		if (filter != null) {
			String pname = filter.getProperty();
			if(pname.indexOf('.') == -1)
				pname = fullObjName + '.' + pname;
			propertySet.add(pname.toLowerCase());
			
			for (QFilter.QFilterNest next : filter.getNests(true)) {
				pname = next.getFilter().getProperty();
				if(pname.indexOf('.') == -1)
					pname = fullObjName + '.' + pname;
				propertySet.add(pname.toLowerCase());
			}
		}
		return propertySet;
	}
	
	/**
	 * Gathers every full property name used by the order-by list, lowercased; a null list gives an
	 * empty set.
	 */
	private Set<String> getOrderByPropertySet(List<OrderByInfo> orderList) {
		Set<String> propertySet = new HashSet<>();
		if (orderList != null) {
			for (OrderByInfo oi : orderList) {
				for (String fullPropertyName : oi.getPropertySegExpress().getFullPropertyNames()) {
					propertySet.add(fullPropertyName.toLowerCase());
				}
			}
		}
		return propertySet;
	}
	
	/**
	 * Parents must be handled before children, because a child reads its parent's peeking data
	 * set. Work is done only for nodes not yet peeked, but recursion visits every child.
	 */
	void queryWithRoleDown(String algoKey, QueryTreeNode node, int roleDownThreshold) {
		PeekingDataSet pds = node.getPeekingDataSet();
		
		if (pds == null) {
			// pendding means the node need not query itself; it is cleared for cost-marked nodes
			// and when the parent's values are pushed down.
			boolean pendding = true;
			boolean parentDataSetIsNotNull = false;

			if(node.isCostRoleOn())
				pendding = false;
			
			PeekingDataSet parent_pds = node.getParent() == null ? null :node.getParent().getPeekingDataSet();
			
			// 尝试父亲影响自己
			if (parent_pds != null) {
				parentDataSetIsNotNull = true;
				if(!node.getParent().isLazyQuery()){
					// Pushes down only when the parent's peek returned fewer rows than the
					// threshold. Example: threshold 1000 and 20 parent rows give at most 20
					// foreign-key values.
					if (parent_pds.getPeekingRowCount() < roleDownThreshold) {
						pendding = false;
						
						// 1. 拼接条件
						SingleQuery query = node.getQuery();
						EntityItem ei = query.getAllCtx().getEntityItem(query.getFullObjName());
						String fkName = ei.joinProperty.getParentOriginProperty().getName().toLowerCase(Locale.ENGLISH);
						
						String fkAlias = null;
						// Matches the foreign key by property name or by the inner key prefix plus
						// the name. A later match overwrites an earlier one, unless the alias
						// equals the query's parent FK, which ends the search.
						for (PropertyField field : node.getParent().getQuery().getSelectFields()) {
							if (field.getName().equalsIgnoreCase(fkName) 
									|| (ORMImpl.QUERY_INNER_PK_PREFIX + fkName).equalsIgnoreCase(field.getAlias())) {
								fkAlias = field.getAlias();
								// 如果查询字段中同时包含了关联属性名名称和别名时，使用别名
								if (fkAlias != null && fkAlias.equalsIgnoreCase(query.getParentFK())) {
									break;
								}
							}
						}
						if (fkAlias == null)
							throw new RuntimeException(BosRes.get("bos-ormengine", "QueryOptimizeMate_2",
									"{0}#{1}the property of related object is not in the selectFields:{2}#{3}",
									new Object[] { query.getFullObjName(), fkName, node.getParent().getQuery().getFullObjName(), node.getParent().getQuery().getSelectFields() }));
						
						// Null values are skipped and duplicates collapse in the set.
						Set<Object> fkValueSet = new HashSet<>();
						Iterator<Object> iter = parent_pds.peekingRowFieldIterator(fkAlias);
						while (iter.hasNext()) {
							Object fkValue = iter.next();
							if (fkValue != null)
								fkValueSet.add(fkValue);
						}
						
						String pkName = query.getDataEntityType().getPrimaryKey().getName().toLowerCase();
						QFilter filter = query.getWhereFilter();

						boolean isMulTypeBasedata = ORMUtil.isMulTypeBasedata(fkName, ei);
						String downFullName = QueryUtils.getDownFullName(filter, query.getFullObjName(), pkName, isMulTypeBasedata);
						QFilter addFilter = new QFilter(downFullName, "in", fkValueSet);
						
						// 2.优化虚假过滤
						boolean optimizedFakeFilter = false;
						// With no existing filter and exactly one distinct value that is " " for a
						// String key, or that prints as "0" otherwise (0 or 0L), the query is
						// flagged empty instead of being run.
						if (filter == null) {
							filter = addFilter;
							if (fkValueSet.size() == 1) {
								Object pk = fkValueSet.iterator().next();
								if (pk == null)
									optimizedFakeFilter = true;
								else {
									Class<?> pkCls = query.getDataEntityType().getPrimaryKey().getPropertyType();
									if (pkCls == String.class)
										optimizedFakeFilter = " ".equals(pk);
									else
										optimizedFakeFilter = String.valueOf(0).equals(String.valueOf(pk));
								}
							}
						} else
							filter = filter.and(addFilter);
						
						// 3.放新的QFilter到query中并设置查询为空查询状态以提高优化效率
						query = query.optResetFilter(filter);
						query.setEmptyQuery(optimizedFakeFilter);
						node.setQuery(query);
						node.setBeenPushed();
					}
				}
			}
			
			DataSet origionDataSet = null;
			boolean isLazyQuery = isLazyQuery(node, parentDataSetIsNotNull);
			// Both branches wrap lazily the same way. They differ only when not lazy: a pending
			// node stays unqueried, while a required node peeks now.
			if (pendding) { // 本身优化
				if (isLazyQuery){
					origionDataSet = node.getParent().getPeekingDataSet().getDataSet();
					// Wraps a copy of the parent's data set; the original is closed later through
					// the root listener.
					DataSet dataSet = new OptimizeOnCostDownDataSet(origionDataSet.copy(), node);
					node.setPeekingDataSet(new PeekingDataSet("optimizeOnCost", new ArrayList(2), dataSet));
					node.setLazyQuery();
					node.setBeenPushed();
				}
			} else  { // 自己原则上需要优化
				if (isLazyQuery) {
					origionDataSet = node.getParent().getPeekingDataSet().getDataSet();
					DataSet dataSet = new OptimizeOnCostDownDataSet(origionDataSet.copy(), node);
					node.setPeekingDataSet(new PeekingDataSet("optimizeOnCost", new ArrayList(2), dataSet));
					node.setLazyQuery();
					node.setBeenPushed();
				} else {
					// 2. 执行自己进行peeking读取
					pds = node.queryPeeking(algoKey, roleDownThreshold);
					node.setPeekingDataSet(pds);
				}
			}
			

			// The copied parent data set stays open until the root data set closes, then the
			// listener closes it.
			DataSet rootDataSet = getRootDataSet(node);
			if (isLazyQuery && rootDataSet != null && origionDataSet != null) {
				// 根数据集关闭后再关闭原始数据集
				final DataSet finalOrigionDataSet = origionDataSet;
				rootDataSet.addListener(new DataSet.Listener() {
					public void afterClosed() {
						if (finalOrigionDataSet != null) {
							finalOrigionDataSet.close();
						}
					}
				});
			}
		}
		
		// 递归
		for (QueryTreeNode subNode : node.getChildren()) {
			queryWithRoleDown(algoKey, subNode, roleDownThreshold);
		}
	}
	
	/**
	 * 返回当前节点上推送成功的个数
	 * @param algoKey
	 * @param parentNode
	 * @param routeUpRoot
	 * @param peek
	 * @return  int roleUpCount: 
	 */
	int queryWithRoleUp(String algoKey, QueryTreeNode parentNode, boolean routeUpRoot, boolean peek) {
		// Walks from the given node up to the root. Returns 0 for null, and for the root when
		// routeUpRoot is false.
		if (parentNode == null || (!routeUpRoot && parentNode.getParent() == null)) {
			return 0;
		}
		
		List<QueryTreeNode> childrenNodes = parentNode.getChildren();
		// A leaf has nothing to take in: it peeks itself if cost-marked and not yet peeked, then
		// continues upward.
		if(childrenNodes.size() == 0) {
			if (parentNode.isCostRoleOn() && parentNode.getPeekingDataSet() == null) {
				PeekingDataSet pds = parentNode.queryPeeking(algoKey, qo.roleOnCostThreshold);
				parentNode.setPeekingDataSet(pds);
			}
			
			queryWithRoleUp(algoKey, parentNode.getParent(), routeUpRoot, peek);
			return 0;
		}
		
		// 本身没有被处理过
		int roleUpCount = 0;
		// Only a parent without a peeking data set is processed; the upward walk continues either
		// way.
		if (parentNode.getPeekingDataSet() == null) {
			boolean pending = true;
			
			SingleQuery parentQuery = parentNode.getQuery();
			
			Map<String, DataSet> canPushDataSets = new HashMap<>(2);
			Map<String, SingleQuery> querys = new HashMap<>(2);
			List<AbstractDataSet> dataSets = new ArrayList<>(2);
			List<DataSet> origionDataSets = new ArrayList<>(2);
			for (QueryTreeNode childrenNode : childrenNodes) {
				
				PeekingDataSet pds = childrenNode.getPeekingDataSet();
				
				
				
				// A child can push only when it has peeked data and either its own origin filter
				// or an inner join.
				boolean canPush = pds != null && (childrenNode.isWithOriginFilter() || childrenNode.isWithInnerJoin());

				// Eager push: the child's distinct primary-key values become a condition on the
				// parent.
				if (canPush && !childrenNode.isLazyQuery()
						&& pds.getPeekingRowCount() < qo.roleOnCostThreshold) {
					// 1. 同意执行，不执行优化
					pending = false;
					
					// 2. 拼接条件
					SingleQuery childrenQuery = childrenNode.getQuery();
					EntityItem ei = childrenQuery.getAllCtx().getEntityItem(childrenQuery.getFullObjName());
					String pkName = ei.entityType.getPrimaryKey().getName().toLowerCase(Locale.ENGLISH);
					// 2.1 确定主键字段的别名及其在查询字段中的位置
					String pkAlias = null;
					// indexFlag ends at the key's position when found. If no key is found, pkAlias
					// stays null and the index becomes -1 below.
					int indexFlag = -1;
					for (PropertyField field : childrenQuery.getSelectFields()) {
						indexFlag++;
						if (field.getName().toLowerCase(Locale.ENGLISH).equals(pkName)
								&& field.getFullObjectName().equalsIgnoreCase(childrenQuery.getFullObjName())) {
							pkAlias = field.getAlias();
							break;
						}
					}
					int pkFieldIndex = -1;
					// The position is used only when the tenant setting is on; otherwise lookup is
					// by alias alone.
					if(ORMConfig.ENABLE_USEFIELDINDEX.getBoolean(RequestContext.get().getTenantId())) {
						pkFieldIndex =  StringUtils.isEmpty(pkAlias) ? -1 : indexFlag;
					}
					
					Set<Object> pkValueSet = new HashSet<>();
					Iterator<Object> iter = pds.peekingRowFieldIterator(pkAlias, pkFieldIndex);
					while (iter.hasNext()) {
						Object fkValue = iter.next();
						if (fkValue != null)
							pkValueSet.add(fkValue);
					}
					
					String downFullName = QueryUtils.getUpFullName(childrenQuery, parentQuery);
					// 2.2 如果是非一级子节点查询则取掉平台前缀
					int dot = downFullName.indexOf('.');
					if (dot != -1) {
						downFullName = downFullName.substring(dot + 1);
					}
					QFilter addFilter = QueryUtils.generateRoleUpCP(parentQuery, childrenQuery,downFullName, pkValueSet);
					
					//ormhint 元数据传递至上层
					setInnerJoinCondition(parentQuery, downFullName, addFilter);
					
					// 3. 重新修改过滤条件
					QFilter filter = parentQuery.getWhereFilter();
					if (filter == null) {
						// With no existing parent filter, the generated condition is the whole
						// filter.
						filter = addFilter;
					} else {
						// mainEntity和subEntity关联时,id in作为过滤条件
						filter = QueryUtils.generateRoleUpQFilter(filter, addFilter);
					}
					
					
					// 4. 放新的QFilter到query中
					parentQuery = parentQuery.optResetFilter(filter);
					parentNode.setQuery(parentQuery);
					parentNode.setBeenPushed();
					childrenNode.setPushUp();
					roleUpCount++;
				} else if(ORMUtil.optimizeOnCostEnable(qo.allCtx) 
						&& !ORMUtil.hasOrderFields(childrenNode) && canPush 
						&& ( canOptimizeOnCost( childrenNode.getQuery().getWhereFilter()) || childrenNode.isBeenPushed() )){
					DataSet origionDataSet = childrenNode.getPeekingDataSet().getDataSet();
					DataSet copyDataSet = origionDataSet.copy();
					String fullObjName = childrenNode.getQuery().getFullObjName();
					
					canPushDataSets.put(fullObjName, copyDataSet);
					querys.put(fullObjName, childrenNode.getQuery());
					dataSets.add((AbstractDataSet)copyDataSet);
					origionDataSets.add(origionDataSet);
					
					parentNode.setBeenPushed();
					childrenNode.setPushUp();	
					roleUpCount++;
				} else if (routeUpRoot && !peek && !childrenNode.isWithOriginFilter() && !childrenNode.isWithInnerJoin()) {
					roleUpCount++;
				}
			}
			
			// 最后再peeking本身
			if (!pending && peek) {
				PeekingDataSet pds = parentNode.queryPeeking(algoKey, qo.roleOnCostThreshold);
				parentNode.setPeekingDataSet(pds);
			} else if (ORMUtil.optimizeOnCostEnable(qo.allCtx) && !ORMUtil.hasOrderFields(parentNode) && canPushDataSets.size() > 0){
				DataSet dataSet = new OptimizeOnCostUpDataSet(canPushDataSets, querys, dataSets, parentNode, qo);
				parentNode.setPeekingDataSet(new PeekingDataSet("optimizeOnCost", new ArrayList(), dataSet));
				parentNode.setLazyQuery();
				DataSet rootDataSet = getRootDataSet(parentNode);
				if (rootDataSet != null) {
					// 根数据集关闭后再关闭原始数据集
					rootDataSet.addListener(new DataSet.Listener() {
						public void afterClosed() {
							for (DataSet origionDataSet : origionDataSets) {
								if (origionDataSet != null) {
									origionDataSet.close();
								}
							}
						}
					});
				}

			}
		} 
		
		// 递归
		queryWithRoleUp(algoKey, parentNode.getParent(), routeUpRoot, peek);
		return roleUpCount;
	}

	private String getFKName(EntityItem ei, SingleQuery childrenQuery, SingleQuery parentQuery) {
		return ei.joinProperty.getParentOriginProperty().getName();
	}
	
	/**
	 * Inner-join flags must be propagated up the tree before the bottom-up hash joins run.
	 */
	DataSet joinAll(QueryTreeNode node, Map<QueryTreeNode, DataSet> dsMap) {
		shouldForceInnerJoin(node);

		return doJoinAll(node, dsMap);
	}

	private  DataSet doJoinAll(QueryTreeNode node, Map<QueryTreeNode, DataSet> dsMap) {
		DataSet ds = dsMap.get(node);
		// A leaf contributes its own data set from dsMap unchanged.
		if (node.isLeaf())
			return ds;
		else {
			List<QueryTreeNode> children = node.getChildren();
			List<SingleQuery> childrenQuery = new ArrayList<>(children.size());
			List<DataSet> childrenDS = new ArrayList<>(children.size());

			// 多对多关联时判断子数据集是否会产生重复行
			boolean hashJoinMultiEntriesEnable = ORMConfig.HASHJOIN_MULTI_ENTRIES_ENABLE.getBoolean(RequestContext.get().getTenantId());
			boolean isChildDSHasMultiRows = false;
			for (QueryTreeNode child : children) {
				if (hashJoinMultiEntriesEnable) {
				//判断childNode对应的SingleQuery中的查询的entity与右边正常节点对应的实体关系是否是0..N
				// 即右边对应的实体中是否有entry，basedata2，basedata3，会对主表产生重复行，如果是0..1，就不会重复，不需要清重复，否则需要
					if (child.getQuery().getTableToEntity() != null && child.getQuery().getTableToEntity().size() > 1) {
						// 判断实体及子实体中是否含有MulBasedata、分录、子分录
						for (JoinTableInfo joinTableInfo : (child.getQuery().getCtx()).getJoinTableList()) {
							if (ORMConfiguration.isEntryEntityType(joinTableInfo.getEntityItem().entityType)
									|| ORMConfiguration.isSubEntityType(joinTableInfo.getEntityItem().entityType)
									|| ORMConfiguration.isMulBasedata(joinTableInfo.getEntityItem().entityType)) {
								isChildDSHasMultiRows = true;
								break;
							}
						}
					}
				}
				childrenQuery.add(child.getQuery());
				DataSet subDS = doJoinAll(child, dsMap);
				childrenDS.add(subDS);
			}

			// Joins the node's data set with the children's results, in child order, using the
			// node's select aliases.
			return ORMUtil.hashJoins(ds, node.getQuery(), node.getQuery().getSelectFieldAlias(), childrenDS,
					childrenQuery, isChildDSHasMultiRows);
		}
	}
	
	/**
	 * Post-order: every child is visited, and if any child ends up inner-joined the parent is
	 * forced to inner join. Returns this node's final state.
	 */
	private boolean shouldForceInnerJoin(QueryTreeNode root) {
		if (!root.isLeaf()) {
			for (QueryTreeNode child : root.getChildren()) {
				if (shouldForceInnerJoin(child))
					root.getQuery().forceInnerJoin();
			}
		}
		
		return root.getQuery().isInnerJoin();
	}
	//OrmHint传递内容
	private void setInnerJoinCondition(SingleQuery parentQuery, String downFullName, QFilter addFilter) {
		// Acts only when the ORM hint enables inner joins and all filters are ANDed. An in or
		// not-in condition with more values than INNER_JOIN_IN_SIZE is skipped.
		if(!ORMUtil.useInnerJoin(parentQuery.getAllCtx().getORMHint()))
			return;
		
		if(parentQuery.getAllCtx().isAllAndQFilter()){
			
			//如果过滤条件太多起到不到innerjoin的意义
			String cp = addFilter.getCP(); 
			if("in".equalsIgnoreCase(cp) || "not in".equalsIgnoreCase(cp)){
				int valueSize = ORMUtil.getValueSize(addFilter.getValue());
				if(valueSize > ORMConfig.INNER_JOIN_IN_SIZE.getInt())
					return;
			}
			
			
			// Example: "entry.fk" gives index 5, sub-object root + ".entry" and property "fk".
			int index = downFullName.lastIndexOf(".");
			Map<String, QFilter> allJoinFilters = parentQuery.getAllJoinFilterMap();
			QContext allContext = parentQuery.getAllCtx();
			String rootName = allContext.getMainEntityItem().getFullObjectName();
			
			if(index > 0){
				
				String subQueryFullName = rootName + "." + downFullName.substring(0, index);
				IDataEntityType entityType = allContext.getEntityItem(subQueryFullName).entityType;
				String propertyName = downFullName.substring(index + 1);
				IDataEntityProperty iDataEntityProperty = entityType.getProperties().get(propertyName);
				String tableGroup = null;
				if (null != iDataEntityProperty) {
					tableGroup = iDataEntityProperty.getTableGroup();
				}

				// Entry types are recognised by runtime class name. Their join filter is keyed by
				// the sub-object name, plus "_" and the table group when one is set; other types
				// use the full property path.
				if("kd.bos.entity.EntryType".equals(entityType.getClass().getName())){
					QFilter filter;
					if (null != tableGroup && tableGroup.length() > 0) {
						filter = allJoinFilters.get(subQueryFullName.toLowerCase() + "_" + tableGroup);
					} else {
						filter = allJoinFilters.get(subQueryFullName.toLowerCase());
					}
					if(filter != null){
						// A copy of the condition is ANDed into the matched join filter, and then
						// addFilter is masked with maskCurrent.
						filter.and(addFilter.__copy(false));
						addFilter.maskCurrent();
					}
				}else{
					QFilter filter;
					if (null != tableGroup && tableGroup.length() > 0) {
						filter = allJoinFilters.get((rootName + "." + downFullName+ "_" + tableGroup).toLowerCase());
					} else {
						filter = allJoinFilters.get((rootName + "." + downFullName).toLowerCase());
					}

					if(filter != null){
						filter.and(addFilter.__copy(false));
						addFilter.maskCurrent();
					}
				}
			}else{

				IDataEntityProperty propertyType = allContext.getEntityItem(rootName).getPropertyItem(downFullName).getPropertyType();
			

				// A first-level property updates a join filter only when it has a table group,
				// keyed as root + "_" + group.
				String tableGroup = propertyType.getTableGroup();
				if (null != tableGroup && tableGroup.length() > 0) {
					String key = rootName+"_"+tableGroup;
					QFilter filter = allJoinFilters.get(key.toLowerCase());
					if(filter != null){
						filter.and(addFilter.__copy(false));
						addFilter.maskCurrent();
					}
				}

			}
			
		}
	}
	
	//非主表延迟加载Peeking DataSet
	private boolean isLazyQuery(QueryTreeNode node, boolean parentDataSetIsNotNull){
		// Lazy only when cost optimisation is on, there is no ordering, the node has no filter of
		// its own and is not yet pushed, the parent has peeked, and the parent's filter qualifies
		// or the parent was pushed.
		return ORMUtil.optimizeOnCostEnable(qo.allCtx)
		&& !ORMUtil.hasOrderFields(node)
		&& !node.getQuery().withWhereFilter()
		&& parentDataSetIsNotNull
		&& !node.isBeenPushed()
		&& (canOptimizeOnCost(node.getParent().getQuery().getWhereFilter()) || node.getParent().isBeenPushed());
	}
	
	/**
	 * Null gives false; with the judge-filter setting off, any filter qualifies. Otherwise every
	 * direct nest must be an AND, or a single condition must not be negative. Example: "!=" gives
	 * false, "=" gives true.
	 */
	private boolean canOptimizeOnCost(QFilter filter){
		if(filter == null)
			return false;
		//判断filter是否需要逐层判断
		if(!ORMConfig.OPTIMIZE_ON_COST_JUDGEFILTER.getBoolean())
			return true;
		List<QFilter.QFilterNest> nests = filter.getNests(false);
		if(nests != null && nests.size() > 0){
			for(QFilter.QFilterNest nest : nests){
				if(!nest.isAnd())
					return false;
			}
		}else{
			String cp = filter.getCP().trim();
			if("is not null".equalsIgnoreCase(cp) 
					|| "!=".equalsIgnoreCase(cp) 
					|| "<>".equalsIgnoreCase(cp)
					|| "not in".equalsIgnoreCase(cp)
					|| "not like".equalsIgnoreCase(cp)){
				return false;
			}
		}
		return true;
		
	}
	
	/**
	 * Climbs to the root and returns its data set, or null when the root has not been peeked yet.
	 */
	private DataSet getRootDataSet(QueryTreeNode node){
		QueryTreeNode parent = node;
		QueryTreeNode current = node;
		while ((current = parent.getParent()) != null) {
			parent = current;
		}
		
		PeekingDataSet peekingDataSet = parent.getPeekingDataSet();
		if (peekingDataSet != null) {
			return peekingDataSet.getDataSet();
		}
		
		return null;
	} 
}
