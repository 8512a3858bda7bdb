package kd.bos.trace;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A traced operation. It keeps its tags; closing it records the elapsed time.
 */
public class TraceSpan implements AutoCloseable {

    private final String type;
    private final String name;
    private final long startNanos = System.nanoTime();
    private final Map<String, String> tags = new LinkedHashMap<>();
    private long elapsedNanos = -1;

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public Map<String, String> getTags() {
        return Collections.unmodifiableMap(tags);
    }

    @Override
    public void close() {
        if (elapsedNanos < 0) {
            elapsedNanos = System.nanoTime() - startNanos;
        }
    }

    @Override
    public String toString() {
        return type + ":" + name + tags;
    }
}
