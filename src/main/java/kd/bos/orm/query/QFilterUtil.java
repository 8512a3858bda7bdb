/*
 * Turns filter values into IN-clause parameters and SQL text. getWithoutDuplicateInValues flattens
 * an array, collection, iterable, MultiBaseDataFilterValue or single value into a de-duplicated
 * Object[]. getInQParameter wraps that array in a QParameter, either as "?" placeholders with
 * bound values or, for numbers only, with the values written into the SQL itself.
 * parametertoString renders the same values as a quoted literal list, or as a JSON-like object for
 * multi-base-data values. Every de-duplicating path hands the distinct count to
 * HugeInConfig.limitInSize.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.config.ORMConfig;
import kd.bos.orm.query.hugein.HugeInConfig;
import kd.bos.util.ThreadLocals;
import kd.bos.xdb.util.DateUtil;

public class QFilterUtil {

	/**
	 * Each thread gets its own formatter because SimpleDateFormat is not thread-safe; all date
	 * values render as "yyyy-MM-dd HH:mm:ss".
	 */
	private static final ThreadLocal<SimpleDateFormat> thSDF = ThreadLocals.create(
			()->DateUtil.getDateFormat("yyyy-MM-dd HH:mm:ss"));
	/**
	 * Lookup is by exact class, so subclasses and types not listed here (for example Byte or
	 * BigInteger) are treated as non-numbers and quoted as strings.
	 */
	private static final Set<Class<?>> numberClsSet = new HashSet<>();
	private static final Log logger = LogFactory.getLog(QFilterUtil.class);

	static {
		numberClsSet.add(int.class);
		numberClsSet.add(long.class);
		numberClsSet.add(short.class);
		numberClsSet.add(float.class);
		numberClsSet.add(double.class);
		numberClsSet.add(Integer.class);
		numberClsSet.add(Long.class);
		numberClsSet.add(Short.class);
		numberClsSet.add(Float.class);
		numberClsSet.add(Double.class);
		numberClsSet.add(BigDecimal.class);
	}

	public static boolean isNumber(Class<?> cls) {
		return numberClsSet.contains(cls);
	}

	/**
	 * Doubles each single quote so the text can sit inside a SQL string literal, e.g. O'Neil
	 * becomes O''Neil.
	 */
	private static String toSqlValueString(Object value) {
		String v = String.valueOf(value);
		return v.replaceAll("'", "''");
	}

	/**
	 * 
	 * @param value 参数
	 */
	static String parametertoString(Object value) {
		// Values are de-duplicated first, and the order follows HashSet iteration, not the input
		// order; null or empty input renders as "".
		QParameter p = getInQParameter(value);
		if (p == null) {
			return "";
		}
		Object[] params = p.getParameters();

		// Multi-base-data values render as a JSON-like object instead of a literal list.
		if (value instanceof MultiBaseDataFilterValue) {
			return appendMulBaseDataValue(value, params);
		}

		// 替换参数应该加' '
		StringBuilder s = new StringBuilder(params.length * 10);
		// Example: input [1, "a'b", null] renders as 1,'a''b','' in some order, because a null
		// element is kept and written as an empty literal.
		for (Object param : params) {
			if (s.length() > 0) {
				s.append(',');
			}
			if (param == null) {
				s.append("''");
				continue;
			}
			// Numbers and booleans go in unquoted; dates are quoted after formatting.
			Class<?> cls = param.getClass();
			// 数值类型与布尔型，直接加参数
			if (isNumber(cls) || cls == Boolean.class) {
				s.append(param);
				continue;
			}
			// 日期型，格式化后输出
			if (Date.class.isAssignableFrom(cls)) {
				s.append('\'').append(thSDF.get().format((Date) param)).append('\'');
				continue;
			}
			// 数组型，递归
			if (cls.isArray()) {
				// Each nested element is rendered by a recursive call, so a nested array is also
				// de-duplicated and a null element there contributes nothing.
				int n = Array.getLength(param);
				for (int i = 0; i < n; i++) {
					if (i > 0) {
						s.append(',');
					}
					Object element = Array.get(param, i);
					s.append(parametertoString(element));
				}
				continue;
			}
			// 其余类型，转字符串并处理特殊字符
			s.append('\'').append(toSqlValueString(param)).append('\'');
		}
		// No surrounding parentheses are added; the caller supplies them.
		return s.toString();

	}

	/**
	 * 处理多基础资料字段返回的参数 FBasedataId{basedataName:xxx,value:yyyy}
	 * 
	 * @param value
	 * @param params
	 * @return
	 */
	private static String appendMulBaseDataValue(Object value, Object[] params) {
		// params is never empty here because parametertoString returns early when getInQParameter
		// yields null.
		StringBuilder mulBaseStr = new StringBuilder(100);
		MultiBaseDataFilterValue multi = (MultiBaseDataFilterValue)value;
		mulBaseStr.append("{\"baseDataName\":\"")
				.append(multi.getBaseDataName()).append("\",\"joinProperty\":\"").append(multi.getJoinProperty())
				.append("\",\"value\":");
		
		// With several values the list becomes one quoted string with unquoted elements, e.g.
		// "value":"[1,2]"; a single value is quoted unless it is a number, boolean or null, e.g.
		// "value":"abc".
		if (params != null && params.length > 1) {
			mulBaseStr.append("\"[");
			for (int i = 0; i < params.length; i++) {
				appendParam(params[i], mulBaseStr, true);
				if (i < (params.length - 1)) {
					mulBaseStr.append(',');
				}
			}
			mulBaseStr.append("]\"");
		} else {
			appendParam(params == null ? null : params[0], mulBaseStr, false);
		}

		mulBaseStr.append("}");
		return mulBaseStr.toString();
	}

	/**
	 * Returns placeholder SQL plus the distinct values to bind; e.g. three distinct values give
	 * "?,?,?".
	 */
	static QParameter getInQParameter(Object value) {
		if (value == null) {
			return null;
		}
		Object[] params = getWithoutDuplicateInValues(value);
		int c = params.length;
		if (c > 0) {
			String sql = multiParamsSQL(c);
			return new QParameter(sql, params);
		}
		return null;
	}

	/**
	 * moreThanOneParam suppresses the per-value double quotes because the whole list is already
	 * inside one quoted string.
	 */
	private static void appendParam(Object param, StringBuilder mulBaseStr, boolean moreThanOneParam) {
		if (param == null) {
			mulBaseStr.append("null");
			return;
		}
		Class<?> cls = param.getClass();
		// 数值类型与布尔型，直接加参数
		if (isNumber(cls) || cls == Boolean.class) {
			mulBaseStr.append(param);
			return;
		}
		// 日期型，格式化后输出
		if (Date.class.isAssignableFrom(cls)) {
			if (!moreThanOneParam) {
				mulBaseStr.append('"');
			}
			mulBaseStr.append(thSDF.get().format((Date)param));
			if (!moreThanOneParam) {
				mulBaseStr.append('"');
			}
		} else {
			// 其余类型，转字符串
			if (!moreThanOneParam) {
				mulBaseStr.append("\"");
			}
			mulBaseStr.append(param);
			if (!moreThanOneParam) {
				mulBaseStr.append("\"");
			}
		}
	}

	/**
	 * When sqlWithParam is true, the distinct values are written directly into the SQL and no
	 * values are bound; a non-number value makes multiParamsSQL throw KDException.
	 */
	public static QParameter getInQParameter(Object value, boolean sqlWithParam) {
		if (value == null) {
			return null;
		}
		Object[] params = getWithoutDuplicateInValues(value);
		int c = params.length;
		if (c > 0) {
			if (sqlWithParam) {
				String sql = multiParamsSQL(params);
				return new QParameter(sql);
			} else {
				String sql = multiParamsSQL(c);
				return new QParameter(sql, params);
			}
		}
		return null;
	}
	
	/**
	 * Unlike the overload above, the array is used as given: it is neither null-checked nor
	 * de-duplicated.
	 */
	public static QParameter getInQParameter(Object[] params, boolean sqlWithParam) {
		int c = params.length;
		if (c > 0) {
			if (sqlWithParam) {
				String sql = multiParamsSQL(params);
				return new QParameter(sql);
			} else {
				String sql = multiParamsSQL(c);
				return new QParameter(sql, params);
			}
		}
		return null;
	}

	/**
	 * IN的占位符 @param c IN的条件值数量 
	 * @return
	 */
	static String multiParamsSQL(int c) {
		// Builds c comma-separated placeholders; c = 3 gives "?,?,?" and c = 0 gives "".
		StringBuilder s = new StringBuilder(c * 2);
		for (int i = 0; i < c; i++) {
			if (i > 0) {
				s.append(',');
			}
			s.append('?');
		}
		return s.toString();
	}
	
	static String multiParamsSQL(Object[] params) {
		// Requires at least one value. Every value must be a number, and is appended by its
		// toString.
		StringBuilder s = new StringBuilder();
		for (int i = 0;i< params.length; i++) {
			Object param = params[i];
			if (! (param instanceof Number)) {
				// The exception ends the whole call, so a non-number anywhere in the array means
				// no SQL is produced.
				throw new KDException(BosErrorCode.bOS,"Unsupported data type:" + (param == null ? null : param.getClass()));	
			}
			if (i > 0) {
				s.append(',');
			}
			s.append(params[i]);
		}
		return s.toString();
	}

	/**
	 * 生成IN的参数，不包含NULL值和重复值
	 * @param values
	 * @return
	 */
	public static Object[] distinctAndIgnoreNullValue(Object values) {
		// Returns null for null input, and also for a MultiBaseDataFilterValue whose value is
		// null.
		if (values == null) {
			return null;
		}
		// Null elements are skipped and duplicates are merged, so an array [1, 1, null, 2] yields
		// two elements.
		if (values.getClass().isArray()) {
			int c = Array.getLength(values);
			Set<Object> set = new HashSet<>(c);
			for (int i = 0; i < c; i++) {
				Object v = Array.get(values, i);
				if (v != null) {
					set.add(v);
				}
			}
			c = set.size();
			HugeInConfig.limitInSize(c);
			return set.toArray(new Object[c]);
		} else if (values instanceof Iterable) {
			return iterableToArray(((Iterable<?>) values).iterator());
		} else if (values instanceof MultiBaseDataFilterValue) {
			// Only a Collection value is expanded; an array value is returned as a single element.
			Object originValue = ((MultiBaseDataFilterValue)values).getValue();
			if (originValue != null) {
				if (originValue instanceof Collection) {
					return iterableToArray(((Collection<?>)originValue).iterator());
				} else { // 不处理数组，因为单值时不能判断数组是FilterValue的value还是单值本身就是数组
					return new Object[] {originValue};
				}
			} else {
				return null;
			}
		} else {
			return new Object[] { values };
		}
	}
	
	/**
	 * Drains the iterator into a set, skipping nulls, then checks the distinct count against the
	 * HugeIn limit.
	 */
	private static Object[] iterableToArray(Iterator<?> iterator) {
		Set<Object> set = new HashSet<>(16);
		while (iterator.hasNext()) {
			Object v = iterator.next();
			if (v != null) {
				 set.add(v);
			}
		}
		int c = set.size();
		//超过HugeIn细分最大片数
		HugeInConfig.limitInSize(c);
		return set.toArray(new Object[c]);
	}

	/**
	 * 
	 * @param values
	 *            传入的值，可以是数组、单个值、或集合
	 * @return 新的值
	 */
	public static Object[] getWithoutDuplicateInValues(Object values) {
		// Unlike distinctAndIgnoreNullValue, null elements are kept, merged into at most one null
		// entry.
		if (values == null) {
			return null;
		}

		long startTime = System.currentTimeMillis();
		Object[] params = null;
		if (values.getClass().isArray()) {
			int c = Array.getLength(values);
			Set<Object> set = new HashSet<>(c);
			for (int i = 0; i < c; i++) {
				// Array.get boxes primitive elements, so an int[] is accepted the same way as an
				// Integer[].
				set.add(Array.get(values, i));
			}
			c = set.size();
			HugeInConfig.limitInSize(c);
			params = set.toArray(new Object[c]);

		} else if (values instanceof Set) {
			// A Set is already distinct, so it is converted directly without copying into a new
			// set.
			Set setValues = (Set) values;
			HugeInConfig.limitInSize(setValues.size());
			params = setValues.toArray(new Object[setValues.size()]);
		} else if (values instanceof Collection) {
			Set<Object> set = new HashSet<>((Collection<?>) values);
			int c = set.size();
			HugeInConfig.limitInSize(c);
			params = set.toArray(new Object[c]);
		} else if (values instanceof Iterable) {
			Set<Object> set = new HashSet<>(16);
			for (Object obj : (Iterable<?>) values) {
				set.add(obj);
			}
			int c = set.size();
			HugeInConfig.limitInSize(c);
			params = set.toArray(new Object[c]);
		} else if (values instanceof MultiBaseDataFilterValue) {
			// Here both a Collection value and an array value are expanded, and a null value
			// becomes a one-element array holding null.
			Object originValue = ((MultiBaseDataFilterValue)values).getValue();
			if (originValue instanceof Collection) {
				Set<Object> set = new HashSet<>((Collection<?>) originValue);
				int c = set.size();
				HugeInConfig.limitInSize(c);
				params = set.toArray(new Object[c]);
			} else if (originValue != null && originValue.getClass().isArray()) {
				int c = Array.getLength(originValue);
				Set<Object> set = new HashSet<>(c);
				for (int i = 0; i < c; i++) {
					set.add(Array.get(originValue, i));
				}
				c = set.size();
				HugeInConfig.limitInSize(c);
				params = set.toArray(new Object[c]);
			} else {
				params = new Object[] {originValue};
			}
		} else {
			params = new Object[] { values };
		}

		// Timing is logged only when ORMConfig.LOG_RECORD is set.
		if (true == ORMConfig.LOG_RECORD.getBoolean()) {
			logger.info("getWithoutDuplicateInValues cost : [" + (System.currentTimeMillis() - startTime) + "]ms");
		}

		return params;
	}

	/**
	 * 获取参数个数
	 * 
	 * @param values
	 *            传入的值，可以是数组、单个值、或集合
	 * @return 获取参数个数
	 */
	public static int getValueSize(Object values) {
		// Counts raw elements, with duplicates and nulls, so the result can exceed the length
		// returned by getWithoutDuplicateInValues.
		if (values == null) {
			return 0;
		}

		// An Iterable that is not a Collection is fully iterated to count it.
		if (values.getClass().isArray()) {
			return Array.getLength(values);
		} else if (values instanceof Collection) {
			return ((Collection<?>) values).size();

		} else if (values instanceof Iterable) {
			int count = 0;
			for (@SuppressWarnings("unused") Object obj : (Iterable<?>) values) {
				count++;
			}
			return count;
		} else if (values instanceof MultiBaseDataFilterValue) {
			// A MultiBaseDataFilterValue whose value is neither null nor a Collection, including
			// an array, falls through and counts as 1.
			Object originValue = ((MultiBaseDataFilterValue)values).getValue();
			if (originValue == null) {
				return 0;
			} else if (originValue instanceof Collection) {
				return ((Collection<?>) originValue).size();
			}
		}
		// Any other non-null single value counts as one parameter.
		return 1;

	}

}
