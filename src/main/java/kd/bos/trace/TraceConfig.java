package kd.bos.trace;

import kd.bos.util.ConfigurationUtil;

/**
 * Which trace types and tags are on, from settings; all default to false.
 */
public final class TraceConfig {

    private TraceConfig() {
    }

    /**
     * Setting "trace.type.&lt;type&gt;.enable".
     */
    public static boolean isTypeEnable(String type) {
        return ConfigurationUtil.getBoolean("trace.type." + type + ".enable", false);
    }

    /**
     * Setting "trace.type.&lt;type&gt;.tag.&lt;tag&gt;.enable".
     */
    public static boolean isTagEnable(String type, String tag) {
        return ConfigurationUtil.getBoolean("trace.type." + type + ".tag." + tag + ".enable", false);
    }
}
