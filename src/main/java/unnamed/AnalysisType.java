/*
 * Names the two kinds of analysis a configuration can ask for.
 */
package unnamed;

public enum AnalysisType {
    ImpactAnalysis,
    ReflectionAnalysis
}
