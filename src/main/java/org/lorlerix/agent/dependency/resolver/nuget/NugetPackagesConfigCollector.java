/*
 * Turns a NuGet project's packages.config, an optional packages.lock.json and dependencies already
 * taken from the csproj into one flat DependencyInfo list. When a lock object is given, its
 * entries are used and packages.config entries are not. Otherwise each packages.config entry not
 * named in the csproj becomes a dependency only if a matching .nupkg is found and hashed. The
 * lists are merged with lock entries first, then csproj, then packages.config, dropping any later
 * entry whose lower-cased artifact id is already present. With impact analysis on, lock entries
 * also try to get the DLL path that best matches their target framework. frameworkMap and
 * enableImpactAnalysis are static and reset by every constructor, so the most recently built
 * collector decides them for all instances.
 */
package org.lorlerix.agent.dependency.resolver.nuget;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.lorlerix.agent.api.model.ChecksumType;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackageData;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesConfig;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesLockJson;
import org.lorlerix.agent.dependency.resolver.nuget.model.pkgconfig.PackagesLockJsonDependency;
import org.lorlerix.agent.hash.HashCalculator;
import org.lorlerix.agent.utils.DependencyInfoUtils;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

public class NugetPackagesConfigCollector {

    private static final Logger logger = LoggerFactory.getLogger(NugetPackagesConfigCollector.class);

    private static final String NETCOREAPP = "netcoreapp"; //how we compose it in the artifact
    private static final String NET_FRAMEWORK = "net"; //how we compose it in the artifact
    private static final String NETSTANDARD = "netstandard"; //how we compose it in the artifact
    private static final String MAX_VERSION = "999"; //searching for newer artifact version


    private NugetParser nugetParser;
    private NugetCsprojCollector csprojCollector;
    private HashCalculator hashCalculator;
    /**
     * Maps the framework name from a lock-file key to the folder prefix used inside packages, e.g.
     * .NETFramework to net.
     */
    private static Map<String, String> frameworkMap;
    /**
     * Appended after the framework prefix in path regexes, so the prefix must be followed by a
     * digit, as in net45.
     */
    private static String REGEX_NUMBER = "[0-9]";
    /**
     * Key used to look up the netstandard prefix when the requested framework finds no DLL.
     */
    private static String NET_STANDARD_STR = ".NETStandard";
    FilesScanner filesScanner = new FilesScanner();


    /**
     * Static and overwritten by each constructor; when false, setModulesToPath returns at once and
     * no DLL paths are attached.
     */
    private static boolean enableImpactAnalysis;

    public NugetPackagesConfigCollector(boolean enableImpactAnalysis) {
        nugetParser = new NugetParser();
        csprojCollector = new NugetCsprojCollector(enableImpactAnalysis);
        hashCalculator = new HashCalculator();
        NugetPackagesConfigCollector.enableImpactAnalysis = enableImpactAnalysis;
        initFrameworkMap();
    }

