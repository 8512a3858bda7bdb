/*
 * Runs the ORM against the base route with system properties that do three things: switch on data
 * sync for t_dts_sync and the dtssync entity, name a receiver class, and enable sharding of
 * t_xdb_shard by forg. Each test builds rows through an ORM whose two entity types, dtssync and
 * xdbshard, are registered in the constructor, then checks the outcome with raw SQL through rows.
 * The sync tests read what reached the receiver from t_dts_received, then delete both the record
 * and the row. The sharding test reads the physical tables t_xdb_shard_0 and t_xdb_shard_1
 * directly once the hint is closed.
 */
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
 * An update in a transaction reaches the data sync stand-in when it commits, not when it rolls back; a
 * hinted insert lands in its shard.
 */
class DataSyncShardingTest {

    /**
     * Key/value pairs that setUp and tearDown read two at a time, so the array must hold an even
     * number of entries. Every key is set as a system property for the whole class and cleared
     * afterwards, so later test classes start without them.
     */
    private static final String[] SETTINGS = {"dts.account.enable", "true", "dts.table.t_dts_sync", "true",
            "dts.entity.dtssync", "true", "dts.receiver", "kd.bos.orm.datasync.stub.DataSyncServerStub",
            "xdb.enable", "true", "xdb.sharding.t_xdb_shard", "forg,2"};
    /**
     * A fresh ORM per test instance; under JUnit's default per-method lifecycle, the constructor
     * registers both entity types again for each test.
     */
    private final ORM orm = ORM.create();

    @BeforeAll
    static void setUp() {
        // Creates the request context before any DB or ORM call below.
        RequestContext.create("test", "test");
        // The table for synced rows and the two physical tables behind the logical table
        // t_xdb_shard; IF NOT EXISTS lets reruns reuse them.
        for (String t : new String[] {"t_dts_sync", "t_xdb_shard_0", "t_xdb_shard_1"}) {
            DB.execute(DBRoute.base, "CREATE TABLE IF NOT EXISTS " + t
                    + " (fid bigint PRIMARY KEY, forg bigint, fname varchar(20))", null);
        }
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.setProperty(SETTINGS[i], SETTINGS[i + 1]);
        }
    }

    @AfterAll
    static void tearDown() {
        // Removes exactly the keys set in setUp, stepping over the values.
        for (int i = 0; i < SETTINGS.length; i += 2) {
            System.clearProperty(SETTINGS[i]);
        }
    }

    DataSyncShardingTest() {
        orm.setDataEntityType("dtssync", type("dtssync", "t_dts_sync"));
        orm.setDataEntityType("xdbshard", type("xdbshard", "t_xdb_shard"));
    }

    /**
     * Builds an entity type on the base route with three simple properties: id as a Long primary
     * key on fid, org as a Long on forg, and name as a String on fname. For example "org" maps to
     * column "forg", because every property but id gets an f prefix.
     */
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

    /**
     * Runs a one-parameter query and collects the first column of each row as a string; no match
     * gives an empty list, which the sharding test relies on for the shard that must stay empty.
     */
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
        // The id is left unset, so the key comes back from insert.
        DynamicObject obj = orm.newDynamicObject("dtssync");
        obj.set("name", "a");
        return orm.insert(obj);
    }

    /** Sets the name of the row in a transaction of its own. */
    private void updateInTransaction(Object id, String name, boolean rollback) {
        // Loads the row before the transaction opens, so only the update runs inside it.
        DynamicObject loaded = orm.getById("dtssync", id);
        loaded.set("name", name);
        // requiresNew gives the update its own transaction, which ends when try-with-resources
        // closes the handle; after markRollback the tests expect the update not to reach the
        // receiver.
        try (TXHandle tx = TX.requiresNew("dtstest")) {
            orm.update(loaded);
            if (rollback) {
                tx.markRollback();
            }
        }
    }

    /** The records of the row that the data sync stand-in received. */
    private static List<String> received(Object id) {
        // Joins operation, entity, table and values with spaces, giving for example "UPDATE
        // dtssync t_dts_sync fname=b"; fpk is compared as text, hence id.toString().
        return rows("SELECT foperation || ' ' || fentity || ' ' || ftable || ' ' || fvalues FROM t_dts_received"
                + " WHERE fpk = ? AND ftable = 't_dts_sync'", id.toString());
    }

    @Test
    void updateInTransactionReachesSyncServer() {
        Object id = insert();
        updateInTransaction(id, "b", false);
        // Exactly one record: the earlier insert leaves nothing matching this query, and the
        // update carries only the changed column.
        assertEquals(List.of("UPDATE dtssync t_dts_sync fname=b"), received(id));
        delete(id);
    }

    @Test
    void rolledBackUpdateDoesNotReachSyncServer() {
        Object id = insert();
        updateInTransaction(id, "rolledback", true);
        // a committed update after it: only that one arrives
        updateInTransaction(id, "c", false);
        // The value "rolledback" must not appear, so the list holds the "c" update alone.
        assertEquals(List.of("UPDATE dtssync t_dts_sync fname=c"), received(id));
        delete(id);
    }

    private static void delete(Object id) {
        // Clears both the received records and the row, so a rerun sees only its own records.
        DB.execute(DBRoute.base, "DELETE FROM t_dts_received WHERE fpk = ?", new Object[] {id.toString()});
        DB.execute(DBRoute.base, "DELETE FROM t_dts_sync WHERE fid = ?", new Object[] {id});
    }

    @Test
    void insertUnderHintLandsInShardTable() {
        DynamicObject obj = orm.newDynamicObject("xdbshard");
        obj.set("org", 5L);
        obj.set("name", "x");
        Object id;
        // The hint value 5 matches the org set on the object. Setting the hint before insert
        // routes both the insert and the read inside the block to one shard table.
        try (ShardingHintContext hint = new ShardingHintContext("t_xdb_shard", new Object[] {5L})) {
            hint.set();
            id = orm.insert(obj);
            // read back through the hint: from the shard table
            assertEquals("x", orm.getById("xdbshard", id).get("name"));
        }
        // Read straight from the physical tables after the hint closes: the row must be in
        // t_xdb_shard_1 and absent from t_xdb_shard_0.
        assertEquals(List.of("x"), rows("SELECT fname FROM t_xdb_shard_1 WHERE fid = ?", id));
        assertEquals(List.of(), rows("SELECT fname FROM t_xdb_shard_0 WHERE fid = ?", id));
        // Cleanup targets the shard table the row was found in.
        DB.execute(DBRoute.base, "DELETE FROM t_xdb_shard_1 WHERE fid = ?", new Object[] {id});
    }
}
