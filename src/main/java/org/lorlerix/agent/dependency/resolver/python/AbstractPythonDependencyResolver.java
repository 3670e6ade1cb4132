/*
 * Shared base of the Python resolvers. It loads their settings, loops over the found requirement
 * files asking the subclass for each file's dependencies, and offers helpers that run the package
 * manager and read pip's downloads. resolveDependencies stores topLevelFolder in a field first and
 * every command helper passes that field to Cli, so the helpers depend on that call order.
 * Dependencies from all files are merged into one list before the ResolutionResult is built, and
 * the tree helpers walk dependencies recursively through getChildren.
 */
package org.lorlerix.agent.dependency.resolver.python;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.cli.Cli;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The base of the Python resolvers: the settings they share, running the package manager's
 * commands, and reading the packages that pip downloaded.
 */
public abstract class AbstractPythonDependencyResolver extends AbstractDependencyResolver {

    private static final Logger logger = LoggerFactory.getLogger(AbstractPythonDependencyResolver.class);
    // name-version.tar.gz or .zip; name-version-tags.whl
    private static final Pattern PACKAGE_FILE = Pattern.compile("(.+)-([^-]+?)(?:\\.tar\\.gz|\\.zip)|([^-]+)-([^-]+)-.+\\.whl");

    protected boolean runPipenvPreStep;
    protected boolean ignorePipEnvInstallErrors;
    protected boolean pipenvInstallDevDependencies;
    protected boolean enableImpactAnalysis;
    protected String tempDirPackages;
    protected String tempDirEditablePackages;
    protected long validationCommandTimeout = 60;
    protected List<String> githubDependencies;
    protected Set<String> githubFileNames;
    protected String topLevelFolder;
    protected List<String> commandList = new LinkedList<>();
    protected String pythonIndexUrl;
    protected String pipPath = "pip";
    /**
     * The pip command split into words, defaulting to just "pip". A python.pipPath of "python3 -m
     * pip" becomes [python3, -m, pip], which can be placed before the arguments.
     */
    protected List<String> pipPathSplittedToList = new LinkedList<>(Collections.singletonList(pipPath));
    /**
     * Empty by default, which makes getBomPattern fall back to the subclass's default pattern.
     */
    private String[] requirementsFileIncludes = new String[0];

    /**
     * Keeps the defaults: "pip" as the command and no requirement-file includes.
     */
    public AbstractPythonDependencyResolver() {
    }

    /**
     * python.pipPath must be present, since it is trimmed and split on whitespace;
     * enableImpactAnalysis must be present to unbox, and python.requirementsFileIncludes, when
     * given, must be a String[].
     */
    public AbstractPythonDependencyResolver(Map<String, Object> properties) {
        pythonIndexUrl = (String) properties.get("python.indexUrl");
        pipPath = (String) properties.get("python.pipPath");
        pipPathSplittedToList = new LinkedList<>(Arrays.asList(pipPath.trim().split("\\s+")));
        enableImpactAnalysis = (Boolean) properties.get("enableImpactAnalysis");
        requirementsFileIncludes = (String[]) properties.get("python.requirementsFileIncludes");
    }

    /**
     * Called once per requirement file, and only after isPackageManagerInstalled has returned
     * true.
     */
    public abstract Collection<DependencyInfo> collectDependenciesOfResolver(String bomFile);

    public abstract boolean isPackageManagerInstalled(String rootDirectory);

    public abstract String getPackageManager();

