package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * Collects rows in memory and turns them into a DataSet.
 */
public class DataSetBuilder {

    private final Algo algo;
    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(Algo algo, RowMeta rowMeta) {
        this.algo = algo;
        this.rowMeta = rowMeta;
    }

    /** Adds a row; the array is kept, so callers must not change it afterwards. */
    public DataSetBuilder append(Object[] values) {
        rows.add(new Row(rowMeta, values));
        return this;
    }

    /** A DataSet over the rows appended so far. */
    public DataSet build() {
        return AbstractDataSet.of(algo.getName(), algo, Collections.emptyList(), rowMeta,
                new ArrayList<>(rows).iterator());
    }
}
