package org.lorlerix.analysis.ar.nodes;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A node of an assembly's type tree: its name, what it declares, and the nodes below it.
 */
public class ARType {

    private final String name;
    /**
     * Insertion-ordered sets. Equality is by identity, so two nodes with the same name both stay.
     */
    private final Set<ARType> declarations = new LinkedHashSet<>();
    private final Set<ARType> directSubtypes = new LinkedHashSet<>();

    public ARType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Set<ARType> getDeclarations() {
        return declarations;
    }

    public Set<ARType> getDirectSubtypes() {
        return directSubtypes;
    }
}
