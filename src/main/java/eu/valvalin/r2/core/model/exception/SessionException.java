package eu.valvalin.r2.core.model.exception;

/**
 * Exception class for session management.
 */
public class SessionException extends ModelException {

    /**
     * Takes no arguments, so it is told apart from other ModelExceptions by type alone.
     */
    public SessionException() {
        super();
    }
}
