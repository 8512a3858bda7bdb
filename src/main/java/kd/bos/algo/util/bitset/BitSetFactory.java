/*
 * Static factory for new, empty LongBitSet instances; never instantiated.
 */
package kd.bos.algo.util.bitset;

/**
 * Creates bit sets.
 */
public final class BitSetFactory {

    private BitSetFactory() {
    }

    public static LongBitSet createLong() {
        return new LongBitSet();
    }
}
