package org.lorlerix.utils.logger;

import java.io.File;

import ch.qos.logback.classic.Level;
import org.slf4j.Logger;

/**
 * The console log level, and the folder that log files would go to; no log files are written.
 */
public class LoggerConfigurationManager {

    public static final String LOGBACK_DEFAULT_LOG_LEVEL = "debug";

    private static String logFilesPath;

    public static void init(String logLevel, String logFilesPath) {
        LoggerConfigurationManager.logFilesPath = logFilesPath;
        // The cast works only when Logback is the SLF4J binding. With any other binding it throws
        // ClassCastException.
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // An unknown level name falls back to INFO instead of failing.
        root.setLevel(Level.toLevel(logLevel, Level.INFO));
    }

    public static String getActiveLogDirectoryPath() {
        // Before init, this is the current working folder.
        return logFilesPath != null ? logFilesPath : new File(".").getAbsolutePath();
    }
}
