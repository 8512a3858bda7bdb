/*
 * Keeps one Timer per name for the whole process, built on the first request and returned again on
 * every later one.
 */
package kd.bos.metric;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The process's timers, one per name.
 */
public final class MetricSystem {

    private static final Map<String, Timer> TIMERS = new ConcurrentHashMap<>();

    private MetricSystem() {
    }

    public static Timer timer(String name) {
        return TIMERS.computeIfAbsent(name, Timer::new);
    }
}
