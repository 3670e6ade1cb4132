/*
 * Keeps one shared instance that passes analysis messages to a class logger, sending progress
 * messages at debug level and error messages at error level.
 */
package lorlerix.analysis.utils;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The analysis' progress and error messages, sent to the agent's log.
 */
public class LoggerQueueSingleton {

    private static final Logger logger = LoggerFactory.getLogger(LoggerQueueSingleton.class);
    private static final LoggerQueueSingleton INSTANCE = new LoggerQueueSingleton();

    public static LoggerQueueSingleton getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        logger.debug(message);
    }

    public void error(String message) {
        logger.error(message);
    }
}
