package kd.bos.privacy;

import java.util.Date;

import kd.bos.dataentity.privacy.IPrivacyDataService;
import kd.bos.encrypt.Encrypter;
import kd.bos.util.ConfigurationUtil;

/**
 * Stand-in for the privacy centre, the outside service that keeps the protected form of privacy
 * fields. It encodes in process with AES (kd.bos.encrypt.Encrypter) under its own key, the setting
 * orm.privacy.key: deterministic, so filters can compare encoded values, and reversible. Dates are
 * encoded as epoch milliseconds, other values as their text.
 */
public class LocalPrivacyDataService implements IPrivacyDataService {

    private final Encrypter encrypter = new Encrypter(
            ConfigurationUtil.getString("orm.privacy.key", "kd.bos.privacy.local.key"));

    @Override
    public Object encode(Object value) {
        if (value == null) {
            return null;
        }
        return encrypter.encode(value instanceof Date ? String.valueOf(((Date) value).getTime()) : value.toString());
    }

    /** The plain text of an encoded value; other text comes back unchanged. */
    @Override
    public Object decode(Object value) {
        return value == null ? null : encrypter.decode(value.toString());
    }
}
