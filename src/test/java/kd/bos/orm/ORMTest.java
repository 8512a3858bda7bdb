/*
 * Runs the ORM facade from ORM.create() against the example entities that OrmExample registers: a
 * bill with an entry collection, a customer reference and zh_CN names, stored in t_ex_bill,
 * t_ex_bill_entry and t_ex_bill_l. JUnit makes a new instance for each case, so each gets a fresh
 * ORM, a nanoTime tag and its own customer. The tables are shared and never emptied, so filters go
 * through mine(), which matches only bill numbers carrying this case's tag. newBill builds an
 * object in memory and bill inserts it and returns its id. Results are checked through the ORM or
 * by counting rows directly with DB.
 */
package kd.bos.orm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.example.OrmExample;
import kd.bos.orm.query.QFilter;

/** The ORM jobs through ORM.create(), on the example's entities (bill with entry, customer, names). */
class ORMTest {

    private static final String BILL = OrmExample.BILL;
    /**
     * Passed as the first argument of queryDataSet, count and aggregate. A random name there makes
     * queryDataSet throw IllegalArgumentException, as the last case shows.
     */
    private static final String ALGO = "ormtest";

    private final ORM orm = ORM.create();
    /** The bill number prefix of this test's rows. */
    private final String tag = "T" + System.nanoTime();
    /**
     * Created and inserted by the first newBill call, so every bill in one case references the
     * same customer, named "Acme".
     */
    private DynamicObject customer;

    @BeforeAll
    static void setUp() {
        RequestContext.create("test", "test");
        OrmExample.createTables();
    }

    ORMTest() {
        // Registration happens in the constructor, so each per-case ORM instance knows the example
        // entities.
        OrmExample.register(orm);
    }

    /** A new bill tag+no with an amount, one entry row per quantity and a zh_CN name. */
    private DynamicObject newBill(String no, String amount, String... qtys) {
        // Inserting the customer before any bill is saved means the bill's reference points to a
        // stored row.
        if (customer == null) {
            customer = orm.newDynamicObject(OrmExample.CUSTOMER);
            customer.set("name", "Acme");
            orm.insert(customer);
        }
        DynamicObject bill = orm.newDynamicObject(BILL);
        bill.set("billno", tag + no);
        bill.set("amount", new BigDecimal(amount));
        bill.set("name", "name" + no);
        bill.set("customer", customer);
        // One entry row per qty string. Passing no qtys gives a bill with no entries.
        for (String qty : qtys) {
            ((DynamicObjectCollection) bill.get("entry")).addNew().set("qty", new BigDecimal(qty));
        }
        // The zh_CN row's name "名" + no is what queryOne later returns for field name, rather than
        // the "name" + no set on the bill.
        DynamicObject lang = ((DynamicObjectCollection) bill.get("multilanguagetext")).addNew();
        lang.set("localeid", "zh_CN");
        lang.set("name", "名" + no);
        return bill;
    }

    private Object bill(String no, String amount, String... qtys) {
        return orm.insert(newBill(no, amount, qtys));
    }

    private QFilter[] mine() {
        // A like filter on the tag prefix, wrapped by toArray into the QFilter[] that the ORM
        // calls take.
        return new QFilter("billno", "like", tag + "%").toArray();
    }

    /**
     * Counts rows by fid in any of the three tables, since entry and locale rows also carry the
     * bill's fid. Returns 0 if no row comes back.
     */
    private static long rows(String table, Object billId) {
        return DB.query(DBRoute.base, "SELECT count(*) FROM " + table + " WHERE fid = ?", new Object[] {billId},
                rs -> rs.next() ? rs.getLong(1) : 0);
    }

    private static List<Object> column(DataSet ds, int i) {
        List<Object> values = new ArrayList<>();
        // Reads column i from every row and then closes the dataset.
        try (ds) {
            for (Row row : ds) {
                values.add(row.get(i));
            }
        }
        return values;
    }