    public List<DependencyInfo> collectPackagesConfig(List<DependencyInfo> csproj, String packagesConfigPath, String bomFile, String packagesDirectory, PackagesLockJson packagesLockJson) {
        logger.debug("NugetPackagesConfigCollector - collectPackagesConfig - START - bom:{} config:{}", bomFile, packagesConfigPath);
        // packages.config is parsed first even when a lock object is supplied, so an unreadable or
        // empty packages.config makes the method return null and the lock entries go unused.
        PackagesConfig packagesConfig = nugetParser.parsePackagesConfig(packagesConfigPath);

        if (packagesConfig == null) {
            logger.warn("NugetPackagesConfigCollector - collectPackagesConfig - END - skipping {}, error parsing file: {}", bomFile, packagesConfigPath);
            return null;
        }
        if (packagesConfig.getPackageList() == null || packagesConfig.getPackageList().isEmpty()) {
            logger.warn("NugetPackagesConfigCollector - collectPackagesConfig - END - skipping {}, no dependencies found parsing file: {}", bomFile, packagesConfigPath);
            return null;
        }
        List<String> nupkgFilesList = null;

        if (StringUtils.isNotBlank(packagesDirectory)) {
            // Collects every .nupkg below the packages directory as absolute paths; with a blank
            // directory the list stays null and no packages.config entry can get a SHA-1.
            String[] nupkgFiles = filesScanner.getDirectoryContentWithAbsolutePath(packagesDirectory, new String[]{"**/*.nupkg"}, new String[0], !OsUtils.isWindows(), false);
            nupkgFilesList = Arrays.asList(nupkgFiles);
        }


        List<DependencyInfo> resolvedPkg = new LinkedList<>();
        List<DependencyInfo> resolvedPkgLock = new LinkedList<>();
        List<DependencyInfo> resolvedDependencies = new LinkedList<>();
        Set<String> resolvedDependenciesSet = new HashSet<>();

        // map the csproj dependencies by lower-case artifact id
        Map<String, DependencyInfo> csprojMap = new HashMap<>();
        if (csproj != null && !csproj.isEmpty()) {
            csproj.forEach(dInfo -> {
                csprojMap.put(dInfo.getArtifactId().toLowerCase(), dInfo);
            });
        }

        if (packagesLockJson != null) {
            List<DependencyInfo> packagesLockJsonDependencies = collectPackagesLockJsonDependencies(packagesLockJson, bomFile, packagesDirectory);
            resolvedPkgLock.addAll(packagesLockJsonDependencies);

        } else {
            for (PackageData pkg : packagesConfig.getPackageList()) {
                String key = pkg.getId();
                // Matching is case-insensitive: a package listed as Newtonsoft.Json is skipped
                // when the csproj lists newtonsoft.json.
                if (!csprojMap.containsKey(key.toLowerCase())) {
                    DependencyInfo created = buildDependencyInfo(pkg, bomFile, packagesConfigPath, nupkgFilesList);
                    // Entries without a SHA-1 are dropped here, which happens when no .nupkg with
                    // the exact Id.Version.nupkg name was found and hashed.
                    if (created != null && StringUtils.isNotBlank(created.getSha1())) {
                        resolvedPkg.add(created);
                    }
                }
            }

        }
        // Order sets priority: lock entries go in first, then csproj entries, then packages.config
        // entries, each skipped if its lower-cased id is already in the set; e.g. System.Memory
        // from the lock file hides system.memory from the csproj.
        resolvedPkgLock.forEach(di -> {
            resolvedDependencies.add(di);
            resolvedDependenciesSet.add(di.getArtifactId().toLowerCase());
        });
        if (csproj != null) {
            csproj.forEach(di -> {
                String artifact = di.getArtifactId().toLowerCase();
                if (!resolvedDependenciesSet.contains(artifact)) {
                    resolvedDependencies.add(di);
                    resolvedDependenciesSet.add(artifact);
                }
            });

        }
        resolvedPkg.forEach(di -> {
            String artifact = di.getArtifactId().toLowerCase();
            if (!resolvedDependenciesSet.contains(artifact)) {
                resolvedDependencies.add(di);
                resolvedDependenciesSet.add(artifact);
            }
        });


        logger.debug("NugetPackagesConfigCollector - collectPackagesConfig - END - result size: {}", DependencyInfoUtils.countTreeSize(resolvedDependencies));
        return resolvedDependencies;
    }

    private void initFrameworkMap() {
        // Rebuilt on every construction; keys must equal the text before the comma in a lock-file
        // framework key, and a name not listed yields a null framework.
        frameworkMap = new HashMap<>();
        frameworkMap.put(".NETStandard", NETSTANDARD); //how we compose it in the artifact
        frameworkMap.put(".NETCore", NETCOREAPP); //how we compose it in the artifact
        frameworkMap.put(".NETFramework", NET_FRAMEWORK); //how we compose it in the artifact
        frameworkMap.put("WindowsStore", "netcore"); //how we compose it in the artifact
        frameworkMap.put(".NETMicro Framework", "netmf"); //how we compose it in the artifact
        frameworkMap.put("Silverlight", "sl"); //how we compose it in the artifact
        frameworkMap.put("WindowsPhone", "wp"); //how we compose it in the artifact
        frameworkMap.put("UniversalWindowsPlatform", "uap"); //how we compose it in the artifact
        // Any makes setModulesToPathHelper try the net, netcoreapp and netstandard prefixes before
        // its regular lookup.
        frameworkMap.put("Any", "Any"); // scan all
    }

