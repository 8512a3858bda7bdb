package kd.bos.session;

import kd.bos.util.ConfigurationUtil;

/**
 * Per-tenant settings: "key.tenantId" wins over "key" (see {@link ConfigurationUtil}).
 */
public final class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    /**
     * The tenant's value of the key, or null when neither form is set.
     */
    public static String getProptyByTenant(String key, String tenantId) {
        String value = tenantId == null ? null : ConfigurationUtil.getString(key + "." + tenantId, null);
        return value != null ? value : ConfigurationUtil.getString(key, null);
    }

    public static boolean getBooleanExt(String tenantId, String key, boolean def) {
        return ConfigurationUtil.getBoolean(key, def, tenantId);
    }
}
