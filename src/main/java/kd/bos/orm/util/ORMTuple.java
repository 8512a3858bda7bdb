/*
 * Pairs two final values, printed as (t1, t2); without equals, tuples compare only by identity.
 */
package kd.bos.orm.util;

/**
 * Two values.
 */
public class ORMTuple<A, B> {

    public final A t1;
    public final B t2;

    public ORMTuple(A t1, B t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    @Override
    public String toString() {
        return "(" + t1 + ", " + t2 + ")";
    }
}
