/*
 * Resolves the Python dependencies of a Pipfile project by driving the pipenv command line and
 * returning them as a tree. An optional `pipenv install` pre-step runs first. Then `pipenv graph`
 * output is parsed into a dependency tree, and `pipenv lock -r` output (dev and prod) is gathered
 * into requirement lines. Those lines go to a temporary requirements.txt that `pipenv run <pip>
 * download` fetches into a temp folder. The downloaded files yield a flat list whose file names
 * and SHA-1 values are copied onto the tree nodes. All steps share the inherited `commandList`,
 * `tempDirPackages` and `topLevelFolder`, so `collectDependenciesOfResolver` must set the folders
 * before the algorithm runs.
 */
package org.lorlerix.agent.dependency.resolver.python;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.files.FilesUtils;
import org.lorlerix.utils.files.TempFolders;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * This class resolve pyPi dependencies using pipenv.
 */
@EnableRecommendation(prefix = "python")
@EnableDependencyResolver(enableFlags = "python.resolveDependencies")
public class PipEnvDependencyResolver  extends AbstractPythonDependencyResolver {

    /**
     * Per-instance logger; the constants below are pipenv arguments, and `QUESTION_MARK` is the
     * graph version text that the parser treats as unknown.
     */
    private final Logger logger = LoggerFactory.getLogger(PipEnvDependencyResolver.class);
    private static final String GRAPH = "graph";
    private static final String RUN = "run";
    private static final String DEV = "--dev";
    private static final String LOCK = "lock";
    private static final String QUESTION_MARK = "?";

    /* --- Constructors --- */
    public PipEnvDependencyResolver(Map<String, Object> properties) {
        super(properties);
        // Each of these keys is expected to hold a Boolean, because the three flags are later
        // tested as plain conditions; a value of another type fails this cast.
        this.runPipenvPreStep = (Boolean) properties.get("python.runPipenvPreStep");
        this.ignorePipEnvInstallErrors = (Boolean) properties.get("python.IgnorePipenvInstallErrors");
        this.pipenvInstallDevDependencies = (Boolean) properties.get("python.pipenvDevDependencies");
    }

    /**
     * Does not read any properties, so the three pipenv flags are not assigned here.
     */
    public PipEnvDependencyResolver() {
    }

    @Override
    public Collection<DependencyInfo> collectDependenciesOfResolver(String bomFile) {
        FilesUtils filesUtils = new FilesUtils();
        // Download target folder; it must exist before `collectDependencies` runs, since the
        // requirements file and the downloaded packages both go into it.
        tempDirPackages = filesUtils.createTmpFolder(true, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
        // Backslashes become '/' only to locate the last separator; the replacement keeps the
        // length, so the index also fits the original string, e.g. "C:\proj\Pipfile" gives
        // "C:\proj". A path with no separator yields -1 and makes substring throw.
        String currentTopLevelFolder = bomFile.substring(0, bomFile.replaceAll("\\\\", "/").lastIndexOf("/"));
        Collection<AgentProjectInfo> projects = collectDependencies(currentTopLevelFolder);
        // Only each project's top-level dependencies are flattened into the result; their children
        // stay nested inside them.
        return projects.stream().flatMap(project -> project.getDependencies().stream()).collect(Collectors.toList());
    }

    @Override
    public boolean isPackageManagerInstalled(String rootDirectory) {
        // Probes for pipenv with `pipenv --version`, using the validation timeout.
        Cli cli = new Cli(validationCommandTimeout);
        String[] fixedCommandParamsPip = cli.getCommandParams("pipenv", "--version");
        List<String> pipEnv = cli.runCmd(rootDirectory, fixedCommandParamsPip);
        if (!pipEnv.isEmpty()) {
            String pipEnvVersion = pipEnv.get(0);
            logger.info("pipEnv -V result : {}", pipEnvVersion);
        }

        // Presence is judged by the process error flag alone, not by whether any output was
        // printed.
        return !cli.isErrorInProcess();

    }

    @Override
    public String getPackageManager() {
        return "pipenv";
    }

    @Override
    public Collection<String> getManifestFiles() {
        // A new mutable list each call, so callers may change it freely.
        return new ArrayList<>(Arrays.asList("Pipfile"));
    }

    @Override
    public String getDependencyTypeName() {
        return "pipenv".toUpperCase();
    }

    @Override
    public String[] getBomPattern() {
        // Keeps only those inherited patterns that end with "Pipfile", so other Python manifest
        // patterns are dropped.
        String[] bomPattern = super.getBomPattern();
        return Arrays.stream(bomPattern)
                .filter(patterns -> patterns.endsWith("Pipfile"))
                .toArray(String[]::new);
    }

    @Override
    public String[] getDefaultBomPattern() {
        // Matches, at any depth, any file whose name ends with "Pipfile".
        return new String[]{"**/*Pipfile"};
    }

    @Override
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
        // Stops at the first non-excluded Pipfile; `putIfAbsent` keeps a value the user already
        // set for the flag.
        for (String file : filesSet) {
            if (!isExcludedTargetFolder(file)) {
                if (file.endsWith("Pipfile")) {
                    logger.info("{} file/folder detected", file, "python.resolveDependencies", true);
                    params.putIfAbsent("python.resolveDependencies", true);
                    break;
                }
            }
        }
    }

