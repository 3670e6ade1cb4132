/*
 * Resolves Bazel dependencies by optionally running bazel build and bazel sync in the project
 * folder, then parsing the WORKSPACE files with BazelWorkspaceParser, first into rule blocks and
 * then into dependency lists. Each WORKSPACE file becomes one project, tied to its parent folder.
 * Settings come from the properties map at construction and are read later by resolveDependencies.
 * The local Bazel server is shut down after every resolution attempt, whether parsing succeeded or
 * threw. The recommendation handler turns the resolver on when it finds a WORKSPACE file outside
 * the excluded folders.
 */
package org.lorlerix.agent.dependency.resolver.bazel;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

@EnableRecommendation(prefix = "bazel")
@EnableDependencyResolver(enableFlags = "bazel.resolveDependencies")
public class BazelDependencyResolver extends AbstractDependencyResolver {
    private static final Logger logger = LoggerFactory.getLogger(BazelDependencyResolver.class);
    public static final String BUILD = "BUILD";

    private boolean bazelRunPreStep;
    private String bazelBuildTarget;

    /**
     * Defaults to no pre-step and an empty target, so resolution parses WORKSPACE files without
     * running Bazel first.
     */
    public BazelDependencyResolver() {
        init(false, "");
    }

    public BazelDependencyResolver(Map<String, Object> properties) {
        // The bazel.runPreStep entry must be present, because unboxing a null Boolean throws
        // NullPointerException.
        boolean runPreStep = (Boolean) properties.get("bazel.runPreStep");
        String bazelBuildTarget = (String) properties.get("bazel.targets");
        init(runPreStep, bazelBuildTarget);
    }

	private void init(boolean bazelRunPreStep, String bazelBuildTarget) {
		this.bazelRunPreStep = bazelRunPreStep;
		this.bazelBuildTarget = bazelBuildTarget;

	}

    /**
     * Bazel pre-step failures are passed to failErrorLevelHandler and parsing still goes ahead. If
     * parsing throws, the result carries the empty projects map created at the start.
     */
    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        logger.info("BazelDependencyResolver - resolveDependencies - Start");
        Map<AgentProjectInfo, Path> projects = new HashMap<>();

