/*
 * Queries bills whose customer reference may live on another database route, and compares the
 * answers with the same query when both tables share the base route. setUp fills the same five
 * bills and three customers into both routes, and orm builds a fresh ORM that places the customer
 * type on the given route and table. The tests cover paging and ordering, or-filters and the
 * switch that forbids them across routes, negated filters, a large not in that goes through a temp
 * table, and customers copied into the bills' database under the bdsync setting. rows turns either
 * DataSet rows or DynamicObjects into "billno|customer name" strings.
 */
package kd.bos.orm.query;

import static kd.bos.orm.query.TestTypes.exec;
import static kd.bos.orm.query.TestTypes.prop;
import static kd.bos.orm.query.TestTypes.simple;
import static kd.bos.orm.query.TestTypes.tmpTables;
import static kd.bos.orm.query.TestTypes.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.ORM;

/** Bills on orm with customers on the route cdbother (orm2), or for comparison on orm. */
class CrossDBTest {

    private static final String BILL = "cdb_bill";
    /**
     * The selected fields; rows reads the same two names back from each result.
     */
    private static final String FIELDS = "billno, customer.name";

    @BeforeAll
    static void setUp() {
        RequestContext.create("cdb", "cdb");
        // Points the route cdbother at a second PostgreSQL database, which the cross-route tests
        // query as the other database.
        System.setProperty("db.cdbother.url", "jdbc:postgresql://localhost:5432/orm2");
        String rows = " VALUES (10,'Alice'),(20,'Bob'),(30,'Carol')";
        // Bill B4 refers to customer 0, which matches none of Alice 10, Bob 20 and Carol 30, so it
        // has no customer name.
        String bills = " VALUES (1,'B1',10),(2,'B2',20),(3,'B3',10),(4,'B4',0),(5,'B5',30)";
        // Each table is cleared before the inserts, so reruns start from the same rows.
        exec(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_cdb_bill (fid bigint, fbillno varchar(9), fcustomerid bigint)",
                "DELETE FROM t_cdb_bill", "INSERT INTO t_cdb_bill" + bills,
                "CREATE TABLE IF NOT EXISTS t_cdb_samedb (fid bigint, fname varchar(9))", "DELETE FROM t_cdb_samedb",
                "INSERT INTO t_cdb_samedb" + rows);
        exec(new DBRoute("cdbother"), "CREATE TABLE IF NOT EXISTS t_cdb_customer (fid bigint, fname varchar(9))",
                "DELETE FROM t_cdb_customer", "INSERT INTO t_cdb_customer" + rows,
                "CREATE TABLE IF NOT EXISTS t_cdb_bill (fid bigint, fbillno varchar(9), fcustomerid bigint)",
                "DELETE FROM t_cdb_bill", "INSERT INTO t_cdb_bill" + bills);
    }

    @Test
    void queriesAcrossDatabasesGiveTheRowsOfOneDatabase() {
        // cross keeps customers on cdbother; same keeps them on base next to the bills, giving the
        // reference answer.
        ORM cross = orm("cdbother", "t_cdb_customer");
        ORM same = orm("base", "t_cdb_samedb");
        QFilter[] named = {new QFilter("customer.name", "in", new String[] {"Alice", "Carol"})};
        String order = "customer.name desc, billno";
        // Alice and Carol own B1, B3 and B5. Sorted by name descending, then bill number, this
        // gives B5 Carol, B1 Alice, B3 Alice, and the limit 2 keeps the first two.
        assertEquals(List.of("B5|Carol", "B1|Alice"), rows(cross.queryDataSet("cdb", BILL, FIELDS, named, order, 2)));
        // Paged and unfiltered forms are checked against the same-route result rather than fixed
        // lists.
        assertEquals(rows(same.queryDataSet("cdb", BILL, FIELDS, named, order, 1, 2)),
                rows(cross.queryDataSet("cdb", BILL, FIELDS, named, order, 1, 2)));
        assertEquals(rows(same.query(BILL, FIELDS, null, order, 3)), rows(cross.query(BILL, FIELDS, null, order, 3)));
        // Customers on another route make the query span two databases; on base it stays in one.
        assertFalse(cross.isQueryInSameDB(BILL, FIELDS, named));
        assertTrue(same.isQueryInSameDB(BILL, FIELDS, named));

        QFilter[] or = {QFilter.of("billno = ? or customer.name = ?", "B2", "Carol")};
        // B2 matches by bill number and B5 by customer name, so the or is resolved across both
        // databases.
        assertEquals(List.of("B2|Bob", "B5|Carol"), rows(cross.queryDataSet("cdb", BILL, FIELDS, or, "billno")));
        // With this switch off, the same or-filter must fail with a message that names the
        // setting; finally clears it so later tests keep the default behaviour.
        System.setProperty("orm.enable.crossdbor", "false");
        try {
            assertTrue(assertThrows(RuntimeException.class, () -> cross.queryDataSet("cdb", BILL, FIELDS, or, null))
                    .getMessage().contains("orm.enable.crossdbor"));
        } finally {
            System.clearProperty("orm.enable.crossdbor");
        }
    }