    private static List<Object> pks(List<DynamicObject> objs) {
        List<Object> ids = new ArrayList<>();
        objs.forEach(o -> ids.add(o.getPkValue()));
        return ids;
    }

    private static void assertNumber(String expected, Object actual) {
        // Compares as BigDecimal, so "11" equals 11, 11.00 or a Long 11. The message shows the
        // actual value.
        assertEquals(0, new BigDecimal(expected).compareTo(new BigDecimal(actual.toString())), "" + actual);
    }

    @Test
    void insertWritesMainEntryAndLocaleRowsAndReturnsIds() {
        // The first bill has two entries and the second has none. insert returns one id per
        // object, in order and distinct. The first id owns one main row, two entry rows and one
        // locale row.
        List<Object> ids = orm.insert(new DynamicObject[] {newBill("1", "10", "1", "2"), newBill("2", "20")});
        assertEquals(2, ids.size());
        assertNotEquals(ids.get(0), ids.get(1));
        assertEquals(1, rows("t_ex_bill", ids.get(0)));
        assertEquals(2, rows("t_ex_bill_entry", ids.get(0)));
        assertEquals(1, rows("t_ex_bill_l", ids.get(0)));
    }

    @Test
    void updateWritesChangedColumnsOnly() {
        Object id = bill("1", "10", "1");
        DynamicObject loaded = orm.getById(BILL, id);
        // billno is changed in the database behind the loaded object. update writes only the
        // changed amount, so the outside billno survives, and it returns true.
        DB.execute(DBRoute.base, "UPDATE t_ex_bill SET fbillno = ? WHERE fid = ?", new Object[] {tag + "X", id});
        loaded.set("amount", new BigDecimal("11"));
        assertTrue(orm.update(loaded));
        DynamicObject again = orm.getById(BILL, id);
        assertEquals(tag + "X", again.get("billno"));
        assertNumber("11", again.get("amount"));
    }

    @Test
    void saveInsertsNewUpdatesLoadedAndDeletesRemovedEntryRows() {
        // The loaded bill starts with two entries. One is removed and the other's qty is set to 5,
        // then it is saved together with a new bill. The loaded bill keeps its id, the removed
        // entry row is deleted, and the new bill gets one entry row.
        Object id = bill("1", "10", "1", "2");
        DynamicObject loaded = orm.getById(BILL, id);
        DynamicObjectCollection entry = (DynamicObjectCollection) loaded.get("entry");
        entry.remove(0);
        entry.get(0).set("qty", new BigDecimal("5"));
        List<Object> ids = orm.save(new DynamicObject[] {loaded, newBill("2", "20", "4")});
        assertEquals(id, ids.get(0));
        assertEquals(1, rows("t_ex_bill_entry", id));
        assertEquals(1, rows("t_ex_bill_entry", ids.get(1)));
        assertNumber("5", orm.queryOne(BILL, "entry.qty", new QFilter("id", "=", id).toArray()).get(0));
        // objects of several types are saved in one transaction: a failing customer takes the bill back
        DynamicObject bad = orm.newDynamicObject(OrmExample.CUSTOMER);
        // exists on bill number tag+3 proves that the bill saved just before this failing customer
        // was taken back too.
        bad.set("number", "X".repeat(60));
        assertThrows(RuntimeException.class, () -> orm.save(List.of(newBill("3", "30", "1"), bad)));
        assertFalse(orm.exists(BILL, new QFilter("billno", "=", tag + "3").toArray()));
    }

    @Test
    void saveRolledBackByTheCallerStaysNew() {
        DynamicObject bill = newBill("1", "10", "1", "2");
        // The save happens inside a caller transaction that is then rolled back. The later save
        // still inserts the full bill (one main, two entry and one locale row), so the rolled-back
        // save did not leave the object marked as stored.
        try (TXHandle tx = TX.requiresNew("ormtest")) {
            orm.save(bill);
            tx.markRollback();
        }
        Object id = orm.save(bill);
        assertEquals(List.of(1L, 2L, 1L), List.of(rows("t_ex_bill", id), rows("t_ex_bill_entry", id),
                rows("t_ex_bill_l", id)));
    }

