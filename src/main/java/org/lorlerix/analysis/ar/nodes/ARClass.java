/*
 * An ARType node for a class that adds nothing of its own.
 */
package org.lorlerix.analysis.ar.nodes;

public class ARClass extends ARType {

    public ARClass(String name) {
        super(name);
    }
}
