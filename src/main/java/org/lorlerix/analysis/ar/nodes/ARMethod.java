/*
 * An ARType node for a method that adds nothing of its own.
 */
package org.lorlerix.analysis.ar.nodes;

public class ARMethod extends ARType {

    public ARMethod(String name) {
        super(name);
    }
}
