/*
 * Tests SystemHelper's handling of properties and environment variables. One test covers setting
 * system properties from -D arguments, lookup that falls back to the environment, masking of
 * password values in printed output, and loading a properties file named by a property. The other
 * covers extracting prefixed entries, renaming, and ignoring a missing or unnamed file. System
 * properties are JVM-wide, so the @After method clears the two the tests set.
 */
package com.evvovia.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemHelperTest {

    @Rule
    public TemporaryFolder m_Tmp = new TemporaryFolder();

    @After
    public void clearProps() {
        System.clearProperty("common.test.a");
        System.clearProperty("common.test.file");
    }

    @Test
    public void setsLoadsAndShowsPropertiesWithPasswordsHidden() throws Exception {
        // The -D argument is split at its first '=', giving value "b=c"; a plain argument and
        // "-D=x", which has an empty name, come back as the rest, in order.
        String[] rest = SystemHelper.filterAndSetSysProps("-Dcommon.test.a=b=c", "file.txt", "-D=x");
        assertArrayEquals(new String[] { "file.txt", "-D=x" }, rest);
        assertEquals("b=c", SystemHelper.getPropOrEnv("common.test.a"));
        // PATH is no system property, so the lookup falls back to the environment.
        assertEquals(System.getenv("PATH"), SystemHelper.getPropOrEnv("PATH"));
        // Each argument is bracketed and separated by a space, and a value whose key contains
        // "password" is shown as five asterisks.
        assertEquals("[-Ddb.password=*****] [x]", SystemHelper.argsToString(new String[] { "-Ddb.password=secret", "x" }));

        File file = m_Tmp.newFile("app.properties");
        Files.write(file.toPath(), "loaded.name=v\n".getBytes("ISO-8859-1"));
        System.setProperty("common.test.file", file.getPath());
        Properties props = new Properties();
        // The property names the file, whose entries are added to props.
        SystemHelper.addProps("common.test.file", props);
        assertEquals("v", props.get("loaded.name"));

        Properties merged = SystemHelper.mergePropsAndEnv();
        assertEquals("b=c", merged.get("common.test.a"));
        assertEquals(System.getenv("PATH"), merged.getProperty("PATH"));

        TreeMap<String, String> map = new TreeMap<String, String>();
        map.put("user", "bob");
        map.put("db.Password", "secret");
        // "db.Password" is masked too, so the match ignores case; the TreeMap sorts that key
        // before "user", and each line gets the prefix and ends in a newline.
        assertEquals("  db.Password=*****\n  user=bob\n", SystemHelper.mapToString(map, "  "));
        String all = SystemHelper.propsAndEnvToString();
        // The full listing indents each entry by four spaces.
        assertTrue(all.contains("    common.test.a=b=c\n"));
        assertTrue(all.contains("Environment variables\n"));
    }

    @Test
    public void extractsAndRenamesPropertiesAndIgnoresAMissingFile() {
        Properties props = new Properties();
        props.setProperty("db.url", "u");
        props.setProperty("db.user", "x");
        props.setProperty("other", "o");
        // With these flags the copied keys lose the "db." prefix and the matched entries leave the
        // source, so two are extracted and only "other" stays.
        Properties extracted = SystemHelper.extractProps(props, "db.", false, true);
        assertEquals("u", extracted.getProperty("url"));
        assertEquals(2, extracted.size());
        assertEquals(1, props.size());
        // An empty prefix matches every key.
        assertEquals("x", SystemHelper.extractProps(extracted, "", true, false).getProperty("user"));

        assertTrue(SystemHelper.renameProp(props, "other", "renamed"));
        assertEquals("o", props.getProperty("renamed"));
        assertNull(props.getProperty("other"));
        assertFalse(SystemHelper.renameProp(props, "missing", "x"));
        // Renaming a key to its own name returns false.
        assertFalse(SystemHelper.renameProp(props, "renamed", "renamed"));

        System.setProperty("common.test.file", new File(m_Tmp.getRoot(), "missing.properties").getPath());
        SystemHelper.addProps("common.test.file", props);
        SystemHelper.addProps("common.test.unset", props);
        // A missing file and an unset property both leave props untouched without throwing.
        assertEquals(1, props.size());
        assertNull(SystemHelper.filterAndSetSysProps((String[]) null));
    }
}
