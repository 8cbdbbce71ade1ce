package eu.valvalin.r2.core.model.exception;

import eu.valvalin.r2.core.ApplicationException;

import java.util.Vector;

/**
 * Object model validation exception.
 */
public class ValidationException extends ApplicationException {

    public static final String VALIDATION = "exception.validation";
    public static final int VALIDATION_CODE = 1;

    /**
     * Stays null unless a constructor taking a Vector sets it, so getErrors can return null.
     */
    private Vector errors = null;

    /**
     * Returns the stored Vector itself, so changes made through it are seen by every holder of
     * this exception.
     */
    public Vector getErrors() {
        return errors;
    }

    public ValidationException() {
        super();
    }

    /**
     * Every instance built here carries the fixed message "exception.validation" and code 1,
     * whatever the list holds, including an empty or null Vector.
     */
    public ValidationException(Vector errors) {
        super(VALIDATION, VALIDATION_CODE);
        this.errors = errors;
    }

    /**
     * Constructor.
     *
     * @param message The message.
     */
    public ValidationException(final String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param cause The cause.
     */
    public ValidationException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param code The error code.
     */
    public ValidationException(final String message, final int code) {
        super(message, code);
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param code The error code.
     * @param cause The cause.
     */
    public ValidationException(final String message, final int code,
            final Throwable cause) {
        super(message, code, cause);
    }

    /**
     * Constructor.
     *
     * @param message The message.
     * @param code The error code.
     * @param cause The cause.
     * @param errors The error Vector.
     */
    public ValidationException(final String message, final int code,
                               final Throwable cause, Vector errors) {
        super(message, code, cause);
        this.errors = errors;
    }
}
