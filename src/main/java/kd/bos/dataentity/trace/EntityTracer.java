package kd.bos.dataentity.trace;

/**
 * Opens in-process trace spans of the entity layer.
 */
public final class EntityTracer {

    private EntityTracer() {
    }

    /** The hint is not used: spans are only logged in process. */
    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan(type, name);
    }
}
