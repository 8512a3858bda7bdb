package kd.bos.algo;

import java.util.Collections;
import java.util.Iterator;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * Entry point of the in-memory DataSet engine; also the environment of the DataSets it creates.
 */
public final class Algo {

    private final String name;

    private Algo(String name) {
        this.name = name;
    }

    /** An engine whose DataSets are named after the given name. */
    public static Algo create(String name) {
        return new Algo(name);
    }

    /** Opens a context on this thread; closing it closes the DataSets created meanwhile. */
    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    public String getName() {
        return name;
    }

    /**
     * A DataSet over rows given either as Object[] values or as Rows, in rowMeta's column order.
     * The iterator is read lazily.
     */
    public DataSet createDataSet(Iterator<?> rows, RowMeta rowMeta) {
        return AbstractDataSet.of(name, this, Collections.emptyList(), rowMeta, new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                Object o = rows.next();
                if (o instanceof Row) {
                    Row r = (Row) o;
                    return r.getRowMeta() == rowMeta ? r : new Row(rowMeta, r.toArray());
                }
                return new Row(rowMeta, (Object[]) o);
            }
        });
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(this, rowMeta);
    }

    @Override
    public String toString() {
        return name;
    }
}
