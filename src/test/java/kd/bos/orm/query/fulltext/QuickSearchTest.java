/*
 * Runs quick-search filters from QMatches over a four-row item table, with full-text search off
 * and on, and expects the same ids both ways. Each test reads results through ids, which switches
 * orm.fulltext.enable, registers the item type on a new ORM, collects the ids found, and checks
 * that the SQL uses like only when full-text search is off. System properties set in setUp and by
 * the tests stay in force for later tests of the class until tearDown clears them.
 */
package kd.bos.orm.query.fulltext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/** Quick search over name and number: by SQL LIKE, and by the full-text server stand-in. */
class QuickSearchTest {

    private static final String ITEM = "qs_item";
    /** Settings that put qs_item on the full-text search server; orm.fulltext.enable switches it. */
    private static final String[][] SETTINGS = {{"fulltext.server", "kd.bos.fulltext.stub.FullTextServerStub"},
        {"orm_quicksearch_enable", "true"}, {"dts.sync.allAccount.enable", "true"}, {"dts.entity." + ITEM, "true"},
        {"dts.quicksearch." + ITEM, "name,number"}};

    @BeforeAll
    static void setUp() {
        RequestContext.create("test", "test");
        for (String[] s : SETTINGS) {
            System.setProperty(s[0], s[1]);
        }
        // The table is emptied before the insert, so reruns start from the same four rows. abc
        // sits in row 1's number and row 2's name, row 4 holds ab, c and table apart, and row 3
        // has none.
        DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS t_qs_item (fid bigint PRIMARY KEY,"
                + " fnumber varchar(50), fname varchar(100))", null);
        DB.execute(DBRoute.base, "DELETE FROM t_qs_item", null);
        DB.execute(DBRoute.base, "INSERT INTO t_qs_item VALUES (1, 'N-abc-1', 'chair'), (2, 'N-2', 'xabcx table'),"
                + " (3, 'N-3', 'desk'), (4, 'N-ab-c', 'ab c table')", null);
    }

    @AfterAll
    static void tearDown() {
        for (String[] s : SETTINGS) {
            System.clearProperty(s[0]);
        }
        System.clearProperty("orm.fulltext.enable");
        System.clearProperty("orm.quicksearch.queryall.enable");
        System.clearProperty("fulltext.maxmatchsize");
    }

    /**
     * The ids found by the filter, with full-text search on (the filter becomes "id in" the
     * server's hits) or off (it becomes SQL like).
     */
    private static Set<Object> ids(boolean fullText, QFilter filter) {
        System.setProperty("orm.fulltext.enable", String.valueOf(fullText));
        ORM orm = ORM.create();
        // The type is built and registered on every call, because each call creates a new ORM.
        DynamicObjectType t = new DynamicObjectType(ITEM);
        t.setAlias("t_qs_item");
        t.setDBRouteKey(DBRoute.base.getRouteKey());
        for (String[] p : new String[][] {{"id", "fid"}, {"number", "fnumber"}, {"name", "fname"}}) {
            DynamicSimpleProperty sp = new DynamicSimpleProperty(p[0], p[0].equals("id") ? Long.class : String.class, null);
            sp.setPrimaryKey(p[0].equals("id"));
            sp.setAlias(p[1]);
            t.registerProperty(sp);
        }
        orm.setDataEntityType(ITEM, t);
        // A TreeSet, so the ids compare as a set whatever order the rows came in.
        Set<Object> ids = new TreeSet<>();
        for (DynamicObject o : orm.query(ITEM, "id,name,number", new QFilter[] {filter})) {
            ids.add(o.get("id"));
        }
        // The SQL of the same filter is checked too, so a full-text run that fell back to like
        // fails even with the right ids.
        String sql = orm.getQuerySql(ITEM, "id", new QFilter[] {filter}, null, 0, -1).getSqlRequest().getSql();
        assertEquals(!fullText, sql.toLowerCase().contains(" like "), sql);
        return ids;
    }

    @Test
    void ftlikeFindsNameOrNumberBySqlAndByFullText() {
        // Row 1 matches on its number and row 2 on its name; row 4 holds ab and c apart, so it
        // misses.
        Set<Object> expected = Set.of(1L, 2L);
        assertEquals(expected, ids(false, QMatches.ftlike(new String[] {"abc"}, "name", "number")));
        assertEquals(expected, ids(true, QMatches.ftlike(new String[] {"abc"}, "name", "number")));
    }

    @Test
    void multiValueNeedsEveryWordInOneProperty() {
        // Each word must occur in one property: rows 2 and 4 have ab and table in their names,
        // while row 1 has ab only in its number and no table anywhere.
        Set<Object> expected = Set.of(2L, 4L);
        assertEquals(expected, ids(false, QMatches.ftlikeMultiValue(new String[] {"ab table"}, "name", "number")));
        // all hits, one per page, through searchAfter
        System.setProperty("orm.quicksearch.queryall.enable", "true");
        System.setProperty("fulltext.maxmatchsize", "1");
        assertEquals(expected, ids(true, QMatches.ftlikeMultiValue(new String[] {"ab table"}, "name", "number")));
    }

    /** The caller's and binds to the whole ftlike (name or number), also as the value converter rewrites it. */
    @Test
    void ftlikeAndOtherNeedsBoth() {
        // abc hits rows 1 and 2, and neither has an id above 2, so nothing comes back; if the and
        // bound only to the number half, row 2 would come through its name.
        assertEquals(Set.of(), ids(false, QMatches.ftlike(new String[] {"abc"}, "name", "number").and(new QFilter("id", ">", 2))));
        // Cleared in finally so the switch reaches no other test.
        System.setProperty("orm.opt.qfilter.convert.enable", "true");
        try {
            assertEquals(Set.of(), ids(false, QMatches.ftlike(new String[] {"abc"}, "name", "number").and(new QFilter("id", ">", 2))));
        } finally {
            System.clearProperty("orm.opt.qfilter.convert.enable");
        }
    }
}
