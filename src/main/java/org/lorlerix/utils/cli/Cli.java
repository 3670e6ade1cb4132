/*
 * Builds argument lists and runs them as child processes in a given folder, waiting up to a
 * timeout. Both run methods clear errorInProcess at the start. They set it when the process cannot
 * start, exits non-zero, times out or is interrupted. isErrorInProcess therefore reports only the
 * most recent call on the instance.
 */
package org.lorlerix.utils.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.lorlerix.utils.OsUtils;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Runs a command line in a folder. A command that cannot start, fails or times out sets the error
 * flag; nothing here throws.
 */
public class Cli {

    private static final Logger logger = LoggerFactory.getLogger(Cli.class);
    /**
     * 60 * 60 = 3600 seconds, one hour.
     */
    private static final long DEFAULT_TIMEOUT_SECONDS = 60 * 60;

    private final long timeoutSeconds;
    private boolean errorInProcess;

    public Cli() {
        this(DEFAULT_TIMEOUT_SECONDS);
    }

    public Cli(long timeoutSeconds) {
        this.timeoutSeconds = timeoutSeconds;
    }

    public String[] getCommandParams(String command, String... args) {
        List<String> params = new ArrayList<>();
        // On Windows ("npm", "ls") becomes [cmd, /c, npm, ls]; elsewhere the list is just [npm,
        // ls].
        if (OsUtils.isWindows()) {
            params.add("cmd");
            params.add("/c");
        }
        params.add(command);
        params.addAll(Arrays.asList(args));
        return params.toArray(new String[0]);
    }

    /**
     * @return the lines the command printed to its standard output, empty when it could not run
     */
    public List<String> runCmd(String folder, String[] params) {
        List<String> lines = new ArrayList<>();
        errorInProcess = false;
        logger.debug("Running '{}' in {}", String.join(" ", params), folder);
        try {
            Process process = new ProcessBuilder(params).directory(new File(folder))
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                // Reading runs until the child closes its output, and only then does waitFor
                // start, so the timeout counts from that point rather than from the start.
                lines = reader.lines().collect(Collectors.toList());
            }
            errorInProcess = !waitFor(process);
        } catch (Exception e) {
            logger.debug("Failed running '{}': {}", String.join(" ", params), e.getMessage());
            errorInProcess = true;
        }
        // Any failure throws away the collected lines, so a command that printed output and then
        // exited with 1 returns an empty list.
        return errorInProcess ? new ArrayList<>() : lines;
    }

    /**
     * @return true when the command ran and exited with 0
     */
    public boolean runCmdWithoutOutput(String folder, String[] params) {
        errorInProcess = false;
        logger.debug("Running '{}' in {}", String.join(" ", params), folder);
        try {
            Process process = new ProcessBuilder(params).directory(new File(folder))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Output is discarded, so nothing needs draining and the wait starts at once.
            errorInProcess = !waitFor(process);
        } catch (Exception e) {
            logger.debug("Failed running '{}': {}", String.join(" ", params), e.getMessage());
            errorInProcess = true;
        }
        return !errorInProcess;
    }

    public boolean isErrorInProcess() {
        return errorInProcess;
    }

    private boolean waitFor(Process process) throws InterruptedException {
        // On timeout the process is killed and the run counts as failed; an interrupt propagates
        // to the caller's catch, which marks the error.
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            return false;
        }
        return process.exitValue() == 0;
    }
}