    @Override
    public Collection<String> getRecommendationIncludes() {
        List<String> includes = new LinkedList<>();
        includes.add("**/*Pipfile");
        return includes;
    }

    /**
     * Create the project information of the pip package.
     *
     * @return Collection of projects.
     */
    private Collection<AgentProjectInfo> collectDependencies(String topLevelFolder) {
        // build the dependency tree for each file
        githubDependencies = new LinkedList<>();
        // GitHub dependency state is reset on each call, while the editable-packages temp folder
        // is created only once per instance.
        githubFileNames = new HashSet<>();
        this.topLevelFolder = topLevelFolder;
        if (tempDirEditablePackages == null) {
            tempDirEditablePackages = new FilesUtils().createTmpFolder(false, TempFolders.UNIQUE_PYTHON_TEMP_FOLDER);
        }
        // Returns the parsed tree, or the flat downloaded list when the graph could not be parsed.
        List<DependencyInfo> dependencies = runPipEnvAlgorithm();
        List<String> preventCircularDependencies = new LinkedList<>();
        // The list is handed to the inherited fix-up as its record of names already visited.
        fixDependencyInfoIfMissing(dependencies, preventCircularDependencies);
        if (enableImpactAnalysis) {
            try {
                // Any failure while finding end-user paths is logged at debug level only, so the
                // dependencies are still returned.
                findEUAPathsForEachDependency(dependencies);
            } catch (Exception e) {
                logger.debug("Failed to find EUA paths");
            }
        }
        return getSingleProjectList(dependencies);
    }

