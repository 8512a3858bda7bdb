package kd.bos.encrypt;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Deterministic, reversible text cipher: AES/ECB/PKCS5Padding with a 128-bit key derived from the
 * key text (SHA-256, first 16 bytes), output in Base64. The same text always gives the same
 * ciphertext, so SQL can compare encoded values.
 */
public class Encrypter {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private final String keyText;
    private final SecretKeySpec key;

    public Encrypter(String keyText) {
        this.keyText = keyText;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
            this.key = new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    String getKeyText() {
        return keyText;
    }

    /** Encodes the text; null stays null. */
    public String encode(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Decodes a ciphertext of {@link #encode}; text that is not one is returned unchanged. */
    public String decode(String text) {
        if (text == null || text.isEmpty() || text.length() % 4 != 0) {
            return text;
        }
        try {
            byte[] data = Base64.getDecoder().decode(text);
            if (data.length % 16 != 0) {
                return text;
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plain = cipher.doFinal(data);
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plain)).toString();
        } catch (IllegalArgumentException | GeneralSecurityException | CharacterCodingException e) {
            return text;
        }
    }
}
