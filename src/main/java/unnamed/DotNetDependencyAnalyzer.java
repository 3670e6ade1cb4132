/*
 * Extends the generic dependency analyzer for .NET assemblies. analyzeDependencies first drops
 * dependencies that lack both hashes. When vulnerable entries exist, it extracts the bundled tool
 * folder, detects the framework, writes a JSON map from module name to dll path, runs the exporter
 * process and loads full type names into the analyzer host. It then resolves import entries and
 * checks each vulnerable element against the dlls that share its sha1, recording elements whose
 * type or member is absent. dotnetPath, publishPath and importsPath are set only in that setup
 * step, and isTypeInDll reads them; the element loop has work only when sha1ToElements is
 * non-empty, which is the same condition that runs the setup.
 */
package unnamed;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;

import lorlerix.analysis.utils.LoggerQueueSingleton;
import lorlerix.analysis.utils.MessageCode;
import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.mapping.VulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public final class DotNetDependencyAnalyzer extends AbstractDependencyAnalyzer {

    /**
     * Narrows an element's candidate dlls to those matching the element's own sha1; when it finds
     * none, all dlls for the element's library are searched instead.
     */
    private final Sha1Index sha1Index;
    /**
     * Folder name under the extracted DotnetPrioritize folder; it is used as the sibling of the
     * exporter folder and becomes publishPath, which the AR parser runs from.
     */
    private String arParserName = "PrioritizeArParser";
    /**
     * Folder name under the extracted DotnetPrioritize folder in which the type-dependency
     * exporter runs.
     */
    private String typeDependencyName = "PrioritizeTypeDependency";
    /**
     * Starts as the resolver default and is replaced by the detected framework before the exporter
     * runs, so the host and the exporter use the same framework.
     */
    private DotnetFramework dotnetFramework;
    private String sitePackagesPath;
    private String fullTypeNamesPath;
    /**
     * Rebuilt on every setup run: keys are dotted module names and values are absolute paths of
     * module files that exist; it is serialized to sitePackagesPath for the exporter.
     */
    private HashMap<String, String> dllPathsByModuleName;

    /**
     * The host is created under the lorlerix "out" folder and initialized at once; the default
     * framework holds until analyzeDependencies detects the real one.
     */
    public DotNetDependencyAnalyzer(AnalysisContext context, AnalyzerConfig analyzerConfig) {
        super(context, analyzerConfig);
        this.resultFilterFactory = new ResultFilterFactory();
        Consumer<String> errorCallback = m -> LoggerQueueSingleton.getInstance().error(m);
        this.sha1Index = new Sha1Index();
        // The analyzer host writes to the "out" folder under the lorlerix path and sends its
        // errors to the shared logger queue.
        this.analyzerHost = AnalyzerFactory.create(Platform.DotNet, this.context.getLorlerixPath().toString() + File.separator + "out", errorCallback);
        this.analyzerHost.initialize();
        this.dotnetFramework = FrameworkResolvers.defaultFramework;
    }

    @Override
    protected final String toBaseName(String path) {
        File f = new File(path);
        return FilenameUtils.removeExtension(f.getName());
    }

    @Override
    protected final void addDependencyPath(DependencyInfo it, String path) {
        if (!path.endsWith(FileExtensions.UNDERSCORE_EXTENSION.extension)) {
            super.addDependencyPath(it, path);
        }
    }

    @Override
    protected final String pathSeparator() {
        // The separator is a colon on every platform.
        return ":";
    }

    @Override
    protected final String getLibraryExtension() {
        return "dll";
    }

    @Override
    public final boolean isDependencyFile(File file) {
        // The suffix test is case-sensitive, and the file must also exist on disk to count.
        String name = file.getName();
        return (name.endsWith(FileExtensions.DLL_EXTENSION.extension) || name.endsWith(FileExtensions.EXE_EXTENSION.extension)) && Paths.get(file.getPath()).toFile().exists();
    }

    @Override
    protected final boolean isNotSharedLibrary(String path) {
        // The shared-object suffix is compared after lowercasing; the dylib suffix is compared as
        // written.
        return (!path.toLowerCase().endsWith(FileExtensions.SO_EXTENSION.extension) && !path.endsWith(FileExtensions.DYLIB_EXTENSION.extension));
    }

    @Override
    protected final void checkReflection(Collection<DependencyInfo> dependencies, Path analyzeFile, AnalysisVulnerabilityElements vulnerableEntries, GlobalVulnerabilityAnalysisResult result) {
        if (this.analysisContext.type.equals(AnalysisType.ReflectionAnalysis)) {
        }
    }

    /**
     * Order matters here. Hashless dependencies are removed first, because the later sha1 maps
     * need at least one hash. The optional tool setup must run before resolveEntries and the type
     * checks, which read the paths it sets.
     */
    @Override
    @SneakyThrows
    public final Map<LibraryEntry, Set<String>> analyzeDependencies(List<DependencyInfo> dependencies, AnalysisVulnerabilityElements vulnerableEntries, String resolvingPath, File dotDirectory, ScanContext scanContext, Map<Path, String> artifactIdToPath) {
        LoggerQueueSingleton.getInstance().log("start filter Dependencies Without Sha1 ... ");
        // Mutates the caller's list in place and logs an error for each removed artifact; the
        // removal list is collected first so the stream is not reading the list while it changes.
        dependencies.removeAll(dependencies.stream()
                .filter(d -> d.getSha1() == null && d.getAdditionalSha1() == null)
                .peek(d -> context.error(MessageCode.EUA010, d.getArtifactId(), " missing both sha1 and additionalSha1"))
                .collect(Collectors.toList()));

        // Without any vulnerable sha1 there is nothing to verify, so extraction, framework
        // detection and the exporter run are all skipped.
        if (!vulnerableEntries.getSha1ToElements().isEmpty()) {

            LoggerQueueSingleton.getInstance().log("start fill Dot Folder ... ");

            String dotnetFolderPath = resourceExtractor.extract(analysisContext.settings, context,
                    Platform.DotNet.toString(), "dotNet",
                    "../dotNet", this::isPublishFolder).resolve("DotnetPrioritize").toFile().getCanonicalPath();

            // The detected framework is pushed to the host and kept in the field, so the exporter
            // started below uses the same value.
            DotnetFramework detectedFramework = FrameworkResolvers.detectFramework();
            ((DotNetAnalyzerHost) analyzerHost).setFramework(detectedFramework);
            dotnetFramework = detectedFramework;
            LoggerQueueSingleton.getInstance().log("DotnetFrameworkResolver: " + detectedFramework);
            dotnetPath = Paths.get(dotnetFolderPath, typeDependencyName);
            // Resolves to a sibling of the exporter folder, e.g.
            // <tool>/PrioritizeTypeDependency/../PrioritizeArParser.
            publishPath = Paths.get(dotnetPath.toString(), "../" + arParserName);

            ((DotNetAnalyzerHost) analyzerHost).processRunner.setPath(dotnetFolderPath);
            String ownFolder = ProcessRunner.DEFAULT.get();

            // For a dotDirectory of /w/dot this gives /w/out.
            File outputDirectory = Paths.get(dotDirectory.getCanonicalPath(), "../out").toFile().getCanonicalFile();

            if (!dotDirectory.exists()) {
                dotDirectory.mkdirs();
            }

            // From /w/out, the "../out" step leads back into the same folder, so this names
            // /w/out/../out/imports.json; site_packages.json sits directly in /w/out.
            importsPath = Paths.get(outputDirectory.getCanonicalPath(), "../out" + File.separatorChar + "imports.json").toAbsolutePath().toString();
            fullTypeNamesPath = Paths.get(outputDirectory.getCanonicalPath(), "../out" + File.separatorChar + "fullTypeNames.json").toAbsolutePath().toString();
            sitePackagesPath = Paths.get(outputDirectory.getCanonicalPath(), "site_packages.json").toString();

            dllPathsByModuleName = new HashMap<>();
            // Only module files that exist are mapped; when two modules share a dotted name, the
            // later one overwrites the earlier.
            dependencies.forEach(di -> di.getDependencyModulesToPaths().forEach((n, m) -> {
                File file = new File(m);
                if (file.exists()) {
                    dllPathsByModuleName.put(toDottedName(n), file.getAbsolutePath());
                }
            }));

            // The writer is closed by try-with-resources before the exporter starts, so the JSON
            // is flushed when the process reads it.
            try (Writer writer = new FileWriter(sitePackagesPath)) {
                Gson gson = new GsonBuilder().setPrettyPrinting().create();
                gson.toJson(dllPathsByModuleName, writer);
            }

            String dependencyExporterOutPath = dotDirectory.getParentFile().toPath().toString();
            // Argument order read by the exporter: resolving path, site-packages JSON, parent of
            // the dot folder, and then the process runner's default folder.
            String[] args = {resolvingPath, sitePackagesPath, dependencyExporterOutPath, ownFolder};
            context.log("DotNet Type dependency analysis: executing in " + dotnetPath + " Args= " + String.join(" ", args));
            String exporterErrors = new DotnetExporter(dotnetPath.toString(), dotnetFramework, args).run(dotnetPath.toFile());
            // Exporter errors are only logged; the analysis goes on with whatever output exists.
            if (!Strings.isNullOrEmpty(exporterErrors)) {
                LoggerQueueSingleton.getInstance().log("Dot Exporter: " + exporterErrors);
            }
            ((DotNetAnalyzerHost) analyzerHost).fullTypeNames = JsonLoader.load(fullTypeNamesPath);
            context.log("DotNet Type dependency analysis: dots in folder " + dotDirectory.getCanonicalPath() + " : " + dotDirectory.listFiles().length);

        }
        LoggerQueueSingleton.getInstance().log("start get Imprecise Entries ... ");
        // Entries are resolved from the type-dependency path, not from the resolvingPath argument.
        Map<LibraryEntry, Set<String>> importEntries = resolveEntries(scanContext, getTypeDependencyPath(), artifactIdToPath);
        LoggerQueueSingleton.getInstance().log("start update NotExistingElements ... ");
        final Map<AnalysisLibVulnerableElement, Collection<String>> elementsToDllPaths = new HashMap<>();

        Map<String, Collection<String>> sha1ToDlls = buildSha1ToDllPaths(dependencies);
        // Collecting into a set removes duplicate elements that appear under several sha1 keys.
        // Elements whose sha1 has no dll paths are never checked, and putIfAbsent keeps the first
        // path set seen.
        vulnerableEntries.getSha1ToElements().values().stream()
                .flatMap(Collection::stream)
                .collect(Collectors.toSet()).forEach(e -> {
            Collection<String> dlls = sha1ToDlls.get(e.getSha1());
            if (dlls != null && !dlls.isEmpty()) {
                elementsToDllPaths.putIfAbsent(e, dlls);
            }
        });
        elementsToDllPaths.forEach((e, p) -> {
            Set<VulnerableElement> elements = e.getElements();
            if (!e.isWhitelisted()) {
                for (final VulnerableElement vulnerableElement : elements) {
                    String element = vulnerableElement.getElement();
                    // Element strings have the form "[.]Type[:Member]": ".Ns.Foo:Bar" gives type
                    // "Ns.Foo" and member "Bar", while "Ns.Foo" or "Ns.Foo:" give a null member,
                    // because split drops trailing empty parts.
                    if (element.startsWith(".")) {
                        element = element.substring(1);
                    }
                    String[] split = element.split(":");
                    String typeName = split.length > 0 ? split[0] : element;
                    String methodName = split.length > 1 ? split[1] : null;
                    final Collection<String> dllPathsBySha1 = sha1Index.findBySha1(p, vulnerableElement.getSha1());
                    Collection<String> dllPaths;
                    if (!dllPathsBySha1.isEmpty()) {
                        LoggerQueueSingleton.getInstance().log("Found matching dll paths by sha1 : " + dllPathsBySha1);
                        dllPaths = dllPathsBySha1;
                    } else {
                        dllPaths = p;
                    }
                    // Stops at the first dll whose AR tree contains the type and member; a failed
                    // query counts as not found.
                    boolean typeExists = dllPaths.stream().anyMatch(dll -> isTypeInDll(typeName, methodName, dll));
                    if (!typeExists) {
                        if (!e.isWhitelisted()) {
                            notExistingElements.add(analysisResult(), e);
                        }
                        // Runs once for each missing vulnerable element, even when several
                        // elements of one entry are missing.
                        markNotExisting(e, vulnerableElement);
                    }
                }

            }
        });
        return importEntries;
    }

    /**
     * Finds the first type whose name matches exactly; a blank name or no match gives false. A
     * null member means a type-only check and gives true. A member equal to the last dotted
     * segment of the name, e.g. "Foo" in "Ns.Foo", gives true. Otherwise the type's methods must
     * include the member or its get_/set_ accessor, so "Count" matches "get_Count". A blank,
     * non-null member gives false.
     */
    private static boolean hasTypeMember(Set<ARType> elements, String name, String member) {
        ARType matchingType = StringUtils.isNotBlank(name) ? elements.stream()
                .filter(d -> d.getName().equals(name)).findFirst().orElse(null) : null;

        if (matchingType != null) {
            if (member == null) {
                return true;
            } else {

                String localName = name.substring(name.lastIndexOf(".") + 1);
                if (!(StringUtils.isNotBlank(member) && localName.equals(member))) {

                    Set<String> methodNames = matchingType.getDeclarations().stream().filter(d -> d instanceof ARMethod)
                            .map(ARType::getName).collect(Collectors.toSet());
                    return !StringUtils.isBlank(member)
                            && (methodNames.contains(member)
                            || methodNames.contains("get_" + member)
                            || methodNames.contains("set_" + member));
                }

                return true;
            }
        } else {
            return false;
        }
    }

    @SneakyThrows
    private Map<String, Collection<String>> buildSha1ToDllPaths(List<DependencyInfo> dependencies) {
        Map<String, Collection<String>> sha1ToDll = new HashMap<>();
        for (final DependencyInfo dependencyInfo : dependencies) {
            String sha1 = dependencyInfo.getSha1() != null ? dependencyInfo.getSha1() : dependencyInfo.getAdditionalSha1();
            sha1ToDll.putIfAbsent(sha1, new HashSet<>());
            for (final String dllPath : dependencyInfo.getDependencyModulesToPaths().values()) {
                try {
                    sha1ToDll.get(sha1).add(new File(dllPath).getCanonicalPath());
                } catch (IOException exception) {
                    context.log("Cannot find dll: " + dllPath);
                    throw new AnalysisException(exception.getMessage());
                }
            }
        }
        return sha1ToDll;
    }

    /**
     * Asks the host to parse the dll for this type, using imports.json and the AR parser folder,
     * and then searches the returned tree. Every exception returns false. A "Could not find type
     * definition" message is logged as a normal absence, and any other message is logged as an
     * error.
     */
    private boolean isTypeInDll(String typeName, String methodName, final String dllPath) {
        try {
            File arPath = this.publishPath.toFile();
            TypeQuery query = new TypeQuery(dllPath, typeName);
            return searchTypeHierarchy(analyzerHost.analyze(query, importsPath, arPath).getARFile(), typeName, methodName);
        } catch (Exception e) {
            if (StringUtils.contains(e.getMessage(), "Could not find type definition")) {
                context.log("Dll " + dllPath + " has no type " + typeName);
            } else {
                context.error(e.getMessage());
            }
            return false;
        }
    }

    /**
     * Depth-first search: it checks the classes and methods declared on this node, then recurses
     * into direct subtypes, and returns on the first hit.
     */
    private boolean searchTypeHierarchy(ARType currentClass, String typeName, String methodName) {
        Set<ARType> classesAndMethods = getClassesAndMethods(currentClass);
        if (hasTypeMember(classesAndMethods, typeName, methodName)) {
            return true;
        }
        for (ARType subClass : currentClass.getDirectSubtypes()) {
            if (searchTypeHierarchy(subClass, typeName, methodName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Keeps only class and method declarations, so hasTypeMember can match nested types by name.
     */
    private static Set<ARType> getClassesAndMethods(ARType node) {
        return node.getDeclarations().stream().filter(arType -> arType instanceof ARClass || arType instanceof ARMethod).collect(Collectors.toSet());
    }

    @Override
    public final Map<LibraryEntry, Set<String>> resolveEntries(ScanContext scanContext, String resolvingPath, Map<Path, String> artifactIdToPath) {
        return new EntryResolver().resolve(resolvingPath, scanContext, artifactIdToPath);
    }

    @Override
    protected final FilterResult<GlobalVulnerabilityAnalysisResult, Boolean> matchElement(AnalysisLibVulnerableElement element,
                                                                                                             int elementMatchConfidence, float elementMatchScore,
                                                                                                             String artifactFile) {
        // Loading must happen before a filter is built for the element.
        ensureLoaded();

        return resultFilterFactory.create(element, elementMatchConfidence, elementMatchScore, artifactFile);
    }

    private static String toDottedName(String module) {
        // Turns path separators into dots and drops the last extension, so "Lib/Sub/Foo.dll"
        // becomes "Lib.Sub.Foo"; both separators are handled regardless of platform.
        return FilenameUtils.removeExtension(module.replace(File.separatorChar, '.').replace('/', '.'));
    }

    private boolean isPublishFolder(String pathName) {
        // Both substrings must appear in the path for the folder to be chosen during extraction.
        return (pathName.contains("DotnetPrioritize") && pathName.contains("publish"));
    }

    @Override
    protected final Set<String> flattenDependencies(Map<LibraryEntry, Set<String>> importEntries) {
        // Merges all import sets; a name imported by several entries appears once.
        return importEntries.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
    }

    @Override
    protected final Set<String> resolveDependencies(Map<LibraryEntry, Set<String>> importEntries, Map<Path, String> artifactIdToPath, Map<String, Set<String>> moduleNameToSha1s) {
        Set<LibraryEntry> importedEntries = importEntries.keySet();
        Set<String> moduleNames = moduleNameToSha1s.keySet();
        for (final LibraryEntry entry : importedEntries) {
            final String importedName = entry.getName();
            // For each import entry, link it through the first artifact path that ends with the
            // imported name. Otherwise the module-name map is used.
            boolean linked = false;
            // The match is a plain string suffix, so "Foo" also matches a path ending in "BarFoo";
            // which path wins depends on the map's iteration order.
            for (final Map.Entry<Path, String> path : artifactIdToPath.entrySet()) {
                if (path.getKey().toString().endsWith(importedName)) {
                    linkEntryToSha1(moduleNameToSha1s, entry, path.getValue());
                    linked = true;
                    break;
                }
            }
            if (!linked && moduleNames.contains(importedName)) {
                moduleNameToSha1s.get(importedName).forEach(h -> linkEntryToSha1(moduleNameToSha1s, entry, h));
            }
        }

        // Returns every non-null sha1 the entries hold after linking, merged into one set.
        return importedEntries.stream()
                .map(LibraryEntry::getSha1s)
                .flatMap(Collection::stream)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    @Override
    protected final Map<String, Set<String>> mapNamesToSha1s(Collection<DependencyInfo> dependencies) {
        // Keys are dotted module names, and each dependency's sha1 is added even when it is null;
        // resolveDependencies drops nulls through its nonNull filter.
        final Map<String, Set<String>> moduleNamesToHashes = new HashMap<>();
        dependencies.forEach(i -> i.getDependencyModulesToPaths().forEach((n, p) -> {
            String name = toDottedName(n);
            moduleNamesToHashes.putIfAbsent(name, new HashSet<>());
            moduleNamesToHashes.get(name).add(i.getSha1());
        }));
        return moduleNamesToHashes;
    }

    @Override
    protected final boolean isUnderscoreFiltered(AnalysisVulnerabilityElements vulnerableEntries, String fileName, DependencyInfo dependency, boolean isFiltered) {
        // The base decision is always computed but is used only when the dependency has no module
        // paths, or when at least one path lacks the underscore extension. When every path ends in
        // the underscore extension, the incoming isFiltered flag is returned unchanged.
        boolean fromSuper = super.isUnderscoreFiltered(vulnerableEntries, fileName, dependency, isFiltered);


        boolean allInUnderscore = false;
        Collection<String> values = dependency.getDependencyModulesToPaths().values();
        if (!values.isEmpty()) {
            allInUnderscore = true;
            for (String value : values) {
                if (!value.endsWith(FileExtensions.UNDERSCORE_EXTENSION.extension)) {
                    allInUnderscore = false;
                    break;
                }
            }
        }

        if (allInUnderscore) {
            return isFiltered;
        }

        return fromSuper;
    }
}
