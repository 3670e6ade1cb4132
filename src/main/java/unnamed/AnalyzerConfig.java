package unnamed;

import java.util.Map;

/**
 * What an analysis does, and the settings it reads.
 */
public class AnalyzerConfig {

    public final AnalysisType type;
    /**
     * The map is stored as given, not copied, so later changes to it show through.
     */
    public final Map<String, Object> settings;

    public AnalyzerConfig(AnalysisType type, Map<String, Object> settings) {
        this.type = type;
        this.settings = settings;
    }
}
