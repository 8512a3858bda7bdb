package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The PK snapshots of one object, one per table.
 */
public class PkSnapshotSet {

    public List<PkSnapshot> Snapshots = new ArrayList<>();
}