    /** The memory guard on pending saves counts the heap in use, not the heap still to grow, as used. */
    @Test
    void manySavesInOneTransactionCommit() {
        // Twelve saves run in one transaction with the overload percent set to 50. The finally
        // block clears the property even if a save fails. The count of 12 after commit shows no
        // save was refused.
        System.setProperty("orm.datamanager.overload.percent", "50");
        try (TXHandle tx = TX.requiresNew("ormtest")) {
            for (int i = 0; i < 12; i++) {
                orm.save(newBill("" + i, "10", "1"));
            }
        } finally {
            System.clearProperty("orm.datamanager.overload.percent");
        }
        assertEquals(12, orm.count(ALGO, BILL, mine()));
    }

    @Test
    void clearDirtyMakesTheRowsHeldNowTheStoredState() {
        Object id = bill("1", "10", "1", "2");
        DynamicObject loaded = orm.getById(BILL, id);
        ((DynamicObjectCollection) loaded.get("entry")).remove(0);
        // After clearDirty the entry removal counts as the stored state. update then deletes
        // nothing, and both entry rows remain.
        orm.clearDirty(loaded);
        orm.update(loaded);
        assertEquals(2, rows("t_ex_bill_entry", id));
    }

    @Test
    void deleteByObjectIdsAndFilterTakesEntryRowsAndExistsSeesIt() {
        // Four bills, each with one entry. a is deleted as a loaded object, b by id (the count
        // returned is 1) and c by filter (count 1). Their entry and locale rows go with them, and
        // d is left untouched.
        Object a = bill("1", "10", "1");
        Object b = bill("2", "20", "1");
        Object c = bill("3", "30", "1");
        Object d = bill("4", "40", "1");
        QFilter[] third = new QFilter("billno", "=", tag + "3").toArray();
        assertTrue(orm.exists(BILL, a) && orm.exists(BILL, third));
        assertTrue(orm.delete(orm.getById(BILL, a)));
        assertEquals(1, orm.delete(BILL, new Object[] {b}));
        assertEquals(1, orm.delete(BILL, third));
        for (Object id : new Object[] {a, b, c}) {
            assertFalse(orm.exists(BILL, id));
            assertEquals(0, rows("t_ex_bill_entry", id) + rows("t_ex_bill_l", id));
        }
        assertFalse(orm.exists(BILL, third));
        assertTrue(orm.exists(BILL, d));
    }

    @Test
    void getByIdsAndByFilterLoadWholeObjectsInOrder() {
        // getByIds returns objects in the order the ids were asked for (b, then a), each loaded
        // whole: a's two entries, its customer reference and its locale row.
        Object a = bill("1", "10", "1", "2");
        Object b = bill("2", "20", "3");
        DynamicObjectCollection byIds = orm.getByIds(BILL, List.of(b, a));
        assertEquals(List.of(b, a), pks(byIds));
        DynamicObject first = byIds.get(1);
        assertEquals(2, ((DynamicObjectCollection) first.get("entry")).size());
        assertEquals(customer.getPkValue(), ((DynamicObject) first.get("customer")).getPkValue());
        assertEquals(1, ((DynamicObjectCollection) first.get("multilanguagetext")).size());
        // With "amount desc" and top 1, b (20) comes first. Ordered by billno the result is a, b.
        // The entry filter joins two rows for a, yet top 2 still returns two bills.
        assertEquals(List.of(b), pks(orm.getByFilter(BILL, mine(), "amount desc", 1)));
        assertEquals(List.of(a, b), pks(orm.getByFilter(BILL, mine(), "billno")));
        // top counts bills, not the entry rows that the filter joins
        QFilter[] byEntry = {mine()[0], new QFilter("entry.qty", ">", 0)};
        assertEquals(List.of(a, b), pks(orm.getByFilter(BILL, byEntry, "amount", 2)));
        // A missing id gives null rather than an exception.
        assertNull(orm.getById(BILL, -1L));
    }

