package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Runs the .NET analysis tools with the dotnet command, in its folder.
 */
public class ProcessRunner {

    /**
     * Shared: calling setPath on DEFAULT changes the folder for everyone who uses it.
     */
    public static final ProcessRunner DEFAULT = new ProcessRunner();

    /**
     * Until set, this is relative to the JVM's working directory.
     */
    private String path = ".";

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * @return the folder that the tools run in
     */
    public String get() {
        return path;
    }

    /**
     * Runs "dotnet DLL ARGS".
     *
     * @return the error output of a failed run, or "" when the tool succeeded
     */
    public String run(Path dll, String... args) {
        List<String> command = new ArrayList<>(Arrays.asList("dotnet", dll.toString()));
        command.addAll(Arrays.asList(args));
        try {
            // Discarding stdout means only stderr needs draining, so the tool cannot stall on a
            // full output pipe.
            Process process = new ProcessBuilder(command).directory(new File(path))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Reads stderr to its end before waiting, so heavy error output cannot block the tool.
            String errors = IOUtils.toString(process.getErrorStream(), StandardCharsets.UTF_8);
            return process.waitFor() == 0 ? "" : errors.trim();
        } catch (IOException e) {
            throw new AnalysisException("Cannot run dotnet: " + e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new AnalysisException("Interrupted running " + dll);
        }
    }
}
