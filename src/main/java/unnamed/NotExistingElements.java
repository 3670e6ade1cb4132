/*
 * Records, per analysis result, the vulnerable elements found missing, so later checks can ask
 * whether a given result and element pair was recorded.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

/**
 * The vulnerabilities of each analysis result that have an element the dependencies do not hold.
 */
public class NotExistingElements {

    private final Map<GlobalVulnerabilityAnalysisResult, Set<AnalysisLibVulnerableElement>> elements = new HashMap<>();

    public void add(GlobalVulnerabilityAnalysisResult result, AnalysisLibVulnerableElement element) {
        // Creates a result's set on its first element; adding the same element twice keeps one
        // copy.
        elements.computeIfAbsent(result, key -> new HashSet<>()).add(element);
    }

    public boolean contains(GlobalVulnerabilityAnalysisResult result, AnalysisLibVulnerableElement element) {
        // An unknown result answers false without adding an entry to the map.
        return elements.getOrDefault(result, new HashSet<>()).contains(element);
    }
}
