/*
 * Runs MultiQuery over a bill table with entries, a customer reference and a multi-type item
 * reference, with the customer table on the bill's database or on a second one, and compares rows,
 * counts, aggregates and paging. setUp writes fixed rows on each run, with identical customer rows
 * on both databases, so each route must give the same answers. Most checks use the shared filters
 * and the order billno desc, entry.qty, which leave B003|9, B001|5, B001|7. Optimisation
 * thresholds are set as system properties and cleared in finally.
 */
package kd.bos.orm.query.multi;

import static kd.bos.orm.query.TestTypes.exec;
import static kd.bos.orm.query.TestTypes.prop;
import static kd.bos.orm.query.TestTypes.simple;
import static kd.bos.orm.query.TestTypes.tmpTables;
import static kd.bos.orm.query.TestTypes.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.ORMHint;
import kd.bos.orm.dataentity.AggregateFuncs;
import kd.bos.orm.impl.ORMOptimization;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;

/** Bills with an entry and a customer reference, the customer on the bill's database or on another. */
public class MultiQueryTest {

    /**
     * A second database for the customer table; setUp gives its connection setting.
     */
    private static final DBRoute OTHER = new DBRoute("mqother");

    @BeforeAll
    static void setUp() {
        RequestContext.create("mqtenant", "mqaccount");
        System.setProperty("db.mqother.url", "jdbc:postgresql://localhost:5432/orm2");
        // Bills 1 and 3 refer to customer 10, bill 2 to customer 20, and bill 4 to key 0, which
        // has no customer row. Item keys point the other way: 20 for bills 1 and 3, 10 for bill 2.
        // Bill 1 has quantities 5 and 7, bill 2 has 3, and bill 3 has 9 and 1.
        exec(DBRoute.base, "DROP TABLE IF EXISTS t_mq_bill, t_mq_entry, t_mq_customer",
                "CREATE TABLE t_mq_bill (fid bigint, fbillno varchar(20), fcustomerid bigint, fitemid bigint)",
                "CREATE TABLE t_mq_entry (fentryid bigint, fid bigint, fseq int, fqty int)",
                "INSERT INTO t_mq_bill VALUES (1,'B001',10,20),(2,'B002',20,10),(3,'B003',10,20),(4,'B004',0,0)",
                "INSERT INTO t_mq_entry VALUES (101,1,1,5),(102,1,2,7),(201,2,1,3),(301,3,1,9),(302,3,2,1)");
        // The same customer rows on both routes, so moving the customer type changes no expected
        // result.
        for (DBRoute route : new DBRoute[] {DBRoute.base, OTHER}) {
            exec(route, "DROP TABLE IF EXISTS t_mq_customer", "CREATE TABLE t_mq_customer (fid bigint, fname varchar(20))",
                    "INSERT INTO t_mq_customer VALUES (10,'Alice'),(20,'Bob')");
        }
    }

    @Test
    public void selectsAcrossEntryAndBaseDataOnOneDatabase() {
        check(bill("base"));
    }

    @Test
    public void joinsBaseDataOfAnotherDatabase() {
        Map<String, IDataEntityType> types = bill("mqother");
        // With the customer on another database, the query splits into two, one per database.
        assertEquals(2, create(types, "billno, entry.qty, customer.name", -1, 0, -1).getQueries().length);
        check(types);
    }

    @Test
    public void readsBaseDataOfAnotherDatabaseLazilyByKeysOfTheBillRows() {
        // Cleared in finally, so the threshold reaches only this test.
        System.setProperty("orm.opt.role.down.threshold", "1");
        try {
            ORMHint hint = new ORMHint();
            hint.setOrmOptOnCost(true);
            Map<String, IDataEntityType> types = bill("mqother");
            MultiQuery mq = MultiQuery.create(null, types.get("mq_bill"), "billno, customer.name", false,
                    new QFilter[] {new QFilter("billno", "<>", "B002")}, null, null, null, -1, 0, -1, types, hint,
                    new ORMOptimization(), null);
            Set<String> rows = new TreeSet<>();
            try (DataSet ds = mq.query("mq")) {
                ds.forEach(r -> rows.add(r.get("billno") + "|" + r.get("customer.name")));
            }
            // Bill 4's customer key 0 finds no row, yet the bill stays, with a null name.
            assertEquals(Set.of("B001|Alice", "B003|Alice", "B004|null"), rows);
        } finally {
            System.clearProperty("orm.opt.role.down.threshold");
        }
    }

