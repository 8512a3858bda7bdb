package kd.bos.lang;

import kd.bos.util.ConfigurationUtil;

/**
 * A language. {@link #toString()} gives the locale id stored by the multi-language tables, e.g.
 * "zh_CN".
 */
public enum Lang {
    zh_CN, zh_TW, en_US;

    /**
     * The current language: the setting "lang" (e.g. -Dlang=en_US), or zh_CN when it is unset or
     * names no known language.
     */
    public static Lang get() {
        String id = ConfigurationUtil.getString("lang", null);
        if (id != null) {
            for (Lang lang : values()) {
                if (lang.name().equalsIgnoreCase(id.trim())) {
                    return lang;
                }
            }
        }
        return zh_CN;
    }
}
