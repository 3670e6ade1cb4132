package unnamed;

import java.io.File;

/**
 * Reads the type trees of a platform's libraries.
 */
public interface AnalyzerHost {

    /**
     * DotNetAnalyzerHost creates its output folder here and reports failure through its callback,
     * without throwing.
     */
    void initialize();

    /**
     * @return the query, holding the type tree in which the queried type is declared
     * @throws AnalysisException when the library has no such type or cannot be read
     */
    TypeQuery analyze(TypeQuery query, String importsPath, File arPath);
}
