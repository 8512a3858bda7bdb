/*
 * Checks how SaveDataSet.analyseRows sorts save rows into operations by comparing them with the
 * primary keys that were loaded, given as a PkSnapshotSet per table name. The constructor builds a
 * header table t_bill and an entry table t_bill_entry whose foreign key fid points at the header.
 * row builds save rows with an optional parent key and dirty name, and snapshot wraps the loaded
 * keys. A row whose key is in the snapshot becomes an update or nothing, a new key becomes an
 * insert, and a loaded key with no row becomes a delete.
 */
package kd.bos.orm.datamanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Types;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.PkSnapshot;
import kd.bos.dataentity.entity.PkSnapshotSet;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.RowOperateType;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

class SaveDataSetTest {

    /**
     * Fresh metadata per test instance, filled in by the constructor.
     */
    private final DbMetadataTable bill = new DbMetadataTable("t_bill", new DynamicObjectType("bill"));
    private final DbMetadataTable entry = new DbMetadataTable("t_bill_entry", new DynamicObjectType("entry"));

    @BeforeAll
    static void context() {
        RequestContext.create("tenant", "account");
    }

    SaveDataSetTest() {
        bill.setPrimaryKey(bill.addColumn(new DbMetadataColumn("fid", Types.BIGINT, false)));
        bill.addColumn(new DbMetadataColumn("fname", Types.VARCHAR, true));
        entry.setPrimaryKey(entry.addColumn(new DbMetadataColumn("fentryid", Types.BIGINT, false)));
        DbMetadataColumn fk = entry.addColumn(new DbMetadataColumn("fid", Types.BIGINT, false));
        // Links the entry to its header through the fid column; the first test checks that an
        // inserted entry gets the parent key written into that column.
        entry.setParentRelation(new DbMetadataRelation(fk, bill));
    }

    private SaveRow row(DbMetadataTable t, Object id, Object parentId, Object name) {
        // The parent pair always names the header's key column, and the third argument is null.
        // Only rows given a name get a dirty fname value, and the tests pass a name only for
        // header rows.
        SaveRow r = new SaveRow(new ColumnValuePair(t.getPrimaryKey(), id),
                parentId == null ? null : new ColumnValuePair(bill.getPrimaryKey(), parentId), null);
        if (name != null) {
            r.getDirtyValues().add(new ColumnValuePair(t.getColumn("fname"), name));
        }
        return r;
    }

    private static PkSnapshot snapshot(String table, Object... oids) {
        // The keys found in storage for one table, which analyseRows compares with the save rows.
        PkSnapshot s = new PkSnapshot();
        s.TableName = table;
        s.Oids = oids;
        return s;
    }

    @Test
    void rowsBecomeUpdateNoneInsertAndDelete() {
        // One header row, key 1, with a changed name, and two entry rows under header 1: 13 is new
        // and 11 is unchanged. Storage holds header 1 and entries 11 and 12.
        SaveDataTable billTable = new SaveDataTable(bill, 1);
        billTable.getSaveRows()[0] = row(bill, 1L, null, "new name");
        SaveDataTable entryTable = new SaveDataTable(entry, 2);
        SaveRow kept = row(entry, 11L, 1L, null);
        SaveRow added = row(entry, 13L, 1L, null);
        entryTable.getSaveRows()[0] = added;
        entryTable.getSaveRows()[1] = kept;
        SaveDataSet set = new SaveDataSet();
        set.getTables().add(billTable);
        set.getTables().add(entryTable);

        PkSnapshotSet loaded = new PkSnapshotSet();
        loaded.Snapshots.add(snapshot("t_bill", 1L));
        loaded.Snapshots.add(snapshot("t_bill_entry", 11L, 12L));
        set.analyseRows(loaded);

        SaveRow billRow = (SaveRow) billTable.getSaveRows()[0];
        assertEquals(RowOperateType.Update, billRow.getOperate());
        // An update outputs only its dirty values, so the key column is absent.
        assertEquals("[fname=new name]", Arrays.toString(billRow.getOutputValues()));
        // Key 11 is in storage and has no dirty values, so nothing is written.
        assertEquals(RowOperateType.None, kept.getOperate());
        assertEquals(RowOperateType.Insert, added.getOperate());
        // The insert writes its key and the parent's key into the entry's foreign key column.
        IColumnValuePair[] out = added.getOutputValues();
        assertEquals("[fentryid=13, fid=1]", Arrays.toString(out));
        // Key 12 was loaded but has no save row, so it is the one delete.
        assertEquals(1, entryTable.getDeleteRows().length);
        assertEquals(12L, entryTable.getDeleteRows()[0].getOid());
        // With nothing to delete, the header's delete list stays null rather than empty.
        assertNull(billTable.getDeleteRows());
    }

    @Test
    void keyTypeDifferentFromStoredKeysIsADesignError() {
        SaveDataTable billTable = new SaveDataTable(bill, 1);
        // The 1 here is an int boxed to Integer while storage holds the Long 1L, and analyseRows
        // rejects the mismatch with ORMDesignException.
        billTable.getSaveRows()[0] = row(bill, 1, null, "x");
        SaveDataSet set = new SaveDataSet();
        set.getTables().add(billTable);
        PkSnapshotSet loaded = new PkSnapshotSet();
        loaded.Snapshots.add(snapshot("t_bill", 1L));
        assertThrows(ORMDesignException.class, () -> set.analyseRows(loaded));
    }
}