    /** Bills restricted in batches by the keys of their customers on another database drop each batch's temp table. */
    @Test
    public void costOptimisedBatchesDropTheirTempTables() {
        System.setProperty("orm.opt.role.cost.threshold", "1");
        System.setProperty("orm.opt.on.cost.cachesize", "1");
        try {
            ORMHint hint = new ORMHint();
            hint.setOrmOptOnCost(true);
            hint.setToTempTableSize(1);
            Map<String, IDataEntityType> types = bill("mqother");
            // Taken once, so each pass must leave the temp-table count where it started.
            long before = tmpTables();
            for (boolean readThrough : new boolean[] {true, false}) {
                MultiQuery mq = MultiQuery.create(null, types.get("mq_bill"), "billno, customer.name", false,
                        new QFilter[] {new QFilter("customer.name", ">", "A")}, null, null, null, -1, 0, -1, types, hint,
                        new ORMOptimization(), null);
                try (DataSet ds = mq.query("mq")) {
                    // The second pass reads one row and closes, so the tables must go even when
                    // the DataSet is not read through.
                    if (readThrough) {
                        Set<String> rows = new TreeSet<>();
                        ds.forEach(r -> rows.add(r.get("billno") + "|" + r.get("customer.name")));
                        assertEquals(Set.of("B001|Alice", "B002|Bob", "B003|Alice"), rows);
                    } else {
                        ds.next();
                    }
                }
                assertEquals(before, tmpTables());
            }
        } finally {
            System.clearProperty("orm.opt.role.cost.threshold");
            System.clearProperty("orm.opt.on.cost.cachesize");
        }
    }

    @Test
    public void pagesWithTopStartAndLimit() {
        Map<String, IDataEntityType> types = bill("base");
        MultiQuery page = create(types, "billno, entry.qty, customer.name", -1, 1, 2);
        // Start 1 and limit 2 skip B003|9 and take the next two rows.
        assertEquals(List.of("B001|5|Alice", "B001|7|Alice"), rows(page));
        // Paging by start and limit also marks the query as one with top.
        assertTrue(page.isQueryWithTop());
        // Top 2 keeps the first two rows of the ordered result.
        assertEquals(List.of("B003|9|Alice", "B001|5|Alice"), rows(create(types, "billno, entry.qty, customer.name", 2, 0, -1)));
        // Top 3 with start 2 and limit 1 leaves the third row, B001|7.
        assertEquals(List.of("B001|7|Alice"), rows(create(types, "billno, entry.qty, customer.name", 3, 2, 1)));
    }

    /** A filter on a field of multi-type base data reaches it through the join filter it adds. */
    @Test
    public void filtersOnMultiTypeBaseDataThroughItsJoinFilter() {
        Map<String, IDataEntityType> types = bill("base");
        // No quantity filter here: item key 20 names customer 20, held by bills 1 and 3, so all
        // four of their entry rows come back, B003 first and quantities ascending.
        List<String> expected = List.of("B003|1|Alice", "B003|9|Alice", "B001|5|Alice", "B001|7|Alice");
        assertEquals(expected, rows(byItem(types, new QFilter("item.name", "=", new MultiBaseDataFilterValue("mq_customer", "item", "Bob")))));
        // a primitive array of values
        assertEquals(expected, rows(byItem(types, new QFilter("item.id", "in", new MultiBaseDataFilterValue("mq_customer", "item", new long[] {20})))));
    }

