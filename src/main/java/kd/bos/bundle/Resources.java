package kd.bos.bundle;

import java.util.IllegalFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Localised texts. There are no resource files: the text is the caller's default text,
 * formatted with the args.
 */
public final class Resources {

    private static final Pattern INDEX = Pattern.compile("\\{(\\d+)\\}");

    private Resources() {
    }

    /**
     * With no args the text is returned as it is. Otherwise "{n}" placeholders are replaced by
     * String.valueOf(args[n]) (quotes in the text are kept, unlike MessageFormat); a text without
     * them but with '%' goes through String.format, and is returned as it is if that fails.
     */
    public static String get(String project, String resId, String defaultText, Object... args) {
        if (defaultText == null || args == null || args.length == 0) {
            return defaultText;
        }
        Matcher m = INDEX.matcher(defaultText);
        if (m.find()) {
            StringBuilder sb = new StringBuilder();
            do {
                int i = Integer.parseInt(m.group(1));
                String value = i < args.length ? String.valueOf(args[i]) : m.group();
                m.appendReplacement(sb, Matcher.quoteReplacement(value));
            } while (m.find());
            m.appendTail(sb);
            return sb.toString();
        }
        if (defaultText.indexOf('%') >= 0) {
            try {
                return String.format(defaultText, args);
            } catch (IllegalFormatException e) {
                return defaultText;
            }
        }
        return defaultText;
    }
}
