package kd.bos.orm.query.multi;

import java.util.Iterator;

import kd.bos.algo.Row;

/**
 * The rows an iterator has not given yet, as a source for a new DataSet (the rows left after a
 * first pass stopped part-way).
 */
public class LeftDataSetIterator implements Iterator<Row> {

    private final Iterator<Row> rows;

    public LeftDataSetIterator(Iterator<Row> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }
}
