package org.lorlerix.agent.dependency.resolver.python;

import java.util.LinkedList;
import java.util.List;

/**
 * One line of 'pipenv graph': a package, its depth as the indentation before its dash, and the
 * packages under it.
 */
public class GraphObj {

    private final String artifactId;
    private final String version;
    /**
     * Counted in characters before the dash, so a more deeply nested line has a larger value.
     */
    private final int indentation;
    /**
     * Live list with no copy. Whoever builds the tree adds the packages nested under this one
     * here.
     */
    private final List<GraphObj> children = new LinkedList<>();

    public GraphObj(String artifactId, String version, int indentation) {
        this.artifactId = artifactId;
        this.version = version;
        this.indentation = indentation;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public String getVersion() {
        return version;
    }

    public int getIndentation() {
        return indentation;
    }

    public List<GraphObj> getChildren() {
        return children;
    }
}
