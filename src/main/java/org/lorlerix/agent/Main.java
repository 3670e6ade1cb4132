/*
 * Runs the agent from the command line. It reads the configuration from the arguments, sets up
 * logging and the fail level, validates the configuration, and then resolves the scan folders'
 * dependencies with DependencyResolutionService, logging each project's tree. Recommendation, when
 * switched on, runs before resolution because both use the same properties map and recommendation
 * writes resolver flags into it. Impact analysis of the NuGet dependencies follows only when it is
 * enabled and the impact-analysis language is the .NET one. The exit code is 1 on validation
 * errors; otherwise it follows the shared FailErrorLevelHandler's isFailed.
 */
package org.lorlerix.agent;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.Gson;
import lorlerix.via.api.vulnerability.mapping.AnalysisVulnerabilityElements;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.ConfigurationValidation;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.config.enums.ViaLanguage;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.logger.LoggerConfigurationManager;
import org.lorlerix.utils.logger.LoggerFactory;
import unnamed.AnalysisContext;
import unnamed.AnalysisType;
import unnamed.AnalyzerConfig;
import unnamed.DotNetDependencyAnalyzer;

/**
 * The start: java -jar lorlerix-agent.jar -c agent.config -d FOLDER[,FOLDER] [-KEY VALUE]...
 */
