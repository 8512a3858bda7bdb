package kd.bos.algo.sql.tree;

import kd.bos.algo.DataType;

/**
 * A constant in a select expression, with its type.
 */
public class Literal {

    private final Object value;
    private final DataType dataType;

    public Literal(Object value, DataType dataType) {
        this.value = value;
        this.dataType = dataType;
    }

    public Object getValue() {
        return value;
    }

    public DataType getDataType() {
        return dataType;
    }
}
