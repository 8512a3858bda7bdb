/*
 * Keeps a per-tenant, per-account runtime that records which database configuration holds each
 * entity table, so query SQL can refer to a table in another database. parseEntityTables collects
 * an entity's tables and maps each one to the DBConfig resolved from the entity's route key.
 * getCrossDBTable then looks the table up and, when its database differs from the query's route
 * database, rewrites the name through the configured cross-DB pattern. An entity must be parsed
 * before its tables can be rewritten; unparsed tables come back unchanged. Route-key configs,
 * table mappings and entity versions are held in concurrent maps that all callers of one tenant
 * and account share.
 */
package kd.bos.orm.query.crossdb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.datasource.DBConfig;
import kd.bos.db.tx.DelegateConnection;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMUtil;

public class TenantAccountCrossDBRuntime {
	
	private static final Log log = LogFactory.getLog(TenantAccountCrossDBRuntime.class);
	/**
	 * One runtime per key built from the current request's tenant id and account id; entries are
	 * created on first use and removed only by clearRuntime.
	 */
	private static final Map<String, TenantAccountCrossDBRuntime> runtimeMap = new ConcurrentHashMap<>();
	
	/**
	 * 是否开启跨库
	 * @return
	 */
	public static boolean isCrossDBEnable() {
		return CrossDBConfig.isCrossDBEnable();
	}
	
	/**
	 * 获取跨库表
	 * @param table
	 * @param routeKey
	 * @param withCrossDBObjectOrFilter
	 * @return
	 */
	public static String getCrossDBTable(String table, String routeKey, boolean withCrossDBObjectOrFilter) {
		if (routeKey == null || !CrossDBConfig.isCrossDBEnable() ||
				(CrossDBConfig.isCrossDBEnableOnlyOrFilter() && !withCrossDBObjectOrFilter)) {
			return table;
		}
		// Reached only when a route key is given, cross-DB is enabled, and either every query
		// qualifies or the caller reports a cross-DB object or filter.
		RequestContextInfo rc = RequestContextInfo.get();
		String key = rc.getTenantId() + '#' + rc.getAccountId();
		TenantAccountCrossDBRuntime runtime = runtimeMap.computeIfAbsent(key, k -> {
			return new TenantAccountCrossDBRuntime();
		});
		return runtime.doGetCrossDBTable(table, routeKey);
	}
	
	/**
	 * tableRouteKey makes the lookup use the "routekey#table" form stored by collectTable.
	 */
	public static String getCrossDBTable(String tableRouteKey, String table, String routeKey, boolean withCrossDBObjectOrFilter) {
		if (routeKey == null || !CrossDBConfig.isCrossDBEnable() ||
				(CrossDBConfig.isCrossDBEnableOnlyOrFilter() && !withCrossDBObjectOrFilter)) {
			return table;
		}
		RequestContextInfo rc = RequestContextInfo.get();
		String key = rc.getTenantId() + '#' + rc.getAccountId();
		TenantAccountCrossDBRuntime runtime = runtimeMap.computeIfAbsent(key, k -> {
			return new TenantAccountCrossDBRuntime();
		});
		return runtime.doGetCrossDBTable(tableRouteKey, table, routeKey);
	}
	
	/**
	 * 解析业务实体表
	 * @param dt
	 * @param entityTypeCache
	 */
	public static void parseEntityTables(IDataEntityType dt, Map<String, IDataEntityType> entityTypeCache) {
		// Parsing is skipped unless cross-DB is enabled and either all entities qualify or the
		// entity's lower-cased name is in the configured set.
		if (!CrossDBConfig.isCrossDBEnable() || 
				(!CrossDBConfig.isAllEntity() && !CrossDBConfig.getCrossDBEntitySet().contains(dt.getName().toLowerCase()))) {
			return;
		}
		RequestContextInfo rc = RequestContextInfo.get();
		String key = rc.getTenantId() + '#' + rc.getAccountId();
		TenantAccountCrossDBRuntime runtime = runtimeMap.computeIfAbsent(key, k -> {
			return new TenantAccountCrossDBRuntime();
		});
		runtime.parseTables(dt, entityTypeCache);
	}
	
	/**
	 * 判断routeKeys是否属于同一个db
	 * @param routeKeys
	 * @return
	 */
	public static boolean useSameDB(Set<String> routeKeys) {
		// Zero or one route key counts as the same database without resolving anything.
		if (routeKeys.size() <= 1) {
			return true;
		}
		RequestContextInfo rc = RequestContextInfo.get();
		String key = rc.getTenantId() + '#' + rc.getAccountId();
		TenantAccountCrossDBRuntime runtime = runtimeMap.computeIfAbsent(key, k -> {
			return new TenantAccountCrossDBRuntime();
		});
		// Databases are compared by sharing id, so two route keys that map to different configs
		// sharing one id still count as the same DB.
		Set<String> dbId = new HashSet<>(routeKeys.size());
		for (String routeKey : routeKeys) {
			DBConfig dbConfig = runtime.getDBConfig(routeKey);
			if (dbConfig == null) {
				return false;
			}
			dbId.add(dbConfig.getSharingId());
		}
		// All route keys must resolve to one sharing id; one that resolves to none is not the same DB.
		return dbId.size() == 1;
	}
	
