package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * A column whose values may be of any type.
 */
public final class AnyType extends DataType {

    public static final AnyType instance = new AnyType();

    private AnyType() {
        super(10, "AnyType", Object.class);
    }
}
