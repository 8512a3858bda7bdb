package kd.bos.dataentity.trace;

/**
 * How a span is reported: here only a span kept apart from the application performance monitor.
 */
public final class EntityTraceHint {

    private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint();

    private EntityTraceHint() {
    }

    /** A span that is not linked to the monitor's trace. */
    public static EntityTraceHint getHintDisLinkAPM() {
        return DIS_LINK_APM;
    }
}
