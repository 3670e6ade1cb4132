/*
 * Tests DotNetDependencyAnalyzer on a library and an application compiled with mcs. The analyzer
 * gets vulnerable elements grouped under a dependency SHA-1 and must report which of them no dll
 * declares and which the application uses. Further checks cover finding files by SHA-1, the
 * handling of dependencies whose modules are only "_._" placeholders, and linking imported
 * libraries to dependency SHA-1s by artifact path or module name.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.hash.HashCalculator;

/**
 * Runs with the stand-ins of stubs/dotnet on the path (see the pom), on assemblies built with mcs.
 */
public class DotNetDependencyAnalyzerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Each call builds a fresh analyzer on the temporary root in ImpactAnalysis mode, with the
     * "dotNet" setting pointing at stubs/dotnet.
     */
    private DotNetDependencyAnalyzer newAnalyzer() {
        Map<String, Object> settings = new HashMap<>();
        settings.put("dotNet", new File("stubs/dotnet").getAbsolutePath());
        return new DotNetDependencyAnalyzer(new AnalysisContext(temp.getRoot().toPath()), new AnalyzerConfig(AnalysisType.ImpactAnalysis, settings));
    }

    /**
     * Writes the source next to the output and runs mcs with the extra options before the source
     * file. inheritIO shows compiler messages, and a non-zero exit fails the test.
     */
    private File compile(String source, String output, String... options) throws Exception {
        File file = new File(temp.getRoot(), output + ".cs");
        Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
        File assembly = new File(temp.getRoot(), output);
        List<String> command = new ArrayList<>(Arrays.asList("mcs", "-out:" + assembly.getPath()));
        command.addAll(Arrays.asList(options));
        command.add(file.getPath());
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return assembly;
    }

    @Test
    public void elementsThatNoDllDeclaresAreNotExistingAndUsedOnesMatch() throws Exception {
        // The library declares a constructor, a method, a property, a nested class, a second class
        // and a generic class with a generic method. This gives the analyzer each kind of element
        // to find.
        File library = compile("namespace Vuln.Lib { public class Parser { public Parser() {} public string Parse(string s) { return s; }"
                + " public int Count { get; set; } public class Nested { public void Deep() {} } } public class Other { } public class Box<T> { public U Get<U>(U u) { return u; } } }", "Vuln.Lib.dll", "-target:library");
        File application = compile("class Program { static void Main() { System.Console.WriteLine(new Vuln.Lib.Parser().Parse(\"x\")); } }",
                "App.exe", "-r:" + library.getPath());
        // The SHA-1 "5ha1" is the key linking this dependency to the vulnerabilities map; its
        // module path points at the compiled dll.
        DependencyInfo dependency = new DependencyInfo("Vuln.Lib", "Vuln.Lib", "1.0.0");
        dependency.setSha1("5ha1");
        dependency.getDependencyModulesToPaths().put("lib/net45/Vuln.Lib.dll", library.getPath());
        // A dependency holding only a placeholder module, given so the analysis must cope with it
        // next to a real one.
        DependencyInfo unused = new DependencyInfo("Unused", "Unused", "1.0.0");
        unused.getDependencyModulesToPaths().put("_._", "_._");

        String dllSha1 = new HashCalculator().calculateSHA1(library);
        // Maps each element name to the dll SHA-1 it is claimed in, or null. The LinkedHashMap
        // keeps the insertion order.
        Map<String, String> elements = new LinkedHashMap<>();
        // The leading dot is expected not to prevent a match.
        elements.put(".Vuln.Lib.Parser:Parse", dllSha1);
        elements.put("Vuln.Lib.Parser:Count", null);
        elements.put("Vuln.Lib.Parser:Parser", null);
        elements.put("Vuln.Lib.Parser.Nested:Deep", null);
        // another dll's sha1: every dll of the dependency is searched
        elements.put("Vuln.Lib.Other", "0ther");
        // Box`1 is the CLR name of the generic Box<T>.
        elements.put("Vuln.Lib.Box`1:Get", null);
        // Named with the dll's own SHA-1, yet Parser has no Missing member, so it must be reported
        // as not existing.
        elements.put("Vuln.Lib.Parser:Missing", dllSha1);
        elements.put("Vuln.Lib.Gone", null);
        // Each element gets its own entry named after the element, all under library SHA-1 "5ha1".
        List<AnalysisLibVulnerableElement> vulnerabilities = elements.entrySet().stream().map(e -> new AnalysisLibVulnerableElement(
                e.getKey(), "5ha1", false, Collections.singleton(new VulnerableElement(e.getKey(), e.getValue())))).collect(Collectors.toList());

        GlobalVulnerabilityAnalysisResult result = newAnalyzer().analyze(new ArrayList<>(Arrays.asList(dependency, unused)),
                new AnalysisVulnerabilityElements(Collections.singletonMap("5ha1", vulnerabilities)), Collections.singletonList(application.getPath()));

        // Only Gone and Missing are expected as not existing. Other, Nested.Deep and Box`1.Get
        // exist but are neither reported nor matched.
        assertEquals("[Vuln.Lib.Gone, Vuln.Lib.Parser:Missing]", new TreeSet<>(result.getNotExistingElements().stream()
                .map(VulnerableElement::getElement).collect(Collectors.toSet())).toString());
        // the application imports Vuln.Lib.Parser only
        assertEquals("[.Vuln.Lib.Parser:Parse, Vuln.Lib.Parser:Count, Vuln.Lib.Parser:Parser]", new TreeSet<>(result.getMatchedElements().stream()
                .map(AnalysisLibVulnerableElement::getName).collect(Collectors.toSet())).toString());
    }

    @Test
    public void sha1IndexFindsOnlyTheFilesOfTheSha1() throws Exception {
        File first = temp.newFile("first.dll");
        Files.write(first.toPath(), "first".getBytes(StandardCharsets.UTF_8));
        // The three files are one with content, one empty, and one path that does not exist. The
        // upper-case SHA-1 still finds the first, an unknown or blank SHA-1 finds nothing, and the
        // absent file causes no error.
        List<String> files = Arrays.asList(first.getPath(), temp.newFile("second.dll").getPath(), "/absent.dll");
        String sha1 = new HashCalculator().calculateSHA1(first);
        assertEquals(Collections.singletonList(first.getPath()), new Sha1Index().findBySha1(files, sha1.toUpperCase()));
        assertTrue(new Sha1Index().findBySha1(files, "0ther").isEmpty());
        assertTrue(new Sha1Index().findBySha1(files, " ").isEmpty());
    }

    @Test
    public void placeholderOnlyDependenciesKeepTheGivenDecision() throws Exception {
        // Placeholder-only modules return whatever decision is passed in. A dll path that does not
        // exist gives true. A dll that exists gives false.
        DotNetDependencyAnalyzer analyzer = newAnalyzer();
        AnalysisVulnerabilityElements none = new AnalysisVulnerabilityElements(Collections.emptyMap());
        DependencyInfo placeholders = new DependencyInfo();
        placeholders.getDependencyModulesToPaths().put("lib/net45/_._", "/p/lib/net45/_._");
        assertFalse(analyzer.isUnderscoreFiltered(none, "x", placeholders, false));
        assertTrue(analyzer.isUnderscoreFiltered(none, "x", placeholders, true));

        DependencyInfo missingDll = new DependencyInfo();
        missingDll.getDependencyModulesToPaths().put("lib/net45/_._", "/p/lib/net45/_._");
        missingDll.getDependencyModulesToPaths().put("lib/net45/A.dll", "/p/lib/net45/A.dll");
        assertTrue(analyzer.isUnderscoreFiltered(none, "x", missingDll, false));

        DependencyInfo existingDll = new DependencyInfo();
        existingDll.getDependencyModulesToPaths().put("lib/A.dll", temp.newFile("A.dll").getPath());
        assertFalse(analyzer.isUnderscoreFiltered(none, "x", existingDll, false));
    }

    @Test
    public void importsAreLinkedByPathElseByModuleName() {
        LibraryEntry byPath = new LibraryEntry("Vuln.Lib");
        LibraryEntry byModule = new LibraryEntry("lib.Other");
        LibraryEntry unknown = new LibraryEntry("Unknown");
        Map<LibraryEntry, Set<String>> imports = new HashMap<>();
        Arrays.asList(byPath, byModule, unknown).forEach(entry -> imports.put(entry, Collections.emptySet()));
        Map<Path, String> artifactIdToPath = Collections.singletonMap(Paths.get("/p/lib/Vuln.Lib"), "s1");
        Map<String, Set<String>> moduleNameToSha1s = new HashMap<>();
        moduleNameToSha1s.put("lib.Other", new HashSet<>(Arrays.asList("s2", null)));

        // byPath links through the artifact path ending in lib/Vuln.Lib to s1. byModule links
        // through the module-name map to s2, and the null in that set is left out of the result.
        // unknown links to nothing.
        Set<String> used = newAnalyzer().resolveDependencies(imports, artifactIdToPath, moduleNameToSha1s);
        assertEquals(new TreeSet<>(Arrays.asList("s1", "s2")), new TreeSet<>(used));
        assertEquals(Collections.singleton("s1"), byPath.getSha1s());
        assertTrue(unknown.getSha1s().isEmpty());
        // with no artifact path the module names are consulted; a later matching path comes before them
        Map<LibraryEntry, Set<String>> other = Collections.singletonMap(new LibraryEntry("lib.Other"), Collections.emptySet());
        assertEquals(Collections.singleton("s2"), newAnalyzer().resolveDependencies(other, Collections.emptyMap(), moduleNameToSha1s));
        // Insertion order is kept, and the lib.Other path maps to s3, which is expected to win
        // over the module-name s2.
        Map<Path, String> paths = new LinkedHashMap<>();
        paths.put(Paths.get("/p/lib/Vuln.Lib"), "s1");
        paths.put(Paths.get("/p/lib.Other"), "s3");
        other = Collections.singletonMap(new LibraryEntry("lib.Other"), Collections.emptySet());
        assertEquals(Collections.singleton("s3"), newAnalyzer().resolveDependencies(other, paths, moduleNameToSha1s));
    }
}
