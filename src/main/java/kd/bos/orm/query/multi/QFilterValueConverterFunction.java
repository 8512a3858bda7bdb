/*
 * Rewrites the value of each QFilter it is applied to through an IQFilterValueConverterExt, keyed
 * by the root entity's type, but only while the tenant's QFILTER_CONVERT setting is on. apply
 * returns unchanged any filter whose value is empty or another filter value, any join filter, and
 * any null or exists test. Search-box ftlike or match filters on property "1" or "2" are expanded
 * into per-field ftlike conditions, converted, and grafted back into the original filter. Other
 * filters have their value converted directly, with MultiBaseDataFilterValue wrappers unwrapped
 * before and refilled after; the passed filter is mutated and returned.
 */
package kd.bos.orm.query.multi;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.ext.IQFilterValueConverterExt;
import kd.bos.dataentity.ext.QFilterValueConverterExtProxyImpl;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QContext;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterHint;
import kd.bos.orm.query.QFilterValue;
import kd.bos.orm.query.fulltext.QMatches;

public class QFilterValueConverterFunction implements Function<QFilter, QFilter> {

	/**
	 * Name looked up in ctx to get the entity type that is handed to the converter with every
	 * value.
	 */
	private String rootName;
	private QContext ctx;
	/**
	 * Stays null when QFILTER_CONVERT was off at construction; apply creates it once the setting
	 * is on.
	 */
	private IQFilterValueConverterExt converter;

	public QFilterValueConverterFunction(String rootName, QContext ctx) {
		this.rootName = rootName;
		this.ctx = ctx;
		if(ORMConfig.QFILTER_CONVERT.getBoolean(RequestContext.get().getTenantId())){
			converter = new QFilterValueConverterExtProxyImpl();
		}
	}

	@Override
	public QFilter apply(QFilter filter) {
		// The setting is read on every call for the current tenant, so turning it off makes apply
		// return the filter untouched even after construction.
		if (!ORMConfig.QFILTER_CONVERT.getBoolean(RequestContext.get().getTenantId())) {
			return filter;
		}
		if(converter == null){
			converter = new QFilterValueConverterExtProxyImpl();
		}
		String property = filter.getProperty();
		Object value = filter.getOriginValue();
		Object convertValue;
		String cp = filter.getCP().toLowerCase(Locale.ENGLISH);
		// cp is lowercased but not trimmed here, unlike in ignoreConvert, so only the exact
		// spellings "ftlike" or "match" take the search-box path.
		boolean isFtLike = "ftlike".equals(cp) || "match".equals(cp);
		if (ignoreConvert(filter)) {
			return filter;
		}

		else if (isFtLike) {
			// Only properties "1" and "2" mark a search-box value, which must be a String encoding
			// the fields and terms; "2" means each term is split into parts that must all match.
			// Other ftlike filters fall through to plain conversion.
			if ("1".equals(property)
					|| "2".equals(property)) {
				QFilter newQFilter = convertFtlikeFilter(filter, property, (String) value);
				convertFtlikeValue(newQFilter);
				resetFtlikeQFilter(filter, newQFilter);
				return filter;
			}

		} else {
			// The converter gets the inner value, not the wrapper.
			if (value instanceof MultiBaseDataFilterValue) {
				MultiBaseDataFilterValue multiTypeValue = (MultiBaseDataFilterValue) value;
				value = multiTypeValue.getValue();
			}
		}
		convertValue = converter.convert(ctx.getEntityItem(rootName).entityType, property, value, filter.getCP());
		Object newValue = convertValue;
		// The original wrapper is reused: its value is overwritten with the converted one and the
		// same object is set back on the filter.
		if (filter.getOriginValue() instanceof MultiBaseDataFilterValue) {
			MultiBaseDataFilterValue multiTypeValue = (MultiBaseDataFilterValue) filter.getOriginValue();
			multiTypeValue.setValue(convertValue);
			newValue = multiTypeValue;
		}
		filter.__setValue(newValue);
		return filter;
	}