    @Test
    void queryAndQueryOneSelectFilterOrderAndTop() {
        bill("1", "10", "1", "2");
        bill("2", "20", "3");
        // Rows here are per entry row, and top counts those rows: qty 3 of bill 2 comes first,
        // then qty 2 of bill 1. The alias cname becomes the key for customer.name.
        DynamicObjectCollection rows = orm.query(BILL, "billno, customer.name cname, entry.qty", mine(),
                "entry.qty desc", 2);
        assertEquals(2, rows.size());
        assertEquals(tag + "2", rows.get(0).get("billno"));
        assertEquals("Acme", rows.get(0).get("cname"));
        assertNumber("2", rows.get(1).get("entry.qty"));
        // ordered by a field of the entry that is not selected
        assertEquals(tag + "2", orm.query(BILL, "billno", mine(), "entry.qty desc", 1).get(0).get("billno"));
        // Picking bill 1 by exact billno returns its zh_CN name.
        DynamicObject one = orm.queryOne(BILL, "billno, name", new QFilter("billno", "=", tag + "1").toArray());
        assertEquals("名1", one.get("name"));
    }

    @Test
    void queryDataSetPagesAndDistinctsAndCountCounts() {
        // Three bills with two entries each. Ordered by billno, start 1 and limit 1 give the
        // second bill, and limit -1 gives every row from start 1 on.
        bill("1", "10", "1", "2");
        bill("2", "20", "3", "4");
        bill("3", "30", "5", "6");
        assertEquals(List.of(tag + "2"), column(orm.queryDataSet(ALGO, BILL, "billno", mine(), "billno", 1, 1), 0));
        assertEquals(List.of(tag + "2", tag + "3"),
                column(orm.queryDataSet(ALGO, BILL, "billno", mine(), "billno", 1, -1), 0));
        QFilter[] withEntry = {mine()[0], new QFilter("entry.qty", ">", 0)};
        // Filtering on entry.qty without selecting it gives 6 rows, one per entry. The overload
        // taking a lambda that always returns true gives 3, one per bill.
        assertEquals(6, column(orm.queryDataSet(ALGO, BILL, "billno", withEntry, null), 0).size());
        assertEquals(3, column(orm.queryDataSet(ALGO, BILL, "billno", withEntry, null, 0, -1, (t, m, c) -> true), 0)
                .size());
        // Counting with only mine() gives 3 bills. Selecting entry.qty with amount < 15 counts
        // bill 1's two entry rows.
        assertEquals(3, orm.count(ALGO, BILL, mine()));
        assertEquals(2, orm.count(ALGO, BILL, "entry.qty", new QFilter[] {mine()[0], new QFilter("amount", "<", 15)}));
        // too many parameters for one count SQL: the rows are counted, still up to top
        List<String> nos = new ArrayList<>();
        // tag+0 to tag+1000 is 1001 values and matches bills 1 to 3. With split_in the bills are
        // still capped at top, giving 2 of 3, and the entry rows give 4 of 6.
        for (int i = 0; i < 1001; i++) {
            nos.add(tag + i);
        }
        System.setProperty("orm.hugein.opt.type", "split_in");
        try {
            assertEquals(2, orm.count(ALGO, BILL, "billno, amount", new QFilter("billno", "in", nos).toArray(), null, 2));
            assertEquals(4, orm.count(ALGO, BILL, "billno, entry.qty", new QFilter("billno", "in", nos).toArray(), null, 4));
        } finally {
            System.clearProperty("orm.hugein.opt.type");
        }
    }

