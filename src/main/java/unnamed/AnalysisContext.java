/*
 * Holds the lorlerix folder that an analysis resolves its tool paths against, and sends every
 * message to one slf4j logger shared by all contexts.
 */
package unnamed;

import java.nio.file.Path;

import lorlerix.analysis.utils.MessageCode;
import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Where an analysis works (the lorlerix folder) and where it reports.
 */
public class AnalysisContext {

    private static final Logger logger = LoggerFactory.getLogger(AnalysisContext.class);

    private final Path lorlerixPath;

    public AnalysisContext(Path lorlerixPath) {
        this.lorlerixPath = lorlerixPath;
    }

    public Path getLorlerixPath() {
        return lorlerixPath;
    }

    /**
     * Goes out at debug level, so it shows only when that level is enabled.
     */
    public void log(String message) {
        logger.debug(message);
    }

    public void error(String message) {
        logger.error(message);
    }

    /**
     * Logs at warn level, with the code followed by the parts joined with no separator: code X
     * with "a" and "b" gives "X: ab".
     */
    public void error(MessageCode code, String... messages) {
        logger.warn("{}: {}", code, String.join("", messages));
    }
}
