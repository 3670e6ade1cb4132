/*
 * Holds a project's artifact id, which Main logs for each project.
 */
package org.lorlerix.agent.api.model;

public class Coordinates {

    private String artifactId;

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }
}
