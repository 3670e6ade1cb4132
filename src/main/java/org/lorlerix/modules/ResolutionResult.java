/*
 * Pairs projects with their folders and records the dependency type they were resolved as. The
 * second constructor wraps a flat collection of dependencies in a single made-up project. Only
 * that constructor uses the top-level folder.
 */
package org.lorlerix.modules;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.lorlerix.agent.api.model.AgentProjectInfo;
import org.lorlerix.agent.api.model.Coordinates;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.agent.api.model.DependencyType;

/**
 * The projects that one resolver found under one top-level folder, with their folders.
 */
public class ResolutionResult {

    private final Map<AgentProjectInfo, Path> resolvedProjects;
    private final DependencyType dependencyType;

    public ResolutionResult(Map<AgentProjectInfo, Path> resolvedProjects, Collection<String> excludes,
                            DependencyType dependencyType, String topLevelFolder) {
        // The map is stored as given, so the caller and getResolvedProjects work on the same map.
        this.resolvedProjects = resolvedProjects;
        this.dependencyType = dependencyType;
    }

    /**
     * One project, named after the top-level folder, holding the dependencies.
     */
    public ResolutionResult(Collection<DependencyInfo> dependencies, Collection<String> excludes,
                            DependencyType dependencyType, String topLevelFolder) {
        // Starts from a new mutable HashMap so the put below has a map to go into.
        this(new HashMap<>(), excludes, dependencyType, topLevelFolder);
        Coordinates coordinates = new Coordinates();
        // For example, topLevelFolder "/work/app" gives artifactId "app", and the project maps to
        // the path /work/app.
        coordinates.setArtifactId(new File(topLevelFolder).getName());
        AgentProjectInfo project = new AgentProjectInfo();
        project.setCoordinates(coordinates);
        project.setDependencies(dependencies);
        resolvedProjects.put(project, Paths.get(topLevelFolder));
    }

    public Map<AgentProjectInfo, Path> getResolvedProjects() {
        return resolvedProjects;
    }

    public DependencyType getDependencyType() {
        return dependencyType;
    }
}
