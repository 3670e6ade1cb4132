/*
 * analyze drives one pass over the dependencies. It drops any dependency that has no existing
 * module file and indexes each kept dependency file's folder and base name against its sha1 in
 * artifactIdToPath. It then hands the kept list to the subclass's analyzeDependencies, which marks
 * absent elements and returns the imported libraries with their types. resolveDependencies turns
 * those imports into the sha1s in use, and flattenDependencies turns them into imported type
 * names. Each distinct vulnerable element whose sha1 is in use and that is not marked absent is
 * scored and passed to matchElement, and checkReflection runs last on the same result.
 */
package unnamed;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;
import org.lorlerix.agent.api.model.DependencyInfo;

/**
 * The analysis engine: which vulnerable elements the dependencies' files do not hold, and which
 * vulnerabilities lie in libraries that the application uses. A platform's analyzer fills the hooks.
 */
public abstract class AbstractDependencyAnalyzer {

    protected final AnalysisContext context;
    protected final AnalyzerConfig analysisContext;
    protected final ResourceExtractor resourceExtractor = new ResourceExtractor();
    protected final NotExistingElements notExistingElements = new NotExistingElements();
    protected ResultFilterFactory resultFilterFactory;
    protected AnalyzerHost analyzerHost;
    protected Path dotnetPath;
    protected Path publishPath;
    /**
     * Returned by getTypeDependencyPath; this class never assigns it.
     */
    protected String importsPath;

    /**
     * Stays null until analyze or ensureLoaded creates it; subclasses reach it through
     * analysisResult().
     */
    private GlobalVulnerabilityAnalysisResult analysisResult;
    /**
     * Keys are a folder joined with a base name, and values are sha1s, so several files can map to
     * one sha1. Because this is a HashMap, artifactFile picks among duplicates in no set order.
     */
    private Map<Path, String> artifactIdToPath = new HashMap<>();

    public AbstractDependencyAnalyzer(AnalysisContext context, AnalyzerConfig analyzerConfig) {
        this.context = context;
        this.analysisContext = analyzerConfig;
    }

    /**
     * Analyzes the dependencies against the vulnerable elements, for the application of the paths.
     */
    public GlobalVulnerabilityAnalysisResult analyze(List<DependencyInfo> dependencies, AnalysisVulnerabilityElements vulnerableEntries,
                                                     List<String> appPaths) {
        // Both per-call states are replaced here, so nothing carries over from an earlier analyze
        // call on the same instance.
        analysisResult = new GlobalVulnerabilityAnalysisResult();
        artifactIdToPath = new HashMap<>();
        List<DependencyInfo> analyzed = new ArrayList<>();
        for (DependencyInfo dependency : dependencies) {
            // With isFiltered false, this skips a dependency when none of its module paths is an
            // existing file, including one that has no module paths at all.
            if (isUnderscoreFiltered(vulnerableEntries, dependency.getFilename(), dependency, false)) {
                context.log("No " + getLibraryExtension() + " file of " + dependency.getArtifactId() + " to analyze");
                continue;
            }
            analyzed.add(dependency);
            // A path is indexed only when isNotSharedLibrary passes it here and isDependencyFile
            // then accepts it in addDependencyPath.
            dependency.getDependencyModulesToPaths().values().stream().filter(this::isNotSharedLibrary)
                    .forEach(path -> addDependencyPath(dependency, path));
        }
        // Only the kept dependencies contribute names and sha1s.
        Map<String, Set<String>> moduleNameToSha1s = mapNamesToSha1s(analyzed);
        // With a separator ";", the paths a and b would give "a;b".
        String resolvingPath = String.join(pathSeparator(), appPaths);
        // Passed as a File whether or not the folder exists; this class does not create it.
        File dotDirectory = context.getLorlerixPath().resolve("dot").toFile();
        Map<LibraryEntry, Set<String>> importEntries = analyzeDependencies(analyzed, vulnerableEntries, resolvingPath, dotDirectory,
                new ScanContext(), artifactIdToPath);
        // This order matters. Both calls need the imports that analyzeDependencies returned, and
        // the filter below needs the absence marks made during that call.
        Set<String> usedSha1s = resolveDependencies(importEntries, artifactIdToPath, moduleNameToSha1s);
        Set<String> importedTypes = flattenDependencies(importEntries);
        context.log("The application uses " + usedSha1s.size() + " of the dependencies and " + importedTypes.size() + " of their types");

        // distinct drops an element listed under several sha1s. An element counts only if the
        // application uses its sha1 and notExistingElements does not report it absent.
        vulnerableEntries.getSha1ToElements().values().stream().flatMap(Collection::stream).distinct()
                .filter(element -> usedSha1s.contains(element.getSha1()) && !notExistingElements.contains(analysisResult, element))
                .forEach(element -> {
                    // the confidence counts the element's types that the application imports
                    int confidence = (int) element.getElements().stream().filter(e -> importedTypes.contains(typeName(e))).count();
                    // For example, 2 of 4 types imported gives 0.5; an element with no types
                    // scores 0 instead of dividing by zero.
                    float score = element.getElements().isEmpty() ? 0 : (float) confidence / element.getElements().size();
                    // artifactFile gives null when no indexed file maps to this sha1.
                    FilterResult<GlobalVulnerabilityAnalysisResult, Boolean> match = matchElement(element, confidence, score, artifactFile(element.getSha1()));
                    // Only when the subclass's filter is true are its matched elements added to
                    // the overall result.
                    if (match.getFilter()) {
                        analysisResult.getMatchedElements().addAll(match.getResult().getMatchedElements());
                    }
                });
        // Passes the first application path, or null when there are none, and writes into the same
        // result that analyze returns.
        checkReflection(analyzed, appPaths.isEmpty() ? null : Paths.get(appPaths.get(0)), vulnerableEntries, analysisResult);
        return analysisResult;
    }

