package kd.bos.algo;

import java.util.Iterator;

/**
 * A forward-only stream of rows with a fixed RowMeta. {@link #iterator()}, {@link #hasNext()}
 * and {@link #next()} all read the same stream. The operations that return a DataSet consume
 * this one; closing the result also closes this one.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    /** The rest of the rows; every call gives a view of the same position. */
    @Override
    Iterator<Row> iterator();

    /** Releases the rows and runs the listeners; a second call does nothing. */
    @Override
    void close();

    void addListener(Listener listener);

    /** Keeps the named columns (aliases, ignoring case), in the given order. */
    DataSet select(String[] fields);

    /** Like {@link #select(String[])}, then drops repeated rows when distinct is true. */
    DataSet select(boolean distinct, String[] fields);

    /**
     * Sorts by the given columns; each item is an alias, optionally followed by {@code asc} or
     * {@code desc}. Nulls come first in ascending order and last in descending order.
     */
    DataSet orderBy(String[] fields);

    /** Drops rows equal to an earlier row, keeping the order of the first ones. */
    DataSet distinct();

    /** An independent DataSet over the rest of the rows; this one can still be read. */
    DataSet copy();

    /** Reads the rest of the rows into a hash table keyed by the given column. */
    HashTable toHashTable(String keyField);

    /**
     * Joins this DataSet (left) with a hash table (right) on leftField = the table's key. With
     * outer, left rows without a match are kept with nulls on the right.
     */
    HashJoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields, boolean outer);

    /**
     * Called when the DataSet closes: beforeClosed before its resources are released,
     * afterClosed after.
     */
    interface Listener {

        default void beforeClosed() {
        }

        default void afterClosed() {
        }
    }
}
