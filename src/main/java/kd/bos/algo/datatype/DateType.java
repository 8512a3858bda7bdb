package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * The date type; its only instance is {@link DataType#DateType}.
 */
public final class DateType extends DataType {

    /** Called once, by DataType, to create {@link DataType#DateType}. */
    public DateType(int ordinal, String name, Class<?> javaType) {
        super(ordinal, name, javaType);
    }
}
