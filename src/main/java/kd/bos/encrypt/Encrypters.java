package kd.bos.encrypt;

/**
 * Static shortcuts to {@link EncrypterFactory#getEncrypter()}.
 */
public final class Encrypters {

    private Encrypters() {
    }

    public static String encode(String text) {
        return EncrypterFactory.getEncrypter().encode(text);
    }

    /** Text that is not a ciphertext is returned unchanged. */
    public static String decode(String text) {
        return EncrypterFactory.getEncrypter().decode(text);
    }
}
