package org.lorlerix.agent.dependency.resolver.bazel;

import java.util.List;
import java.util.Map;

/**
 * One top-level rule call of a WORKSPACE file: the rule's name and its string and string-list
 * attributes.
 */
public class RuleBlock {

    /**
     * Each attribute keeps all its values in order, and a single string attribute is held as a
     * one-element list.
     */
    private final String ruleName;
    private final Map<String, List<String>> attributes;

    public RuleBlock(String ruleName, Map<String, List<String>> attributes) {
        this.ruleName = ruleName;
        this.attributes = attributes;
    }

    public String getRuleName() {
        return ruleName;
    }

    /**
     * @return the attribute's first value, or null when the rule has no such attribute
     */
    public String getAttribute(String name) {
        List<String> values = attributes.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * Unlike getAttribute, this gives the whole list, and null rather than an empty list when the
     * attribute is absent.
     */
    public List<String> getAttributeValues(String name) {
        return attributes.get(name);
    }
}