    private List<DependencyInfo> runPipEnvAlgorithm() {
        List<DependencyInfo> dependencies = new LinkedList<>();
        // Resets the shared command to the `pipenv install` base; `runPreStep` appends its options
        // to this, so the reset must come first.
        commandList.clear();
        commandList.addAll(Arrays.asList("pipenv", "install"));
        // Stays empty if `pipenv graph` prints nothing; `getPipenvGraph` then returns this same
        // set.
        Set<String> dependencyNamesVersions = new HashSet<>();
        if (runPipenvPreStep) {
            logger.info("Running PipEnv PreStep");
            runPreStep();
        }
        logger.info("Running dependency tree with 'pipenv graph'");
        List<DependencyInfo> dependencyTree = new LinkedList<>();
        // Fills `dependencyTree` in place and returns the matching name==version lines.
        dependencyNamesVersions = getPipenvGraph(dependencyNamesVersions, dependencyTree);
        // Empty when both lock commands fail or print nothing.
        Set<String> lockRequirementsTxt = callPipenvLockRequirements();

        // create temp file for 'pip download' command
        String requirementsTempFile = Paths.get(tempDirPackages, "requirements.txt").toString();
        // The file is missing when neither source produced lines or the write failed; the download
        // is still attempted afterwards.
        createRequirementsTxtFile(dependencyNamesVersions, requirementsTempFile, lockRequirementsTxt);
        // report an error if the temp file was not created
        if (!Paths.get(requirementsTempFile).toFile().exists()) {
            logger.error("python.resolveDependencies = true, but resolving pipenv graph,pipfile.lock dependencies failed");
            failErrorLevelHandler.handleFailErrorLevel("", logger, "error", enableImpactAnalysis);
        }
        try {
            logger.info("downloading packages from temporary requirements.txt file");
            downloadDependencies(dependencyNamesVersions, lockRequirementsTxt, requirementsTempFile);
            // Flat dependencies come from the downloaded files and carry the Pipfile path as their
            // dependency file.
            dependencies = collectDependenciesFromFolder(new File(tempDirPackages), Paths.get(topLevelFolder, "Pipfile").toString());
            // Copies file names and checksums from the flat list onto matching tree nodes.
            enrichDependenciesPipEnv(dependencyTree, dependencies);
        } catch (Exception e) {
            String errorMsg = "downloading dependencies failed, ";
            logger.debug("{} ", errorMsg, e);
            failErrorLevelHandler.handleFailErrorLevel(errorMsg + e.getMessage(), logger, "error", enableImpactAnalysis);
        }

        // if the tree is empty return the flat dependencies
        if (dependencyTree.isEmpty()) {
            // When download also failed, `dependencies` is still the empty list from the start, so
            // an empty list is returned.
            dependencyTree = dependencies;
            failErrorLevelHandler.handleFailErrorLevel("Dependency tree resolution failed, code will return flat tree", logger, "error", enableImpactAnalysis);
        }
        return dependencyTree;
    }

    /**
     * creating a temporary requirements.txt file from the pipenv lock output, or from the pipenv graph output if the lock output is empty
     *
     * @param dependencyNamesVersions  - dependency names and versions taken from parsing pipenv graph output
     * @param requirementsTempFile      - path to requirements.txt file
     * @param lockRequirementsTxt - set of dependencies taken from pipenv Lock --requirements output
     */
    private void createRequirementsTxtFile(Set<String> dependencyNamesVersions, String requirementsTempFile, Set<String> lockRequirementsTxt) {
        Set<String> linesToPrintToRequirementsTxt;
        // Lock output wins whenever it has lines; graph lines are used only when the lock output
        // is empty and the graph is not; when both are empty nothing is written.
        if (lockRequirementsTxt.isEmpty() && !dependencyNamesVersions.isEmpty()) {
            logger.debug("failed to convert pipfile to requirements.txt, " +
                    "Dependency Names and Versions are taken from pipenv graph");
            linesToPrintToRequirementsTxt = dependencyNamesVersions;
        } else {
            logger.debug("dependencies are converted from pipfile.lock to requirements.txt format");
            linesToPrintToRequirementsTxt = lockRequirementsTxt;
        }
        if (!linesToPrintToRequirementsTxt.isEmpty()) {
            logger.debug("Creating requirements.txt temporary file");
            // Overwrites any earlier file; entries come from a HashSet, so line order is
            // unspecified.
            try (FileWriter fw = new FileWriter(new File(requirementsTempFile))) {
                for (String dependencyNamesVersion : linesToPrintToRequirementsTxt) {
                    fw.write(dependencyNamesVersion + "\n");
                }
            } catch (IOException e) {
                logger.warn("Cannot create a file to write in temp folder {}", e.getMessage());
                logger.debug("Cannot create a file to write in temp folder, Error: ", e);
            }
        }
    }

    /**
     * Run command 'pipenv lock --requirements'
     *
     * @return all packages in requirements format
     */
    private Set<String> callPipenvLockRequirements() {
        // Dev and prod lock outputs are merged into one set, so lines printed by both appear once.
        List<String> linesDev = commandLineRunner(new String[]{LOCK,"-r",DEV});
        List<String> linesProd = commandLineRunner(new String[]{LOCK,"-r"});
        Set<String> lockRequirementsTxt = new HashSet<>();
        lockRequirementsTxt.addAll(linesDev);
        lockRequirementsTxt.addAll(linesProd);
        return lockRequirementsTxt;
    }

