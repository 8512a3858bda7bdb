/*
 * Rewrites a filter on a multilingual text property into an "id in (matched ids)" filter by
 * querying the entity's main table and its language table directly. apply splits the property path
 * into an entity path and a property name, needTrans decides whether the rewrite applies, getIDs
 * runs the lookup query, and transfer replaces the filter's property, operator and value in place.
 * The same filter object is returned in every case; it is left untouched when the rewrite does not
 * apply or no ids match. Each rewritten entity path is also added to the context's gLanTrans set.
 */
package kd.bos.orm.query.multi;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMConfiguration;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.EntityItem;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.privacy.PrivacyDataQuery;

public class QFilterGLanEqualAndLikeTransFunction implements Function<QFilter, QFilter> {

	private final String rootObjName;
	private final QContext ctx;
	/**
	 * Used in getIDs to detect entry properties through isAssignableFrom; it is loaded by name in
	 * the static block, so class initialization fails with a RuntimeException if that class is
	 * absent.
	 */
	private static final Class<?> entryProp;
	private static final Log logger = LogFactory.getLog(QFilterGLanEqualAndLikeTransFunction.class);


	static {

		try {
			entryProp = Class.forName("kd.bos.entity.property.EntryProp");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public QFilterGLanEqualAndLikeTransFunction(String rootObjName, QContext ctx) {
		this.rootObjName = rootObjName;
		this.ctx = ctx;
	}

	@Override
	public QFilter apply(QFilter filter) {
		String tenantId = RequestContext.get().getTenantId();
		// Null filters, and tenants with the GLANG_TRANS_ENABLE flag off, skip the rewrite
		// entirely.
		if (filter == null || !ORMConfig.GLANG_TRANS_ENABLE.getBoolean(tenantId)) {
			return filter;
		}
		// for multi base data we use name as object path!
		String property = filter.getProperty();
		int lastDotIndex = property.lastIndexOf('.');
		String propertyName = property;
		String fullObjectName = "";
		// Multi-base-data paths are taken as they stand, while other paths are prefixed with the
		// root object; e.g. root "bd_material" and property "group.name" give propertyName "name"
		// and fullObjectName "bd_material.group", and a plain "name" gives "bd_material".
		if (filter.getValue() instanceof MultiBaseDataFilterValue) {
			if (lastDotIndex != -1) {
				propertyName = property.substring(lastDotIndex + 1);
				fullObjectName = property.substring(0, lastDotIndex);
			} else {
				fullObjectName = property;
			}
		} else {
			if (lastDotIndex != -1) {
				propertyName = property.substring(lastDotIndex + 1);
				fullObjectName = this.rootObjName + "." + property.substring(0, lastDotIndex);
			} else {
				fullObjectName = this.rootObjName;
			}
		}
		EntityItem entityItem = ctx.getEntityItem(fullObjectName);
		MultiBaseDataFilterValue multiBaseDataFilterValue = null;
		// For multi-base-data values the entity item comes from the base data name, replacing the
		// one found by path.
		if (filter.getValue() instanceof MultiBaseDataFilterValue) {
			multiBaseDataFilterValue = (MultiBaseDataFilterValue) filter.getValue();
			entityItem = ctx.getEntityItem(multiBaseDataFilterValue.getBaseDataName());
		}
		if (!this.needTrans(filter, propertyName, entityItem, rootObjName, property)) {
			return filter;
		}
		// do transfer
		this.transfer(filter, fullObjectName, propertyName, entityItem, multiBaseDataFilterValue);
		return filter;

	}

	private void transfer(QFilter filter, String fullObjectName, String propertyName, EntityItem entityItem, MultiBaseDataFilterValue multiBaseDataFilterValue) {
		Object[] ids = this.getIDs(filter, propertyName, entityItem, fullObjectName);
		if (ids == null || ids.length == 0) {
			return;
		}
		// Derives the id path relative to the root; e.g. "bd_material.group" becomes "group.id"
		// and "bd_material" alone becomes "id", with everything up to the first dot dropped.
		String newProperty = fullObjectName;
		if (filter.getValue() instanceof MultiBaseDataFilterValue) {
			newProperty = this.rootObjName + "." + newProperty;
		}
		if(newProperty.startsWith(this.rootObjName)){
			if(newProperty.equals(this.rootObjName)){
				newProperty = "id";
			}else{
				newProperty = newProperty.substring(newProperty.indexOf(".") + 1) + ".id";
			}
		}
		Object value = ids;
		// A multi-base-data value keeps its base data name and join property and carries the ids
		// as a list, so later multi-base-data handling still sees it.
		if (multiBaseDataFilterValue != null) {
			List<Object> list = new ArrayList<>(Arrays.asList(ids));
			value = new MultiBaseDataFilterValue(multiBaseDataFilterValue.getBaseDataName(), multiBaseDataFilterValue.getJoinProperty(), list);
		}
		// rewrite the filter as "id in (matched ids)"
		filter.__setProperty(newProperty);
		filter.__setCP("in");
		filter.__setValue(value);
	}

	private Object[] getIDs(QFilter filter, String propertyName, EntityItem entityItem, String fullObjectName) {

		IDataEntityType dt = entityItem.entityType;
		IDataEntityProperty dp = dt.getProperties().get(propertyName);
		String field = dp.getAlias();
		if (entryProp.isAssignableFrom(dp.getClass())) {
			// 分录的情况. 把条件加在分录的id下在加or 条件.
			field = dp.getParent().getPrimaryKey().getAlias();
		}

		String selectField = dt.getPrimaryKey().getAlias(); //entryentity.ID
		Class<?> selectFieldType = dt.getPrimaryKey().getPropertyType();
		String mainTable = dt.getAlias(); //bd_material
		// Assumes the entity type declares a "multilanguagetext" collection property whose item
		// type has a "localeid" property.
		ICollectionProperty localeProperty = (ICollectionProperty) dt.getProperties().get("multilanguagetext");
		String localeField = localeProperty.getItemType().getProperties().get("localeid").getAlias(); //FLOCALEID
		String langTable = localeProperty.getItemType().getAlias(); //T_BD_MATERIAL_L
		this.ctx.getgLanTransLanFullObjectNameSet().add(fullObjectName);
		// build sql
		StringBuilder sql = new StringBuilder(256);
		List<Object> plist = new LinkedList<Object>();

		String mainTableAlias = "A";
		String langTableAlias = "B";
		String mainTableWithAlias = mainTable + " " + mainTableAlias + " ";
		String langTableWithAlias = langTable + " " + langTableAlias + " ";

		String joinField = dt.getPrimaryKey().getAlias();
		sql.append(ORMImpl.ORM_SQL_PREFIX + "SELECT ").append(mainTableAlias).append('.').append(selectField).append(" FROM ")
				.append(mainTableWithAlias).append("LEFT JOIN ").append(langTableWithAlias)
				.append(" ON ").append(mainTableAlias).append(".").append(joinField).append('=').append(langTableAlias)
				.append('.').append(joinField).append(" AND ").append(langTableAlias).append('.').append(localeField).append(" =? ").append("WHERE ");
		sql.append("(");
		// choose the compare operator according to the filter hint
		String cp = "";

		QFilterHint qFilterHint = filter.getQFilterHint();
		// Contains, start-with and end-with hints, and a not-contains hint on a "like" filter, use
		// the entity's like operator; every other case keeps the filter's own operator.
		if (ORMUtil.isContains(qFilterHint) || ORMUtil.isStartWith(qFilterHint) || ORMUtil.isEndWith(qFilterHint)) {
			cp = ORMUtil.getLikeCP(dt);
		} else {
			if (ORMUtil.isNotContains(qFilterHint) && filter.getCP().equals("like")) {
				cp = ORMUtil.getLikeCP(dt);
			} else {
				cp = filter.getCP();
			}
		}
		String mainTableField = mainTableAlias + "." + field;
		String langTableField = langTableAlias + "." + field;
		// The query has the shape SELECT A.pk FROM main A LEFT JOIN lang B ON A.pk=B.pk AND
		// B.locale=? WHERE (B.f cp ? OR ((B.f blank) AND A.f cp ?)), so the main-table text is
		// matched only where the current locale's text is null, empty or a single space.
		String langCondition = (String.format("%s %s ? OR ((%s IS NULL OR %s = '' OR %s = ' ') AND %s %s ?)",
				langTableField, cp, langTableField, langTableField, langTableField, mainTableField, cp));
		sql.append(langCondition);
		sql.append(" )");
		// load locale
		plist.add(this.ctx.getORMHint().getLang().toString());
		// Parameters must follow the three placeholders in order: locale first, then the same
		// value twice.
		if (filter.getValue() instanceof MultiBaseDataFilterValue) {
			MultiBaseDataFilterValue multiBaseDataFilterValue = (MultiBaseDataFilterValue) filter.getValue();
			Object value = multiBaseDataFilterValue.getValue();
			plist.add(value);
			plist.add(value);
		} else {
			plist.add(filter.getOriginValue());
			plist.add(filter.getOriginValue());
		}

		// process value for like search
		if (ORMUtil.isContains(filter.getQFilterHint())) {
			// Starts at index 1 so the locale parameter is left as is and only the two value
			// parameters get the wildcard treatment.
			for (int i = 1; i < plist.size(); i++) {
				plist.set(i, ORMUtil.transferAndAppendPercent(filter.getQFilterHint(), String.valueOf(plist.get(i)), dt));
			}
		}
		DBRoute dbRoute = new DBRoute(dt.getDBRouteKey());
		// Ids are read as longs unless the primary key type is String.
		return DB.query(dbRoute, sql.toString(), plist.toArray(), (ResultSet rs) ->
				parseField(rs, selectFieldType != String.class)
		);
	}

	private boolean needTrans(QFilter filter, String propertyName, EntityItem entityItem, String rootName, String property) {
		String cp = filter.getCP();
		// Only "=" filters and filters with a contains hint are candidates; any other operator
		// passes through.
		if (!cp.equalsIgnoreCase("=") && !ORMUtil.isContains(filter.getQFilterHint())) {
			return false;
		}
		if ("1".equals(property) || filter.getValue() instanceof QEmptyValue) {
			return false; // to faster 'and 1 and {cp} ?' we bypass trans
		}
		if (filter.isJoinFilter() || filter.isJoinSQLFilter()) {
			return false; // prevent join's filter from trans
		}
		if (filter.__getParsedProperty(ctx) != null && filter.__getParsedProperty(ctx).isExpress()) {
			return false; // express property need not trans
		}
		// Properties flagged as privacy data are never rewritten.
		boolean privacyProperty = PrivacyDataQuery.isPrivacyProperty(ORMUtil.getColumnName(this.ctx, rootName, property), ORMUtil.getTableName(this.ctx, rootName, property));
		if (filter.__getParsedProperty(ctx) == null || privacyProperty) {
			return false;
		}
		// Any exception while checking the metadata is logged and treated as "no rewrite", so a
		// lookup failure leaves the filter unchanged instead of failing the query.
		try {
			if (entityItem == null || entityItem.entityType == null) {
				logger.error(String.format("entityItem is null, property: %s", propertyName));
				return false;
			}
			if (!entityItem.entityType.getProperties().containsKey(propertyName)) {
				logger.error(String.format("entityItem not contains property: %s", propertyName));
				return false;
			}
			if (ORMConfiguration.isGLPropertyType(entityItem.entityType, propertyName)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("error occur when needtrans executed, e.getMessage: %s" + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Collects the first column into a HashSet, so an id that appears on several joined rows is
	 * returned once; the order of the result is not defined.
	 */
	private static Object[] parseField(ResultSet rs, boolean isNumber) throws Exception {
		Set<Object> ids = new HashSet<>();
		if (isNumber) {
			while (rs.next()) {
				ids.add(rs.getLong(1));
			}
		} else {
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
		}
		if (ids.size() == 0) {
			return new Object[0];
		}
		Object[] ret = new Object[ids.size()];
		int i = 0;
		for (Object id : ids) {
			ret[i++] = id;
		}
		return ret;
	}

}