	/**
	 * 清空缓存
	 */
	static void clearRuntime() {
		runtimeMap.clear();
	}
	
	/**
	 * Entity name to the last version whose tables were mapped; an unchanged version lets
	 * parseTables skip work.
	 */
	private Map<String, String> entityVersionMap = new ConcurrentHashMap<>();
	/**
	 * Table key, lower-cased and optionally prefixed with "routekey#", to the DBConfig of the
	 * database that holds it.
	 */
	private Map<String, DBConfig> tableDBConfigMap = new ConcurrentHashMap<>();
	/**
	 * Lower-cased route key to its resolved DBConfig.
	 */
	private Map<String, DBConfig> routeDBConfigMap = new ConcurrentHashMap<>();
	
	private TenantAccountCrossDBRuntime() {
	}
	
	/**
	 * Any exception is logged and swallowed, so a failed parse leaves the previous mappings in
	 * place and the entity is retried on a later call.
	 */
	private void parseTables(IDataEntityType dt, Map<String, IDataEntityType> entityTypeCache) {
		try {
			boolean crossDBLogChange = CrossDBConfig.isCrossDBLogChange();
			if (ORMConfiguration.isRefEntity(dt)) {
				dt = ORMConfiguration.innerGetDataEntityType(dt.getName(), entityTypeCache);
			}
			
			// 判断版本是否有变化
			String newVersion = dt.getVersion();
			// An entity with no version is re-parsed on every call.
			if (newVersion != null && newVersion.length() > 0) {
				String name = dt.getName();
				String oldVersion = entityVersionMap.get(name);
				if (oldVersion == null || !newVersion.equals(oldVersion)) {
					if (crossDBLogChange) {
						log.error("[Trace-CorssDB-parseTables] " + name + ": oldVersion=" + oldVersion + ", newVersion=" + newVersion);
					}
				} else {
					// With an unchanged version the method returns early; with change logging on,
					// it first checks that every expected table is still mapped.
					if (crossDBLogChange) {
						DBConfig dbConfig = getDBConfig(dt.getDBRouteKey());
						if (dbConfig != null) {
							// 校验tableDBConfigMap中的表是否包含newTables中的表
							Map<String, DBConfig> map = getEntityTablesDBConfigMap(dt, dbConfig);
							List<String> runtimeTables = getRuntimeSchemaTables(dbConfig);
							if (!runtimeTables.containsAll(map.keySet())) {
								List<String> missTables = new ArrayList<>(map.keySet());
								missTables.removeAll(runtimeTables);
								log.error("[Trace-CorssDB-parseTables]" + name + ": error, runtimeTables miss " + missTables +
										"\nnewTables=" + map.keySet() + '\n' + dbConfig.getSchema() + "-runtimeTables=" + runtimeTables);
							}
						}
					}
					return;
				}
			}
			
			// 获取表所在db
			DBConfig dbConfig = getDBConfig(dt.getDBRouteKey());
			// If the route key cannot be resolved, nothing is mapped and the version is not
			// recorded, so a later call tries again.
			if (dbConfig != null) {
				Map<String, DBConfig> map = getEntityTablesDBConfigMap(dt, dbConfig);
				if (crossDBLogChange) {
					List<String> runtimeTables = getRuntimeSchemaTables(dbConfig); // 获取已经绑定的这个schema(dbConfig)下的表
					log.error("[Trace-CorssDB-parseTables] " + dt.getName() + ": newTables=" + map.keySet() + '\n' + dbConfig.getSchema() + "-runtimeTables=" + runtimeTables); 
				}
				// putAll only adds or overwrites entries. Tables no longer in the entity stay
				// mapped. The version counts as parsed once its tables are mapped.
				tableDBConfigMap.putAll(map);
				if (newVersion != null && newVersion.length() > 0) {
					entityVersionMap.put(dt.getName(), newVersion);
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
	}

	/**
	 * Returns a sorted snapshot of the tables mapped to dbConfig; comparing by identity matches
	 * because stored configs come from the same routeDBConfigMap cache.
	 */
	private List<String> getRuntimeSchemaTables(DBConfig dbConfig) {
		Map<String, DBConfig> bufMap = new TreeMap<>(tableDBConfigMap);
		List<String> runtimeTables = new ArrayList<>();
		for (Map.Entry<String, DBConfig> entry : bufMap.entrySet()) {
			if (entry.getValue() == dbConfig) {
				runtimeTables.add(entry.getKey());
			}
		}
		return runtimeTables;
	}

	/**
	 * Maps every collected table of the entity to the one database resolved for the entity's route
	 * key.
	 */
	private Map<String, DBConfig> getEntityTablesDBConfigMap(IDataEntityType dt, DBConfig dbConfig) {
		Set<String> tables = new HashSet<>(4);
		collectTable(dt, tables);
		Map<String, DBConfig> map = new HashMap<>(tables.size());
		for (String table : tables) {
			map.put(table, dbConfig);
		}
		return map;
	}
	
	/**
	 * An entity without an alias contributes no tables, and neither do its entries.
	 */
	private void collectTable(IDataEntityType dt, Set<String> tables) {
		String mainTable = dt.getAlias();
		if (mainTable == null || mainTable.length() == 0) {
			return;
		}
		// Example: route key "FI" and alias "T_AB", with a locale collection and table group "A",
		// give "fi#t_ab", "fi#t_ab_l" and "fi#t_ab_a".
		String routeKeyPrefix = (dt.getDBRouteKey() == null) ? "" : (dt.getDBRouteKey().toLowerCase(Locale.ENGLISH) + '#');
		tables.add(routeKeyPrefix + mainTable.toLowerCase());
		DataEntityPropertyCollection dps = dt.getProperties();
		int n = dps.size();
		for (int i = 0; i < n; i++) {
			IDataEntityProperty dp = dps.get(i);
			// Collection properties never add a table group; only locale collections and entry
			// entities with an alias add tables.
			if (dp instanceof ICollectionProperty) {
				if (dp instanceof DynamicLocaleProperty) {
					tables.add(routeKeyPrefix + mainTable.toLowerCase() + "_l");
				} else {
					IDataEntityType itemDT = ((ICollectionProperty)dp).getItemType();
					if (ORMConfiguration.isEntryEntityType(itemDT)) { //判断是否是分录实体类型
						if (itemDT.getAlias() != null && itemDT.getAlias().trim().length() > 0) {
							collectTable(itemDT, tables);
						}
					}
				}
				continue;
			}
			if (ORMUtil.isDbIgnoreRefBaseData(dp)) { //属于不应存储在数据库的引入基础资料字段。例如：高级过滤实体中的引入基础资料字段
				continue;
			}
			if (ORMUtil.isDbIgnore(dp)) { //属于不应存储在数据库的字段
				continue;
			}
			// Properties that pass the DB-ignore checks and have a table group put their columns
			// in a side table named alias_group.
			String tableGroup = dp.getTableGroup();
			if (tableGroup != null && tableGroup.length() > 0) {
				tables.add(routeKeyPrefix + (mainTable + '_' + tableGroup).toLowerCase());
			}
		}
	}
	
	/*
	 * 获取跨库表，没开启 ｜ 表在主库 ｜ 实际表名 ｜ 2个库在同一实例，始终返回表名；启用，返回跨库表名
	 */
	private String doGetCrossDBTable(String table, String routeKey) {
		return doGetCrossDBTable(null, table, routeKey);
	}
	
	/**
	 * Without tableRouteKey the key is the bare lower-cased name, which matches only tables
	 * collected from an entity with no route key.
	 */
	private String doGetCrossDBTable(String tableRouteKey, String table, String routeKey) {
		String key = (tableRouteKey == null) ? table.toLowerCase(Locale.ENGLISH) : (tableRouteKey.toLowerCase(Locale.ENGLISH) + '#' + table.toLowerCase(Locale.ENGLISH));
		DBConfig tableDBConfig = tableDBConfigMap.get(key);
		if (tableDBConfig != null) {
			DBConfig mainDBConfig = getDBConfig(routeKey);
			if (mainDBConfig != null) {
				// In schema mode the name is rewritten only when the two configs cannot share; in
				// link mode it is rewritten whenever both configs resolve.
				CorssDBType type = CrossDBConfig.getCorssDBType();
				if ((type == CorssDBType.schema && !tableDBConfig.canSharing(mainDBConfig)) ||
						 type == CorssDBType.link) {
					return CrossDBConfig.getCorssDBPattern(tableDBConfig.getDBType())
							.genCrossDBTable(tableDBConfig.getUser(), tableDBConfig.getSchema(), table);
				}
			}
		}
		// An unmapped table or an unresolved main route keeps its plain name.
		return table;
	}
	
	// 获取路由对应的库配置并缓存，获取失败返回null
	private DBConfig getDBConfig(String routeKey) {
		// A null route key is cached under ""; when resolution fails the function returns null,
		// and ConcurrentHashMap then stores nothing, so the lookup is retried on the next call.
		return routeDBConfigMap.computeIfAbsent(routeKey == null ? "" : routeKey.toLowerCase(), k -> {
			// The connection is opened only to read its config and is closed by
			// try-with-resources.
			try(DelegateConnection con = (DelegateConnection) TX.__getConnectionSkipWriteArchiveCheck(routeKey, false)) {
				return con.getDBConfig();
			} catch (Exception ignore) {
			}
			return null;
		});
	}

}
