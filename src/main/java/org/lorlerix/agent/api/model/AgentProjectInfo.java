/*
 * Holds one resolved project: its coordinates and its top-level dependencies, each of which
 * carries its own children. The dependency collection starts as an empty list, but the setter
 * stores whatever it is given, including null.
 */
package org.lorlerix.agent.api.model;

import java.util.ArrayList;
import java.util.Collection;

public class AgentProjectInfo {

    private Coordinates coordinates;
    private Collection<DependencyInfo> dependencies = new ArrayList<>();

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public Collection<DependencyInfo> getDependencies() {
        return dependencies;
    }

    public void setDependencies(Collection<DependencyInfo> dependencies) {
        this.dependencies = dependencies;
    }
}
