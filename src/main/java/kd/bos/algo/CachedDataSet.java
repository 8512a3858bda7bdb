package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Iterator;

/**
 * All rows of a DataSet held in memory, readable by page any number of times.
 */
public class CachedDataSet {

    private final RowMeta rowMeta;
    private final List<Row> rows = new ArrayList<>();

    /** Reads the rest of ds and closes it. */
    public CachedDataSet(DataSet ds) {
        try {
            rowMeta = ds.getRowMeta();
            ds.forEach(rows::add);
        } finally {
            ds.close();
        }
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /** Up to length rows from position begin (0-based); empty past the end. */
    public Iterator<Row> iterator(int begin, int length) {
        int from = Math.min(Math.max(begin, 0), rows.size());
        int to = (int) Math.min((long) from + Math.max(length, 0), rows.size());
        return rows.subList(from, to).iterator();
    }
}