    private static MultiQuery byItem(Map<String, IDataEntityType> types, QFilter filter) {
        // Uses only the given filter, with the same order as create.
        return MultiQuery.create(null, types.get("mq_bill"), "billno, entry.qty, customer.name", false,
                new QFilter[] {filter}, null, null, "billno desc, entry.qty", -1, 0, -1, types, new ORMHint(), new ORMOptimization(), null);
    }

    private static void check(Map<String, IDataEntityType> types) {
        String select = "billno, entry.qty, customer.name";
        assertEquals(List.of("B003|9|Alice", "B001|5|Alice", "B001|7|Alice"), rows(create(types, select, -1, 0, -1)));
        assertEquals(List.of("B001|7|Alice"), rows(create(types, select, -1, 2, 5)));
        // queryForCount counts the three joined rows, one per entry, not the two bills.
        assertEquals(3, create(types, select, -1, 0, -1).queryForCount("mq", false, -1, 0, null));
        AggregateFuncs funcs = new AggregateFuncs(new String[] {"sum(entry.qty)", "count(id)"});
        Object[] agg = create(types, ORMUtil.generateSelectFields(funcs), -1, 0, -1)
                .queryForAggregate("mq", funcs, filters());
        // The sum of entry quantities is 9 + 5 + 7 = 21, compared by value whatever the scale.
        assertEquals(0, new BigDecimal(21).compareTo((BigDecimal) agg[0]));
        // count(id) gives 2, bills 1 and 3, against three rows.
        assertEquals(2, agg[1]);
    }

    private static QFilter[] filters() {
        // qty above 2 drops bill 3's quantity 1, and only customer 10 has the first bound name, so
        // bill 2 drops out; the second name matches nobody.
        return new QFilter[] {new QFilter("entry.qty", ">", 2), QFilter.of("customer.name = ? or customer.name = ?", "Alice", "Nobody")};
    }

    private static MultiQuery create(Map<String, IDataEntityType> types, String select, int top, int start, int limit) {
        // Shared filters and order; top -1 with limit -1 returns every row in these tests.
        return MultiQuery.create(null, types.get("mq_bill"), select, false, filters(), null, null, "billno desc, entry.qty",
                top, start, limit, types, new ORMHint(), new ORMOptimization(), null);
    }

    private static List<String> rows(MultiQuery query) {
        List<String> rows = new ArrayList<>();
        // The DataSet is closed on leaving the block.
        try (DataSet ds = query.query("mq")) {
            ds.forEach(r -> rows.add(r.get("billno") + "|" + r.get("entry.qty") + "|" + r.get("customer.name")));
        }
        return rows;
    }

    /** bill (t_mq_bill) with entry (t_mq_entry) and customer (t_mq_customer on the given route). */
    private static Map<String, IDataEntityType> bill(String customerRoute) {
        // Every type gets an id key through TestTypes.type; the customer's route key then moves it
        // to the named database.
        DynamicObjectType customer = type(new BasedataEntityType("mq_customer"), "t_mq_customer", "fid");
        customer.setDBRouteKey(customerRoute);
        customer.registerProperty(simple("name", String.class, "fname"));
        EntryType entry = (EntryType) type(new EntryType("entry"), "t_mq_entry", "fentryid");
        entry.registerProperty(simple("qty", Integer.class, "fqty"));
        DynamicObjectType bill = type(new DynamicObjectType("mq_bill"), "t_mq_bill", "fid");
        bill.registerProperty(simple("billno", String.class, "fbillno"));
        bill.registerProperty(new EntryProp("entry", entry));
        bill.registerProperty(prop(new DynamicComplexProperty("customer", customer), "fcustomerid"));
        // item is a multi-type base data reference stored in fitemid.
        bill.registerProperty(prop(new ItemClassProp("item", "itemtype"), "fitemid"));
        Map<String, IDataEntityType> types = new HashMap<>();
        // Only bill and customer go in the map; the entry type is reached through the bill's entry
        // property.
        types.put("mq_bill", bill);
        types.put("mq_customer", customer);
        return types;
    }
}
