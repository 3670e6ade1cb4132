package unnamed;

import java.nio.file.Path;

/**
 * The .NET Core framework that the analysis tools run on, and where each tool's build for it lies.
 */
public enum DotnetFramework {
    NETCOREAPP2_1("netcoreapp2.1"),
    NETCOREAPP3_0("netcoreapp3.0");

    private final String folderName;

    DotnetFramework(String folderName) {
        this.folderName = folderName;
    }

    /**
     * @return TOOL_FOLDER/FRAMEWORK/publish/TOOL.dll
     */
    public Path toolDll(Path toolFolder) {
        // For the folder /t/Parser and NETCOREAPP3_0 this gives
        // /t/Parser/netcoreapp3.0/publish/Parser.dll, so the folder's own name names the dll.
        return toolFolder.resolve(folderName).resolve("publish").resolve(toolFolder.getFileName() + ".dll");
    }
}