    @Test
    void aggregateAloneAndGrouped() {
        // Bill 1 has amount 10 and qty 1 and 2; bill 2 has amount 20 and qty 3. The sum of qty is
        // 6, count(id) counts 2 bills rather than 3 entry rows, max(amount) is 20, and sum(amount)
        // is 30 rather than the 40 it would be if bill 1 were counted once per entry.
        bill("1", "10", "1", "2");
        bill("2", "20", "3");
        Object[] v = orm.aggregate(ALGO, BILL, new String[] {"sum(entry.qty)", "count(id)", "max(amount)",
                "sum(amount)"}, mine());
        assertNumber("6", v[0]);
        assertNumber("2", v[1]);
        assertNumber("20", v[2]);
        assertNumber("30", v[3]);
        // sums and counts over the distinct rows of each level; max through SQL GROUP BY
        assertEquals(List.of(tag + "1=3/2", tag + "2=3/1"), groups(orm.aggregate(ALGO, BILL,
                new String[] {"sum(entry.qty)", "count(entry.id)"}, mine(), new String[] {"billno"})));
        // Grouped by billno, bill 1 gives sum 3 over 2 entries and bill 2 gives 3 over 1. For the
        // maxima, bill 1 gives qty 2 with amount 10 and bill 2 gives 3 with 20.
        assertEquals(List.of(tag + "1=2/10", tag + "2=3/20"), groups(orm.aggregate(ALGO, BILL,
                new String[] {"max(entry.qty)", "max(amount)"}, mine(), new String[] {"billno"})));
        // beside max/min/avg over the entry rows, the header sum and count take each bill once
        try (DataSet ds = orm.aggregate(ALGO, BILL, new String[] {"sum(amount)", "count(id)", "max(entry.qty)",
                "min(entry.qty)", "avg(entry.qty)"}, mine(), new String[] {"customer.name"})) {
            // A single Acme group: sum(amount) 30, count(id) 2, max 3, min 1 and avg (1+2+3)/3 =
            // 2. The group value comes after the five aggregates, at index 5.
            Row row = ds.next();
            String[] expected = {"30", "2", "3", "1", "2"};
            for (int i = 0; i < expected.length; i++) {
                assertNumber(expected[i], row.get(i));
            }
            assertEquals("Acme", row.get(5));
            assertFalse(ds.hasNext());
        }
    }

    /** An entry filter written with the root prefix counts each bill once, as without it. */
    @Test
    void aggregateOverRootPrefixedEntryFilterCountsEachBillOnce() {
        bill("1", "10", "1", "2");
        bill("2", "20", "3");
        // The same entry filter is written with and without the root prefix, and both forms must
        // give count 2 and sum 30.
        for (String qty : new String[] {"entry.qty", BILL + ".entry.qty"}) {
            QFilter[] byEntry = {mine()[0], new QFilter(qty, ">", 0)};
            Object[] v = orm.aggregate(ALGO, BILL, new String[] {"count(id)", "sum(amount)"}, byEntry);
            assertNumber("2", v[0]);
            assertNumber("30", v[1]);
        }
    }

    /** Rows "group=value0/value1", sorted. */
    private static List<String> groups(DataSet ds) {
        // The group value is column 2, after the two aggregates, and both values are cut to int.
        // Sorting by natural order makes the result independent of the order the dataset returns.
        List<String> groups = new ArrayList<>();
        try (ds) {
            ds.forEach(r -> groups.add(r.get(2) + "=" + new BigDecimal(r.get(0).toString()).intValue() + "/"
                    + new BigDecimal(r.get(1).toString()).intValue()));
        }
        groups.sort(null);
        return groups;
    }

