package kd.bos.algo.dataset;

import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.Row;

/**
 * Row source of an {@link AbstractDataSet}. Subclasses answer {@link #_hasNext()} (which may
 * be called several times per row) and {@link #_next()} (called only after a true _hasNext).
 */
public abstract class InnerRowIterator implements Iterator<Row> {

    protected abstract boolean _hasNext();

    protected abstract Row _next();

    @Override
    public final boolean hasNext() {
        return _hasNext();
    }

    @Override
    public final Row next() {
        if (!_hasNext()) {
            throw new NoSuchElementException();
        }
        return _next();
    }
}
