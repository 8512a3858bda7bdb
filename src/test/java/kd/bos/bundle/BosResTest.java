/*
 * Checks that BosRes.get fills message templates and that ConfigurationUtil.getBoolean picks a
 * tenant-specific key over the plain one, using system properties as the configuration source.
 */
package kd.bos.bundle;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.util.ConfigurationUtil;
import org.junit.jupiter.api.Test;

class BosResTest {

    @Test
    void formatsIndexedAndPrintfPlaceholders() {
        // Both "{0}" and "%1$s" placeholders take the arguments in order. "%s" receives the
        // Integer 1. With no arguments "{0}" stays as written, and a template with no placeholders
        // ignores a null argument.
        assertEquals("Entity a's x is b", BosRes.get("p", "r", "Entity {0}'s x is {1}", "a", "b"));
        assertEquals("Entity a's b", BosRes.get("p", "r", "Entity %1$s's %2$s", "a", "b"));
        assertEquals("mismatch: 1", BosRes.get("p", "r", "mismatch: %s", new Object[] {1}));
        assertEquals("{0} as is", BosRes.get("p", "r", "{0} as is"));
        assertEquals("no holes", BosRes.get("p", "r", "no holes", new Object[] {null}));
    }

    @Test
    void tenantKeyWinsOverPlainKey() {
        String key = "base.test.flag";
        // For t1 the ".t1" key (true) overrides the plain key (false). For t2, which has no
        // suffixed key, the plain false wins over the default true. An unset key returns its
        // default. The finally block clears both properties.
        System.setProperty(key, "false");
        System.setProperty(key + ".t1", "true");
        try {
            assertEquals(true, ConfigurationUtil.getBoolean(key, false, "t1"));
            assertEquals(false, ConfigurationUtil.getBoolean(key, true, "t2"));
            assertEquals(true, ConfigurationUtil.getBoolean("base.test.unset", true, "t1"));
        } finally {
            System.clearProperty(key);
            System.clearProperty(key + ".t1");
        }
    }
}
