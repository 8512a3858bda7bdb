package kd.bos.algo.sql.tree;

import kd.bos.algo.DataType;

/**
 * A constant in a select expression; the query engine only asks for its type.
 */
public class Literal {

    private final DataType dataType;

    public Literal(DataType dataType) {
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }
}