        try {
            if (bazelRunPreStep) {
                logger.info("Running bazel pre-steps, 1. bazel build, 2. bazel sync");
                boolean preStepSuccess = runPreStep(projectFolder, bazelBuildTarget);
                if (!preStepSuccess) {
                    String errMsg = "Running 'bazel build' failed, this failure will not affect the resolution";
                    failErrorLevelHandler.handleFailErrorLevel(errMsg, logger, "preStep");
                }

                // A blank target means bazel build ran without targets, so sync is run as well.
                // When explicit targets are given, sync is skipped.
                if (StringUtils.isBlank(bazelBuildTarget)) { // no target provided, so sync all dependencies rather than specific targets
                    boolean syncSuccess = runBazelSync(projectFolder);
                    if (!syncSuccess) {
                        String errMsg = "Running 'bazel sync' failed, please try to run manually to check the issue";
                        failErrorLevelHandler.handleFailErrorLevel(errMsg, logger, "preStep");
                    }
                }
            }
            Map<String, Object> mapOfParams = new HashMap<>();
            // The parser is handed a fresh, empty parameter map.
            BazelWorkspaceParser bazelParser = new BazelWorkspaceParser(mapOfParams);
            Map<String, List<RuleBlock>> workspaceFileBlocksMap = bazelParser.parseWorkspaceFilesIntoBlocks(bomFiles);
            // The workspace file path keys both maps, so each file's blocks turn into that file's
            // dependency list.
            Map<String, List<DependencyInfo>> workspaceDependencies = bazelParser.resolveBlocks(workspaceFileBlocksMap);
            projects = createProjectsFromWorkspace(workspaceDependencies);
        } catch (Exception e) {
            logger.error("Exception occurred when running Bazel: {}", e.getMessage());
            logger.debug("", e);
            // The empty message and false flag leave the handler to report the error that was
            // already logged above.
            failErrorLevelHandler.handleFailErrorLevel("", logger, "error", false);
        } finally {
            // Runs in finally so the server is stopped even after a failed build or parse. A false
            // result is only logged and does not change the returned projects.
            if (!bazelShutDownLocalServer(projectFolder)) {
                logger.warn("unable to shutdown bazel local server in : {}, could be server timed out also.", projectFolder);
            }
        }
        logger.info("BazelDependencyResolver - resolveDependencies - End");
        return new ResolutionResult(projects, getExcludes(), getDependencyType(), topLevelFolder);
    }

    private boolean bazelShutDownLocalServer(String projectFolder) {
        Cli cli = new Cli();
        return cli.runCmdWithoutOutput(projectFolder, cli.getCommandParams("bazel", "shutdown"));
    }

    private boolean runBazelSync(String projectFolder) {
        Cli cli = new Cli();
        return cli.runCmdWithoutOutput(projectFolder, cli.getCommandParams("bazel", "sync"));
    }

    private boolean runPreStep(String projectFolder, String bazelBuildTarget) {
        Cli cli = new Cli();
        if (StringUtils.isNotBlank(bazelBuildTarget)) {
            // Each space-separated target is passed to Bazel as its own argument.
            String[] buildArgs = ("build " + bazelBuildTarget.trim()).split("\\s+");
            // For a target of " //a:x   //b:y ", trimming and splitting give the arguments
            // "build", "//a:x", "//b:y", so extra spaces never become empty arguments.
            return cli.runCmdWithoutOutput(projectFolder, cli.getCommandParams("bazel", buildArgs));
        } else {
            return cli.runCmdWithoutOutput(projectFolder, cli.getCommandParams("bazel", "build"));
        }

    }

    /**
     * For "/repo/app/WORKSPACE", the parent folder is "/repo/app", the artifactId is "app" and the
     * project path is /repo/app. Only the artifactId is set on the coordinates.
     */
    private Map<AgentProjectInfo, Path> createProjectsFromWorkspace(Map<String, List<DependencyInfo>> workspaceDependencies) {
        logger.info("Creating projects for each workspace file");
        Map<AgentProjectInfo, Path> resolvedProjects = new HashMap<>();
        workspaceDependencies.forEach((workspaceFile, dependencyInfos) -> {
            Coordinates coordinates = new Coordinates();
            AgentProjectInfo projectInfo = new AgentProjectInfo();
            String parentFolder = new File(workspaceFile).getParent();
            coordinates.setArtifactId(new File(parentFolder).getName());
            projectInfo.setCoordinates(coordinates);
            projectInfo.setDependencies(dependencyInfos);
            resolvedProjects.put(projectInfo, Paths.get(parentFolder));
            logger.info("Created project: {}", coordinates.getArtifactId());
        });

        return resolvedProjects;
    }

    @Override
    public String[] getValidateCommandParams() {
        // Checks that Bazel is installed by asking it for its version.
        return new String[]{"bazel", "--version"};
    }

    @Override
    public Collection<String> getExcludes() {
        return Collections.emptyList();
    }

    @Override
    public DependencyType getDependencyType() {
        // There is no DependencyType for Bazel, so resolveDependencies passes null into
        // ResolutionResult.
        return null;
    }

    @Override
    public String getDependencyTypeName() {
        return "bazel";
    }

    @Override
    public String[] getBomPattern() {
        // The regex matches any path containing WORKSPACE, so names such as WORKSPACE.bazel are
        // picked up as bom files even though the recommendation check below needs an exact
        // WORKSPACE name.
        return new String[]{"regex:.*(?:WORKSPACE).*"};
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList("WORKSPACE");
    }

    @Override
    protected Collection<String> getLanguageExcludes() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.emptyList();
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        return new LinkedList<>();
    }

    /**
     * Enables this resolver if a WORKSPACE file is found outside the excluded target folders.
     */
    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        for (String filePath : filesSet) {
            // The match requires the path to end with a separator and then "WORKSPACE". A file
            // named exactly WORKSPACE matches, but WORKSPACE.bazel or a bare name without a folder
            // does not.
            if (!isExcludedTargetFolder(filePath) && filePath.endsWith(OsUtils.SYS_FILE_SEPARATOR + "WORKSPACE")) {
                // putIfAbsent keeps any value the user already set, and the loop stops at the
                // first match, so it logs once.
                params.putIfAbsent("bazel.resolveDependencies", true);
                logger.info("{} file/folder detected", "WORKSPACE");
                break;
            }
        }
    }
}
