/*
 * Creates the resolvers listed in RESOLVERS by reflection, each through a constructor that takes
 * the shared properties map, and runs them over the scan folders. recommend and
 * resolveDependencies both use that map: recommend may reset flags named prefix +
 * ".resolveDependencies", and resolveDependencies then runs only the resolvers whose
 * EnableDependencyResolver flag is Boolean.TRUE. Resolution groups each resolver's bom files under
 * their top-level folder and adds one ResolutionResult per group.
 */
package org.lorlerix.agent.dependency.resolver;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.lorlerix.agent.dependency.resolver.bazel.BazelDependencyResolver;
import org.lorlerix.agent.dependency.resolver.npm.NpmGlobalDependencyResolver;
import org.lorlerix.agent.dependency.resolver.nuget.NugetDependencyResolver;
import org.lorlerix.agent.dependency.resolver.python.PipEnvDependencyResolver;
import org.lorlerix.config.interfaces.EnableDependencyResolver;
import org.lorlerix.config.interfaces.EnableRecommendation;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.files.FilesScanner;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Runs the registered resolvers over the scan folders.
 */
public class DependencyResolutionService {

    private static final Logger logger = LoggerFactory.getLogger(DependencyResolutionService.class);
    /**
     * Appended to an EnableRecommendation prefix to form the flag name, so that a prefix p gives
     * the flag p.resolveDependencies.
     */
    private static final String RESOLVE_DEPENDENCIES = ".resolveDependencies";

    /**
     * The order of this list sets the order in which resolvers are asked to recommend and to
     * resolve, and so the order of the results.
     */
    private static final List<Class<? extends AbstractDependencyResolver>> RESOLVERS = Arrays.asList(
            BazelDependencyResolver.class, NpmGlobalDependencyResolver.class, NugetDependencyResolver.class,
            PipEnvDependencyResolver.class);

    private final Map<String, Object> properties;
    private final FilesScanner filesScanner = new FilesScanner();

    public DependencyResolutionService(Map<String, Object> properties) {
        this.properties = properties;
    }

    /**
     * Lets each recommending resolver whose flag was not set explicitly switch it on when its files
     * are present; a flag that no resolver switched on is off.
     */
    public void recommend(List<String> scanFolders, Predicate<String> isFlagSet) {
        // Files from all scan folders go into one set, so the same relative path found under two
        // folders appears once.
        Set<String> files = new HashSet<>();
        for (String folder : scanFolders) {
            // below the scan folder, so that only the folders under it are taken for build outputs
            for (String file : filesScanner.getDirectoryContent(folder, new String[]{"**"}, new String[0], false, true, false)) {
                // Each relative path is prefixed with the separator, so packages.config at a
                // folder's root becomes /packages.config on Unix.
                files.add(File.separator + file);
            }
        }
        List<String> flags = new ArrayList<>();
        for (Class<? extends AbstractDependencyResolver> resolverClass : RESOLVERS) {
            EnableRecommendation recommendation = resolverClass.getAnnotation(EnableRecommendation.class);
            // Only annotated resolvers whose flag was not set explicitly take part; resolvers
            // without the annotation keep their flags untouched.
            if (recommendation != null && !isFlagSet.test(recommendation.prefix() + RESOLVE_DEPENDENCIES)) {
                flags.add(recommendation.prefix() + RESOLVE_DEPENDENCIES);
                // The flag is removed before the handler runs, so the handler starts from an
                // absent flag and may put true into the map.
                properties.remove(recommendation.prefix() + RESOLVE_DEPENDENCIES);
                newResolver(resolverClass).recommendationHandler(files, properties);
            }
        }
        // A flag that no handler put back becomes false; a flag that a handler set to true stays
        // true, because putIfAbsent keeps it.
        flags.forEach(flag -> properties.putIfAbsent(flag, false));
    }

    /**
     * Resolves, for each enabled resolver, the bom files under each scan folder, grouped by their
     * top-level folder: a bom's folder that lies in no other bom's folder.
     */
    public List<ResolutionResult> resolveDependencies(List<String> scanFolders) {
        List<ResolutionResult> results = new ArrayList<>();
        for (Class<? extends AbstractDependencyResolver> resolverClass : RESOLVERS) {
            // Every class in RESOLVERS must carry EnableDependencyResolver; without it
            // getAnnotation returns null and this call throws.
            String flag = resolverClass.getAnnotation(EnableDependencyResolver.class).enableFlags();
            // A missing flag or a flag that is not a Boolean, such as the string "true", leaves
            // the resolver off.
            if (!Boolean.TRUE.equals(properties.get(flag))) {
                continue;
            }
            AbstractDependencyResolver resolver = newResolver(resolverClass);
            for (String scanFolder : scanFolders) {
                String[] bomFiles = filesScanner.getDirectoryContentWithAbsolutePath(scanFolder, resolver.getBomPattern(), new String[0], false, true);
                // Holds the parent folders of all bom files, which are the candidates for
                // top-level folders.
                Set<String> folders = Arrays.stream(bomFiles).map(bomFile -> new File(bomFile).getParent()).collect(Collectors.toSet());
                // The TreeMap makes the groups resolve in sorted folder order.
                Map<String, Set<String>> topLevelFolders = new TreeMap<>();
                for (String bomFile : bomFiles) {
                    String folder = new File(bomFile).getParent();
                    // The top-level folder is the shortest other bom folder above this one. The
                    // separator stops /r/ab from counting as inside /r/a. With boms in /r/a,
                    // /r/a/b and /r/c, the groups are /r/a (two files) and /r/c (one file).
                    String topLevelFolder = folders.stream().filter(other -> folder.startsWith(other + File.separator))
                            .min(Comparator.comparingInt(String::length)).orElse(folder);
                    topLevelFolders.computeIfAbsent(topLevelFolder, key -> new HashSet<>()).add(bomFile);
                }
                topLevelFolders.forEach((topLevelFolder, boms) -> {
                    logger.info("Resolving {} dependencies of {}", resolver.getDependencyTypeName(), topLevelFolder);
                    // The resolver receives the scan folder as its project folder, together with
                    // the group's folder and bom files.
                    results.add(resolver.resolveDependencies(scanFolder, topLevelFolder, boms));
                });
            }
        }
        return results;
    }

    /**
     * Makes a new instance on each call, so recommendation and resolution use separate objects.
     * The class needs a public constructor that takes a Map; a failure becomes an
     * IllegalStateException that is not caught here.
     */
    private AbstractDependencyResolver newResolver(Class<? extends AbstractDependencyResolver> resolverClass) {
        try {
            return resolverClass.getConstructor(Map.class).newInstance(properties);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + resolverClass.getSimpleName(), e);
        }
    }
}
