/*
 * Checks that Encrypters.encode returns the same non-plain output for the same input and that
 * decode reverses it, while decode returns text that was never encoded as it is.
 */
package kd.bos.encrypt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class EncryptersTest {

    /** SQL compares encoded values, so encoding must be deterministic and reversible. */
    @Test
    void encodeIsDeterministicAndReversible() {
        String enc = Encrypters.encode("13800138000");
        assertEquals(enc, Encrypters.encode("13800138000"));
        assertNotEquals("13800138000", enc);
        assertEquals("13800138000", Encrypters.decode(enc));
        assertEquals("plain text", Encrypters.decode("plain text"));
    }
}