public class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {
        // run returns the code instead of exiting, and main hands that code to System.exit as the
        // process status.
        System.exit(run(args));
    }

    /**
     * @return the exit code: 0, or 1 when the configuration is refused or a failure was recorded
     */
    public static int run(String[] args) {
        FSAConfigurationManager config = new FSAConfigurationManager(args);
        Map<String, Object> properties = config.getPropertiesMap();
        // Logging and the fail level are set up before validation so that validation errors and
        // later failures use the configured level and log path.
        LoggerConfigurationManager.init(config.getPropertyAsString("log.level"), config.getPropertyAsString("log.files.path"));
        FailErrorLevelHandler.getInstance().init(config.getPropertyAsString("failErrorLevel"));

        // All validation errors are logged, not just the first, and the run stops with 1 before
        // any permission check or scan takes place.
        List<String> errors = validate(config, properties);
        if (!errors.isEmpty()) {
            errors.forEach(logger::error);
            return 1;
        }
        ConfigurationValidation.runFilesPermissionValidations(config);

        // A missing scan target gives an empty list. The run still goes on, but recommend and
        // resolveDependencies then see no files, so no project is logged.
        List<String> scanFolders = (List<String>) properties.getOrDefault("cmd.d.scan.target", new ArrayList<>());
        if (scanFolders.isEmpty()) {
            logger.warn("No folder to scan was given (-d FOLDER)");
        }
        DependencyResolutionService resolutionService = new DependencyResolutionService(properties);
        // config::isPropertySet tells recommend which resolver flags the user set explicitly, so
        // that recommend leaves those flags as they are.
        if ((Boolean) properties.get("recommendationDetector")) {
            resolutionService.recommend(scanFolders, config::isPropertySet);
        }
        // There is one result per enabled resolver and top-level folder, in the order of the
        // resolvers and then of the folders.
        List<ResolutionResult> results = resolutionService.resolveDependencies(scanFolders);
        for (ResolutionResult result : results) {
            // Each resolved project is paired with its folder; the log line shows the project's
            // artifact id, the folder and the size of its whole dependency tree, and the tree is
            // then printed from depth 0.
            result.getResolvedProjects().forEach((project, folder) -> {
                logger.info("Project {} ({}): {} dependencies", project.getCoordinates().getArtifactId(), folder,
                        DependencyInfoUtils.countTreeSize(project.getDependencies()));
                DependencyInfoUtils.printTree(project.getDependencies(), 0);
            });
        }
        // equalsIgnoreCase compares with the constant's name, so an iaLanguage of "dotnet" or
        // "DOTNET" both select the analysis.
        if ((Boolean) properties.get("enableImpactAnalysis") && ViaLanguage.DOTNET.name().equalsIgnoreCase(config.getPropertyAsString("iaLanguage"))) {
            runImpactAnalysis(results, properties);
        }
        // Failures recorded during resolution or impact analysis turn an otherwise successful run
        // into exit code 1.
        return FailErrorLevelHandler.getInstance().isFailed() ? 1 : 0;
    }

    /**
     * Analyzes the NuGet dependencies' dll files against the vulnerable elements of the euaVul file.
     */
    private static void runImpactAnalysis(List<ResolutionResult> results, Map<String, Object> properties) {
        // The LinkedHashSet keeps first-seen order and drops duplicates by DependencyInfo.equals,
        // so a package that appears in two NuGet projects is analyzed once.
        Set<DependencyInfo> dependencies = new LinkedHashSet<>();
        results.stream().filter(result -> result.getDependencyType() == DependencyType.NUGET)
                .forEach(result -> result.getResolvedProjects().keySet().forEach(project -> addTree(dependencies, project.getDependencies())));
        // The euaVul path is read as UTF-8 JSON into the vulnerable elements; try-with-resources
        // closes the reader even when parsing throws.
        try (Reader reader = Files.newBufferedReader(Paths.get((String) properties.get("euaVul")), StandardCharsets.UTF_8)) {
            AnalysisVulnerabilityElements vulnerableElements = new Gson().fromJson(reader, AnalysisVulnerabilityElements.class);
            // The analysis context is rooted at the absolute form of lorleRixFolderPath, so a
            // relative setting is resolved against the working directory.
            AnalysisContext context = new AnalysisContext(Paths.get((String) properties.get("lorleRixFolderPath")).toAbsolutePath());
            // The analyzer gets a list copy of the deduplicated dependencies, the parsed elements
            // and the appPath list from the properties.
            GlobalVulnerabilityAnalysisResult result = new DotNetDependencyAnalyzer(context, new AnalyzerConfig(AnalysisType.ImpactAnalysis, properties))
                    .analyze(new ArrayList<>(dependencies), vulnerableElements, (List<String>) properties.get("appPath"));
            // Elements that were not found and elements that matched are only logged; the result
            // does not affect the exit code.
            result.getNotExistingElements().forEach(element -> logger.info("Not existing vulnerable element: {}", element.getElement()));
            result.getMatchedElements().forEach(vulnerability -> vulnerability.getElements().forEach(element ->
                    logger.info("Matched vulnerable element: {} ({})", element.getElement(), vulnerability.getName())));
        } catch (Exception e) {
            // Any exception, such as a missing file, bad JSON or an analyzer error, is caught. The
            // stack trace goes to debug, and the message goes to the same FailErrorLevelHandler
            // whose isFailed run reads.
            logger.debug("Impact analysis failed", e);
            FailErrorLevelHandler.getInstance().handleFailErrorLevel("Impact analysis failed: " + e.getMessage(), logger, "error", true);
        }
    }

    /**
     * Flattens the tree depth-first into the set. It descends into a node's children only when
     * that node was newly added, so a repeated subtree is walked once: with A→B→D and C→B, B and D
     * are added under A, and under C the walk stops at B.
     */
    private static void addTree(Set<DependencyInfo> dependencies, Collection<DependencyInfo> tree) {
        for (DependencyInfo dependency : tree) {
            if (dependencies.add(dependency)) {
                addTree(dependencies, dependency.getChildren());
            }
        }
    }

    /**
     * Collects every configuration error into one list; the lists returned by the validation
     * methods must accept further additions.
     */
    private static List<String> validate(FSAConfigurationManager config, Map<String, Object> properties) {
        ConfigurationValidation validation = new ConfigurationValidation();
        String apiKey = config.getPropertyAsString("apiKey");
        String projectToken = config.getPropertyAsString("projectToken");
        String projectName = config.getPropertyAsString("projectName");
        boolean multiModuleScan = (Boolean) properties.get("multiModuleScan");
        List<String> errors;
        // cmd.no.config picks the check for a run without a config file; otherwise the full
        // configuration check runs on the property values.
        if ((Boolean) properties.get("cmd.no.config")) {
            errors = validation.validateNoConfig(apiKey, projectToken, projectName, properties);
        } else {
            // no offline request files are read by this program, so none are used instead of a project
            errors = validation.getConfigurationErrors((Boolean) properties.get("projectPerFolder"), projectToken, projectName, apiKey,
                    config.getPropertyAsString("configFilePath"), (Integer) properties.get("archiveExtractionDepth"),
                    (String[]) properties.get("includes"), (String[]) properties.get("projectPerFolderIncludes"),
                    (String[]) properties.get("python.requirementsFileIncludes"), config.getPropertyAsString("scanComment"), false,
                    (Boolean) properties.get("maven.projectNameFromDependencyFile") || (Boolean) properties.get("npm.projectNameFromDependencyFile"),
                    multiModuleScan, multiModuleScan, (Boolean) properties.get("ignoreSourceFiles"));
        }
        // The impact-analysis language check and the service URL check apply in both branches; a
        // null URL result means that no error was found.
        errors.addAll(validation.validateIaLanguage(config.getPropertyAsString("iaLanguage"), (Boolean) properties.get("enableImpactAnalysis")));
        String serviceUrlError = ConfigurationValidation.validateServiceURL(config.getPropertyAsString("wss.url"));
        if (serviceUrlError != null) {
            errors.add(serviceUrlError);
        }
        return errors;
    }
}
