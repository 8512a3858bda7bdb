package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a DataSet grouped by one key column, for {@link DataSet#hashJoin}. A key may
 * have several rows. Numeric keys match by value whatever their class, and a number matches
 * its decimal text (Long 5, Integer 5, BigDecimal 5.0 and "5" are one key). Null keys never
 * match. The source DataSet is read at once and closed with the join result.
 */
public class HashTable {

    private final DataSet source;
    private final RowMeta rowMeta;
    private final Map<Object, List<Row>> rows = new HashMap<>();

    public HashTable(DataSet source, String keyField) {
        this(source, source.getRowMeta().getFieldIndex(keyField));
    }

    protected HashTable(DataSet source, int keyIndex) {
        this.source = source;
        this.rowMeta = source.getRowMeta();
        for (Row row : source) {
            Object key = keyOf(row.get(keyIndex));
            if (key != null) {
                rows.computeIfAbsent(key, k -> new ArrayList<>(1)).add(row);
            }
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** The rows whose key equals the given value; empty if none. */
    public List<Row> get(Object key) {
        Object k = keyOf(key);
        List<Row> list = k == null ? null : rows.get(k);
        return list == null ? Collections.emptyList() : list;
    }

    DataSet getSource() {
        return source;
    }

    private static Object keyOf(Object value) {
        if (value instanceof Number) {
            BigDecimal d = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
            return d.stripTrailingZeros().toPlainString();
        }
        return value;
    }
}
