/*
 * Exercises QFilter from several sides: parsing where text with bound parameters into a filter and
 * its nests, evaluating and copying chained and/or filters, rendering filters to SQL and
 * parameters through a QContext on a one-table bill type, and splitting an OQL statement into its
 * clauses. Placeholders take the arguments in order. A filter's nests hold the conditions joined
 * to it, each marked as and or or.
 */
package kd.bos.orm.query;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.exception.KDException;
import kd.bos.orm.ORMHint;
import kd.bos.orm.config.ORMConstants;
import kd.bos.orm.query.QFilter.QFilterNest;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.WhereQFilters;
import kd.bos.orm.query.oql.q.expr.QInfo;

public class QFilterTest {

    @Test
    public void parsesWhereText() {
        List<String> states = Arrays.asList("A", "B");
        // The three arguments fill the ? marks left to right: n, then 5, then the list states.
        QFilter f = QFilter.of("name = ? and (qty >= ? or status in (?)) and no like 'x''%' and d is not null",
                "n", 5, states);
        // The first condition becomes the filter itself and the rest hang from it as nests; getCP
        // gives the operator without spaces.
        assertEquals("name=n", f.getProperty() + f.getCP() + f.getValue());
        List<QFilterNest> nests = f.getNests(false);
        // Three nests at the top: the parenthesised group, the like and the not-null test.
        assertEquals(3, nests.size());
        QFilter or = nests.get(0).getFilter();
        assertEquals("qty>=5", or.getProperty() + or.getCP() + or.getValue());
        // Inside the group, status in (?) is joined to qty >= 5 by or.
        assertFalse(or.getNests(false).get(0).isAnd());
        // The list argument is kept as the same object, not copied into a new one.
        assertSame(states, or.getNests(false).get(0).getFilter().getValue());
        // The doubled quote in 'x''%' reads back as one quote.
        assertEquals("like x'%", nests.get(1).getFilter().getCP() + " " + nests.get(1).getFilter().getValue());
        assertEquals(4, f.getNests(true).size());

        QFilter one = QFilter.of("1 = 1 or a = b.c");
        // The literal 1 in 1 = 1 becomes the shared ORMConstants.ONE_INTEGER instance.
        assertSame(ORMConstants.ONE_INTEGER, one.getValue());
        // b.c on the right side is read as a property expression, not as a text value.
        assertTrue(one.getNests(false).get(0).getFilter().isExpressValue());

        WhereQFilters w = WhereQFilters.parseFrom("sum(qty) > ? and x not in (?, 2)");
        QFilter h = w.createQFilter(new Object[] {1, "a", 9});
        // Only two of the three arguments are taken, one per ?, so 9 is left over.
        assertEquals(2, w.usedParamCount());
        assertEquals("sum(qty)", h.getProperty());
        // The not in list mixes the bound value a with the literal 2.
        assertEquals(Arrays.asList("a", 2), h.getNests(false).get(0).getFilter().getValue());
        // A dangling and at the end is rejected.
        assertThrows(IllegalArgumentException.class, () -> QFilter.of("a = ? and", 1));
    }

    @Test
    public void evaluatesAndCopiesWithAndBeforeOr() {
        QFilter a = new QFilter("a", "=", 1);
        QFilter b = new QFilter("b", "=", 2);
        QFilter c = new QFilter("c", "=", 3);
        // and and or each add to a and return it, so f is a itself, holding b as an and nest and c
        // as an or nest.
        QFilter f = a.and(b).or(c);
        assertSame(a, f);
        // Evaluated as (a AND b) OR c. With only c true, (false AND false) OR true gives true;
        // with only a true, (true AND false) OR false gives false.
        assertTrue(f.eval(x -> x == c));
        assertFalse(f.eval(x -> x == a));
        assertTrue(f.eval(x -> x != b || x == c));
        assertFalse(f.eval(x -> x != b && x != c));
        // recombine splits at the or into one filter per and group.
        assertEquals("[a = 1 AND (b = 2), c = 3]", f.recombine().toString());

        QFilter copy = f.copy();
        copy.getNests(false).get(0).getFilter().and(new QFilter("d", "=", 4));
        copy.maskCurrent();
        // Adding to a nest of the copy and masking the copy leave f's text unchanged.
        assertEquals("a = 1 AND (b = 2) OR (c = 3)", f.toString());
    }

