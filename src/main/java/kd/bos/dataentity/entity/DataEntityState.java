package kd.bos.dataentity.entity;

import java.util.BitSet;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * The save state of a DynamicObject: which properties changed since it was loaded or saved,
 * whether it came from the database, and the keys of its rows as last loaded or saved.
 */
public class DataEntityState {

    private final DynamicObject owner;
    private final BitSet dirty = new BitSet();
    private boolean fromDatabase;
    private PkSnapshotSet pkSnapshotSet;

    DataEntityState(DynamicObject owner) {
        this.owner = owner;
    }

    /** Marks every property dirty, or none. */
    public void setDirty(boolean value) {
        dirty.clear();
        if (value) {
            dirty.set(0, owner.getDataEntityType().getProperties().size());
        }
    }

    public void setDirty(IDataEntityProperty p, boolean value) {
        dirty.set(((DynamicProperty) p).getOrdinal(), value);
    }

    /** True when any property is dirty. */
    public boolean isDirty() {
        return !dirty.isEmpty();
    }

    public boolean isDirty(IDataEntityProperty p) {
        return p instanceof DynamicProperty && dirty.get(((DynamicProperty) p).getOrdinal());
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    /** The keys of the object's rows per table when last loaded or saved; null for a new object. */
    public PkSnapshotSet getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }
}
