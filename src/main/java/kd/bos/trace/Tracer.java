package kd.bos.trace;

import kd.bos.util.ConfigurationUtil;

/**
 * Opens spans. There is no collector, so spans stay in process.
 */
public final class Tracer {

    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }

    /**
     * True when the setting "trace.enable" is true (default false).
     */
    public static boolean isTracing() {
        return ConfigurationUtil.getBoolean("trace.enable", false);
    }
}