    /**
     * Runs `pipenv <params>` in the working folder and returns its lines; empty output, a set
     * error flag or any exception all give an empty list, which callers treat as failure.
     */
    private List<String> commandLineRunner(String[] params) {
        // handle failure. after successful run we get data in "lines"
        try {
            Cli cli = new Cli();
            List<String> lines = processCommandWithLines(cli.getCommandParams("pipenv", params));
            if (!lines.isEmpty() && !cli.isErrorInProcess()) {
                return lines;
            }
            logger.warn("error in process after running command {} on {}", params, topLevelFolder);
        } catch (Exception e) {
            logger.warn("Error getting results after running command {} on {}, {}", params, topLevelFolder, e.getMessage());
            logger.debug("Error:", e);
        }
        return Collections.emptyList();
    }


    /**
     * Recursively walks the tree and enriches every node at every level from the flat downloaded
     * list; an empty level ends that branch.
     */
    private void enrichDependenciesPipEnv(Collection<DependencyInfo> dependenciesFromTree, List<DependencyInfo> flatDependencies) {
        if (dependenciesFromTree.isEmpty()) {
            return;
        }
        for (DependencyInfo dependency : dependenciesFromTree) {
            // enrich data such as file-name and sha1 from the matching flat dependency
            DependencyInfo flatDependency = null;
            // First match attempt: the flat entry's EUA artifact id, case-insensitive, with '-'
            // and '_' treated alike, so "typing-extensions" matches "Typing_Extensions".
            Optional<DependencyInfo> flatDependencyCheck = flatDependencies.stream().filter(flatDep -> flatDep.getEuaArtifactId().replace("-", "_").equalsIgnoreCase(dependency.getArtifactId().replace("-", "_"))).findFirst();
            if (flatDependencyCheck.isPresent()) {
                flatDependency = flatDependencyCheck.get();
            } else {
                // Fallback: the first flat entry whose normalized file name contains the
                // normalized id, e.g. id "six" against file "six-1.16.0-py2.py3-none-any.whl".
                Optional<DependencyInfo> flatDependencyCheckAgain = flatDependencies.stream().filter(flatDep -> flatDep.getFilename().replace("-", "_").toLowerCase().contains(dependency.getArtifactId().replace("-", "_").toLowerCase())).findFirst();
                if (flatDependencyCheckAgain.isPresent()) {
                    flatDependency = flatDependencyCheckAgain.get();
                }
            }
            if (flatDependency != null) {
                // The file name is always copied from a match, but checksums only when the match
                // has a non-blank SHA-1.
                dependency.setFilename(flatDependency.getFilename());
                if (StringUtils.isNotBlank(flatDependency.getSha1())) {
                    dependency.setSha1(flatDependency.getSha1());
                    dependency.setAdditionalSha1(flatDependency.getAdditionalSha1());
                    dependency.addChecksum(ChecksumType.ADDITIONAL_SHA1, flatDependency.getAdditionalSha1());
                }
            } else {
                // not found in flat dependencies = create additional sha1 based on coordinates
                if (StringUtils.isNotBlank(dependency.getArtifactId()) && StringUtils.isNotBlank(dependency.getVersion())) {
                    // Without a downloaded file, the checksum is derived from name and version,
                    // and only when both are non-blank.
                    String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(dependency.getArtifactId(), dependency.getVersion(), DependencyType.PYTHON);
                    dependency.setAdditionalSha1(additionalSha1);
                    dependency.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
                }
            }
            // Every node, matched or not, points at the project's Pipfile as its dependency file
            // and system path.
            dependency.setDependencyFile(Paths.get(topLevelFolder, "Pipfile").toString());
            dependency.setDependencyType(DependencyType.PYTHON);
            dependency.setSystemPath(Paths.get(topLevelFolder, "Pipfile").toString());
            // enrich next tree level
            enrichDependenciesPipEnv(dependency.getChildren(), flatDependencies);
        }
    }

