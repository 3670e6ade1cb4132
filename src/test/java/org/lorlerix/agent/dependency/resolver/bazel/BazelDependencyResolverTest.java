/*
 * Exercises Bazel dependency resolution end to end: the recommendation step that switches
 * resolution on, the WORKSPACE parser's split into rule blocks and their mapping to dependencies,
 * and the optional pre-step that builds targets. Fixtures are written into a JUnit temporary
 * folder. The third test changes the shared FailErrorLevelHandler singleton and sets it back to
 * DEFAULT at its end.
 */
package org.lorlerix.agent.dependency.resolver.bazel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.FailErrorLevelHandler;

public class BazelDependencyResolverTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Creates any missing parent folders, then writes the text as UTF-8, overwriting a file
     * already there.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void recommendedResolverMakesAProjectPerWorkspace() throws Exception {
        write("build/app/WORKSPACE", "maven_jar(name = \"guava\", artifact = \"com.google.guava:guava:31.1-jre\")\n");
        write("build/lib/WORKSPACE", "git_repository(name = \"x\", remote = \"r\", tag = \"v1.2\", commit = \"cafe\")\n");
        // An empty WORKSPACE still yields a project named after its folder, as the later assertion
        // on nested shows.
        write("build/obj/nested/WORKSPACE", "");
        // The service is built on this manager's properties map, and the assertions read
        // bazel.resolveDependencies back from that map after each recommend call.
        FSAConfigurationManager config = new FSAConfigurationManager(new String[]{"-recommendationDetector", "true"});
        DependencyResolutionService service = new DependencyResolutionService(config.getPropertiesMap());
        List<String> scanFolders = Collections.singletonList(new File(temp.getRoot(), "build").getPath());

        // only the folders below the scan folder count
        service.recommend(Collections.singletonList(temp.getRoot().getPath()), config::isPropertySet);
        assertEquals(false, config.getPropertiesMap().get("bazel.resolveDependencies"));
        // Recommending from the build folder, whose subfolders hold the WORKSPACE files, turns
        // resolution on and replaces the earlier false.
        service.recommend(scanFolders, config::isPropertySet);
        assertEquals(true, config.getPropertiesMap().get("bazel.resolveDependencies"));

        // A TreeMap keyed by artifact id gives a sorted key list, so the string comparison does
        // not depend on result order.
        Map<String, AgentProjectInfo> projects = new TreeMap<>();
        for (ResolutionResult result : service.resolveDependencies(scanFolders)) {
            result.getResolvedProjects().keySet().forEach(project -> projects.put(project.getCoordinates().getArtifactId(), project));
        }
        assertEquals("[app, lib, nested]", projects.keySet().toString());
        // Each project here has one dependency, so the first from the iterator is that one.
        DependencyInfo guava = projects.get("app").getDependencies().iterator().next();
        assertEquals("com.google.guava:guava:31.1-jre", guava.getGroupId() + ":" + guava.getArtifactId() + ":" + guava.getVersion());
        DependencyInfo git = projects.get("lib").getDependencies().iterator().next();
        // From git_repository, name becomes the artifact id, tag the version and commit the
        // commit.
        assertEquals("x v1.2 cafe", git.getArtifactId() + " " + git.getVersion() + " " + git.getCommit());
    }

    @Test
    public void parserReadsTheRulesItKnows() throws Exception {
        // The fixture mixes cases: a parenthesis inside a trailing comment, a commented-out rule,
        // single quotes, string concatenation, a call nested in a list, a multi-line list, a
        // 3000-character string and an unknown rule.
        File workspace = write("WORKSPACE.bazel", "load(\"@x//:http.bzl\", \"http_archive\")  # (unbalanced\n"
                + "# maven_jar(artifact = \"commented:out:1.0\")\n"
                + "maven_jar(\n    name = \"guava\",\n    artifact = 'com.google.guava:guava:31.1-jre',\n    sha1 = \"abc\",\n)\n"
                + "http_archive(\n    name = \"rules_go\",\n    strip_prefix = \"x\" + \"y\",\n    patch_cmds = [fn(\"a\", \"b\")],\n"
                + "    urls = [\n        \"https://e.invalid/rules_go-v0.24.0.tar.gz\",\n        \"https://m.invalid/other-1.0.zip\",\n    ],\n)\n"
                + "http_file(name = \"data\", build_file_content = \"" + StringUtils.repeat("x", 3000) + "\", url = \"https://e.invalid/data.bin\")\n"
                + "custom_rule(name = \"ignored\", artifact = \"a:b:1\")\n"
                + "maven_install(artifacts = [\"junit:junit:4.13.2\", \"org.slf4j:slf4j-api:jar:2.0.9\"], repositories = [\"r\"])\n");
        BazelWorkspaceParser parser = new BazelWorkspaceParser(Collections.emptyMap());
        Map<String, List<RuleBlock>> blocks = parser.parseWorkspaceFilesIntoBlocks(new HashSet<>(Collections.singletonList(workspace.getPath())));
        // Six calls stand outside comments, but only five become blocks.
        assertEquals(5, blocks.get(workspace.getPath()).size());

        List<DependencyInfo> dependencies = parser.resolveBlocks(blocks).get(workspace.getPath());
        StringBuilder found = new StringBuilder();
        dependencies.forEach(d -> found.append(d.getArtifactId()).append(':').append(d.getVersion()).append(' '));
        // maven_install yields one dependency per artifact, with slf4j-api's version taken after
        // its packaging; rules_go's version comes from the rules_go-v0.24.0.tar.gz file name, and
        // http_file gets none.
        assertEquals("guava:31.1-jre rules_go:0.24.0 data:null junit:4.13.2 slf4j-api:2.0.9 ", found.toString());
        assertEquals("abc", dependencies.get(0).getSha1());
        // Beside the declared sha1, maven_jar's dependency also carries an additional sha1.
        assertTrue(dependencies.get(0).getAdditionalSha1() != null);
        assertEquals("rules_go-v0.24.0.tar.gz", dependencies.get(1).getFilename());
        // Index 3 is junit, from maven_install, which supplies no sha1.
        assertNull(dependencies.get(3).getSha1());
    }

    @Test
    public void preStepBuildsEachTargetAndAFailureDoesNotStopResolution() throws Exception {
        File workspace = write("ws/WORKSPACE", "workspace(name = \"ws\")\n");
        write("ws/BUILD", "genrule(name = \"main\", outs = [\"a.txt\"], cmd = \"echo a > $@\")\n");
        write("ws/lib/BUILD", "genrule(name = \"all\", outs = [\"b.txt\"], cmd = \"echo b > $@\")\n");
        // Both targets share one space-separated property value.
        Map<String, Object> properties = new FSAConfigurationManager(new String[]{"-bazel.runPreStep", "true",
                "-bazel.targets", "//:main //lib:all"}).getPropertiesMap();
        String workspaceFolder = workspace.getParent();
        // The handler is a shared singleton; it is set here and set back to DEFAULT at the end of
        // the test.
        FailErrorLevelHandler.getInstance().init("ALL");

        ResolutionResult built = new BazelDependencyResolver(properties).resolveDependencies(workspaceFolder, workspaceFolder,
                Collections.singleton(workspace.getPath()));
        assertFalse(FailErrorLevelHandler.getInstance().isFailed());
        // Building both targets leaves the handler unflagged, and the single workspace gives one
        // project.
        assertEquals(1, built.getResolvedProjects().size());

        // outside a workspace both bazel build and bazel sync fail
        properties.put("bazel.targets", "");
        // Only the first folder argument changes, to the temporary root, which holds no WORKSPACE
        // file, and the targets are emptied.
        ResolutionResult failed = new BazelDependencyResolver(properties).resolveDependencies(temp.getRoot().getPath(),
                workspaceFolder, Collections.singleton(workspace.getPath()));
        assertTrue(FailErrorLevelHandler.getInstance().isFailed());
        // The failure is flagged, yet the workspace is still resolved into one project.
        assertEquals(1, failed.getResolvedProjects().size());
        FailErrorLevelHandler.getInstance().init("DEFAULT");
    }
}
