/*
 * Drives DataManagerImplement directly on an entity type built by hand. The bill's main table
 * t_dmi_bill holds id, billno and qty. Its remark sits in table group "ext", which lands in
 * t_dmi_bill_ext. A locale collection is stored in t_dmi_bill_l and an entry collection in
 * t_dmi_entry. setUp recreates all four tables on a route built with a null key and builds the
 * type once for the class. Each case then inserts its own bills, calls insert, update, save,
 * delete or read, and checks the tables with SQL whose first column comes back as strings.
 */
package kd.bos.orm.dataentity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.EntryProp;

class DataManagerImplementTest {

    private static final DBRoute route = new DBRoute(null);
    private static DataManagerImplement dm;

    @BeforeAll
    static void setUp() {
        RequestContext.create("tenant", "account");
        // Dropping first lets each run start from empty tables.
        for (String sql : new String[] {"DROP TABLE IF EXISTS t_dmi_bill, t_dmi_bill_ext, t_dmi_bill_l, t_dmi_entry",
                "CREATE TABLE t_dmi_bill (fid bigint PRIMARY KEY, fbillno varchar(20), fqty int)",
                "CREATE TABLE t_dmi_bill_ext (fid bigint PRIMARY KEY, fremark varchar(20))",
                "CREATE TABLE t_dmi_bill_l (fpkid varchar(36) PRIMARY KEY, fid bigint, flocaleid varchar(10), fbillno varchar(20))",
                "CREATE TABLE t_dmi_entry (fentryid bigint PRIMARY KEY, fid bigint, fseq int, fprice numeric(10,2))"}) {
            DB.execute(route, sql, null);
        }
        DynamicObjectType bill = new DynamicObjectType("dmibill");
        bill.setAlias("t_dmi_bill");
        // Only id is marked primary key on the bill. The entry type declares no fid or fseq, yet
        // its rows get the bill's fid and a sequence from 1, so the data manager fills those
        // columns itself.
        prop(bill, "id", Long.class, "fid").setPrimaryKey(true);
        prop(bill, "billno", String.class, "fbillno");
        prop(bill, "qty", Integer.class, "fqty");
        prop(bill, "remark", String.class, "fremark").setTableGroup("ext");
        DynamicObjectType lang = new DynamicObjectType("dmibill_l");
        lang.setAlias("t_dmi_bill_l");
        prop(lang, "pkid", String.class, "fpkid").setPrimaryKey(true);
        prop(lang, "localeid", String.class, "flocaleid");
        prop(lang, "billno", String.class, "fbillno");
        // The locale rows are stored with the bill's fid as well, as the queries by fid show.
        bill.registerProperty(new DynamicLocaleProperty(lang));
        EntryType entry = new EntryType("entry");
        entry.setAlias("t_dmi_entry");
        prop(entry, "entryid", Long.class, "fentryid").setPrimaryKey(true);
        prop(entry, "price", BigDecimal.class, "fprice");
        bill.registerProperty(new EntryProp("entry", entry));
        dm = new DataManagerImplement(bill);
    }