    /**
     * Parses each line into id, version and indentation, then builds parent/child links with a
     * stack; roots become DependencyInfo trees in `dependencies`, and every line becomes a
     * name==version entry in the returned set.
     */
    private Set<String> parsePipEnvGraph(List<String> lines, List<DependencyInfo> dependencies) {
        List<GraphObj> graphObjectInfos = new LinkedList<>();
        Set<String> dependencyLines = new HashSet<>();
        for (String line : lines) {
            String artifactId;
            String version;
            if (!line.startsWith(" ") && line.contains("==")) {
                // top level packages in the artifactId==version format
                String[] artifactVersion = line.split("==");
                artifactId = artifactVersion[0];
                version = artifactVersion[1];
            } else {
                // A child line like "  - urllib3 [required: >=1.21, installed: 1.26.5]" gives the
                // text between the first "- " and the space before '[' ("urllib3"), and the
                // version between the last space and ']' ("1.26.5").
                artifactId = line.substring(line.indexOf("-") + 2, line.indexOf('[') - 1);
                version = line.substring(line.lastIndexOf(" ") + 1, line.indexOf(']'));
            }
            if (QUESTION_MARK.equals(version)) {
                // An unknown installed version is replaced by the placeholder so the package is
                // still reported.
                version = "0.0.0.0";
                logger.warn("Couldn't identify version from '{}' to {} package. " +
                        "Please check 'pipenv {}' command. Dependency will pop up with '0.0.0.0' as version", line, artifactId, GRAPH);
            }
            String indentation = "";
            if (line.startsWith(" ")) {
                // Indentation is the prefix before the first '-', e.g. 2 for "  - urllib3" and 6
                // for a grandchild with six leading spaces; root lines keep 0.
                indentation = line.contains("-") ?
                        line.substring(0, line.indexOf("-")) : "";
            }
            graphObjectInfos.add(new GraphObj(artifactId, version, indentation.length()));
            dependencyLines.add(artifactId + "==" + version);
        }
        List<GraphObj> graphObjList = new LinkedList<>();
        Deque<GraphObj> dependencyStack = new LinkedList<>();
        graphObjectInfos.forEach(graphObj -> {
            if (graphObj.getArtifactId() != null && graphObj.getVersion() != null) {
                // Indentation 0 starts a new root and resets the stack, so later children attach
                // only beneath it.
                if (0 == graphObj.getIndentation()) {
                    dependencyStack.clear();
                    dependencyStack.push(graphObj);
                    graphObjList.add(graphObj);
                } else {
                    findSons(dependencyStack, graphObj);
                }
            }
        });
        convertGraphObjToDependencies(graphObjList, dependencies);
        return dependencyLines;
    }

    /**
     * Each root GraphObj becomes a DependencyInfo with no group id, and its subtree is copied
     * beneath it.
     */
    private void convertGraphObjToDependencies(List<GraphObj> graphObjList, List<DependencyInfo> dependencies) {
        for (GraphObj graphObj : graphObjList) {
            DependencyInfo dependency = new DependencyInfo(null, graphObj.getArtifactId(), graphObj.getVersion());
            dependencies.add(dependency);
            getChildrenOfDependency(graphObj.getChildren(), dependency);
        }
    }


    /**
     * Mirrors the GraphObj children onto the DependencyInfo's own child list, depth first, keeping
     * their order.
     */
    private void getChildrenOfDependency(List<GraphObj> graphObjList, DependencyInfo dependencyFather) {
        for (GraphObj graphObj : graphObjList) {
            DependencyInfo dependency = new DependencyInfo(null, graphObj.getArtifactId(), graphObj.getVersion());
            dependencyFather.getChildren().add(dependency);
            getChildrenOfDependency(graphObj.getChildren(), dependency);

        }
    }

