/*
 * Builds an expression as an ordered list of segments, each either literal text or a property
 * path, appended through appendString and appendProperty. PropertyField objects resolved elsewhere
 * are registered through putFieldMap under lower-cased full names, so lookups ignore case. The
 * toString variants walk the segments in order and replace each property segment with its
 * select-field SQL, while literal text passes through unchanged. The expression counts as a single
 * property only when it holds exactly one segment and that segment is a property.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.sql.tree.Literal;
import kd.bos.bundle.BosRes;
import kd.bos.orm.query.QContext;

/**
 * ORM框架内部使用, 由字符串段和属性段组成的表达式
 *
 */
public class PropertySegExpress {
	private static class Seg {
		boolean isProperty;
		String value;

		Seg(String value, boolean isProperty) {
			this.value = value;
			this.isProperty = isProperty;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private List<Seg> segs = new ArrayList<>(50);
	/**
	 * Running totals of literal and property segment lengths, used only to size the StringBuilders
	 * and the dedup map.
	 */
	private int s_len = 0;
	private int p_len = 0;
	/**
	 * Keys are lower-cased full object property names, so putFieldMap("A.B") and
	 * getFieldMap("a.b") hit the same entry.
	 */
	private Map<String, PropertyField> fieldMap = new HashMap<>();
	// 记录push后的数据库字段值
	private Literal literal;

	public void setLiteral(Literal l) {
		literal = l;
	}

	public Literal getLiteral() {
		return literal;
	}

	public PropertySegExpress appendString(String s) {
		s_len += s.length();
		segs.add(new Seg(s, false));
		return this;
	}

	public PropertySegExpress appendProperty(String fullPropertyName) {
		p_len += fullPropertyName.length();
		segs.add(new Seg(fullPropertyName, true));
		return this;
	}

	public List<String> getFullPropertyNames() {
		// new HashMap 是为了去重
		Map<String, String> map = new HashMap<>(p_len);
		for (Seg seg : segs) {
			if (seg.isProperty) {
				// Lower-casing the key merges paths that differ only in case, and the spelling
				// appended last wins: "A.b" then "a.B" returns ["a.B"]. The result follows HashMap
				// order, not append order.
				map.put(seg.value.toLowerCase(), seg.value);
			}
		}
		return new ArrayList<>(map.values());
	}

	public List<String> getFullStringNames() {
		List<String> list = new ArrayList<>(10);
		for (Seg seg : segs) {
			if (!seg.isProperty) {
				list.add(seg.value);
			}
		}
		return list;
	}

	public void putFieldMap(String fullObjPropertyName, PropertyField pf) {
		fieldMap.put(fullObjPropertyName.toLowerCase(), pf);
	}

	public PropertyField getFieldMap(String fullObjPropertyName) {
		return fieldMap.get(fullObjPropertyName.toLowerCase());
	}

	public Collection<PropertyField> getPropertyFields() {
		return fieldMap.values();
	}

	/**
	 * 只有一个property的时候使用, 只是为了内部调用方便.
	 */
	public PropertyField getPropertyField() {
		if (!isProperty()) {
			throw new IllegalStateException(
					BosRes.get("bos-ormengine", "PropertySegExpress_0", "Expr is error.", new Object[0]));
		}
		// Returns whichever entry the map yields first, so it relies on putFieldMap having
		// registered the lone property.
		return fieldMap.values().iterator().next();
	}

	/**
	 * 只有一个property的时候使用, 只是为了内部支持简写属性形式使用
	 */
	public void replaceWhenOneProperty(PropertyField pf) {
		// Clearing first leaves pf as the only registered field, and every property segment is
		// then pointed at pf's parent full name.
		this.fieldMap.clear();
		String fullObjPropertyName = pf.getFullName();
		String fullPropertyName = pf.getParentFullName();
		putFieldMap(fullObjPropertyName, pf);
		for (Seg seg : segs) {
			if (seg.isProperty) {
				seg.value = fullPropertyName;
			}
		}
	}

	public boolean isEmpty() {
		return segs.isEmpty();
	}

	public boolean isProperty() {
		return !isExpress();
	}

	public boolean isExpress() {
		int size = segs.size();
		// An empty expression and a lone string segment both count as expressions; only one single
		// property segment makes isProperty true.
		if (size == 0)
			return true;
		if (size == 1) {
			return !segs.get(0).isProperty;
		}
		return true;
	}

	/**
	 * 仅用于main SQL实体实体转换为数据库字段，为了规避一个SQL实体在同一个表达式里面存在短语语句和非短语语句并存的情况 备注：同父对象字段不会用到。
	 * 并且数据库会用别名来重复用到同一个值的地方。虽然性能会有稍微影响，但是影响异常，且用得比较少。
	 */
	public String toSingleTableString(boolean alias, Function<String, PropertyField> propertyTrans) {
		StringBuilder s = new StringBuilder(s_len + p_len);
		for (Seg seg : segs) {
			if (seg.isProperty) {
				String fullPropertyName = seg.value;
				// Resolution goes through the caller's function instead of fieldMap, and a null
				// result means the path cannot be mapped to a field.
				PropertyField pf = propertyTrans.apply(fullPropertyName);
				if (pf == null) {
					throw new RuntimeException(BosRes.get("bos-ormengine", "PropertySegExpress_1",
							"The expr is error,only can choose one object's property:{0}", new Object[] { toString() }));
				}
				s.append(pf.toSingleTableSelectField(false, propertyTrans));
			} else {
				s.append(seg.value);
			}
		}
		return s.toString();
	}

    public String toString(String rootObjName, QContext ctx) {
        return this.toString(rootObjName, ctx, false);
    }
	/**
	 * 对于{@code QFilter}，是以主SQL实体为前缀的全属性名。所以为了复用PropertySegExpress，这里传个前缀。
	 */
	public String toString(String rootObjName, QContext ctx, boolean ignoreGL) {
		StringBuilder s = new StringBuilder(s_len + p_len);
		for (Seg seg : segs) {
			if (seg.isProperty) {
				// Segments hold paths relative to the root, so the root name is prefixed before
				// lookup: root "bd", segment "name" looks up "bd.name".
				String fullPropertyName = rootObjName + "." + seg.value;
				PropertyField pf = fieldMap.get(fullPropertyName.toLowerCase());
				if (pf == null) {
					throw new RuntimeException(BosRes.get("bos-ormengine", "PropertySegExpress_1",
							"The expr is error,only can choose one object's property:{0}", new Object[] { toString() }));
				}
				s.append(pf.toSelectField(false, ctx, ignoreGL));
			} else {
				s.append(seg.value);
			}
		}
		return s.toString();
	}

	/**
	 * 用来显示表达式，不用真正转换为数据库SQL。显示的字符串仅供输出用，不保证与最后生成的sql完全相等。
	 */
	@Override
	public String toString() {
		// Concatenates raw segment values with no field translation; the error messages above use
		// this form.
		StringBuilder s = new StringBuilder(s_len + p_len);
		for (Seg seg : segs) {
			s.append(seg.value);
		}
		return s.toString();
	}
}