    private static DynamicSimpleProperty prop(DynamicObjectType t, String name, Class<?> c, String alias) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, c, null);
        p.setAlias(alias);
        t.registerSimpleProperty(p);
        return p;
    }

    private static DynamicObject bill(String billno, int... prices) {
        // No id is set here; insert assigns one. Each bill gets qty 1, remark "r-" + billno, one
        // "en" locale row and one entry per price.
        DynamicObject b = new DynamicObject((DynamicObjectType) dm.getDataEntityType());
        b.set("billno", billno);
        b.set("qty", 1);
        b.set("remark", "r-" + billno);
        DynamicObject l = ((DynamicObjectCollection) b.get("multilanguagetext")).addNew();
        l.set("localeid", "en");
        l.set("billno", billno + "-en");
        for (int p : prices) {
            ((DynamicObjectCollection) b.get("entry")).addNew().set("price", new BigDecimal(p));
        }
        return b;
    }

    private static List<String> rows(String sql, Object id) {
        return DB.query(route, sql, new Object[] {id}, rs -> {
            List<String> r = new ArrayList<>();
            while (rs.next()) {
                r.add(rs.getString(1));
            }
            return r;
        });
    }

    private static String prices(Object id) {
        // Gives "seq:price" strings in seq order. numeric(10,2) keeps two decimals, so a first
        // entry priced 5 reads "1:5.00".
        return rows("SELECT fseq || ':' || fprice FROM t_dmi_entry WHERE fid = ? ORDER BY fseq", id).toString();
    }

    private static DynamicObject load(Object id) {
        return dm.read(List.of(id)).get(0);
    }

    @Test
    void insertWritesMainExtensionEntryAndLocaleRows() {
        DynamicObject b = bill("I1", 5, 7);
        // The returned id equals the pk written into the object. The main and ext rows join to
        // "I1|1|r-I1", the entries get seq 1 and 2, and the object is left not dirty.
        Object id = dm.insert(List.of(b)).get(0);
        assertEquals(b.getPkValue(), id);
        assertEquals("[I1|1|r-I1]", rows("SELECT fbillno || '|' || fqty || '|' || fremark FROM t_dmi_bill"
                + " JOIN t_dmi_bill_ext USING (fid) WHERE fid = ?", id).toString());
        assertEquals("[1:5.00, 2:7.00]", prices(id));
        assertEquals("[en I1-en]", rows("SELECT flocaleid || ' ' || fbillno FROM t_dmi_bill_l WHERE fid = ?", id).toString());
        assertFalse(b.getDataEntityState().isDirty());
    }

    @Test
    void updateWritesChangedColumnsOnlyAndSkipsMissingObjects() {
        Object id = dm.insert(List.of(bill("U1", 5))).get(0);
        DynamicObject b = load(id);
        b.set("qty", 9);
        // billno is changed in the table behind the loaded object. Only qty is written, so "other"
        // survives next to 9, and update reports 1 row.
        DB.execute(route, "UPDATE t_dmi_bill SET fbillno = 'other' WHERE fid = ?", new Object[] {id});
        assertEquals(1, dm.update(List.of(b)));
        assertEquals("[other|9]", rows("SELECT fbillno || '|' || fqty FROM t_dmi_bill WHERE fid = ?", id).toString());
        DynamicObject missing = bill("U2");
        missing.set("id", -5L);
        // A bill whose id -5 has no stored row makes update return 0 without an error.
        assertEquals(0, dm.update(List.of(missing)));
    }

    @Test
    void saveInsertsNewUpdatesLoadedAndDeletesRemovedRows() {
        // Prices 1, 2 and 3 are loaded. Removing the first leaves 2 and 3, the second of those
        // becomes 30, and 4 is added. After save the removed row is gone and seq is renumbered
        // from 1: 1:2, 2:30, 3:4. The ids come back in argument order.
        Object id = dm.insert(List.of(bill("S1", 1, 2, 3))).get(0);
        DynamicObject loaded = load(id);
        DynamicObjectCollection entries = (DynamicObjectCollection) loaded.get("entry");
        entries.remove(0);
        entries.get(1).set("price", new BigDecimal(30));
        entries.addNew().set("price", new BigDecimal(4));
        DynamicObject fresh = bill("S2", 8);
        List<Object> ids = dm.save(List.of(loaded, fresh));
        assertEquals(List.of(id, fresh.getPkValue()), ids);
        assertEquals("[1:2.00, 2:30.00, 3:4.00]", prices(id));
        assertEquals("[8.00]", rows("SELECT fprice FROM t_dmi_entry WHERE fid = ?", ids.get(1)).toString());
        // the snapshot written by the save lets the next save delete a row it inserted
        entries.remove(2);
        // This removes the row priced 4 that the previous save inserted.
        dm.save(List.of(loaded));
        assertEquals("[1:2.00, 2:30.00]", prices(id));
    }

    @Test
    void deleteRemovesObjectsWithAllTheirRows() {
        List<Object> ids = dm.insert(List.of(bill("D1", 1, 2), bill("D2", 3)));
        // The id -1 has no rows, so deleting two ids reports 1. Every table loses the first bill's
        // rows, while the second bill's entry stays.
        assertEquals(1, dm.delete(List.of(ids.get(0), -1L)));
        for (String t : new String[] {"t_dmi_bill", "t_dmi_bill_ext", "t_dmi_bill_l", "t_dmi_entry"}) {
            assertEquals("[0]", rows("SELECT count(*) FROM " + t + " WHERE fid = ?", ids.get(0)).toString());
        }
        assertEquals("[1:3.00]", prices(ids.get(1)));
    }

    @Test
    void readGivesWholeCleanObjectsInIdOrder() {
        List<Object> ids = dm.insert(List.of(bill("R1", 6, 4), bill("R2")));
        // The id -1 is skipped and the rest come back in the order asked (R2, then R1). The remark
        // is read from the ext table, and prices come back with scale 2.
        DynamicObjectCollection read = dm.read(List.of(ids.get(1), -1L, ids.get(0)));
        assertEquals(2, read.size());
        DynamicObject b = read.get(1);
        assertEquals(List.of("R2", "R1"), List.of(read.get(0).get("billno"), b.get("billno")));
        assertEquals("r-R1", b.get("remark"));
        DynamicObjectCollection entries = (DynamicObjectCollection) b.get("entry");
        assertEquals(List.of(new BigDecimal("6.00"), new BigDecimal("4.00")),
                List.of(entries.get(0).get("price"), entries.get(1).get("price")));
        assertEquals("R1-en", ((DynamicObjectCollection) b.get("multilanguagetext")).get(0).get("billno"));
        // Neither the bill nor its entries are dirty after read. The pk snapshot set holds three
        // snapshots, which is what a later save compares against to find removed rows.
        assertFalse(b.getDataEntityState().isDirty() || entries.get(0).getDataEntityState().isDirty());
        assertEquals(3, b.getDataEntityState().getPkSnapshotSet().Snapshots.size());
    }
}
