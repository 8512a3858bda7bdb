package kd.bos.algo;

import java.util.Arrays;

/**
 * One row of a DataSet: values by column position, or by alias through the row's RowMeta.
 */
public class Row {

    private final RowMeta rowMeta;
    private final Object[] values;

    /** The row keeps the given array; callers must not change it afterwards. */
    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Object get(int index) {
        return values[index];
    }

    /** The value of the column with this alias (ignoring case); throws for an unknown alias. */
    public Object get(String alias) {
        return values[rowMeta.getFieldIndex(alias)];
    }

    /** The value as an Integer: numbers are narrowed, text is parsed, null stays null. */
    public Integer getInteger(int index) {
        Object v = values[index];
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        return Integer.valueOf(v.toString().trim());
    }

    public int size() {
        return values.length;
    }

    /** A copy of the values. */
    public Object[] toArray() {
        return values.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