    /**
     * Pops entries until the top is less indented, then attaches the node and pushes it. Trace:
     * requests(0), urllib3(2) becomes requests' child; idna(2) pops urllib3 and also becomes
     * requests' child. When the stack runs empty, the node is dropped.
     */
    private void findSons(Deque<GraphObj> dependencyStack, GraphObj graphObj) {
        GraphObj peekedDependency = dependencyStack.peek();
        if (peekedDependency != null) {
            if (graphObj.getIndentation() > peekedDependency.getIndentation()) {
                peekedDependency.getChildren().add(graphObj);
                dependencyStack.push(graphObj);
            } else {
                dependencyStack.pop();
                findSons(dependencyStack, graphObj);
            }
        }
    }


    /**
     * Run command 'pipenv install', with --dev and the index url when configured
     */
    private void runPreStep() {
        // Options are appended to the `pipenv install` base that `runPipEnvAlgorithm` set just
        // before.
        if (pipenvInstallDevDependencies) {
            commandList.add(DEV);
        }
        if (StringUtils.isNotBlank(pythonIndexUrl)) {
            commandList.add("-i");
            commandList.add(pythonIndexUrl);
        }
        List<String> pipenvInstallResult = processCommandWithLines(commandList.toArray(new String[0]));
        // Empty output counts as failure, so the install is retried.
        if (pipenvInstallResult.isEmpty()) {
            // retry inside the environment, prefixed with "pipenv run"
            logger.warn("Retrying to run pre-step inside the environment, including pipenv run");
            // Prefixes the same command, giving e.g. `pipenv run pipenv install --dev -i <url>`.
            commandList.add(0, "pipenv");
            commandList.add(1, RUN);
            List<String> pipenvInstallResult2 = processCommandWithLines(commandList.toArray(new String[0]));
            if (pipenvInstallResult2.isEmpty()) {
                logger.warn("prestep run failed, please try to fix issue then run again, or run pipenv install manually");
                // Reported with the "preStep" level only when both attempts print nothing; the
                // resolver then continues with the graph step.
                failErrorLevelHandler.handleFailErrorLevel("python.runPipenvPreStep = true, but the pre-step failed", logger, "preStep", enableImpactAnalysis);
            }
        }
    }

    /**
     * Run the command 'pipenv run pip download -r requirements.txt -d tmpDir'
     * -r --requirements txt file, include all required packages
     * -d --dest download directory path
     *
     * @param dependencyNamesVersions Set of dependency information
     * @param lockRequirementsTxt set of dependencies taken from pipenv Lock --requirements output
     * @param requirementsTempFile path to requirements.txt file
     */
    private void downloadDependencies(Set<String> dependencyNamesVersions, Set<String> lockRequirementsTxt, String requirementsTempFile) {
        commandList.clear();
        commandList.addAll(Arrays.asList("pipenv", RUN));
        commandList.addAll(pipPathSplittedToList);
        commandList.addAll(Arrays.asList("download", "-r", requirementsTempFile, "-d", tempDirPackages));
        if (StringUtils.isNotBlank(pythonIndexUrl)) {
            commandList.add("-i");
            commandList.add(pythonIndexUrl);
        }
        boolean success = processCommand(commandList.toArray(new String[0]));
        if (!success) {
            logger.warn("Downloading python dependencies failed");
            // The per-package retry happens only when install errors are to be ignored; otherwise
            // the failure goes to the error-level handler.
            if (ignorePipEnvInstallErrors) {
                logger.info("Failed to download all dependencies at once, Try to install dependencies one by one. It might take a few minutes.");
                pipenvRunPipDownloadOneByOne(dependencyNamesVersions, lockRequirementsTxt);
            } else {
                failErrorLevelHandler.handleFailErrorLevel("", logger, "error", enableImpactAnalysis);
            }
        }
    }