    public abstract String[] getDefaultBomPattern();

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        // Stored before any command runs, because every Cli call made by the command helpers below
        // passes this field.
        this.topLevelFolder = topLevelFolder;
        List<DependencyInfo> dependencies = new LinkedList<>();
        for (String bomFile : bomFiles) {
            // The install check runs again for each file, so with no package manager each file is
            // reported separately through the fail error level handler and contributes nothing.
            if (isPackageManagerInstalled(topLevelFolder)) {
                dependencies.addAll(collectDependenciesOfResolver(bomFile));
            } else {
                failErrorLevelHandler.handleFailErrorLevel("Cannot resolve " + bomFile + ": " + getPackageManager() + " is not installed",
                        logger, "error", enableImpactAnalysis);
            }
        }
        // The dependencies of all files end up in one flat list for a single result.
        return new ResolutionResult(dependencies, getExcludes(), getDependencyType(), topLevelFolder);
    }

    @Override
    public String[] getBomPattern() {
        if (requirementsFileIncludes == null || requirementsFileIncludes.length == 0) {
            return getDefaultBomPattern();
        }
        return Arrays.stream(requirementsFileIncludes).map(name -> "**/*" + name).toArray(String[]::new);
    }

    /**
     * Passes topLevelFolder, as set by resolveDependencies, to Cli together with the arguments,
     * and returns the output lines.
     */
    protected List<String> processCommandWithLines(String[] args) {
        return new Cli().runCmd(topLevelFolder, args);
    }

    /**
     * Like the method above, but returns only Cli's boolean outcome and drops the output.
     */
    protected boolean processCommand(String[] args) {
        return new Cli().runCmdWithoutOutput(topLevelFolder, args);
    }

    /**
     * One dependency per package file that pip downloaded into the folder.
     */
    protected List<DependencyInfo> collectDependenciesFromFolder(File folder, String dependencyFile) {
        List<DependencyInfo> dependencies = new LinkedList<>();
        // listFiles returns null when the folder is missing or unreadable, and the loop treats
        // that as no files; subfolders are skipped.
        File[] files = folder.listFiles(File::isFile);
        for (File file : files == null ? new File[0] : files) {
            // The match covers the whole file name. "my-lib-2.8.2.tar.gz" splits at the last
            // hyphen, giving name my-lib and version 2.8.2, while "foo-1.0-py3-none-any.whl" gives
            // foo and 1.0 through groups 3 and 4. Any other file is skipped.
            Matcher matcher = PACKAGE_FILE.matcher(file.getName());
            if (!matcher.matches()) {
                continue;
            }
            // Group 1 is set only for the archive form, so it decides which pair of groups holds
            // the name and the version.
            String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(3);
            String version = matcher.group(1) != null ? matcher.group(2) : matcher.group(4);
            // The file name serves as the artifact id, while the parsed name goes to the EUA
            // artifact id.
            DependencyInfo dependency = new DependencyInfo(null, file.getName(), version);
            try {
                // A hashing failure is only logged; the dependency is still added, with its
                // additional sha1 taken from name and version.
                dependency.setSha1(new HashCalculator().calculateSHA1(file));
            } catch (IOException e) {
                logger.debug("Failed calculating the sha1 of {}", file, e);
            }
            dependency.setFilename(file.getName());
            dependency.setEuaArtifactId(name);
            dependency.setDependencyType(DependencyType.PYTHON);
            // The requirement file path is stored as the system path, tying each download to the
            // file that listed it.
            dependency.setSystemPath(dependencyFile);
            String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(name, version, DependencyType.PYTHON);
            dependency.setAdditionalSha1(additionalSha1);
            dependency.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
            dependencies.add(dependency);
        }
        return dependencies;
    }

    /**
     * Gives each dependency of the tree that has neither sha1 nor additional sha1 the additional
     * sha1 of its name and version; each name==version is walked once.
     */
    protected void fixDependencyInfoIfMissing(Collection<DependencyInfo> dependencies, List<String> visited) {
        for (DependencyInfo dependency : dependencies) {
            // Entries are keyed as name==version, such as foo==1.0. A repeat is skipped along with
            // its whole subtree, which also stops the recursion on cycles.
            String nameVersion = dependency.getArtifactId() + "==" + dependency.getVersion();
            if (visited.contains(nameVersion)) {
                continue;
            }
            visited.add(nameVersion);
            // Only a dependency with no hash at all gets one; an existing sha1 or additional sha1
            // is left untouched.
            if (StringUtils.isBlank(dependency.getSha1()) && StringUtils.isBlank(dependency.getAdditionalSha1())) {
                String additionalSha1 = DependencyInfoUtils.calculateAdditionalSha1(dependency.getArtifactId(), dependency.getVersion(), DependencyType.PYTHON);
                dependency.setAdditionalSha1(additionalSha1);
                dependency.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
            }
            fixDependencyInfoIfMissing(dependency.getChildren(), visited);
        }
    }

    /**
     * Maps each dependency of the tree to the folder that pip installed it in.
     */
    protected void findEUAPathsForEachDependency(Collection<DependencyInfo> dependencies) {
        for (DependencyInfo dependency : dependencies) {
            // Builds "pipenv run <pip words> show <name>", which is "pipenv run pip show foo" with
            // the default pip path.
            List<String> command = new ArrayList<>(Arrays.asList("pipenv", "run"));
            command.addAll(pipPathSplittedToList);
            command.addAll(Arrays.asList("show", dependency.getArtifactId()));
            for (String line : processCommandWithLines(command.toArray(new String[0]))) {
                // Each "Location:" line maps the dependency's artifact id to the trimmed folder
                // after the prefix; other output lines are ignored.
                if (line.startsWith("Location:")) {
                    dependency.getDependencyModulesToPaths().put(dependency.getArtifactId(), line.substring("Location:".length()).trim());
                }
            }
            // Children are queried the same way, so one command runs for each node of the tree.
            findEUAPathsForEachDependency(dependency.getChildren());
        }
    }

    protected Collection<AgentProjectInfo> getSingleProjectList(Collection<DependencyInfo> dependencies) {
        // Wraps the dependencies in a ResolutionResult only to return the key set of its resolved
        // projects.
        return new ResolutionResult(dependencies, getExcludes(), getDependencyType(), topLevelFolder).getResolvedProjects().keySet();
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.PYTHON;
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.singletonList(".py");
    }

    @Override
    public String[] getValidateCommandParams() {
        // The check command is the subclass's package manager followed by --version.
        return new String[]{getPackageManager(), "--version"};
    }
}
