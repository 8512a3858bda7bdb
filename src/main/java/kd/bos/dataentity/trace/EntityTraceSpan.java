package kd.bos.dataentity.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * One traced operation: its tags and the error it ended with. Closing it logs the span when it
 * recorded an error.
 */
public class EntityTraceSpan implements AutoCloseable {

    private static final Log log = LogFactory.getLog(EntityTraceSpan.class);

    private final String type;
    private final String name;
    private final Map<String, Object> tags = new LinkedHashMap<>();
    private Throwable exception;

    EntityTraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addLocaleTag(String key, Object value) {
        tags.put(key, value);
    }

    /** Records the error; the caller throws it itself. */
    public void throwException(Throwable e) {
        this.exception = e;
    }

    @Override
    public void close() {
        if (exception != null) {
            log.error(type + "." + name + " failed, tags: " + tags, exception);
        }
    }
}
