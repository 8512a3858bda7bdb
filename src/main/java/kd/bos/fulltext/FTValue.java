package kd.bos.fulltext;

import java.util.Arrays;

import kd.bos.lang.Lang;

/**
 * The values of a full-text condition: all must match, or any after {@link #setOr()}.
 * Multi-language values carry their language, pinyin values match the pinyin of the text.
 */
public class FTValue {

    private final FTDataType dataType;
    private final Object[] values;
    private final Lang lang;
    private final boolean pinyin;
    private boolean or;

    private FTValue(FTDataType dataType, Object[] values, Lang lang, boolean pinyin) {
        this.dataType = dataType;
        this.values = values;
        this.lang = lang;
        this.pinyin = pinyin;
    }

    /** Text values of a multi-language property in the given language; values may be null. */
    public static FTValue lang(Lang lang, String[] values) {
        return new FTValue(FTDataType.STRING, values, lang, false);
    }

    public static FTValue normal(FTDataType dataType, Object[] values) {
        return new FTValue(dataType, values, null, false);
    }

    public static FTValue pinyin(String[] values) {
        return new FTValue(FTDataType.STRING, values, null, true);
    }

    /** Any value matching is enough. */
    public void setOr() {
        this.or = true;
    }

    public FTDataType getDataType() {
        return dataType;
    }

    public Object[] getValues() {
        return values;
    }

    /** True when any value matching is enough, false when all must match. */
    public boolean isOr() {
        return or;
    }

    @Override
    public String toString() {
        return (pinyin ? "pinyin" : lang == null ? dataType.name() : "lang:" + lang) + (or ? " any" : " all")
                + Arrays.toString(values);
    }
}
