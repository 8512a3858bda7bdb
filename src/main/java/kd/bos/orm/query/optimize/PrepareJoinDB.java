/*
 * Assigns database configurations and routes to every node of a query tree so that parent and
 * child queries can be joined in one database where possible. prepare first fills each node's
 * config set top-down, then runs the configured first strategy and, if one is set, a second:
 * read-write-first delegates to BlinkingTurner, read-first narrows each parent and child to the
 * configs they share. A no_join first strategy skips all of this.
 */
package kd.bos.orm.query.optimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.bdsync.BDSyncFactory;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.db.tx.JoinInSameDBStrategy;
import kd.bos.orm.query.JoinInSameDBStrategyCtrl;
import kd.bos.orm.query.multi.SingleQuery;

public class PrepareJoinDB {

	/** 移除只读配置，返回剩余的第一个读写配置
	 */
	static DBConfig remainRW_DBConfig(Set<DBConfig> dbConfigSet) {
		// Iterates a copy so read-only entries can be removed from the passed set itself; the
		// caller's set is changed.
		for (DBConfig conf : new HashSet<>(dbConfigSet)) {
			if (conf.isReadOnly()) {
				dbConfigSet.remove(conf);
			}
		}
		// First in the set's iteration order; throws NoSuchElementException if every config was
		// read-only.
		return dbConfigSet.iterator().next();
	}

	static String formatRouteKey(String routeKey) {
		// Null becomes empty, and lowercasing uses the default locale, so "Sys" becomes "sys".
		routeKey = routeKey == null ? "" : routeKey;
		return routeKey.toLowerCase();
	}

	public static List<DBConfig> getParentSharings(SingleQuery parentQuery, SingleQuery query) {
		Set<DBConfig> parentConfs = parentQuery.getDBConfigSet();
		Set<DBConfig> confs = query.getDBConfigSet();
		List<DBConfig> parentSharing = new ArrayList<>();
		// Each parent config is added at most once, when any child config can share with it; the
		// order follows the parent set.
		for (DBConfig parentConf : parentConfs) {
			for (DBConfig conf : confs) {
				if (parentConf.canSharing(conf)) {
					parentSharing.add(parentConf);
					break;
				}
			}
		}
		return parentSharing;
	}

	/** 入口方法
	 * @param root
	 */
	public static void prepare(QueryTreeNode root) {
		JoinInSameDBStrategy first = JoinInSameDBStrategyCtrl.first();
		if (first != JoinInSameDBStrategy.no_join) {
			prepareDB(root);
			if (first == JoinInSameDBStrategy.join_rw_first) {
				prepare_join_rw_first(root);
			} else {
				prepare_join_r_first(root);
			}
			JoinInSameDBStrategy second = JoinInSameDBStrategyCtrl.second();
			// The second strategy only runs after a first one other than no_join.
			if (second != JoinInSameDBStrategy.no_join) {
				if (second == JoinInSameDBStrategy.join_rw_first) {
					prepare_join_rw_first(root);
				} else {
					prepare_join_r_first(root);
				}
			}
		}
	}

	private static void prepareDB(QueryTreeNode root) {
		RequestContext rc = RequestContext.get();
		final String tenantId = rc.getTenantId();
		final String accountId = rc.getAccountId();
		root.accept(new QueryTreeNodeVisitor() {
			@Override
			public void visit(QueryTreeNode node) {
				SingleQuery query = node.getQuery();
				boolean isBDSync = false;
				QueryTreeNode parentNode = node.getParent();
				DBRoute parentRoute = null;

				// The root has no parent, so it always gets its configs from DataSourceFactory.
				if (parentNode != null) {
					parentRoute = parentNode.getQuery().getDBRoute();
					String entityNumber = query.getDataEntityType().getName();
					// When the entity is synchronised to the parent's route, the child takes the
					// parent's route and config set instead of its own lookup.
					isBDSync = BDSyncFactory.getBDSync().isAvailable(entityNumber, parentRoute);
				}

				if (isBDSync) {
					query.setDBRoute(parentRoute);
					query.setDBConfigSet(parentNode.getQuery().getDBConfigSet());
				} else {
					// Configs are looked up from the tenant, account, route key and all tables the
					// query touches.
					Set<String> tables = query.getTables(true, true, true, true);

					Set<DBConfig> dbConfigSet = DataSourceFactory.getDBConfigs(tenantId, query.getDBRoute().getRouteKey(), accountId,
							tables.toArray(new String[tables.size()]));
					query.setDBConfigSet(dbConfigSet);
				}
				// Children are visited after the node, so a parent's config set is assigned before
				// any child is compared against it.
				for (QueryTreeNode subNode : node.getChildren()) {
					subNode.accept(this);
				}
			}
		});
	}

	private static void prepare_join_rw_first(QueryTreeNode root) {
		BlinkingTurner.turnDBRoute(root);
	}

	private static void prepare_join_r_first(QueryTreeNode root) {
		JoinDBTodo.test();
		root.accept(new QueryTreeNodeVisitor() {

			@Override
			public void visit(QueryTreeNode node) {
				if (node.getParent() != null) {
					SingleQuery parentQuery = node.getParent().getQuery();
					SingleQuery query = node.getQuery();
					List<DBConfig> parentSharing = getParentSharings(parentQuery, query);
					// 多个可共享配置时，移除第一个读写配置
					while (parentSharing.size() > 1) {
						for (DBConfig conf : new ArrayList<>(parentSharing)) {
							if (!conf.isReadOnly()) {
								parentSharing.remove(conf);
								break;
							}
						}
						break;
					}

					// With shared configs, parent and child each get their own copy and the
					// child's route takes the parent's route key; with none, both are left
					// unchanged.
					if (!parentSharing.isEmpty()) {
						parentQuery.setDBConfigSet(new HashSet<>(parentSharing));
						query.setDBConfigSet(new HashSet<>(parentSharing));
						query.setDBRoute(query.getDBRoute().copy(parentQuery.getDBRoute().getRouteKey()));
					}
				}
				// Top-down order means a parent's set may already have been narrowed by its own
				// parent before its children are matched, and each child visit replaces it again
				// for later siblings.
				for (QueryTreeNode subNode : node.getChildren()) {
					subNode.accept(this);
				}
			}

		});
	}
}