    @Test
    void notEqualOnAnotherDatabaseBecomesNotInIdsFoundThere() {
        // Both negated forms run on both layouts; Nobody matches no customer, so the not in list
        // behaves like != Alice.
        for (String cp : new String[] {"!=", "not in"}) {
            QFilter[] notAlice = {new QFilter("customer.name", cp, cp.equals("!=") ? "Alice" : List.of("Alice", "Nobody"))};
            for (ORM orm : new ORM[] {orm("cdbother", "t_cdb_customer"), orm("base", "t_cdb_samedb")}) {
                // B1 and B3 belong to Alice and drop out. B4, whose customer id 0 matches no
                // customer, is left out on both layouts, so the cross-route form must agree with
                // the single SQL.
                assertEquals(List.of("B2|Bob", "B5|Carol"), rows(orm.queryDataSet("cdb", BILL, FIELDS, notAlice, "billno")));
            }
        }
        // the property written with the root prefix
        QFilter[] prefixed = {new QFilter(BILL + ".customer.name", "!=", "Alice")};
        // Naming the property through the root entity gives the same result.
        assertEquals(List.of("B2|Bob", "B5|Carol"),
                rows(orm("cdbother", "t_cdb_customer").queryDataSet("cdb", BILL, FIELDS, prefixed, "billno")));
    }

    /** A huge not in on customers of the default database, from bills on another, drops its temp table. */
    @Test
    void hugeNotInOnTheDefaultDatabaseDropsItsTempTable() {
        // Reverses the layout: customers stay on base, and after the next statement bills move to
        // cdbother.
        ORM cross = orm("base", "t_cdb_samedb");
        ((DynamicObjectType) cross.getDataEntityType(BILL)).setDBRouteKey("cdbother");
        // With a temp table size of 3, the four values of the not in below exceed it.
        cross.hint().setToTempTableSize(3);
        // Counts temp tables before the query so the test can check none is left behind.
        long before = tmpTables();
        QFilter[] notIn = {new QFilter("customer.name", "not in", List.of("Alice", "Carol", "X", "Y"))};
        // Only B2 survives: B1, B3 and B5 have excluded customers and B4 has none.
        assertEquals(List.of("B2|Bob"), rows(cross.query(BILL, FIELDS, notIn)));
        assertEquals(before, tmpTables());
    }

    /** Customers copied into the bills' database (bdsync): the query is one SQL there, on the copy. */
    @Test
    void bdsyncCustomersAreJoinedInTheBillsDatabase() {
        // A copy of the customer table on base holding only Carol2 for id 30, distinct from Carol
        // on cdbother, so the name shows which copy was read.
        exec(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_cdb_customer (fid bigint, fname varchar(9))",
                "DELETE FROM t_cdb_customer", "INSERT INTO t_cdb_customer VALUES (30,'Carol2')");
        // finally clears the switch so the other tests still query across routes.
        System.setProperty("bdsync.cdb_customer", "true");
        try {
            ORM cross = orm("cdbother", "t_cdb_customer");
            // With the copy switched on, the query counts as single-database even though customers
            // are configured on cdbother.
            assertTrue(cross.isQueryInSameDB(BILL, FIELDS, null));
            assertEquals(List.of("B5|Carol2"), rows(cross.query(BILL, FIELDS, new QFilter("billno", "=", "B5").toArray())));
        } finally {
            System.clearProperty("bdsync.cdb_customer");
        }
    }

    /** The bill and its customer, on the given route and table. */
    private static ORM orm(String customerRoute, String customerTable) {
        // A fresh pair of types per call, so a route change made in one test never carries over;
        // customer is a basedata type keyed on fid.
        DynamicObjectType customer = type(new BasedataEntityType("cdb_customer"), customerTable, "fid");
        customer.setDBRouteKey(customerRoute);
        customer.registerProperty(simple("name", String.class, "fname"));
        DynamicObjectType bill = type(new DynamicObjectType(BILL), "t_cdb_bill", "fid");
        bill.registerProperty(simple("billno", String.class, "fbillno"));
        // The reference column fcustomerid on the bill joins to the customer's fid.
        bill.registerProperty(prop(new DynamicComplexProperty("customer", customer), "fcustomerid"));
        ORM orm = ORM.create();
        orm.setDataEntityType("cdb_customer", customer);
        orm.setDataEntityType(BILL, bill);
        return orm;
    }

    private static List<String> rows(Iterable<?> items) {
        List<String> rows = new ArrayList<>();
        for (Object o : items) {
            // DataSet rows and DynamicObjects both expose the fields by the selected names,
            // including the dotted customer.name.
            rows.add(o instanceof Row ? ((Row) o).get("billno") + "|" + ((Row) o).get("customer.name")
                    : ((DynamicObject) o).get("billno") + "|" + ((DynamicObject) o).get("customer.name"));
        }
        // A DataSet is closed once read; collections need no closing.
        if (items instanceof DataSet) {
            ((DataSet) items).close();
        }
        return rows;
    }
}
