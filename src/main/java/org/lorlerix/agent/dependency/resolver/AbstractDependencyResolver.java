package org.lorlerix.agent.dependency.resolver;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.lorlerix.agent.api.model.DependencyType;
import org.lorlerix.modules.ResolutionResult;
import org.lorlerix.utils.FailErrorLevelHandler;

/**
 * A package manager's resolver: it finds its bom files and turns them into projects.
 */
public abstract class AbstractDependencyResolver {

    // build outputs and installed packages, whose manifests are copies
    private static final List<String> EXCLUDED_TARGET_FOLDERS = Arrays.asList("target", "build", "bin", "obj", "node_modules");

    /**
     * The shared handler, the same one whose recorded failures decide the program's exit code.
     */
    protected FailErrorLevelHandler failErrorLevelHandler = FailErrorLevelHandler.getInstance();

    protected abstract ResolutionResult resolveDependencies(String projectFolder, String topLevelFolder, Set<String> bomFiles);

    /**
     * Each call returns a new empty list, so a caller may add to it.
     */
    public Collection<String> getExcludes() {
        return new LinkedList<>();
    }

    public abstract DependencyType getDependencyType();

    public abstract String getDependencyTypeName();

    public abstract String[] getBomPattern();

    public abstract Collection<String> getManifestFiles();

    protected Collection<String> getLanguageExcludes() {
        return new LinkedList<>();
    }

    public abstract Collection<String> getSourceFileExtensions();

    public Collection<String> getRecommendationIncludes() {
        return new LinkedList<>();
    }

    /**
     * Switches the resolver's flag on in params when the files show that the project uses it; by
     * default a resolver recommends nothing.
     */
    public void recommendationHandler(Set<String> filesSet, Map<String, Object> params) {
    }

    public abstract String[] getValidateCommandParams();

    /**
     * Splits on both slash kinds. Only a whole segment matches, and case must match:
     * "app/bin/a.csproj" is excluded, but "app/binary/a.csproj" and "app/Bin/a.csproj" are not.
     */
    protected boolean isExcludedTargetFolder(String path) {
        return Arrays.stream(path.split("[/\\\\]")).anyMatch(EXCLUDED_TARGET_FOLDERS::contains);
    }
}