    protected abstract String toBaseName(String path);

    protected abstract String pathSeparator();

    protected abstract String getLibraryExtension();

    public abstract boolean isDependencyFile(File file);

    protected abstract boolean isNotSharedLibrary(String path);

    protected abstract void checkReflection(Collection<DependencyInfo> dependencies, Path analyzeFile,
                                            AnalysisVulnerabilityElements vulnerableEntries, GlobalVulnerabilityAnalysisResult result);

    /**
     * Marks the vulnerable elements that the dependencies' files do not hold.
     *
     * @return the libraries that the application imports, with the types it imports from each
     */
    public abstract Map<LibraryEntry, Set<String>> analyzeDependencies(List<DependencyInfo> dependencies, AnalysisVulnerabilityElements vulnerableEntries,
                                                                      String resolvingPath, File dotDirectory, ScanContext scanContext,
                                                                      Map<Path, String> artifactIdToPath);

    public abstract Map<LibraryEntry, Set<String>> resolveEntries(ScanContext scanContext, String resolvingPath, Map<Path, String> artifactIdToPath);

    protected abstract FilterResult<GlobalVulnerabilityAnalysisResult, Boolean> matchElement(AnalysisLibVulnerableElement element,
                                                                                            int elementMatchConfidence, float elementMatchScore,
                                                                                            String artifactFile);

    /**
     * @return the types that the application imports
     */
    protected abstract Set<String> flattenDependencies(Map<LibraryEntry, Set<String>> importEntries);

    /**
     * Links the imported libraries to the dependencies' sha1s.
     *
     * @return the sha1s of the dependencies that the application uses
     */
    protected abstract Set<String> resolveDependencies(Map<LibraryEntry, Set<String>> importEntries, Map<Path, String> artifactIdToPath,
                                                       Map<String, Set<String>> moduleNameToSha1s);

    protected abstract Map<String, Set<String>> mapNamesToSha1s(Collection<DependencyInfo> dependencies);

    /**
     * Keeps a dependency file, under its folder and base name, in the path-to-sha1 map.
     */
    protected void addDependencyPath(DependencyInfo it, String path) {
        File file = new File(path);
        if (isDependencyFile(file)) {
            // For example, "/app/bin/Lib.dll" keys on Paths.get("/app/bin", toBaseName(path)). A
            // null sha1 falls back to the additional sha1, and a later file with the same key
            // overwrites the earlier one.
            artifactIdToPath.put(Paths.get(file.getParent(), toBaseName(path)), it.getSha1() != null ? it.getSha1() : it.getAdditionalSha1());
        }
    }

    /**
     * @return true when the dependency is filtered already, or none of its module files exists
     */
    protected boolean isUnderscoreFiltered(AnalysisVulnerabilityElements vulnerableEntries, String fileName, DependencyInfo dependency, boolean isFiltered) {
        // noneMatch is true on an empty collection, so a dependency with no module paths also
        // counts as filtered.
        return isFiltered || dependency.getDependencyModulesToPaths().values().stream().noneMatch(path -> new File(path).isFile());
    }

    protected void ensureLoaded() {
        // Creating the result lazily gives the helpers something to write to even before analyze
        // runs; analyze replaces it anyway.
        if (analysisResult == null) {
            analysisResult = new GlobalVulnerabilityAnalysisResult();
        }
    }

    protected GlobalVulnerabilityAnalysisResult analysisResult() {
        ensureLoaded();
        return analysisResult;
    }

    protected void markNotExisting(AnalysisLibVulnerableElement libraryElement, VulnerableElement element) {
        context.log("Not existing: " + element.getElement() + " of " + libraryElement.getSha1());
        analysisResult().getNotExistingElements().add(element);
    }

    protected void linkEntryToSha1(Map<String, Set<String>> moduleNameToSha1s, LibraryEntry entry, String sha1) {
        entry.getSha1s().add(sha1);
    }

    /**
     * @return the application's imports file, written by the type-dependency exporter
     */
    protected String getTypeDependencyPath() {
        return importsPath;
    }

    private static String typeName(VulnerableElement element) {
        // For example, ".Ns.Type:Method" becomes "Ns.Type": one leading dot and everything from
        // the first colon are dropped, and a name without a colon stays whole.
        String name = element.getElement().startsWith(".") ? element.getElement().substring(1) : element.getElement();
        return name.split(":")[0];
    }

    private String artifactFile(String sha1) {
        // A linear scan that returns the first key whose value equals the sha1, or null when none
        // does; sha1 must not be null, since equals is called on it.
        return artifactIdToPath.entrySet().stream().filter(entry -> sha1.equals(entry.getValue()))
                .map(entry -> entry.getKey().toString()).findFirst().orElse(null);
    }
}
