package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A traced operation and its tags. There is no collector, so closing it has nothing to hand over.
 */
public class TraceSpan implements AutoCloseable {

    private final String type;
    private final String name;
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    @Override
    public void close() {
        // the span ends here; see the class comment
    }

    @Override
    public String toString() {
        return type + ":" + name + tags;
    }
}
