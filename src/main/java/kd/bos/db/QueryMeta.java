package kd.bos.db;

import java.util.IdentityHashMap;
import java.util.Map;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/**
 * How a query's columns are read: the RowMeta the result takes (by position; a field of unknown
 * type takes the column's type) and the converters applied to a field's values as they are read.
 */
public class QueryMeta {

    /** Transforms a column value as it is read. */
    public interface Converter {
        Object convert(Object value);
    }

    private RowMeta rowMeta;
    private final Map<Field, Converter> converters = new IdentityHashMap<>();

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public void setTransFunction(Field field, Converter converter) {
        converters.put(field, converter);
    }

    /** The converter of a field, or null. */
    public Converter getTransFunction(Field field) {
        return converters.get(field);
    }
}
