package kd.bos.algo.util.bitset;

import java.util.HashMap;
import java.util.Map;

/**
 * A sparse set of long values (ids), stored as 64-bit words keyed by value / 64.
 */
public class LongBitSet {

    private final Map<Long, Long> words = new HashMap<>();

    LongBitSet() {
    }

    public void set(long value) {
        words.merge(value >> 6, 1L << (value & 63), (a, b) -> a | b);
    }

    public boolean get(long value) {
        Long word = words.get(value >> 6);
        return word != null && (word & (1L << (value & 63))) != 0;
    }
}
