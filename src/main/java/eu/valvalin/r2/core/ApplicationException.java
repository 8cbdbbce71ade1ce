package eu.valvalin.r2.core;

/**
 * Base checked exception of the application. The message is a translation key; the code is an
 * optional error code (0 when none is given).
 */
public class ApplicationException extends Exception {

    /** The error code. */
    protected int code = 0;

    public ApplicationException() {
        super();
    }

    public ApplicationException(final String message) {
        super(message);
    }

    public ApplicationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ApplicationException(final String message, final int code) {
        super(message);
        this.code = code;
    }

    public ApplicationException(final String message, final int code, final Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /**
     * Get the error code.
     *
     * @return The error code.
     */
    public int getCode() {
        return code;
    }
}
