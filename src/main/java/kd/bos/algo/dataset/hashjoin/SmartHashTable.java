package kd.bos.algo.dataset.hashjoin;

import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;

/**
 * A hash table keyed by column position, for child DataSets with several rows per key: a join
 * yields one row per matching child row.
 */
public class SmartHashTable extends HashTable {

    /** rowsPerKey (the expected number of rows per key) is not needed: each key's list grows. */
    public SmartHashTable(DataSet source, int keyIndex, int rowsPerKey) {
        super(source, keyIndex);
    }
}
