package kd.bos.dataentity.trace;

/**
 * Opens in-process trace spans of the entity layer.
 */
public final class EntityTracer {

    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String name, EntityTraceHint hint) {
        return new EntityTraceSpan(type, name, hint);
    }
}
