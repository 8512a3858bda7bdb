package kd.bos.orm.dataentity;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.ORM;
import kd.bos.xdb.hint.ShardingHintContext;

/**
 * Step 11: an update in a transaction reaches the data sync stand-in when it commits, not when it rolls back; a
 * hinted insert lands in its shard.
 */
class DataSyncShardingTest {

    private static final String[] SETTINGS = {"dts.account.enable", "true", "dts.table.t_s11_sync", "true",
            "dts.entity.s11sync", "true", "dts.receiver", "kd.bos.orm.datasync.stub.DataSyncServerStub",
            "xdb.enable", "true", "xdb.sharding.t_s11_shard", "forg,2"};
    private final ORM orm = ORM.create();

    @BeforeAll
    static void setUp() {
        RequestContext.create("test", "test");
        for (String t : new String[] {"t_s11_sync", "t_s11_shard_0", "t_s11_shard_1"}) {
            DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS " + t
                    + " (fid bigint PRIMARY KEY, forg bigint, fname varchar(20))", null);
        }
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.setProperty(SETTINGS[i], SETTINGS[i + 1]);
        }
    }

    @AfterAll
    static void tearDown() {
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.clearProperty(SETTINGS[i]);
        }
    }

    DataSyncShardingTest() {
        orm.setDataEntityType("s11sync", type("s11sync", "t_s11_sync"));
        orm.setDataEntityType("s11shard", type("s11shard", "t_s11_shard"));
    }

    private static DynamicObjectType type(String name, String table) {
        DynamicObjectType t = new DynamicObjectType(name);
        t.setAlias(table);
        t.setDBRouteKey(DBRoute.base.getRouteKey());
        for (String p : new String[] {"id", "org", "name"}) {
            DynamicSimpleProperty prop = new DynamicSimpleProperty(p, p.equals("name") ? String.class : Long.class, null);
            prop.setPrimaryKey(p.equals("id"));
            prop.setAlias(p.equals("id") ? "fid" : "f" + p);
            t.registerProperty(prop);
        }
        return t;
    }

    private static List<String> rows(String sql, Object id) {
        return DB.query(DBRoute.base, sql, new Object[] {id}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
    }

    /** Inserts a row named "a"; returns its key. */
    private Object insert() {
        DynamicObject obj = orm.newDynamicObject("s11sync");
        obj.set("name", "a");
        return orm.insert(obj);
    }

    /** Sets the name of the row in a transaction of its own. */
    private void updateInTransaction(Object id, String name, boolean rollback) {
        DynamicObject loaded = orm.getById("s11sync", id);
        loaded.set("name", name);
        try (TXHandle tx = TX.requiresNew("s11")) {
            orm.update(loaded);
            if (rollback) {
                tx.markRollback();
            }
        }
    }

    /** The records of the row that the data sync stand-in received. */
    private static List<String> received(Object id) {
        return rows("SELECT foperation || ' ' || fentity || ' ' || ftable || ' ' || fvalues FROM t_dts_received"
                + " WHERE fpk = ? AND ftable = 't_s11_sync'", id.toString());
    }

    @Test
    void updateInTransactionReachesSyncServer() {
        Object id = insert();
        updateInTransaction(id, "b", false);
        assertEquals(List.of("UPDATE s11sync t_s11_sync fname=b"), received(id));
        delete(id);
    }

    @Test
    void rolledBackUpdateDoesNotReachSyncServer() {
        Object id = insert();
        updateInTransaction(id, "rolledback", true);
        // a committed update after it: only that one arrives
        updateInTransaction(id, "c", false);
        assertEquals(List.of("UPDATE s11sync t_s11_sync fname=c"), received(id));
        delete(id);
    }

    private static void delete(Object id) {
        DB.execute(DBRoute.base, "DELETE FROM t_dts_received WHERE fpk = ?", new Object[] {id.toString()});
        DB.execute(DBRoute.base, "DELETE FROM t_s11_sync WHERE fid = ?", new Object[] {id});
    }

    @Test
    void insertUnderHintLandsInShardTable() {
        DynamicObject obj = orm.newDynamicObject("s11shard");
        obj.set("org", 5L);
        obj.set("name", "x");
        Object id;
        try (ShardingHintContext hint = new ShardingHintContext("t_s11_shard", new Object[] {5L})) {
            hint.set();
            id = orm.insert(obj);
            // read back through the hint: from the shard table
            assertEquals("x", orm.getById("s11shard", id).get("name"));
        }
        assertEquals(List.of("x"), rows("SELECT fname FROM t_s11_shard_1 WHERE fid = ?", id));
        assertEquals(List.of(), rows("SELECT fname FROM t_s11_shard_0 WHERE fid = ?", id));
        DB.execute(DBRoute.base, "DELETE FROM t_s11_shard_1 WHERE fid = ?", new Object[] {id});
    }
}
