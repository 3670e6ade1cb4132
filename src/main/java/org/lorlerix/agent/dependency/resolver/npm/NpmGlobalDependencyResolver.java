/*
 * Builds an NPM dependency tree rooted at the package.json that sits directly in the top-level
 * folder, following each package's declared dependencies into the node_modules folder beside that
 * root. resolveDependencies picks the root file and hands it to parseBomFile. parseBomFile parses
 * it and calls getChildDependencies, which finds each child's package.json through
 * getPackageJsonFile and recurses back into parseBomFile. One set of absolute paths is shared by
 * the whole walk, so each package.json becomes a node at most once per root. When
 * npm.ignoreSourceFiles is true, getExcludes adds a pattern that leaves JavaScript files out.
 */
package org.lorlerix.agent.dependency.resolver.npm;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.BomFile;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.Constants;

@EnableDependencyResolver(
        enableFlags = "npm.resolveGlobalPackages"
)
public class NpmGlobalDependencyResolver extends NpmDependencyResolver {

    /**
     * Set once in a constructor; only getExcludes reads it.
     */
    private final boolean ignoreSourceFiles;

    public NpmGlobalDependencyResolver() {
        ignoreSourceFiles = false;
    }

    public NpmGlobalDependencyResolver(Map<String, Object> properties) {
        // Expects the properties map to hold a Boolean under this key, since the value is cast and
        // unboxed into the primitive field.
        ignoreSourceFiles = (Boolean) properties.get("npm.ignoreSourceFiles");
        npmBomParser = new NpmBomParser();
    }

    @Override
    protected ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFilesPaths) {
        Collection<DependencyInfo> dependencies = new ArrayList<>();
        // Of all matched paths, keeps only the one equal to the top-level folder's own
        // package.json, built with FILE_SEPARATOR exactly as the scanner reports it; package.json
        // files inside node_modules are reached later by following dependencies, not from this
        // set.
        Set<File> bomFiles = bomFilesPaths.stream()
                .filter(s -> s.equals(topLevelFolder + FILE_SEPARATOR + "package.json"))
                .map(File::new)
                .collect(Collectors.toSet());
        for (File bomFile : bomFiles) {
            // Each root starts with a null node_modules path, which makes parseBomFile treat it as
            // the top level, and with a fresh set of visited paths.
            DependencyInfo dependencyInfo = parseBomFile(bomFile, null, new HashSet<>());
            if (dependencyInfo != null) {
                dependencies.add(dependencyInfo);
            }
        }
        return new ResolutionResult(dependencies, getExcludes(), getDependencyType(), topLevelFolder);
    }

    @Override
    public Collection<String> getExcludes() {
        Collection<String> excludes = super.getExcludes();
        if (ignoreSourceFiles) {
            excludes.add("**/*.js");
        }
        return excludes;
    }

    @Override
    public String[] getBomPattern() {
        return new String[]{Constants.NODE_MODULES_PATTERN + FILE_SEPARATOR + "package.json"};
    }

    private DependencyInfo parseBomFile(File bomFile, String nodeModulesPath, Set<String> resolvedBOMs) {
        String bomFileAbsolutePath = bomFile.getAbsolutePath();
        // The set is shared by the whole walk from one root, not just the current branch, so a
        // package needed by two parents appears only under whichever parent is walked first.
        if (resolvedBOMs.contains(bomFileAbsolutePath)) {
            return null;
        }
        // Mark the BOM file as resolved (to prevent circular dependencies)
        resolvedBOMs.add(bomFileAbsolutePath);

        DependencyInfo dependencyInfo = null;

        BomFile parsedBomFile = getBomParser().parseBomFile(bomFile.getAbsolutePath());
        if (parsedBomFile != null && parsedBomFile.isValid()) {
            //create dependency as root
            dependencyInfo = new DependencyInfo(parsedBomFile.getFileName(), parsedBomFile.getName(),
                    parsedBomFile.getVersion());
            dependencyInfo.setSha1(parsedBomFile.getSha1());
            dependencyInfo.setSystemPath(bomFile.getAbsolutePath());
            dependencyInfo.setFilename(bomFile.getAbsolutePath());
            dependencyInfo.setDependencyType(DependencyType.NPM);

            Map<String, String> dependencies = parsedBomFile.getDependencies();
            // A null path marks the root call. The root's own folder becomes the base for every
            // lookup below it, and getChildDependencies passes that same folder down again. For
            // /app/package.json, every descendant at any depth is looked for in /app/node_modules.
            if (nodeModulesPath == null) {
                nodeModulesPath = bomFile.getParent();
                // dev dependencies are added only at the first level
                if (parsedBomFile.getDevDependencies() != null) {
                    // Only the keys of this map are used below, so merging dev dependencies just
                    // adds more names to look up under node_modules.
                    dependencies.putAll(parsedBomFile.getDevDependencies());
                }
            }
            dependencyInfo.getChildren().addAll(getChildDependencies(dependencies, nodeModulesPath, resolvedBOMs));

        }
        return dependencyInfo;
    }

    private Collection<DependencyInfo> getChildDependencies(Map<String, String> childDependencies, String dependencyFolder, Set<String> resolvedBOMs) {
        List<DependencyInfo> dependencyInfos = new ArrayList<>();
        File nodeModulesFolder = new File(dependencyFolder + FILE_SEPARATOR + "node_modules");
        // With no node_modules folder beside the base, no children are returned and the node stays
        // a leaf.
        if (nodeModulesFolder.exists()) {
            childDependencies.keySet()
                    .forEach(dependency -> {
                        File packageJson = getPackageJsonFile(nodeModulesFolder, dependency);
                        if (packageJson.exists()) {
                            // dependencyFolder, not the child's own folder, is passed on, which
                            // keeps all deeper lookups in the same node_modules.
                            DependencyInfo dependencyInfo = parseBomFile(packageJson, dependencyFolder, resolvedBOMs);
                            if (dependencyInfo != null) {
                                dependencyInfos.add(dependencyInfo);
                            }
                        }
                    });
        }
        return dependencyInfos;
    }

    private File getPackageJsonFile(File nodeModulesFolder, String dependency) {
        File packageJson = new File(nodeModulesFolder.getPath() + FILE_SEPARATOR + dependency + FILE_SEPARATOR + "package.json");
        if (!packageJson.exists()) {
            // Fall back to a folder with the dependency's name two levels above the node_modules folder
            File alternativeDependencyFolder = Arrays.stream(Objects.requireNonNull(nodeModulesFolder.getParentFile().getParentFile().listFiles(File::isDirectory)))
                    .filter(file -> file.getName().equals(dependency)).findAny().orElse(null);
            if (alternativeDependencyFolder != null) {
                packageJson = new File(alternativeDependencyFolder + FILE_SEPARATOR + "package.json");
            }
        }

        // May still point to a missing file; the caller checks exists() before parsing.
        return packageJson;
    }
}
