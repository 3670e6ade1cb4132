/*
 * Tests the global npm resolver and its package.json parser: the installed tree under
 * lib/node_modules with a dependency cycle, a missing package and devDependencies, the name and
 * version a bom file needs, and the source-file excludes. The tree helper flattens results into a
 * sorted, nested string so each shape is checked in one assertion.
 */
package org.lorlerix.agent.dependency.resolver.npm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.BomFile;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.modules.ResolutionResult;

public class NpmGlobalDependencyResolverTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File write(String path, String text) throws Exception {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Sorts siblings by artifact id and writes each with its children in parentheses, recursively,
     * joined by spaces: a with children b, c and d gives a(b c d).
     */
    private String tree(Collection<DependencyInfo> dependencies) {
        StringBuilder tree = new StringBuilder();
        dependencies.stream().sorted((x, y) -> x.getArtifactId().compareTo(y.getArtifactId())).forEach(d ->
                tree.append(d.getArtifactId()).append(d.getChildren().isEmpty() ? "" : "(" + tree(d.getChildren()) + ")").append(' '));
        return tree.toString().trim();
    }

    @Test
    public void installedPackageTreeStopsAtTheCycle() throws Exception {
        // a needs b, c and a package that is not installed, plus d as a devDependency; b needs a
        // again, closing a cycle.
        write("lib/node_modules/a/package.json", "{\"name\":\"a\",\"version\":\"1.0.0\",\"_shasum\":\"f00d\","
                + "\"dependencies\":{\"b\":\"^2\",\"c\":\"3.x\",\"missing\":\"1\"},\"devDependencies\":{\"d\":\"*\"}}");
        write("lib/node_modules/a/node_modules/b/package.json", "{\"name\":\"b\",\"version\":\"2.0.1\","
                + "\"dependencies\":{\"a\":\"^1\"},\"devDependencies\":{\"e\":\"*\"}}");
        write("lib/node_modules/a/node_modules/c/package.json", "{\"name\":\"c\",\"version\":\"3.1.0\"}");
        // beside a: found only by the fallback lookup
        write("lib/node_modules/d/package.json", "{\"name\":\"d\",\"version\":\"4.0.0\"}");
        write("lib/node_modules/e/package.json", "{\"name\":\"e\",\"version\":\"5.0.0\"}");
        List<String> scanFolders = Collections.singletonList(temp.getRoot().getPath());

        // With global packages not enabled and bazel switched off, the folder yields no results.
        Map<String, Object> off = new FSAConfigurationManager(new String[]{"-bazel.resolveDependencies", "false"}).getPropertiesMap();
        assertTrue(new DependencyResolutionService(off).resolveDependencies(scanFolders).isEmpty());

        Map<String, Object> on = new FSAConfigurationManager(new String[]{"-npm.resolveGlobalPackages", "true"}).getPropertiesMap();
        Map<String, DependencyInfo> roots = new HashMap<>();
        for (ResolutionResult result : new DependencyResolutionService(on).resolveDependencies(scanFolders)) {
            // Every top-level dependency of every project is keyed by artifact id; nested ones
            // such as b and c are reached only through children.
            result.getResolvedProjects().keySet().forEach(p -> p.getDependencies().forEach(d -> roots.put(d.getArtifactId(), d)));
        }
        // a's children are b, c and d: the missing package is dropped, b stops at the cycle with
        // no children, and b's devDependency e appears only as its own root.
        assertEquals("a(b c d) d e", tree(roots.values()));
        // The sha1 comes from _shasum, and the system path is that package's own package.json.
        assertEquals("f00d", roots.get("a").getSha1());
        assertEquals(new File(temp.getRoot(), "lib/node_modules/a/package.json").getPath(), roots.get("a").getSystemPath());
    }

    @Test
    public void parserNeedsANameAndAVersion() throws Exception {
        NpmBomParser parser = new NpmBomParser();
        BomFile valid = parser.parseBomFile(write("valid.json", "{\"name\":\"x\",\"version\":\"1.2.3\",\"dependencies\":{\"y\":\"1\"}}").getPath());
        assertTrue(valid.isValid());
        // The file name is name-version.tgz, and without _shasum the sha1 stays null.
        assertEquals("x-1.2.3.tgz", valid.getFileName());
        assertEquals(Collections.singletonMap("y", "1"), valid.getDependencies());
        assertNull(valid.getSha1());
        // A file without a version still parses but is invalid and has no dependencies; malformed
        // JSON and a missing file give null instead.
        assertFalse(parser.parseBomFile(write("noVersion.json", "{\"name\":\"x\"}").getPath()).isValid());
        // write overwrites noVersion.json with the same text, so both checks read one fixture.
        assertTrue(parser.parseBomFile(write("noVersion.json", "{\"name\":\"x\"}").getPath()).getDependencies().isEmpty());
        assertNull(parser.parseBomFile(write("broken.json", "{\"name\":").getPath()));
        assertNull(parser.parseBomFile(new File(temp.getRoot(), "absent.json").getPath()));
    }

    @Test
    public void sourceFilesAreExcludedWhenIgnored() {
        Map<String, Object> properties = new HashMap<>();
        properties.put("npm.ignoreSourceFiles", true);
        // A new resolver is built after each change of the flag; true excludes .js files, false
        // excludes nothing.
        assertEquals(Collections.singletonList("**/*.js"), new NpmGlobalDependencyResolver(properties).getExcludes());
        properties.put("npm.ignoreSourceFiles", false);
        assertTrue(new NpmGlobalDependencyResolver(properties).getExcludes().isEmpty());
    }
}