	private boolean ignoreConvert(QFilter filter) {
		Object value = filter.getOriginValue();
		String cp = filter.getCP().trim().toLowerCase(Locale.ENGLISH);
		// Any of these makes apply return the filter unchanged; cp is trimmed first, so " is null
		// " also matches.
		if ((value instanceof QEmptyValue) || (value instanceof QFilterValue) || filter.isJoinFilter()
				|| filter.isJoinSQLFilter() || "is not null".equals(cp) || "is null".equals(cp)
				|| "exists".equals(cp) || "not exists".equals(cp)) {
			return true;
		}

		return false;
	}

	/************
	  * 搜索框 filter 转译
	  * ***********/
	private QFilter convertFtlikeFilter(QFilter filter, String filterProperty, String filterValue) {
		boolean isMultiValue = "2".equals(filterProperty);
		boolean isLeftMatch = ORMUtil.isFtlikeStartWith(filter.getQFilterHint());
		QMatches.Match match = QMatches.__decode(filterValue);
		String[] properties = match.getProperties();
		String[] values = match.getValues();
		// When the decoded match names no fields, the original filter itself is returned and
		// treated as the new filter.
		if (properties == null || properties.length == 0) {
			return filter;
		}
		QFilter ret = null;
		// Builds an OR over every field and term: fields p1,p2 and terms a,b give p1~a or p1~b or
		// p2~a or p2~b. For property "2" each term becomes an AND of its split parts, so parts x,y
		// give (p1~x and p1~y) as one OR branch. Every condition uses the start-with hint when the
		// original hint asks for it, otherwise contains.
		for (String property : properties) {
			for (String value : values) {
				QFilter f = null;
				if (isMultiValue) {
					String[] andVS = QMatches.splitMultiValue(value);
					for (String v : andVS) {
						QFilter ff = new QFilter(property, "ftlike", v,
								isLeftMatch ? QFilterHint.FTLIKE_STARTWITH : QFilterHint.FTLIKE_CONTAINS);
						f = f == null ? ff : f.and(ff);
					}
					ret = ret == null ? f : ret.or(f);
				} else {
					f = new QFilter(property, "ftlike", value,
							isLeftMatch ? QFilterHint.FTLIKE_STARTWITH : QFilterHint.FTLIKE_CONTAINS);
					ret = ret == null ? f : ret.or(f);
				}
			}
		}
		return ret;
	}
	
	private void convertFtlikeValue(QFilter filter) {
		String property = filter.getProperty();
		String value = (String)filter.getOriginValue();
		// Each term is converted for its own field, the head filter first and then each nest
		// returned by getNests(true).
		Object convertValue = converter.convert(ctx.getEntityItem(rootName).entityType, property,  value, filter.getCP());
		filter.__setValue(convertValue);
		List<QFilter.QFilterNest> nests = filter.getNests(true);
		if(nests != null && nests.size() > 0) {
			for(QFilter.QFilterNest nest : nests) {
				QFilter nestFilter = nest.getFilter();
				property = nestFilter.getProperty();
				value = (String)nestFilter.getOriginValue();
				convertValue = converter.convert(ctx.getEntityItem(rootName).entityType, property,  value, nestFilter.getCP());
				nestFilter.__setValue(convertValue);
			}
		}
	}
	
	/**
	 * Rewrites the original filter in place rather than returning the new one, so callers holding
	 * the original reference see the expanded condition. maskCurrent runs before the new filter
	 * (head and nests, one unit) is anded before the original's nests.
	 */
	private void resetFtlikeQFilter(QFilter origionFilter, QFilter newFilter) {
		origionFilter.maskCurrent();
		QFilter translated = origionFilter.__copy(false);
		translated.__setProperty(newFilter.getProperty());
		translated.__setCP(newFilter.getCP());
		translated.__setValue(newFilter.getOriginValue());
		translated.setQFilterHint(newFilter.getQFilterHint());
		// Nests are re-attached with their own and/or connector, so the OR chain built by
		// convertFtlikeFilter keeps its shape under the translated head.
		List<QFilter.QFilterNest> nests = newFilter.getNests(false);
		for(QFilter.QFilterNest nest : nests) {
			if(nest.isAnd()) {
				translated.and(nest.getFilter());
			}
			else {
				translated.or(nest.getFilter());
			}
		}
		origionFilter.addFirstNest(translated, "AND");
	}
}
