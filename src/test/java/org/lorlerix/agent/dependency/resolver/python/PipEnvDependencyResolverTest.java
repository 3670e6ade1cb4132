/*
 * Tests PipEnvDependencyResolver in two ways. One end-to-end run drives pipenv against a
 * file-based package index built from hand-made wheels and checks the tree and its SHA-1s. Focused
 * checks call private steps through reflection: graph-line parsing, requirements file writing,
 * enrichment of tree nodes from downloaded files, and the recommendation that turns Python
 * resolution on. The end-to-end test needs pipenv on the path, and it always removes the virtual
 * environment it creates.
 */
package org.lorlerix.agent.dependency.resolver.python;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.FSAConfigurationManager;

public class PipEnvDependencyResolverTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Creates missing parent folders and returns the file so callers can keep a reference in one
     * expression.
     */
    private File write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * A wheel of an empty package, in the package's folder of a PEP 503 index.
     */
    private File wheel(File index, String name, String version, String requires) throws Exception {
        // Hyphens become underscores in the wheel file name and the dist-info folder, but not in
        // the index folder. For example, gamma-pkg 3.0 becomes
        // gamma-pkg/gamma_pkg-3.0-py3-none-any.whl.
        String dist = name.replace('-', '_') + "-" + version;
        File wheel = new File(index, name + "/" + dist + "-py3-none-any.whl");
        // The index.html link to the wheel turns the package folder into a simple-index page pip
        // can read.
        write(new File(wheel.getParentFile(), "index.html"), "<a href=\"" + wheel.getName() + "\">" + wheel.getName() + "</a>");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(wheel))) {
            // Entries alternate name and content, which is why the loop steps by two. The METADATA
            // entry carries the requires text, so alpha declares beta.
            String[] entries = {name.replace('-', '_') + "/__init__.py", "",
                    dist + ".dist-info/METADATA", "Metadata-Version: 2.1\nName: " + name + "\nVersion: " + version + "\n" + requires,
                    dist + ".dist-info/WHEEL", "Wheel-Version: 1.0\nRoot-Is-Purelib: true\nTag: py3-none-any\n",
                    dist + ".dist-info/RECORD", ""};
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return wheel;
    }

    /**
     * Matches on the name only, not on parameter types, so the arguments must fit the first
     * declared method of that name. setAccessible lets private methods be invoked.
     */
    private Object call(PipEnvDependencyResolver resolver, String name, Object... args) throws Exception {
        for (Method method : PipEnvDependencyResolver.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(resolver, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void pipfileTreeWithTheDownloadedFilesSha1s() throws Exception {
        File index = temp.newFolder("index");
        File alpha = wheel(index, "alpha", "1.0", "Requires-Dist: beta>=2.0\n");
        File beta = wheel(index, "beta", "2.0", "");
        File gamma = wheel(index, "gamma-pkg", "3.0", "");
        // The same file: URI feeds the Pipfile source and -python.indexUrl.
        String indexUrl = index.toURI().toString();
        File pipfile = write(new File(temp.getRoot(), "proj/Pipfile"), "[[source]]\nurl = \"" + indexUrl + "\"\nverify_ssl = true\nname = \"local\"\n\n"
                + "[packages]\nalpha = \"*\"\ngamma-pkg = \"*\"\n\n[requires]\npython_version = \"3.11\"\n");
        Map<String, Object> properties = new FSAConfigurationManager(new String[]{"-python.runPipenvPreStep", "true",
                "-python.indexUrl", indexUrl}).getPropertiesMap();
        try {
            Collection<DependencyInfo> tree = new PipEnvDependencyResolver(properties).resolveDependencies(temp.getRoot().getPath(),
                    pipfile.getParent(), Collections.singleton(pipfile.getPath())).getResolvedProjects().keySet().iterator().next().getDependencies();

            HashCalculator hashCalculator = new HashCalculator();
            StringBuilder found = new StringBuilder();
            // Each top-level dependency adds its id and SHA-1, plus the SHA-1 of its first child
            // when it has one. The expected string puts beta's SHA-1 under alpha, not beta as a
            // top-level entry.
            tree.forEach(d -> found.append(d.getArtifactId()).append(' ').append(d.getSha1()).append(' ')
                    .append(d.getChildren().isEmpty() ? "" : d.getChildren().iterator().next().getSha1() + " "));
            assertEquals("alpha " + hashCalculator.calculateSHA1(alpha) + " " + hashCalculator.calculateSHA1(beta) + " gamma-pkg "
                    + hashCalculator.calculateSHA1(gamma) + " ", found.toString());
        } finally {
            // Runs in finally so the pipenv environment is removed even when an assertion fails.
            new ProcessBuilder("pipenv", "--rm").directory(pipfile.getParentFile()).start().waitFor();
        }
    }

    @Test
    public void graphLinesBecomeATree() throws Exception {
        List<DependencyInfo> tree = new LinkedList<>();
        // Unindented "name==version" lines are roots, and each extra two-space indent before "- "
        // is one level deeper. The call returns the "name==version" strings and fills tree. The
        // expected results are six nodes in two roots, and "?" for six becomes version 0.0.0.0.
        Set<String> lines = (Set<String>) call(new PipEnvDependencyResolver(), "parsePipEnvGraph", Arrays.asList(
                "requests==2.25.1",
                "  - idna [required: >=2.5, installed: 2.10]",
                "  - urllib3 [required: >=1.21, installed: 1.26.4]",
                "    - six [required: Any, installed: ?]",
                "  - chardet [required: <5, installed: 4.0.0]",
                "flask==1.1.2"), tree);

        assertEquals(6, DependencyInfoUtils.countTreeSize(tree));
        assertEquals(2, tree.size());
        // Children keep input order, so index 1 is urllib3, after idna.
        DependencyInfo urllib3 = (DependencyInfo) tree.get(0).getChildren().toArray()[1];
        assertEquals("urllib3", urllib3.getArtifactId());
        assertEquals("0.0.0.0", urllib3.getChildren().iterator().next().getVersion());
        assertTrue(lines.contains("six==0.0.0.0") && lines.contains("idna==2.10"));
    }

    @Test
    public void requirementsComeFromTheLockElseFromTheGraph() throws Exception {
        PipEnvDependencyResolver resolver = new PipEnvDependencyResolver();
        File requirements = new File(temp.getRoot(), "requirements.txt");
        Set<String> graph = Collections.singleton("a==1");
        // A non-empty third set is written in place of the graph lines. An empty third set writes
        // the graph lines. With both empty, no file is created.
        call(resolver, "createRequirementsTxtFile", graph, requirements.getPath(), Collections.singleton("-i x"));
        assertEquals(Collections.singletonList("-i x"), Files.readAllLines(requirements.toPath()));
        call(resolver, "createRequirementsTxtFile", graph, requirements.getPath(), Collections.emptySet());
        assertEquals(Collections.singletonList("a==1"), Files.readAllLines(requirements.toPath()));
        // The file is deleted first, so exists() shows whether the last call wrote anything.
        assertTrue(requirements.delete());
        call(resolver, "createRequirementsTxtFile", Collections.emptySet(), requirements.getPath(), Collections.emptySet());
        assertFalse(requirements.exists());
    }

    @Test
    public void enrichmentMatchesNamesThenFileNames() throws Exception {
        File downloads = temp.newFolder("downloads");
        // The wheel name has an underscore and capitals, while the sdist name has a dot, to test
        // name matching against file names.
        write(new File(downloads, "Foo_Bar-1.0-py3-none-any.whl"), "whl");
        write(new File(downloads, "zope.interface-5.0.tar.gz"), "sdist");
        PipEnvDependencyResolver resolver = new PipEnvDependencyResolver();
        resolver.topLevelFolder = temp.getRoot().getPath();
        List<DependencyInfo> flat = resolver.collectDependenciesFromFolder(downloads, "Pipfile");
        // Sorting by file name puts "Foo_Bar…" before "zope…" because capitals sort first, so
        // index 1 is the sdist.
        flat.sort(Comparator.comparing(DependencyInfo::getFilename));
        // The sdist's dotted name is kept whole, and its version comes from the file name.
        assertEquals("zope.interface", flat.get(1).getEuaArtifactId());
        assertEquals("5.0", flat.get(1).getVersion());

        List<DependencyInfo> tree = new LinkedList<>(Arrays.asList(new DependencyInfo(null, "foo-bar", "1.0"),
                new DependencyInfo(null, "zope", "5.0"), new DependencyInfo(null, "other", "2.0")));
        // The expected matches are as follows. foo-bar matches the Foo_Bar wheel by name and takes
        // its SHA-1. zope matches only through the file name. other has no file, so it gets the
        // additional SHA-1 computed from its name, its version and the PYTHON type.
        call(resolver, "enrichDependenciesPipEnv", tree, flat);
        assertEquals(flat.get(0).getSha1(), tree.get(0).getSha1());
        assertEquals("zope.interface-5.0.tar.gz", tree.get(1).getFilename());
        assertEquals(DependencyInfoUtils.calculateAdditionalSha1("other", "2.0", DependencyType.PYTHON), tree.get(2).getAdditionalSha1());
    }

    @Test
    public void pipfileOutsideBuildFoldersTurnsTheResolverOn() {
        Map<String, Object> params = new HashMap<>();
        PipEnvDependencyResolver resolver = new PipEnvDependencyResolver();
        // A Pipfile under node_modules and a Pipfile.lock leave params untouched. A Pipfile in any
        // other folder sets python.resolveDependencies to true.
        resolver.recommendationHandler(new HashSet<>(Arrays.asList("/p/node_modules/x/Pipfile", "/p/Pipfile.lock")), params);
        assertTrue(params.isEmpty());
        resolver.recommendationHandler(Collections.singleton("/p/app/Pipfile"), params);
        assertEquals(true, params.get("python.resolveDependencies"));
    }
}
