package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.AbstractDependencyResolver;
import org.lorlerix.agent.dependency.resolver.nuget.model.csproj.Csproj;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Each csproj file is a project, whose dependencies come from obj/project.assets.json beside it,
 * else from packages.config (with packages.lock.json), else from its own package references.
 */
@EnableDependencyResolver(enableFlags = "nuget.resolveDependencies")
public class NugetDependencyResolver extends AbstractDependencyResolver {

    private static final Logger logger = LoggerFactory.getLogger(NugetDependencyResolver.class);
    private static final String ASSETS_FILE = "obj" + File.separator + "project.assets.json";
    private static final String PACKAGES_CONFIG = "packages.config";
    private static final String PACKAGES_LOCK_JSON = "packages.lock.json";

    private final boolean resolveAssetsFiles;
    private final boolean resolvePackagesConfigFiles;
    private final boolean resolveCsProjFiles;
    private final String packagesDirectory;
    private final NugetParser nugetParser = new NugetParser();
    private final NugetCsprojCollector csprojCollector;
    private final NugetAssetsJsonCollector assetsJsonCollector;
    private final NugetPackagesConfigCollector packagesConfigCollector;

    /**
     * The keys unboxed into boolean fields here must be present with Boolean values, since
     * unboxing a missing entry throws NullPointerException; nuget.packagesDirectory may be absent.
     */
    public NugetDependencyResolver(Map<String, Object> properties) {
        boolean enableImpactAnalysis = (Boolean) properties.get("enableImpactAnalysis");
        resolveAssetsFiles = (Boolean) properties.get("nuget.resolveAssetsFiles");
        resolvePackagesConfigFiles = (Boolean) properties.get("nuget.resolvePackagesConfigFiles");
        resolveCsProjFiles = (Boolean) properties.get("nuget.resolveCsProjFiles");
        packagesDirectory = (String) properties.get("nuget.packagesDirectory");
        csprojCollector = new NugetCsprojCollector(enableImpactAnalysis);
        assetsJsonCollector = new NugetAssetsJsonCollector(enableImpactAnalysis, (Boolean) properties.get("nuget.resolveSystemPackages"));
        packagesConfigCollector = new NugetPackagesConfigCollector(enableImpactAnalysis);
    }

    /**
     * @return true when the first found version is not lower than the first required one
     */
    public static boolean versionLogicValidation(List<String> foundVersions, List<String> requiredVersions) {
        // An empty list or a null first entry counts as not satisfied; only the first elements are
        // ever compared.
        if (foundVersions.isEmpty() || requiredVersions.isEmpty() || foundVersions.get(0) == null || requiredVersions.get(0) == null) {
            return false;
        }
        try {
            // versionCompare returns 2 only when the required version is higher, so equal or newer
            // passes. "1.2" against "1.2.0" compares equal and passes, and "1.10" against "1.9"
            // passes since 10 > 9.
            return NugetUtils.versionCompare(foundVersions.get(0), requiredVersions.get(0)) != 2;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles) {
        Map<AgentProjectInfo, Path> projects = new HashMap<>();
        for (String bomFile : bomFiles) {
            // Sibling files are looked up in the csproj's own folder: for src/App/App.csproj the
            // assets file is src/App/obj/project.assets.json.
            File folder = new File(bomFile).getParentFile();
            Csproj csproj = nugetParser.parseCsproj(bomFile);
            List<DependencyInfo> references = csprojCollector.collectDependencies(csproj, bomFile);
            File assetsFile = new File(folder, ASSETS_FILE);
            File packagesConfig = new File(folder, PACKAGES_CONFIG);
            List<DependencyInfo> dependencies = null;
            // The priority is the assets file, then packages.config, then the csproj's own
            // references. A source is used only when its flag is on and, for the first two, its
            // file exists; once one branch is taken, the later sources are ignored.
            if (resolveAssetsFiles && assetsFile.isFile()) {
                dependencies = assetsJsonCollector.collectDependencies(csproj, assetsFile.getPath(), bomFile, "");
            } else if (resolvePackagesConfigFiles && packagesConfig.isFile()) {
                // The lock file is optional; when it is absent the collector receives null instead
                // of parsed content.
                File lockFile = new File(folder, PACKAGES_LOCK_JSON);
                dependencies = packagesConfigCollector.collectPackagesConfig(references, packagesConfig.getPath(), bomFile,
                        packagesDirectory, lockFile.isFile() ? nugetParser.parsePackagesLockJson(lockFile.getPath()) : null);
            } else if (resolveCsProjFiles) {
                // An empty reference list still yields a project with no dependencies, unlike the
                // null case below.
                dependencies = references;
            }
            // Null means that no branch applied or that a collector returned null; such a csproj
            // yields no project at all.
            if (dependencies == null) {
                logger.info("No NuGet dependencies resolved for {}", bomFile);
                continue;
            }
            Coordinates coordinates = new Coordinates();
            // The base name drops the folder and the extension, so App.csproj becomes the artifact
            // id "App".
            coordinates.setArtifactId(FilenameUtils.getBaseName(bomFile));
            AgentProjectInfo project = new AgentProjectInfo();
            project.setCoordinates(coordinates);
            project.setDependencies(dependencies);
            projects.put(project, folder.toPath());
        }
        return new ResolutionResult(projects, getExcludes(), getDependencyType(), topLevelFolder);
    }

    @Override
    public DependencyType getDependencyType() {
        return DependencyType.NUGET;
    }

    @Override
    public String getDependencyTypeName() {
        return DependencyType.NUGET.name();
    }

    @Override
    public String[] getBomPattern() {
        return new String[]{"**/*.csproj"};
    }

    @Override
    public Collection<String> getManifestFiles() {
        return Collections.singletonList(".csproj");
    }

    @Override
    public Collection<String> getSourceFileExtensions() {
        return Collections.singletonList(".cs");
    }

    @Override
    public String[] getValidateCommandParams() {
        return new String[]{"dotnet", "--version"};
    }
}
