/*
 * Names the package ecosystems of dependencies and results; Main picks NUGET for impact analysis.
 */
package org.lorlerix.agent.api.model;

public enum DependencyType {
    NPM,
    NUGET,
    PYTHON,
    JAVA
}
