package kd.bos.util;

import java.util.function.Supplier;

public final class ThreadLocals {

    private ThreadLocals() {
    }

    /**
     * A thread-local whose first read on each thread takes the supplier's value.
     */
    public static <T> ThreadLocal<T> create(Supplier<T> supplier) {
        return ThreadLocal.withInitial(supplier);
    }
}
