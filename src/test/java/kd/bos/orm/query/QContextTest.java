/*
 * Checks how select text becomes PropertyField objects and how QContext turns them into SQL.
 * parsesSelectLists gives one list to SelectFields and reads back each field's object path, name
 * and alias, and the fields inside each expression. rendersSelectsAndJoins builds a bill type with
 * an entry, a customer reference and a language table. It then compares the select text and LEFT
 * JOINs that QContext produces, reading table aliases back through getSimpleEntityAlias.
 */
package kd.bos.orm.query;

import static kd.bos.orm.query.TestTypes.prop;
import static kd.bos.orm.query.TestTypes.simple;
import static kd.bos.orm.query.TestTypes.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleSimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.multi.JoinTableInfo;
import kd.bos.orm.query.multi.PropertyField;
import kd.bos.orm.query.oql.g.expr.SelectFields;

public class QContextTest {

    @Test
    public void parsesSelectLists() {
        // Nine items: the comma inside the literal 'y,z' does not split the list, and count and
        // count(1) may both take alias c.
        List<PropertyField> pfs = SelectFields.parseFrom("billno, Entry.qty as q, customer.name cn, *, entry.*,"
                + " count( distinct a) c, count(1) c, sum(entry.qty)*2 total,"
                + " case when qty > 0 then 'y,z' else name end flag").createPropertyFields("bill");
        assertEquals(9, pfs.size());
        // Each entry is objectPath|name|alias. A root field has an empty path, Entry is lowercased
        // to entry, an alias may follow with or without as, and entry.* takes its whole text as
        // alias.
        String[] plain = {"|billno|billno", "entry|qty|q", "customer|name|cn", "|*|*", "entry|*|entry.*"};
        for (int i = 0; i < plain.length; i++) {
            PropertyField pf = pfs.get(i);
            assertEquals(plain[i], pf.getFullObjectName() + '|' + pf.getName() + '|' + pf.getAlias());
        }
        PropertyField count = pfs.get(5);
        // An expression field sits on the root entity name given to createPropertyFields, here
        // bill.
        assertTrue(count.isExpress() && "c".equals(count.getAlias()) && "bill".equals(count.getFullObjectName()));
        assertTrue(count.getPropertySegExpress().getFullStringNames().contains("count"));
        // Fields inside an expression are keyed by their path from the root, so a becomes bill.a.
        assertEquals("a", count.getPropertySegExpress().getFieldMap("bill.a").getName());
        // With no field inside, the name is the expression text itself.
        assertEquals("count(1)", pfs.get(6).getName());
        assertEquals("entry", pfs.get(7).getPropertySegExpress().getFieldMap("bill.entry.qty").getFullObjectName());
        assertTrue(pfs.get(7).getPropertySegExpress().getFullStringNames().contains("sum"));
        // Alias flag followed by a count of 2: the case reads qty and name, while 'y,z' is a
        // literal and not a field.
        assertEquals("flag2", pfs.get(8).getAlias() + pfs.get(8).getPropertySegExpress().getPropertyFields().size());
        // An unclosed parenthesis is rejected while parsing.
        assertThrows(IllegalArgumentException.class, () -> SelectFields.parseFrom("sum(a"));
    }

    @Test
    public void rendersSelectsAndJoins() {
        DynamicObjectType customer = type(new BasedataEntityType("customer"), "t_customer", "fid");
        customer.registerProperty(simple("name", String.class, "fname"));
        EntryType entry = (EntryType) type(new EntryType("entry"), "t_bill_entry", "fentryid");
        entry.registerProperty(simple("qty", Integer.class, "fqty"));
        DynamicObjectType lang = type(new DynamicObjectType("bill_l"), "t_bill_l", "fpkid");
        lang.registerProperty(simple("localeid", String.class, "flocaleid"));
        lang.registerProperty(simple("name", String.class, "fname"));
        DynamicObjectType bill = type(new DynamicObjectType("bill"), "t_bill", "fid");
        bill.registerProperty(simple("billno", String.class, "fbillno"));
        bill.registerProperty(prop(new DynamicLocaleSimpleProperty("name", String.class, null), "fname"));
        bill.registerProperty(new DynamicLocaleProperty(lang));
        bill.registerProperty(new EntryProp("entry", entry));
        bill.registerProperty(prop(new DynamicComplexProperty("customer", customer), "fcustomerid"));
        // Only bill and customer are in the type cache; entry and the language type are reached
        // through the bill's properties.
        Map<String, IDataEntityType> cache = new HashMap<>();
        cache.put("bill", bill);
        cache.put("customer", customer);

        // The context keeps this same hint object, so setting a flag on it further down changes
        // how ctx behaves.
        ORMHint hint = new ORMHint();
        PropertyField[] fields = SelectFields.parseFrom("billno, entry.qty, customer.name, customer, name")
                .createPropertyFields("bill").toArray(new PropertyField[0]);
        QContext ctx = new QContext(bill, "bill", fields, cache, hint, null, false, new HashMap<>(), null);
        String a = ctx.getSimpleEntityAlias("bill");
        String e = ctx.getSimpleEntityAlias("bill.entry");
        String c = ctx.getSimpleEntityAlias("bill.customer");
        // The language table is looked up as bill_L, not by its type name bill_l.
        String l = ctx.getSimpleEntityAlias("bill_L");
        // Selecting customer itself reads the bill's fcustomerid column with no join. The
        // localized name falls back to the bill's own fname when the language row's value is null,
        // empty or one space.
        assertEquals(a + ".fbillno \"billno\", " + e + ".fqty \"entry.qty\", " + c + ".fname \"customer.name\", "
                + a + ".fcustomerid \"customer\", CASE WHEN " + l + ".fname IS NULL THEN " + a + ".fname WHEN "
                + l + ".fname = '' THEN " + a + ".fname WHEN " + l + ".fname = ' ' THEN " + a + ".fname ELSE "
                + l + ".fname END \"name\"", ctx.getSelects("bill", false, fields));
        List<String> joins = new ArrayList<>();
        for (JoinTableInfo join : ctx.getJoinTableList()) {
            joins.add(join.toJoinSql(null, false, ctx).trim());
        }
        // Joins come in entry, customer, language order. The entry and language tables join on
        // their fid column to the bill's fid, not on their keys fentryid and fpkid, and the
        // language join also pins flocaleid to the hint's language.
        assertEquals("[LEFT JOIN t_bill_entry " + e + " ON " + e + ".fid=" + a + ".fid, LEFT JOIN t_customer " + c
                + " ON " + c + ".fid=" + a + ".fcustomerid, LEFT JOIN t_bill_l " + l + " ON " + l + ".fid=" + a
                + ".fid AND " + l + ".flocaleid='" + hint.getLang() + "']", joins.toString());
        // Building the context rewrote this field's path to start at the root; the parser alone
        // gives customer, as in parsesSelectLists.
        assertEquals("bill.customer", fields[2].getFullObjectName());

        PropertyField nope = SelectFields.parseFrom("entry.nope").createPropertyFields("bill").get(0);
        // An unknown property under a known entry fails when it is joined, and the message names
        // the property.
        assertTrue(assertThrows(NoSuchPropertyException.class, () -> ctx.putPerformJoinField(nope))
                .getMessage().contains("nope"));
        hint.setSelectNullIfNotExistsProperty(true);
        // With selectNullIfNotExistsProperty on, the same field yields null instead of throwing.
        assertNull(ctx.putPerformJoinField(nope));
    }
}
