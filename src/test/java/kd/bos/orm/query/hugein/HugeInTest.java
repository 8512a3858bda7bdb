/*
 * Runs the same IN and NOT IN queries over bill ids and entry quantities twice. The first run's
 * temp-table threshold is too high to reach; the second run's threshold is below the list sizes,
 * and both runs must give equal results. rows counts in tablesSeen how many open DataSets had a
 * temp table in place, and tmpTables against before shows every table gone afterwards, including
 * one made inside a transaction. A second test sets the threshold and maximum by system properties
 * and checks which filter is picked and when a query is refused.
 */
package kd.bos.orm.query.hugein;

import static kd.bos.orm.query.TestTypes.tmpTables;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.orm.example.OrmExample;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.ShardingHintContext;

/** Huge IN lists through ORM.create(): temp tables give the plain IN's rows and are dropped. */
class HugeInTest {

    private static final String BILL = OrmExample.BILL;
    private final ORM orm = ORM.create();
    /**
     * A tag unique to this instance starts every billno made here, so mineAnd sees only this
     * test's bills.
     */
    private final String tag = "H" + System.nanoTime();
    private final List<Object> ids = new ArrayList<>();
    private final List<Object> qtys = new ArrayList<>(List.of(new BigDecimal("1.5"), new BigDecimal("3.250"), 3, 3L));
    /**
     * Raised by rows, at most once per DataSet.
     */
    private int tablesSeen;
    /** tmp_ tables of others, so that only this test's count. */
    private final long before = tmpTables();

    @BeforeAll
    static void setUp() {
        RequestContext.create("test", "test");
        OrmExample.createTables();
    }

    HugeInTest() {
        OrmExample.register(orm);
    }

    private QFilter[] mineAnd(String property, String cp, List<Object> values) {
        // The billno prefix limits the condition to rows this test inserted.
        return new QFilter[] {new QFilter("billno", "like", tag + "%"), new QFilter(property, cp, values)};
    }

    /** Sorted "billno=qty" rows; notes whether a temp table exists while the DataSet is open. */
    private List<String> rows(DataSet ds) {
        List<String> rows = new ArrayList<>();
        // The DataSet is closed on leaving the block, and the temp-table check runs while it is
        // still open.
        try (ds) {
            tablesSeen += tmpTables() > before ? 1 : 0;
            // Quantities go through BigDecimal without trailing zeros, so 3.250 and 3.25 print
            // alike and 2 prints as 2.
            ds.forEach(r -> rows.add(r.get(0) + "=" + new BigDecimal(r.get(1).toString()).stripTrailingZeros()));
        }
        rows.sort(null);
        return rows;
    }

    private List<Object> results(int threshold) {
        // With 50, the 60 ids and 61 quantities go through temp tables; with 100000 they stay
        // plain IN lists, as tablesSeen shows.
        orm.hint().setToTempTableSize(threshold);
        List<Object> ret = new ArrayList<>();
        // Only the three inserted ids exist; the 57 negative ids match nothing.
        DynamicObjectCollection byId = orm.query(BILL, "id", new QFilter("id", "in", ids).toArray(), "id");
        byId.forEach(o -> ret.add(((Number) o.get("id")).longValue()));
        // Leaving out the first id excludes the second and third inserted bills, so the count is
        // 1.
        ret.add((long) orm.count("huge", BILL, mineAnd("id", "not in", ids.subList(1, ids.size()))));
        // qtys holds 1.5 and, as 3.250, 3.25 but not 2, so in finds the first and third bills and
        // not in finds the second.
        ret.add(rows(orm.queryDataSet("huge", BILL, "billno, entry.qty", mineAnd("entry.qty", "in", qtys))));
        ret.add(rows(orm.queryDataSet("huge", BILL, "billno, entry.qty", mineAnd("entry.qty", "not in", qtys))));
        // the sharding hint set for the key filter is released after the query
        System.setProperty("xdb.enable", "true");
        // Sharding settings for t_ex_bill, cleared in finally so later queries run without them.
        System.setProperty("xdb.sharding.t_ex_bill", "fid,4");
        try {
            Object[] n = orm.aggregate("huge", BILL, new String[] {"count(id)"}, new QFilter("id", "in", ids).toArray());
            ret.add(((Number) n[0]).longValue());
            assertNull(ShardingHintContext.get());
        } finally {
            System.clearProperty("xdb.enable");
            System.clearProperty("xdb.sharding.t_ex_bill");
        }
        return ret;
    }

    @Test
    void hugeInAndNotInGiveThePlainInRowsThroughDroppedTempTables() {
        String[] q = {"1.5", "2", "3.25"};
        for (int i = 0; i < q.length; i++) {
            DynamicObject bill = orm.newDynamicObject(BILL);
            bill.set("billno", tag + i);
            ((DynamicObjectCollection) bill.get("entry")).addNew().set("qty", new BigDecimal(q[i]));
            ids.add(orm.insert(bill));
        }
        // 57 more values each, so ids holds 60 and qtys 61, past the threshold of 50 used below.
        for (long i = 100; i < 157; i++) {
            ids.add(-i);
            qtys.add(BigDecimal.valueOf(i));
        }
        List<Object> plain = results(100000);
        assertEquals(List.of(ids.get(0), ids.get(1), ids.get(2), 1L, List.of(tag + "0=1.5", tag + "2=3.25"),
                List.of(tag + "1=2"), 3L), plain);
        // With threshold 100000, neither DataSet query had a temp table.
        assertEquals(0, tablesSeen);
        assertEquals(plain, results(50));
        // With threshold 50, both DataSet queries did; the count and by-id queries are not counted
        // here.
        assertEquals(2, tablesSeen);
        assertEquals(before, tmpTables());
        try (TXHandle tx = TX.required("huge")) {
            assertEquals(3, orm.count("huge", BILL, new QFilter("id", "in", ids).toArray()));
            // inside a transaction the table is dropped when it ends
            assertTrue(tmpTables() > before);
        }
        assertEquals(before, tmpTables());
    }

    @Test
    void thresholdCountsDistinctNonNullValuesAndMaximumRefuses() {
        System.setProperty("orm.hugein.threshold", "5");
        System.setProperty("orm.hugein.maxsize", "6");
        try {
            // Five values with 4 repeated, so four distinct.
            QFilter small = new QFilter("id", "in", Arrays.asList(1L, 2L, 3L, 4L, 4L));
            QFilter big = new QFilter("id", "not in", Arrays.asList(1L, 2L, 3L, 4L, null));
            assertEquals(List.of(big), HugeInUtil.findOptInFilter(small.and(big), DBRoute.base));
            // below the threshold without its null: stays a plain IN, the null dropped
            assertNull(HugeInUtil.optWithTemplateTableAsSubQuery(big, DBRoute.base, null));
            // The call replaced big's five-entry value with one of four.
            assertEquals(4, ((Collection<?>) big.getValue()).size());
            Exception e = assertThrows(RuntimeException.class, () -> orm.query(BILL, "id",
                    new QFilter("id", "in", Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L)).toArray()));
            // Seven values exceed the maximum of 6, so the query is refused with this message.
            assertEquals("The IN condition has 7 values, more than the maximum 6.", e.getMessage());
        } finally {
            System.clearProperty("orm.hugein.threshold");
            System.clearProperty("orm.hugein.maxsize");
        }
    }
}
