package kd.bos.metric;

/**
 * Timers whose names share a prefix: timer("x") is MetricSystem.timer(prefix + ".x").
 */
public class MetricClient {

    private final String prefix;

    public MetricClient(String prefix) {
        this.prefix = prefix;
    }

    public Timer timer(String name) {
        return MetricSystem.timer(prefix + "." + name);
    }
}