    /**
     * Lock lines are preferred; their option lines are moved out of the set into `params` before
     * the per-package loop, so they are not downloaded as packages. Graph name==version lines are
     * used only when the lock set is empty. This changes the caller's lock set.
     */
    private void pipenvRunPipDownloadOneByOne(Set<String> dependencyNamesVersions, Set<String> lockRequirementsTxt) {
        if (!lockRequirementsTxt.isEmpty()) {
            logger.debug("downloading one by one using pipenv Lock --requirements");
            List<String> linesToRemove = new LinkedList<>();
            // collecting option lines of the lock output to pass them to each download command
            List<String> params = getParams(lockRequirementsTxt, linesToRemove);
            lockRequirementsTxt.removeIf(linesToRemove::contains);
            downloadUsingLockRequirements(lockRequirementsTxt, params);
        } else if (dependencyNamesVersions != null) {
            logger.debug("downloading one by one using dependency Names and Versions from pipenv graph");
            downloadUsingNamesVersionsWorkaround(dependencyNamesVersions);
        }
    }

    /**
     * Option lines start with '-' and lack "=="; "--extra-index-url X" becomes two tokens, and
     * "--pre" stays one. Only the first two space-separated parts are kept.
     */
    private List<String> getParams(Set<String> lockRequirementsTxt, List<String> linesToRemove) {
        List<String> params = new LinkedList<>();
        for (String line : lockRequirementsTxt) {
            line = line.trim();
            // option lines such as -i or --extra-index-url, not packages
            if (line.startsWith("-") && !line.contains("==")) {
                if (line.contains(" ")) {
                    String[] paramAndValue = line.split(" ");
                    params.add(paramAndValue[0]);
                    params.add(paramAndValue[1]);
                } else {
                    params.add(line);
                }
                // The trimmed line is recorded for removal from the caller's set.
                linesToRemove.add(line);
            }
        }
        return params;
    }

    /**
     * One download command per graph entry; a failure is logged and the loop goes on with the next
     * entry.
     */
    private void downloadUsingNamesVersionsWorkaround(Set<String> dependencyNamesVersions) {
        for (String dependencyNamesVersion : dependencyNamesVersions) {
            commandListPrefix(dependencyNamesVersion);
            boolean success = processCommand(commandList.toArray(new String[0]));
            if (!success) {
                logger.warn("pipenv run {} download {} failed to execute", pipPath, dependencyNamesVersion);
            }
        }
    }

    /**
     * Returns the incoming set untouched when the graph output is empty; the caller must use the
     * return value, since reassigning the parameter does not change its variable.
     */
    private Set<String> getPipenvGraph(Set<String> dependencyNamesVersions,List<DependencyInfo> dependencyTree) {
        List<String> lines = commandLineRunner(new String[]{GRAPH});
        if (!CollectionUtils.isEmpty(lines)) {
            logger.info("Parsing dependency tree");
            dependencyNamesVersions = parsePipEnvGraph(lines, dependencyTree);
        }
        return dependencyNamesVersions;
    }

    private void downloadUsingLockRequirements(Set<String> lockRequirementsTxt, List<String> params) {
        // on case of fail to download all packages together the plugin will
        // run 'pipenv run pip download' for each dependency in a separate command
        for (String line : lockRequirementsTxt) {
            // Each lock line is used as a single package spec in its own command, so one bad
            // package does not stop the others.
            commandListPrefix(line);
            // add the option params found in the lock output, e.g. -i with an index url
            if (!params.isEmpty()) {
                // Lock options follow the prefix, so an index url can appear both from
                // `pythonIndexUrl` and from the lock output.
                commandList.addAll(params);
            }
            boolean success = processCommand(commandList.toArray(new String[0]));
            if (!success) {
                logger.warn("pipenv run {} download {} failed to execute", pipPath, line);
            }
        }
    }

    /**
     * Clears and rebuilds the shared command for one package, `pipenv run <pip> download <dep> -d
     * <temp dir>`, so nothing from the previous command carries over.
     */
    private void commandListPrefix(String dep){
        commandList.clear();
        commandList.addAll(Arrays.asList("pipenv", RUN));
        commandList.addAll(pipPathSplittedToList);
        commandList.addAll(Arrays.asList("download", dep, "-d", tempDirPackages));
        if (StringUtils.isNotBlank(pythonIndexUrl)) {
            commandList.add("-i");
            commandList.add(pythonIndexUrl);
        }
    }
}
