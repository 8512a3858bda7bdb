package kd.bos.bundle;

/**
 * Localised texts of the platform; same rules as {@link Resources#get}.
 */
public final class BosRes {

    private BosRes() {
    }

    public static String get(String project, String resId, String defaultText, Object... args) {
        return Resources.get(project, resId, defaultText, args);
    }
}