    @Test
    public void rendersSql() {
        DynamicObjectType bill = new DynamicObjectType("bill");
        bill.setAlias("t_bill");
        DynamicSimpleProperty id = prop("id", Long.class, "fid");
        id.setPrimaryKey(true);
        bill.registerProperty(id);
        bill.registerProperty(prop("billno", String.class, "fbillno"));
        bill.registerProperty(prop("qty", Integer.class, "fqty"));
        Map<String, IDataEntityType> cache = new HashMap<>();
        cache.put("bill", bill);
        QContext ctx = new QContext(bill, "bill", new PropertyField[0], cache, new ORMHint(), null, false,
                new HashMap<>(), null);
        String a = ctx.getSimpleEntityAlias("bill");

        // With this LikeHint the stored value becomes %x, while getOriginValue keeps x.
        QFilter f = new QFilter("billno", "like", "x", new LikeHint(true, false, false))
                .and(QFilter.of("qty in (?) or billno is null", Arrays.asList(3, 3)))
                .and(new QFilter("qty", "not in", Collections.emptySet()))
                .and(new QFilter("billno", "!=", QEmptyValue.value))
                .and(new QFilter("qty", ">", new QFilterValue("id")));
        QParameter qp = f.toQParameter(ctx);
        // The list [3, 3] gives a single IN (?) with one parameter 3, and not in an empty set
        // renders 1=1. QEmptyValue on != becomes tests for null, empty and one space, and a
        // QFilterValue renders the named property's column, fid, with no parameter.
        assertEquals(a + ".fbillno LIKE ? AND ((" + a + ".fqty IN (?) OR (" + a + ".fbillno IS NULL))) AND (1=1)"
                + " AND ((" + a + ".fbillno IS NOT NULL AND " + a + ".fbillno <> '' AND " + a + ".fbillno <> ' '))"
                + " AND (" + a + ".fqty > " + a + ".fid)", qp.getSql());
        assertArrayEquals(new Object[] {"%x", 3}, qp.getParameters());
        assertEquals("%x", f.getValue());
        assertEquals("x", f.getOriginValue());

        // A property named 1 is written as is, not looked up as a column.
        assertTrue(new QFilter("1", "!=", 1).toQParameter(ctx).getSql().contains("1!=1"));
        QFilter m = new QFilter("qty", "=", 5).and(new QFilter("billno", "=", "b"));
        m.maskCurrent();
        // Masking blanks only the filter's own condition to 1=1; its and nest still renders.
        assertEquals("1=1 AND (" + a + ".fbillno = ?)", m.toQParameter(ctx).getSql());
        // An unknown property is accepted by the constructor and fails only when rendered.
        assertThrows(NoSuchPropertyException.class, () -> new QFilter("nope", "=", 1).toQParameter(ctx));

        // An IN list written into the SQL text takes numbers only, whichever value is text.
        assertEquals("1,2", QFilterUtil.getInQParameter(new Object[] {1, 2L}, true).getSql());
        // A text value makes the call throw KDException instead of being written into the list.
        assertThrows(KDException.class, () -> QFilterUtil.getInQParameter(new Object[] {1, "0) OR (1=1"}, true));
    }

    @Test
    public void parsesOql() {
        QInfo q = QInfo.parse("SELECT top 5 id, sum(qty) q FROM bill WHERE name = 'order by' and a in (1, 2)"
                + " GROUP BY id HAVING sum(qty) > ? ORDER BY id desc", false);
        // The quoted order by inside the where text does not start a clause.
        assertEquals("5|id, sum(qty) q|bill|name = 'order by' and a in (1, 2)|id|sum(qty) > ?|id desc",
                q.getTop() + "|" + q.getSelectFields() + "|" + q.getEntityName() + "|" + q.getFilters() + "|"
                        + q.getGroupBys() + "|" + q.getHaving() + "|" + q.getOrderBys());
        // With no where clause the filters come back null.
        assertEquals(null, QInfo.parse("select id from bill", true).getFilters());
    }

    /**
     * A simple property of the given type, stored in the given column.
     */
    private static DynamicSimpleProperty prop(String name, Class<?> type, String column) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, null);
        p.setAlias(column);
        return p;
    }
}
