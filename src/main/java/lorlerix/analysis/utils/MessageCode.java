package lorlerix.analysis.utils;

public enum MessageCode {
    // a dependency that cannot be analyzed
    EUA010
}
