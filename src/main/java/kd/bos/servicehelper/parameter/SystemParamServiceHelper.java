package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.util.ConfigurationUtil;

/**
 * System parameters, read from the configuration (kd.bos.util.ConfigurationUtil).
 */
public final class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** The value of each requested key that is configured; absent keys are left out. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam param) {
        Map<String, String> values = new HashMap<>();
        for (String key : param.getKeys()) {
            String value = ConfigurationUtil.getString(key, null);
            if (value != null) {
                values.put(key, value);
            }
        }
        return values;
    }
}
