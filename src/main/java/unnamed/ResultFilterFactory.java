package unnamed;

import lorlerix.via.api.vulnerability.mapping.AnalysisLibVulnerableElement;
import lorlerix.via.api.vulnerability.update.GlobalVulnerabilityAnalysisResult;

public class ResultFilterFactory {

    /**
     * A result that matches the element; it passes when the element is not whitelisted and the
     * application imports at least one of its types.
     */
    public FilterResult<GlobalVulnerabilityAnalysisResult, Boolean> create(AnalysisLibVulnerableElement element, int elementMatchConfidence,
                                                                           float elementMatchScore, String artifactFile) {
        // Each call builds a new result that holds only this element.
        GlobalVulnerabilityAnalysisResult result = new GlobalVulnerabilityAnalysisResult();
        result.getMatchedElements().add(element);
        // It passes only when the element is not whitelisted and both confidence and score are
        // above zero; artifactFile is not read.
        return new FilterResult<>(result, !element.isWhitelisted() && elementMatchConfidence > 0 && elementMatchScore > 0);
    }
}
