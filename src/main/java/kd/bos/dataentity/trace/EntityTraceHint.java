package kd.bos.dataentity.trace;

/**
 * How a span is reported: linked into the application performance monitor, or kept apart.
 */
public final class EntityTraceHint {

    private static final EntityTraceHint DIS_LINK_APM = new EntityTraceHint(false);

    private final boolean linkAPM;

    private EntityTraceHint(boolean linkAPM) {
        this.linkAPM = linkAPM;
    }

    /** A span that is not linked to the monitor's trace. */
    public static EntityTraceHint getHintDisLinkAPM() {
        return DIS_LINK_APM;
    }

    public boolean isLinkAPM() {
        return linkAPM;
    }
}
