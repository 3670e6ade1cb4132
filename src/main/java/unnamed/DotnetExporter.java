package unnamed;

import java.io.File;
import java.nio.file.Paths;

/**
 * The type-dependency exporter: writes the application's imports (imports.json) and the full type
 * names of the dependencies' dlls (fullTypeNames.json).
 */
public class DotnetExporter {

    private final String toolPath;
    private final DotnetFramework framework;
    private final String[] args;

    public DotnetExporter(String toolPath, DotnetFramework framework, String[] args) {
        this.toolPath = toolPath;
        this.framework = framework;
        this.args = args;
    }

    /**
     * @return the tool's errors, empty when it succeeded
     */
    public String run(File workDirectory) {
        // This is a fresh runner, not DEFAULT, so setting its folder changes no other tool run.
        ProcessRunner runner = new ProcessRunner();
        runner.setPath(workDirectory.getPath());
        // The tool's standard output is discarded; only its error text comes back.
        return runner.run(framework.toolDll(Paths.get(toolPath)), args);
    }
}
