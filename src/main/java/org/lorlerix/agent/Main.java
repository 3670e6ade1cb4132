package org.lorlerix.agent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.DependencyResolutionService;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.ConfigurationValidation;
import org.lorlerix.config.FSAConfigurationManager;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.logger.LoggerConfigurationManager;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The start: java -jar lorlerix-agent.jar -c agent.config -d FOLDER[,FOLDER] [-KEY VALUE]...
 */
public class Main {

    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * @return the exit code: 0, or 1 when the configuration is refused or a failure was recorded
     */
    public static int run(String[] args) {
        FSAConfigurationManager config = new FSAConfigurationManager(args);
        Map<String, Object> properties = config.getPropertiesMap();
        LoggerConfigurationManager.init(config.getPropertyAsString("log.level"), config.getPropertyAsString("log.files.path"));
        FailErrorLevelHandler.getInstance().init(config.getPropertyAsString("failErrorLevel"));

        List<String> errors = validate(config, properties);
        if (!errors.isEmpty()) {
            errors.forEach(logger::error);
            return 1;
        }
        ConfigurationValidation.runFilesPermissionValidations(config);

        List<String> scanFolders = (List<String>) properties.getOrDefault("cmd.d.scan.target", new ArrayList<>());
        if (scanFolders.isEmpty()) {
            logger.warn("No folder to scan was given (-d FOLDER)");
        }
        DependencyResolutionService resolutionService = new DependencyResolutionService(properties);
        if ((Boolean) properties.get("recommendationDetector")) {
            resolutionService.recommend(scanFolders, config::isPropertySet);
        }
        List<ResolutionResult> results = resolutionService.resolveDependencies(scanFolders);
        for (ResolutionResult result : results) {
            result.getResolvedProjects().forEach((project, folder) -> {
                logger.info("Project {} ({}): {} dependencies", project.getCoordinates().getArtifactId(), folder,
                        DependencyInfoUtils.countTreeSize(project.getDependencies()));
                DependencyInfoUtils.printTree(project.getDependencies(), 0);
            });
        }
        return FailErrorLevelHandler.getInstance().isFailed() ? 1 : 0;
    }

    private static List<String> validate(FSAConfigurationManager config, Map<String, Object> properties) {
        ConfigurationValidation validation = new ConfigurationValidation();
        String apiKey = config.getPropertyAsString("apiKey");
        String projectToken = config.getPropertyAsString("projectToken");
        String projectName = config.getPropertyAsString("projectName");
        boolean multiModuleScan = (Boolean) properties.get("multiModuleScan");
        List<String> errors;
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
        errors.addAll(validation.validateIaLanguage(config.getPropertyAsString("iaLanguage"), (Boolean) properties.get("enableImpactAnalysis")));
        String serviceUrlError = ConfigurationValidation.validateServiceURL(config.getPropertyAsString("wss.url"));
        if (serviceUrlError != null) {
            errors.add(serviceUrlError);
        }
        return errors;
    }
}
