/*
 * Runs DB, DBExt, TX and temp-table calls against a live database on DBRoute.base. setUp creates
 * table t_dbtest once for the class, with fid 1 to 10 and names n1 to n10, and tearDown drops it.
 * The cases cover a paged query with a per-field transform, rollback and commit listeners, id
 * generation, and temp tables. count wraps its query in DB.queryAlone, which the transaction case
 * relies on to see only committed rows.
 */
package kd.bos.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.xdb.temptable.facade.TemptableFacade;
import kd.bos.xdb.temptable.facade.TemptableFacades;
import kd.bos.xdb.temptable.facade.TemptableType;

class DBTest {

    private static final DBRoute route = DBRoute.base;

    @BeforeAll
    static void setUp() {
        // Dropping first lets the CREATE succeed even when an earlier run left the table behind.
        DB.execute(route, "DROP TABLE IF EXISTS t_dbtest", null);
        DB.execute(route, "CREATE TABLE t_dbtest (fid bigint, fname varchar(20))", null);
        for (long i = 1; i <= 10; i++) {
            DB.execute(route, "INSERT INTO t_dbtest VALUES (?, ?)", new Object[] {i, "n" + i});
        }
    }

    @AfterAll
    static void tearDown() {
        DB.execute(route, "DROP TABLE t_dbtest", null);
    }

    @Test
    void topOffsetQueryReturnsPageReadAsQueryMetaSays() {
        // The meta declares id as UnknownType and gives name a transform to upper case. The
        // assertion below shows the reader replaced UnknownType with LongType taken from the
        // column.
        QueryMeta meta = new QueryMeta();
        Field name = new Field("name", DataType.StringType);
        meta.setRowMeta(new RowMeta(new Field[] {new Field("id", DataType.UnknownType), name}));
        meta.setTransFunction(name, v -> ((String) v).toUpperCase());
        List<Object> page = new ArrayList<>();
        // "TOP 3,4" takes 3 rows after skipping 4, the same as LIMIT 3 OFFSET 4. Ordered by fid,
        // that gives ids 5, 6 and 7, and the transform turns n5 into N5, so each row reads "5N5"
        // and so on.
        try (DataSet ds = DBExt.queryDataSet("test", route,
                "/*ORM*/ SELECT TOP 3,4 fid, fname FROM t_dbtest ORDER BY fid", null, meta)) {
            assertEquals(DataType.LongType, ds.getRowMeta().getField("id").getDataType());
            ds.forEach(r -> page.add(r.get("id") + "" + r.get("name")));
        }
        assertEquals(List.of("5N5", "6N6", "7N7"), page);
    }

    @Test
    void failedTransactionRollsBackAndCommittedOneRunsListener() {
        List<String> events = new ArrayList<>();
        CommitListener listener = new CommitListener() {
            public void onCommitted() {
                events.add("committed");
            }

            public void onEnded(boolean rollbacked) {
                events.add("ended " + rollbacked);
            }
        };
        // The insert runs inside the new transaction, but count reads through queryAlone and sees
        // 0 rows. markRollback makes closing the handle roll back, so the listener gets only
        // onEnded(true) and never onCommitted.
        try (TXHandle tx = TX.requiresNew("fail")) {
            DB.execute(route, "INSERT INTO t_dbtest VALUES (100, 'x')", null);
            TX.addCommitListener(listener);
            assertEquals(0L, count("fid = 100"), "queryAlone runs outside the transaction");
            tx.markRollback();
        }
        assertEquals(0L, count("fid = 100"));
        assertEquals(List.of("ended true"), events);
        events.clear();
        // Closing the handle without markRollback commits. The listener then hears onCommitted
        // followed by onEnded(false).
        try (TXHandle tx = TX.requiresNew("ok")) {
            DB.execute(route, "INSERT INTO t_dbtest VALUES (101, 'y')", null);
            TX.addCommitListener(listener);
        }
        assertEquals(1L, count("fid = 101"));
        assertEquals(List.of("committed", "ended false"), events);
        // Removing row 101 restores the ten base rows for the other cases.
        DB.execute(route, "DELETE FROM t_dbtest WHERE fid = 101", null);
    }

    @Test
    void idsDiffer() {
        // Two successive long ids, and the two string ids from one batch, must each differ.
        assertNotEquals(DB.genLongId("t_dbtest"), DB.genLongId("t_dbtest"));
        String[] ids = DB.genStringIds("t_dbtest", 2);
        assertNotEquals(ids[0], ids[1]);
    }

    @Test
    void tempTableIsFilledAndDroppedOnClose() {
        TemptableFacade table = TemptableFacades.create(TemptableType.PK_LONG);
        // The set mixes Long values with an Integer 2. Ids 1 and 2 are both found below fid 3, so
        // the Integer was stored as a numeric key as well.
        table.insert(Set.of(1L, 2, 3L));
        assertEquals(2L, count("fid IN (SELECT fid FROM " + table.getName() + ") AND fid < 3"));
        table.close();
        // A second close on an already closed table must not throw.
        table.close();
        // PostgreSQL's to_regclass returns null for a table that no longer exists, which shows
        // close dropped the table.
        assertNull(DB.query(route, "SELECT to_regclass(?)", new Object[] {table.getName()},
                rs -> rs.next() ? rs.getObject(1) : "none"));
    }

    /**
     * Returns the matching row count, or -1 when no row comes back. queryAlone lets it read
     * outside any open transaction.
     */
    private static long count(String where) {
        return DB.queryAlone(() -> DB.query(route, "SELECT count(1) FROM t_dbtest WHERE " + where, null,
                rs -> rs.next() ? rs.getLong(1) : -1L));
    }
}
