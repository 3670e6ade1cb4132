/*
 * A process-wide singleton. init sets the level and clears the flag. Every handled failure logs
 * its message, and under level ALL, in any case, it sets the flag that isFailed reports.
 */
package org.lorlerix.utils;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;

/**
 * Logs a failure's message and, with failErrorLevel=ALL, records it so that the run exits non-zero.
 */
public class FailErrorLevelHandler {

    private static final FailErrorLevelHandler INSTANCE = new FailErrorLevelHandler();

    /**
     * Until init runs the level is "DEFAULT", under which failures are logged but never recorded.
     */
    private String failErrorLevel = "DEFAULT";
    private boolean failed;

    public static FailErrorLevelHandler getInstance() {
        return INSTANCE;
    }

    public void init(String failErrorLevel) {
        this.failErrorLevel = failErrorLevel;
        this.failed = false;
    }

    public void handleFailErrorLevel(String message, Logger logger, String type) {
        handleFailErrorLevel(message, logger, type, false);
    }

    public void handleFailErrorLevel(String message, Logger logger, String type, boolean enableImpactAnalysis) {
        // A blank or null message skips the error log, but under ALL it still sets the flag.
        if (StringUtils.isNotBlank(message)) {
            logger.error(message);
        }
        if ("ALL".equalsIgnoreCase(failErrorLevel)) {
            logger.debug("Recorded a {} failure, the run will exit with an error", type);
            failed = true;
        }
    }

    public boolean isFailed() {
        return failed;
    }
}