    private List<DependencyInfo> collectPackagesLockJsonDependencies(PackagesLockJson packagesLockJson, String bomFile, String packagesDirectory) {

        String packagesLockJsonVersionStr = "Version=v";
        int frameworkPosition = 0;
        int frameworkVersionPosition = 1;
        List<DependencyInfo> packagesLockJsonDependencies = new LinkedList<>();
        Map<String, Map<String, PackagesLockJsonDependency>> dependencies = packagesLockJson.getDependencies();
        for (Map.Entry<String, Map<String, PackagesLockJsonDependency>> entry : dependencies.entrySet()) {
            // Keys look like .NETFramework,Version=v4.7.2; a key with no comma is logged and
            // skipped.
            String[] frameworkAndVersion = entry.getKey().split(",");
            if (frameworkAndVersion.length < 2) {
                logger.warn("collectPackagesLockJsonDependencies - PackagesLockJson invalid framework key resolving: {}", bomFile);
                continue;
            }

            String framework = frameworkMap.get(frameworkAndVersion[frameworkPosition]);
            String fVersion = frameworkAndVersion[frameworkVersionPosition];
            // A second part without Version=v is skipped with no log entry.
            if (fVersion.contains(packagesLockJsonVersionStr)) {
                int idx = fVersion.indexOf(packagesLockJsonVersionStr);
                // Drops the dots from the version, e.g. v4.7.2 gives 472 and v3.1 gives 31, so it
                // can be compared with folder suffixes as a digit string.
                String frameworkVersion = fVersion.substring(idx + packagesLockJsonVersionStr.length()).replace(".", "");
                Map<String, PackagesLockJsonDependency> packages = entry.getValue();
                for (Map.Entry<String, PackagesLockJsonDependency> pkg : packages.entrySet()) {
                    String artifactId = pkg.getKey();
                    PackagesLockJsonDependency dependency = pkg.getValue();
                    String version = dependency.getVersion();
                    // Every lock entry becomes a dependency, whether or not a DLL path is found
                    // for it.
                    DependencyInfo depInfo = NugetUtils.buildNugetDependencyInfo(artifactId, version, bomFile);
                    setModulesToPathHelper(packagesDirectory, framework, frameworkVersion, depInfo);
                    packagesLockJsonDependencies.add(depInfo);
                }

            }
        }
        return packagesLockJsonDependencies;
    }

    private void setModulesToPathHelper(String packagesDirectory, String framework, String frameworkVersion, DependencyInfo depInfo) {
        // For Any, the three prefixes are tried in turn with version 999, stopping at the first
        // that yields a module path.
        if (framework != null && framework.equals("Any")) {
            String[] dotnetFrameworks = {NET_FRAMEWORK, NETCOREAPP, NETSTANDARD};
            for (String dotnetFrameWork : dotnetFrameworks) {
                //in case no path was found with .net framework version - try to set one in newest version
                String path = setModulesToPath(depInfo, packagesDirectory, dotnetFrameWork, MAX_VERSION);
                if (StringUtils.isNotEmpty(path)) {
                    break;
                }
            }

        }
        // Runs for every framework, including Any, after the loop above, and may set a path for
        // the same dependency again.
        setModulesToPath(depInfo, packagesDirectory, framework, frameworkVersion);

    }


    private String setModulesToPath(DependencyInfo depInfo, String packagesDirectory, String framework, String frameworkVersion) {
        // An empty string tells setModulesToPathHelper that no path was set.
        if (!enableImpactAnalysis) {
            return "";
        }

        //ie: regex:.*.*system.memory.*.*4.5.3.*.*[0-9].*.*.dll
        String includes = "regex:.*.*" + depInfo.getArtifactId() + ".*.*" + depInfo.getVersion() + ".*.*" + framework + REGEX_NUMBER + ".*.*" + ".dll";
        // Searches the packages directory for DLLs whose path holds the artifact id, its version
        // and the framework prefix followed by a digit.
        String[] packageLibFiles = filesScanner.getDirectoryContentWithAbsolutePath(packagesDirectory, new String[]{includes}, new String[0], !OsUtils.isWindows(), false);
        //Check also for netStandard if we did not find appropriate netCore or netFramework
        if (packageLibFiles.length == 0) {
            // Falls back to netstandard; framework now holds that prefix, which the version
            // parsing below relies on.
            framework = frameworkMap.get(NET_STANDARD_STR);
            includes = "regex:.*.*" + depInfo.getArtifactId() + ".*.*" + depInfo.getVersion() + ".*.*" + framework + REGEX_NUMBER + ".*.*" + ".dll";
            packageLibFiles = filesScanner.getDirectoryContentWithAbsolutePath(packagesDirectory, new String[]{includes}, new String[0], !OsUtils.isWindows(), false);
        }
        // Sort ascending
        Arrays.sort(packageLibFiles); // packageLibFiles path like: package\net35\system.io.dll and package\net40\system.io.dll
        //check which dll matches to the closest version and include/exclude based on if it's used or not
        for (int i = packageLibFiles.length - 1; i >= 0; i--) {
            //From artifact path: relevant is the .net framework version in the parent folder
            String fileName = Paths.get(packageLibFiles[i]).getParent().getFileName().toString();
            // Takes the text after the prefix in the parent folder name and removes dots, e.g.
            // folder net45 with prefix net gives 45, and netstandard2.0 gives 20.
            String version = fileName.substring(fileName.indexOf(framework) + framework.length()).replace(".", "");
            String currFrameworkVersion = frameworkVersion;
            try {
                //if version and currFrameworkVersion has a different length

                if (version.length() > frameworkVersion.length()) {
                    // The folder version is longer, e.g. 461 against 45, so the project side is
                    // padded to 450 before comparing.
                    currFrameworkVersion = alignVersions(version, currFrameworkVersion);
                } else {
                    // Otherwise the folder side is padded: folder 45 against project 472 becomes
                    // 450, and with 999 from the Any search it also becomes 450; equal lengths
                    // come back unchanged.
                    version = alignVersions(currFrameworkVersion, version);
                }
                //compare project and packages file version
                int versionCompareResult = NugetUtils.versionCompare(version, currFrameworkVersion);
                if (versionCompareResult == 2 || versionCompareResult == 0) {
                    //take the highest found
                    Map<String, String> modulesToPath = new HashMap<>();
                    // The key joins artifact id and version with the platform separator, e.g.
                    // system.memory/4.5.3 on Unix-like systems, and is also returned as the
                    // non-empty signal.
                    String module = depInfo.getArtifactId() + File.separator + depInfo.getVersion();
                    modulesToPath.put(module, packageLibFiles[i]);
                    depInfo.setDependencyModulesToPaths(modulesToPath);
                    return module;
                }
            } catch (NumberFormatException e) {
                //We can't set the path for the found version - try a lower version
                logger.debug("NugetPackagesConfigCollector - setModulesToPath - Found invalid version, continue");
            }
        }
        // Reached when no DLL matched or none passed the comparison; no path is set.
        return "";
    }

