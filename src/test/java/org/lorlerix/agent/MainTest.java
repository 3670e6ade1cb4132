/*
 * Checks that Main.run validates the merged configuration before scanning and reports the outcome
 * through its return code: 0 when apiKey and projectName are present, 1 otherwise. Each case
 * writes its config into a JUnit temporary folder.
 */
package org.lorlerix.agent;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void configurationIsValidatedBeforeTheScan() throws Exception {
        File folder = temp.newFolder("scan");
        File valid = writeConfig("valid.config", "apiKey=key\nprojectName=demo\nincludes=**/*.jar\n");
        File noApiKey = writeConfig("noApiKey.config", "projectName=demo\nincludes=**/*.jar\n");

        // The valid file plus a scan folder passes; the same call with a file lacking apiKey
        // returns 1.
        assertEquals(0, Main.run(new String[]{"-c", valid.getPath(), "-d", folder.getPath()}));
        assertEquals(1, Main.run(new String[]{"-c", noApiKey.getPath(), "-d", folder.getPath()}));
        // the command line overrides the file
        assertEquals(1, Main.run(new String[]{"-c", valid.getPath(), "-d", folder.getPath(), "-archiveExtractionDepth", "8"}));
        // -noConfig reads no file, so its apiKey is missing
        assertEquals(1, Main.run(new String[]{"-noConfig", "-c", valid.getPath(), "-projectName", "demo", "-d", folder.getPath()}));
        // With -noConfig every required value must come from the command line, and supplying them
        // all passes.
        assertEquals(0, Main.run(new String[]{"-noConfig", "-apiKey", "key", "-projectName", "demo", "-d", folder.getPath()}));
    }

    /**
     * Writes the text as UTF-8 into a new temp file; newFile throws if the name already exists, so
     * each name is used once.
     */
    private File writeConfig(String name, String text) throws Exception {
        File file = temp.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
