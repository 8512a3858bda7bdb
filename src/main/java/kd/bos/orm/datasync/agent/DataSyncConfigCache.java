package kd.bos.orm.datasync.agent;

import kd.bos.util.ConfigurationUtil;

/**
 * Data-sync configuration: which fields of an entity are synced for a purpose.
 */
public final class DataSyncConfigCache {

    private static final DataSyncConfigCache INSTANCE = new DataSyncConfigCache();

    private DataSyncConfigCache() {
    }

    public static DataSyncConfigCache get() {
        return INSTANCE;
    }

    /** The comma-separated fields of the setting dts.&lt;type&gt;.&lt;entity&gt;, or null. */
    public String getFieldsByEntityName(String entityName, String type) {
        return ConfigurationUtil.getString("dts." + type + "." + entityName, null);
    }
}
