/*
 * Tests FSAConfigurationManager with a config file named by -c plus command-line arguments. It
 * checks that each value is stored in the type and split form its key defines, that arguments
 * override file values, and that unknown keys are dropped while unset ones take defaults.
 */
package org.lorlerix.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSAConfigurationManagerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void valuesAreTypedAndSplitByTheirKeysDefinitions() throws Exception {
        File config = temp.newFile("agent.config");
        Files.write(config.toPath(), ("includes=**/*.jar, **/*.dll;**/*.exe\narchiveExtractionDepth=3\n"
                + "npm.ignoreDirectoryPatterns=my dir;test\ncopyright.excludes=a b,c\nunknown.key=1\n").getBytes(StandardCharsets.UTF_8));
        // The argument depth 5 overrides the file's 3, and a non-numeric proxy.port is expected to
        // become 0. -d stays a raw string and is also split into cmd.d.scan.target.
        FSAConfigurationManager manager = new FSAConfigurationManager(new String[]{"-c", config.getPath(),
                "-d", "one,two", "-offline", "true", "-archiveExtractionDepth", "5", "-proxy.port", "no-number"});
        Map<String, Object> properties = manager.getPropertiesMap();

        assertArrayEquals(new String[]{"**/*.jar", "**/*.dll", "**/*.exe"}, (String[]) properties.get("includes"));
        assertArrayEquals(new String[]{"my dir", "test"}, (String[]) properties.get("npm.ignoreDirectoryPatterns"));
        assertEquals(Arrays.asList("a b", "c"), properties.get("copyright.excludes"));
        assertEquals(5, properties.get("archiveExtractionDepth"));
        assertEquals(true, properties.get("offline"));
        assertEquals(0, properties.get("proxy.port"));
        assertEquals("one,two", manager.getPropertyAsString("d"));
        assertEquals(Arrays.asList("one", "two"), properties.get("cmd.d.scan.target"));
        assertEquals(config.getPath(), manager.getPropertyAsString("configFilePath"));
        // An unknown key is dropped, wss.url takes a default, and isPropertySet is true only for a
        // key that was given.
        assertFalse(properties.containsKey("unknown.key"));
        assertEquals("https://saas.example/agent", manager.getPropertyAsString("wss.url"));
        assertTrue(manager.isPropertySet("offline"));
        assertFalse(manager.isPropertySet("bazel.resolveDependencies"));
    }
}
