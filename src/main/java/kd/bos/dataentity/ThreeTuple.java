/*
 * Mutable triple whose public fields are read and written directly, with Object's identity
 * equality and hashing.
 */
package kd.bos.dataentity;

/**
 * A triple of values.
 */
public class ThreeTuple<T1, T2, T3> {

    public T1 item1;
    public T2 item2;
    public T3 item3;

    public ThreeTuple(T1 item1, T2 item2, T3 item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    @Override
    public String toString() {
        // Renders as "(a, b, c)", and a null item prints as "null".
        return "(" + item1 + ", " + item2 + ", " + item3 + ")";
    }
}
