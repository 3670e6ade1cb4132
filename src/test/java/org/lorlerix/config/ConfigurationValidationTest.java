/*
 * Tests the checks of ConfigurationValidation. These cover project name or token, API key, archive
 * depth, include patterns, Python requirement file names, comment length, the no-config rules, the
 * impact analysis language and the service URL. List-returning checks give an empty list when
 * valid. validateServiceURL gives null when valid and a message otherwise.
 */
package org.lorlerix.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

public class ConfigurationValidationTest {

    private static final String[] INCLUDES = {"**/*.jar"};
    private final ConfigurationValidation validation = new ConfigurationValidation();

    /**
     * Fixes the config path, excludes of "*" and five false flags, so each case varies only these
     * arguments.
     */
    private List<String> errors(String token, String name, String apiKey, int depth, String[] includes, String[] pythonIncludes,
                                String comment, boolean projectPerFolder) {
        return validation.getConfigurationErrors(projectPerFolder, token, name, apiKey, "agent.config", depth, includes,
                new String[]{"*"}, pythonIncludes, comment, false, false, false, false, false);
    }

    @Test
    public void configurationErrors() {
        String[] noPython = new String[0];
        // Depth 7 passes while -1 and 8 each give one error (lines below), so the accepted range
        // tested is 0 to 7. Plain requirement file names pass.
        assertEquals(Collections.emptyList(), errors(null, "demo", "key", 7, INCLUDES, new String[]{"Pipfile", "req.txt"}, null, false));
        // A blank key counts as unset.
        assertEquals(Collections.singletonList("Mandatory parameter apiKey was not set"), errors(null, "demo", " ", 0, INCLUDES, noPython, null, false));
        assertEquals(Collections.singletonList("Mandatory parameter projectName or projectToken was not set"), errors(null, "", "key", 0, INCLUDES, noPython, null, false));
        // projectPerFolder removes the need for a project name or token.
        assertEquals(Collections.emptyList(), errors(null, "", "key", 0, INCLUDES, noPython, null, true));
        assertEquals(Collections.singletonList("Please choose just one of either projectName or projectToken (and not both)"), errors("t", "demo", "key", 0, INCLUDES, noPython, null, false));
        assertEquals(1, errors(null, "demo", "key", -1, INCLUDES, noPython, null, false).size());
        assertEquals(1, errors(null, "demo", "key", 8, INCLUDES, noPython, null, false).size());
        // Includes holding only an empty string count as not set; the expected message ends with a
        // space.
        assertEquals(Collections.singletonList("Mandatory parameter includes was not set "), errors(null, "demo", "key", 0, new String[]{""}, noPython, null, false));
        // A requirement file name containing a folder path is rejected.
        assertEquals(Collections.singletonList("Invalid file name: dir/Pipfile in property python.requirementsFileIncludes from agent.config"),
                errors(null, "demo", "key", 0, INCLUDES, new String[]{"dir/Pipfile"}, null, false));
        // A comment of 1000 characters passes; 1001 characters gives one error.
        assertEquals(Collections.emptyList(), errors(null, "demo", "key", 0, INCLUDES, noPython, StringUtils.repeat("x", 1000), false));
        assertEquals(1, errors(null, "demo", "key", 0, INCLUDES, noPython, StringUtils.repeat("x", 1001), false).size());
    }

    @Test
    public void noConfigRules() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("euaOffline", "");
        // With euaOffline empty, a blank first argument plus null and blank others give two
        // errors, while "key" and "token" give none.
        assertEquals(2, validation.validateNoConfig("", null, " ", properties).size());
        assertEquals(Collections.emptyList(), validation.validateNoConfig("key", "token", null, properties));
        // "VUL" is accepted even with every other argument blank; any other value gives the EUA
        // offline message.
        properties.put("euaOffline", "VUL");
        assertEquals(Collections.emptyList(), validation.validateNoConfig("", null, null, properties));
        properties.put("euaOffline", "other");
        assertEquals(Collections.singletonList("EUA offline is not available with -noConfig"), validation.validateNoConfig("key", "token", null, properties));
    }

    @Test
    public void impactAnalysisLanguageAndServiceUrl() {
        // The expected results: null with false passes, "DotNet" with true passes, lower-case
        // "dotnet" with false gives one error, and "cobol" with true gives one error.
        assertTrue(validation.validateIaLanguage(null, false).isEmpty());
        assertTrue(validation.validateIaLanguage("DotNet", true).isEmpty());
        assertEquals(1, validation.validateIaLanguage("dotnet", false).size());
        assertEquals(1, validation.validateIaLanguage("cobol", true).size());

        // A URL ending in /agent is valid; any other ending returns the malformed-URL message.
        assertNull(ConfigurationValidation.validateServiceURL("https://saas.example/agent"));
        assertEquals("Service URL is malformed: https://saas.example/api (make sure the URL ends with '/agent')",
                ConfigurationValidation.validateServiceURL("https://saas.example/api"));
    }
}
