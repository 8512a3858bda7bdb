package kd.bos.db;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.google.common.collect.Iterators;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;

/**
 * A query result whose first rows were read ahead: they can be inspected before the whole
 * result is read through {@link #getDataSet()} (the peeked rows, then the rest).
 */
public class PeekingDataSet {

    private final String name;
    private final List<Row> peekedRows;
    private final DataSet rest;
    private DataSet all;

    /** peekedRows are the Rows read ahead from the same query; rest gives the rows after them. */
    @SuppressWarnings("unchecked")
    public PeekingDataSet(String name, List peekedRows, DataSet rest) {
        this.name = name;
        this.peekedRows = peekedRows == null ? Collections.emptyList() : peekedRows;
        this.rest = rest;
    }

    /**
     * All rows: the peeked ones, then the rest; the same DataSet on every call. Closing it closes
     * the rest and runs the listeners.
     */
    public DataSet getDataSet() {
        if (all == null) {
            all = peekedRows.isEmpty() ? rest : AbstractDataSet.of(name, Algo.create(name), Collections.singletonList(rest),
                    getRowMeta(), Iterators.concat(peekedRows.iterator(), rest.iterator()));
        }
        return all;
    }

    public int getPeekingRowCount() {
        return peekedRows.size();
    }

    public RowMeta getRowMeta() {
        return rest.getRowMeta();
    }

    /** The values of one column in the peeked rows. */
    public Iterator<Object> peekingRowFieldIterator(String alias) {
        return peekingRowFieldIterator(alias, -1);
    }

    /** The values of one column in the peeked rows: by index, or by alias when index is -1. */
    public Iterator<Object> peekingRowFieldIterator(String alias, int fieldIndex) {
        int index = fieldIndex >= 0 ? fieldIndex : getRowMeta().getFieldIndex(alias);
        return Iterators.transform(peekedRows.iterator(), row -> row.get(index));
    }

    public void addListener(DataSet.Listener listener) {
        rest.addListener(listener);
    }
}
