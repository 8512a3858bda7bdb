package kd.bos.orm.datasync;

import kd.bos.util.ConfigurationUtil;

/**
 * Whether the current account takes part in data sync.
 */
public final class DtsAccountPower {

    private DtsAccountPower() {
    }

    /** dts.account.enable, default false. */
    public static boolean isAccountDtsEnable() {
        return ConfigurationUtil.getBoolean("dts.account.enable", false);
    }
}
