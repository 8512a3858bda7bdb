package kd.bos.encrypt;

import kd.bos.util.ConfigurationUtil;

/**
 * Gives the encrypter keyed by the setting orm.encrypt.key. A changed key gives a new encrypter.
 */
public final class EncrypterFactory {

    private static final String KEY_SETTING = "orm.encrypt.key";
    private static final String DEFAULT_KEY = "kd.bos.orm.default.encrypt.key";

    private static volatile Encrypter encrypter;

    private EncrypterFactory() {
    }

    public static Encrypter getEncrypter() {
        String keyText = ConfigurationUtil.getString(KEY_SETTING, DEFAULT_KEY);
        Encrypter current = encrypter;
        if (current == null || !current.getKeyText().equals(keyText)) {
            current = new Encrypter(keyText);
            encrypter = current;
        }
        return current;
    }
}
