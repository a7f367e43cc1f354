/*
 * Tests that JvmInfo.ID equals its UUID when no Jsvc properties were set at class load, and that
 * with both commons.daemon properties set, a freshly loaded copy of the class reports
 * "pid/parent", here "1234/1".
 */
package com.evvovia.common.util;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.UUID;

import org.junit.Test;

public class JvmInfoTest {

    @Test
    public void idIsTheJsvcPidAndParentElseTheUuid() throws Exception {
        assertEquals(JvmInfo.UUID, JvmInfo.ID);
        UUID.fromString(JvmInfo.ID);

        // the identity is fixed at class load, so the Jsvc case needs a fresh load of the class
        System.setProperty("commons.daemon.process.id", "1234");
        System.setProperty("commons.daemon.process.parent", "1");
        URL classes = JvmInfo.class.getProtectionDomain().getCodeSource().getLocation();
        // The null parent keeps the application class loader out, so the class is defined again
        // and its static fields are computed from the properties just set.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, null)) {
            assertEquals("1234/1", loader.loadClass(JvmInfo.class.getName()).getField("ID").get(null));
        } finally {
            // Cleared in finally so later code sees no Jsvc identity.
            System.clearProperty("commons.daemon.process.id");
            System.clearProperty("commons.daemon.process.parent");
        }
    }
}