    private String alignVersions(String longVersion, String shortVersion) {
        StringBuilder alignedVersion = new StringBuilder();
        // Assumes longVersion is not shorter; a negative difference adds no zeros and returns
        // shortVersion unchanged.
        int lengthDifference = longVersion.length() - shortVersion.length();
        if (lengthDifference == 0) {
            return shortVersion;
        }
        String zero = "0";
        alignedVersion.append(shortVersion);
        for (int i = 0; i < lengthDifference; i++) {
            alignedVersion.append(zero);
        }
        return alignedVersion.toString();
    }


    /**
     * Builds a Nuget package with all needed data but without children resolving.
     */
    private DependencyInfo buildDependencyInfo(PackageData pkg, String bomFile, String packagesConfigPath, List<String> nugetPackagesForScan) {
        // if our data is corrupted skip that dependency
        if (StringUtils.isBlank(pkg.getId()) && StringUtils.isBlank(pkg.getVersion())) {
            // Returns null only when both id and version are blank; a dependency is still built
            // when just one of them is blank.
            return null;
        }
        DependencyInfo result = new DependencyInfo(pkg.getId(), pkg.getId(), pkg.getVersion());
        result.setDependencyType(DependencyType.NUGET);
        // The package's target framework from packages.config is kept as the language version.
        result.setLanguageVersion(pkg.getTargetFramework());
        result.setDependencyFile(bomFile);
        result.setFilename(Paths.get(bomFile).getFileName().toString());
        result.setSystemPath(packagesConfigPath);

        try {
            //try calculate the sha1 by the name and the version
            String additionalSha1 = hashCalculator.calculateSha1ByNameVersionAndType(result.getArtifactId().toLowerCase(), result.getVersion(), DependencyType.NUGET);
            result.setAdditionalSha1(additionalSha1);
            result.addChecksum(ChecksumType.ADDITIONAL_SHA1, additionalSha1);
        } catch (Exception e) {
            logger.debug("NugetPackagesConfigCollector - buildDependencyInfo - Failed calculating AdditionalSha1 for {} {}", result.getArtifactId(), result.getVersion(), e);
        }

        if (nugetPackagesForScan != null && !nugetPackagesForScan.isEmpty()) {
            // Expected archive name, e.g. Newtonsoft.Json.12.0.1.nupkg; matching is a
            // case-sensitive endsWith and takes the first path in scan order.
            String filename = result.getArtifactId() + "." + result.getVersion() + ".nupkg";

            Optional<String> first = nugetPackagesForScan.stream().filter(filepath -> filepath.endsWith(filename)).findFirst();
            if (first.isPresent()) {
                try {
                    // When a matching .nupkg is found, its path replaces packages.config as the
                    // system path, and its SHA-1 is the dependency's.
                    result.setSystemPath(first.get());
                    // If hashing throws, the system path has already moved to the .nupkg while no
                    // SHA-1 is set here, and the caller's non-blank SHA-1 check decides whether
                    // the entry is kept.
                    result.setSha1(hashCalculator.calculateSHA1(new File(first.get())));
                } catch (Exception e) {
                    logger.debug("Failed calculating Sha1 for {}", first.get(), e);
                }
            }
        }

        return result;

    }

}
