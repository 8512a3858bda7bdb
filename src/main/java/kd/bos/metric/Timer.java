/*
 * Times runs of code: time() opens a Context holding a start taken from System.nanoTime(), and
 * that Context's first stop() adds one run and its elapsed nanoseconds to the Timer's two atomic
 * totals.
 */
package kd.bos.metric;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An in-process timer: counts the timed runs and sums their elapsed time.
 */
public class Timer {

    private final String name;
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong totalNanos = new AtomicLong();

    Timer(String name) {
        this.name = name;
    }

    public Context time() {
        return new Context(this);
    }

    @Override
    public String toString() {
        // AtomicLong prints its current value, so a timer named x after two runs of 500 and 1000
        // ns reads x[count=2, totalNanos=1500].
        return name + "[count=" + count + ", totalNanos=" + totalNanos + "]";
    }

    /**
     * One timed run; the first stop() records it.
     */
    public static class Context {
        private final Timer timer;
        private final long start = System.nanoTime();
        private boolean stopped;

        Context(Timer timer) {
            this.timer = timer;
        }

        public void stop() {
            if (!stopped) {
                stopped = true;
                timer.count.incrementAndGet();
                timer.totalNanos.addAndGet(System.nanoTime() - start);
            }
        }
    }
}
