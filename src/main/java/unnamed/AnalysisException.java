/*
 * Unchecked exception for every analysis failure, carrying only a message.
 */
package unnamed;

public class AnalysisException extends RuntimeException {

    public AnalysisException(String message) {
        super(message);
    }
}
