/*
 * Turns a subclass row source into a DataSet whose one stream, rows, backs iterator, hasNext and
 * next alike. That stream first replays rows taken by copy, then reads the subclass iterator. Each
 * derived operation wraps this stream in a new DataSet built by of, with this one as its only
 * input, so closing the last result closes the chain upstream. orderBy and copy read all remaining
 * rows at call time, while select and distinct read only as their result is read.
 */
package kd.bos.algo.dataset;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.HashJoinDataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Base of every DataSet. A subclass gives the RowMeta ({@link #createTargetRowMeta()}) and the
 * rows ({@link #createIterator()}), both asked for lazily on first use, and may release its own
 * resources in {@link #realClose()}. Closing also closes the inputs this DataSet reads from.
 * A DataSet created while an {@link AlgoContext} is open on the thread is closed with it.
 */
public abstract class AbstractDataSet implements DataSet {

    private final String name;
    private final Algo environment;
    private final List<DataSet> inputs;
    private final List<Listener> listeners = new ArrayList<>(1);
    /**
     * Null until getRowMeta first asks the subclass, then cached.
     */
    private RowMeta rowMeta;
    /**
     * Created on the first read through rows, so createIterator is not called until a row is
     * wanted.
     */
    private InnerRowIterator source;
    /** Rows already read from the source by {@link #copy()}, to be read again first. */
    private Iterator<Row> replay = Collections.emptyIterator();
    private boolean closed;

    /**
     * Reading replay before the source keeps rows drained by copy() visible here, in their
     * original order.
     */
    private final InnerRowIterator rows = new InnerRowIterator() {
        @Override
        protected boolean _hasNext() {
            return replay.hasNext() || source().hasNext();
        }

        @Override
        protected Row _next() {
            return replay.hasNext() ? replay.next() : source().next();
        }
    };

    protected AbstractDataSet(String name, Algo environment, List<? extends DataSet> inputs) {
        this.name = name;
        this.environment = environment;
        // Copied, so later changes to the caller's list do not change what close() closes.
        this.inputs = new ArrayList<>(inputs);
        // Registering here covers every subclass and every derived result, which joins the
        // thread's innermost open context, if there is one.
        AlgoContext.track(this);
    }

    /** A DataSet reading from parent, in parent's environment; closing it closes parent. */
    protected AbstractDataSet(String name, AbstractDataSet parent) {
        this(name, parent.getEnvironment(), Collections.singletonList(parent));
    }

    /** A DataSet over the given rows, which must fit rowMeta. */
    public static AbstractDataSet of(String name, Algo environment, List<? extends DataSet> inputs,
            RowMeta rowMeta, Iterator<Row> rows) {
        // Rows pass through unchanged, so the caller must keep them consistent with rowMeta.
        return new AbstractDataSet(name, environment, inputs) {
            @Override
            protected RowMeta createTargetRowMeta() {
                return rowMeta;
            }

            @Override
            protected InnerRowIterator createIterator() {
                return new InnerRowIterator() {
                    @Override
                    protected boolean _hasNext() {
                        return rows.hasNext();
                    }

                    @Override
                    protected Row _next() {
                        return rows.next();
                    }
                };
            }
        };
    }

    protected abstract RowMeta createTargetRowMeta();

    protected abstract InnerRowIterator createIterator();

    /** Releases this DataSet's own resources; the inputs are closed afterwards by close(). */
    protected void realClose() {
    }

    public Algo getEnvironment() {
        return environment;
    }

    /** The stream of rows of this DataSet; the same object on every call. */
    public InnerRowIterator innerIterator() {
        return rows;
    }

    private InnerRowIterator source() {
        if (source == null) {
            source = createIterator();
        }
        return source;
    }

    @Override
    public RowMeta getRowMeta() {
        if (rowMeta == null) {
            rowMeta = createTargetRowMeta();
        }
        return rowMeta;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return rows.next();
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // Set first, so a listener or input that closes this DataSet again returns at once instead
        // of recursing.
        closed = true;
        for (Listener l : listeners) {
            l.beforeClosed();
        }
        try {
            realClose();
        } finally {
            for (DataSet input : inputs) {
                input.close();
            }
            for (Listener l : listeners) {
                l.afterClosed();
            }
        }
    }

    @Override
    public DataSet select(String[] fields) {
        // Indexes are resolved now, so an unknown alias throws before any row is read. Repeating
        // an alias repeats its column.
        RowMeta meta = getRowMeta();
        int[] indexes = new int[fields.length];
        Field[] selected = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            indexes[i] = meta.getFieldIndex(fields[i].trim());
            selected[i] = meta.getField(indexes[i]);
        }
        RowMeta target = new RowMeta(selected);
        return derive("select", target, new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public Row next() {
                Row row = rows.next();
                Object[] values = new Object[indexes.length];
                for (int i = 0; i < indexes.length; i++) {
                    values[i] = row.get(indexes[i]);
                }
                return new Row(target, values);
            }
        });
    }

    @Override
    public DataSet select(boolean distinct, String[] fields) {
        DataSet ds = select(fields);
        return distinct ? ds.distinct() : ds;
    }

    /**
     * The chain starts with a comparator that always returns 0, so each key only breaks ties left
     * by the keys before it. For example, with amount desc then id, rows (id 2, amount 5), (id 1,
     * amount 5) and (id 3, amount 9) come out as 3, 1, 2.
     */
    @Override
    public DataSet orderBy(String[] fields) {
        RowMeta meta = getRowMeta();
        Comparator<Row> order = (a, b) -> 0;
        for (String item : fields) {
            String f = item.trim();
            boolean desc = false;
            String lower = f.toLowerCase(Locale.ENGLISH);
            // The suffix needs a leading space: id desc sorts id descending, while a column named
            // desc is taken as an alias.
            if (lower.endsWith(" desc") || lower.endsWith(" asc")) {
                desc = lower.endsWith(" desc");
                f = f.substring(0, f.lastIndexOf(' ')).trim();
            }
            int index = meta.getFieldIndex(f);
            Comparator<Row> c = (a, b) -> compareValues(a.get(index), b.get(index));
            // Reversing also moves nulls, which compareValues puts first, to the end.
            order = order.thenComparing(desc ? c.reversed() : c);
        }
        // Drained now, so this DataSet is exhausted when orderBy returns. Rows with equal keys
        // keep their read order because List.sort is stable.
        List<Row> sorted = drain();
        sorted.sort(order);
        return derive("orderBy", meta, sorted.iterator());
    }

    @Override
    public DataSet distinct() {
        // Rows are compared as lists of values with equals. Integer 1 and Long 1 therefore count
        // as different, and the set grows by one entry per distinct row.
        Set<List<Object>> seen = new HashSet<>();
        return derive("distinct", getRowMeta(), new Iterator<Row>() {
            private Row pending;

            @Override
            public boolean hasNext() {
                // Skips duplicates until a new row is found. pending keeps that row, so calling
                // hasNext again does not consume another.
                while (pending == null && rows.hasNext()) {
                    Row row = rows.next();
                    if (seen.add(Arrays.asList(row.toArray()))) {
                        pending = row;
                    }
                }
                return pending != null;
            }

            @Override
            public Row next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                Row row = pending;
                pending = null;
                return row;
            }
        });
    }

    @Override
    public DataSet copy() {
        // Any unread replay rows are drained into rest too, so nothing is lost when replay is
        // replaced. This DataSet and the copy then walk separate iterators over one list and share
        // the Row objects.
        List<Row> rest = drain();
        replay = rest.iterator();
        return of(name + "_copy", environment, Collections.emptyList(), getRowMeta(), rest.iterator());
    }

    @Override
    public HashTable toHashTable(String keyField) {
        return new HashTable(this, keyField);
    }

    @Override
    public HashJoinDataSet hashJoin(HashTable table, String leftField, String[] rightFields, boolean outer) {
        return new HashJoinDataSet(this).addHashTable(table, leftField, rightFields, outer);
    }

    private List<Row> drain() {
        List<Row> list = new ArrayList<>();
        rows.forEachRemaining(list::add);
        return list;
    }

    private DataSet derive(String op, RowMeta meta, Iterator<Row> it) {
        // For example, a DataSet named orders gives orders_select, with this DataSet as its only
        // input.
        return of(name + "_" + op, environment, Collections.singletonList(this), meta, it);
    }

    /**
     * Orders two column values: null first, numbers by value whatever their classes, dates by
     * time, other comparable values of one class naturally, anything else by text.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compareValues(Object a, Object b) {
        // Also covers two nulls.
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            // Mixed number classes are compared as decimals: Integer 5 against BigDecimal 5.0
            // gives 0, and Integer 5 against Long 7 gives -1.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date) {
            // Covers a Timestamp against a Date, which differ in class.
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        // Mixed classes fall back to text: String "10" sorts before Integer 9 because "1" precedes
        // "9".
        return a.toString().compareTo(b.toString());
    }
}
