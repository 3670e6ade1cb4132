/*
 * Builds the analyzer host for a platform; DotNet gets a DotNetAnalyzerHost, and any other value
 * throws an AnalysisException naming it.
 */
package unnamed;

import java.util.function.Consumer;

public class AnalyzerFactory {

    public static AnalyzerHost create(Platform platform, String outPath, Consumer<String> errorCallback) {
        switch (platform) {
            case DotNet:
                return new DotNetAnalyzerHost(outPath, errorCallback);
            default:
                throw new AnalysisException("No analyzer host for " + platform);
        }
    }
}