    @Test
    void oqlQueries() {
        bill("1", "10", "1");
        bill("2", "20", "2", "3");
        // The ? parameters bind in order: the like pattern, then amount > 5. Both bills match, and
        // amount desc puts bill 2 first.
        Object[] params = {tag + "%", 5};
        DynamicObjectCollection rows = orm.query(
                "select billno, amount from ex_bill where billno like ? and amount > ? order by amount desc", params);
        assertEquals(tag + "2", rows.get(0).get("billno"));
        assertEquals(2, rows.size());
        assertEquals(tag + "1",
                orm.queryOne("select billno from ex_bill where billno = ?", new Object[] {tag + "1"}).get("billno"));
        // having count(entry.id) > 1 keeps only bill 2, which has two entries.
        assertEquals(tag + "2", orm.queryOne("select billno from ex_bill where billno like ? group by billno"
                + " having count(entry.id) > ?", new Object[] {tag + "%", 1}).get("billno"));
        // The same two parameters serve a select top 1 ordered by billno, which gives bill 1.
        assertEquals(List.of(tag + "1"), column(orm.queryDataSet(ALGO,
                "select top 1 billno from ex_bill where billno like ? order by billno", params), 0));
        // The generated SQL names the physical table t_ex_bill.
        assertTrue(orm.getQuerySql("select billno from ex_bill where billno like ?", params).toString()
                .contains("t_ex_bill"));
    }

    @Test
    void sqlInspection() {
        String fields = "billno, entry.qty, customer.name";
        // Fields reaching the entry and the customer bring t_ex_bill_entry into the SQL. This
        // query is in one database and joins at most 2 tables. createRowMeta types billno as
        // StringType and amount as BigDecimalType.
        assertTrue(orm.getQuerySql(BILL, fields, mine(), "billno", 0, 10).toString().contains("t_ex_bill_entry"));
        assertTrue(orm.isQueryInSameDB(BILL, fields, mine()));
        assertEquals(2, orm.getMaxQueryJoinTableCount(BILL, fields, mine(), null));
        RowMeta meta = orm.createRowMeta(BILL, "billno, amount");
        assertEquals(DataType.StringType, meta.getField(0).getDataType());
        assertEquals(DataType.BigDecimalType, meta.getField(1).getDataType());
    }

    @Test
    void idsNewObjectsDirtyStateAndPlainCollections() {
        // Ids from genLongIds are larger than the earlier genLongId and rise in order. The string
        // ids differ.
        long id = orm.genLongId(BILL);
        long[] ids = orm.genLongIds(BILL, 2);
        assertTrue(ids[0] > id && ids[1] > ids[0]);
        assertNotEquals(orm.genStringId(BILL), orm.genStringIds(BILL, 1)[0]);
        DynamicObject bill = orm.newDynamicObject(BILL);
        // setPrimaryKey assigns an id and returns it. Passing 7L to newDynamicObject sets that pk.
        Object pk = orm.setPrimaryKey(bill);
        assertNotNull(pk);
        assertEquals(pk, bill.getPkValue());
        assertEquals(7L, orm.newDynamicObject(BILL, 7L).getPkValue());
        // A set marks the object dirty. clearDirty clears the flag and marks the object as coming
        // from the database.
        bill.set("amount", BigDecimal.ONE);
        assertTrue(bill.getDataEntityState().isDirty());
        orm.clearDirty(bill);
        assertFalse(bill.getDataEntityState().isDirty());
        assertTrue(bill.getDataEntityState().getFromDatabase());

        bill("1", "10");
        bill("2", "20");
        // Skipping 1 row and taking 1 from the billno-ordered dataset leaves bill 2 only.
        DynamicObjectCollection plain = orm.toPlainDynamicObjectCollection(
                orm.queryDataSet(ALGO, BILL, "billno, amount", mine(), "billno"), 1, 1);
        assertEquals(1, plain.size());
        assertEquals(tag + "2", plain.get(0).get("billno"));
        assertThrows(IllegalArgumentException.class,
                () -> orm.queryDataSet(UUID.randomUUID().toString(), BILL, "billno", mine()));
    }
}
