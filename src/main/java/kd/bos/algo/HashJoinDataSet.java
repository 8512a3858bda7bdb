package kd.bos.algo;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.dataset.AbstractDataSet;

/**
 * Builds a join of a left DataSet with one or more hash tables. {@link #finish()} gives a
 * DataSet whose columns are the selected left columns followed by the chosen right columns of
 * each table, in the order the tables were added. Each left row yields one row per combination
 * of matching right rows; a table without a match drops the left row (inner) or gives nulls
 * (outer).
 */
public class HashJoinDataSet {

    private final DataSet left;
    private final List<Join> joins = new ArrayList<>(2);
    private String[] leftFields;

    private static final class Join {
        HashTable table;
        int leftIndex;
        int[] rightIndexes;
        boolean outer;
    }

    public HashJoinDataSet(DataSet left) {
        this.left = left;
        this.leftFields = left.getRowMeta().getFieldNames();
    }

    public HashJoinDataSet addHashTable(HashTable table, String leftField, String[] rightFields, boolean outer) {
        Join join = new Join();
        join.table = table;
        join.leftIndex = left.getRowMeta().getFieldIndex(leftField);
        join.rightIndexes = new int[rightFields.length];
        for (int i = 0; i < rightFields.length; i++) {
            join.rightIndexes[i] = table.getRowMeta().getFieldIndex(rightFields[i]);
        }
        join.outer = outer;
        joins.add(join);
        return this;
    }

    /** The left columns to keep (all by default). */
    public HashJoinDataSet selectLeftFields(String[] fields) {
        this.leftFields = fields;
        return this;
    }

    /** The joined DataSet; closing it closes the left DataSet and the tables' sources. */
    public DataSet finish() {
        RowMeta leftMeta = left.getRowMeta();
        List<Field> fields = new ArrayList<>();
        int[] leftIndexes = new int[leftFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            leftIndexes[i] = leftMeta.getFieldIndex(leftFields[i]);
            fields.add(leftMeta.getField(leftIndexes[i]));
        }
        List<DataSet> inputs = new ArrayList<>();
        inputs.add(left);
        for (Join j : joins) {
            for (int index : j.rightIndexes) {
                fields.add(j.table.getRowMeta().getField(index));
            }
            inputs.add(j.table.getSource());
        }
        RowMeta meta = new RowMeta(fields.toArray(new Field[0]));
        Algo env = left instanceof AbstractDataSet ? ((AbstractDataSet) left).getEnvironment() : Algo.create("hashJoin");
        return AbstractDataSet.of("hashJoin", env, inputs, meta, new Iterator<Row>() {
            private final Deque<Row> pending = new ArrayDeque<>();

            @Override
            public boolean hasNext() {
                while (pending.isEmpty() && left.hasNext()) {
                    join(left.next(), leftIndexes, meta, pending);
                }
                return !pending.isEmpty();
            }

            @Override
            public Row next() {
                if (!hasNext()) {
                    throw new java.util.NoSuchElementException();
                }
                return pending.poll();
            }
        });
    }

    /** Adds to out the joined rows of one left row. */
    private void join(Row row, int[] leftIndexes, RowMeta meta, Deque<Row> out) {
        List<Object[]> partial = new ArrayList<>(1);
        Object[] first = new Object[meta.getFieldCount()];
        for (int i = 0; i < leftIndexes.length; i++) {
            first[i] = row.get(leftIndexes[i]);
        }
        partial.add(first);
        int pos = leftIndexes.length;
        for (Join j : joins) {
            List<Row> matches = j.table.get(row.get(j.leftIndex));
            if (matches.isEmpty()) {
                if (!j.outer) {
                    return;
                }
            } else {
                List<Object[]> next = new ArrayList<>(partial.size() * matches.size());
                for (Object[] p : partial) {
                    for (Row m : matches) {
                        Object[] values = p.clone();
                        for (int k = 0; k < j.rightIndexes.length; k++) {
                            values[pos + k] = m.get(j.rightIndexes[k]);
                        }
                        next.add(values);
                    }
                }
                partial = next;
            }
            pos += j.rightIndexes.length;
        }
        for (Object[] values : partial) {
            out.add(new Row(meta, values));
        }
    }
}
