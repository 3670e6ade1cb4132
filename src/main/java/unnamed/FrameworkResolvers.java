/*
 * Chooses a .NET target framework by running "dotnet --list-sdks" and scanning its merged stdout
 * and stderr lines in order. The first line starting with "2.1" gives NETCOREAPP2_1, and one
 * starting with "3" gives NETCOREAPP3_0. With no match the default NETCOREAPP2_1 is returned.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public final class FrameworkResolvers {

    public static final DotnetFramework defaultFramework = DotnetFramework.NETCOREAPP2_1;

    public static DotnetFramework detectFramework() {
        final String[] command = {"dotnet", "--list-sdks"};
        final ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        try {
            final Process process = builder.start();
            final InputStreamReader streamReader = new InputStreamReader(process.getInputStream());
            // All output is read before waiting, so the process cannot stall on a full pipe;
            // waitFor then waits up to 60 seconds.
            final List<String> lines = IOUtils.readLines(streamReader);
            streamReader.close();
            process.waitFor(60, TimeUnit.SECONDS);
            for (final String line : lines) {
                // Line order decides: "3.1.100" listed before "2.1.500" yields NETCOREAPP3_0. A
                // "5.0" line matches neither test.
                if (line.startsWith("2.1")) {
                    return DotnetFramework.NETCOREAPP2_1;
                }
                if (line.startsWith("3")) {
                    return DotnetFramework.NETCOREAPP3_0;
                }
            }
        } catch (final InterruptedException | IOException ie) {
            // I/O failures, including a dotnet command that cannot be started, and interrupts
            // become an unchecked exception instead of falling back to the default.
            throw new RuntimeException("Failed to resolve dotnet core framework, " +
                    "supported major versions: 2.1+ and 3.0+" + ie.getMessage());
        }

        return defaultFramework;
    }
}
