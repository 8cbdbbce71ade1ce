/*
 * Defines the model-layer exception and turns JDBC SQLExceptions into it. The string constants are
 * passed as exception messages, and the constructors forward message, code and cause unchanged to
 * ApplicationException. The static create method reads the SQL state and message text of an
 * SQLException and picks one of those constants. It keeps the original exception as the cause, or
 * returns null when no rule matches.
 */
package eu.valvalin.r2.core.model.exception;

import eu.valvalin.r2.core.ApplicationException;

import java.sql.SQLException;

/**
 * Exception class for the application model.
 */
public class ModelException extends ApplicationException {

	/**
	 * Each constant is a fixed string used as the message of a ModelException, so getMessage()
	 * returns the value, not the field name; several values differ from their names, so compare
	 * against the constant rather than a typed string.
	 */
	public static final String CONFIG_SAVE_MSG = "CONFIG_SAVE_MSG";
	public static final String SELECT_MSG = "SELECT_MSG";
	public static final String UNKNOWN_MSG = "UNKNOWN_MSG";
	public static final String NO_MD5_MSG = "NO_MD5_MSG";
	public static final String REQUIRED_FIELDS_MSG = "REQUIRED_FIELDS_MSG";
	public static final String PASSWORD_REPETITION_MSG = "PASSWORD_REPETITION_MSG";
	/**
	 * The value carries a _MSG suffix that the field name lacks, as with READ, WRITE and the FILE_
	 * and LOCK_ constants below.
	 */
	public static final String PASSWORD_IS_INCORRECT = "PASSWORD_IS_INCORRECT_MSG";
	public static final String READ = "READ_MSG";
	public static final String WRITE = "WRITE_MSG";
	public static final String AUTHENTICATION_FAILED_MSG = "AUTHENTICATION_FAILED_MSG";
	public static final String ACCESS_DENIED_MSG = "ACCESS_DENIED_MSG";
	public static final String CONNECTION_REFUSE_MSG = "CONNECTION_REFUSE_MSG";
	public static final String PGHDA_MSG = "PGHDA_MSG";
	public static final String SESSION_LIMIT_MSG = "SESSION_LIMIT_MSG";
	public static final String SSL_NOT_SUPPORTED = "SSL_NOT_SUPPORTED";
	public static final String SQLCLIENT_UNABLE_TO_ESTABLISH_SQLCONNECTION = "SQLCLIENT_UNABLE_TO_ESTABLISH_SQLCONNECTION";
	public static final String CONNECTION_DOES_NOT_EXIST = "CONNECTION_DOES_NOT_EXIST";
    public static final String ROLE_NAME_IS_NULL_MSG = "ROLE_NAME_IS_NULL_MSG";
    public static final String ROLE_NAME_IS_NOT_UNIQUE_MSG = "ROLE_NAME_IS_NOT_UNIQUE_MSG";
    public static final String ROLE_IN_USE_MSG = "ROLE_IN_USE_MSG";
    public static final String ROLE_NAME_IS_INVALID_MSG = "ROLE_NAME_IS_INVALID_MSG";
    public static final String ROLE_DOES_NOT_EXIST_MSG = "ROLE_DOES_NOT_EXIST_MSG";
    public static final String EMPLOYEE_LOGIN_IS_NOT_UNIQUE_MSG = "EMPLOYEE_LOGIN_IS_NOT_UNIQUE_MSG";
    public static final String EMPLOYEE_LOGIN_IS_INVALID_MSG = "EMPLOYEE_LOGIN_IS_INVALID_MSG";
    public static final String EMPLOYEE_IN_USE_MSG = "EMPLOYEE_IN_USE_MSG";
    public static final String EMPLOYEE_PASSWD_CANNOT_BE_EMPTY_MSG = "EMPLOYEE_PASSWD_CANNOT_BE_EMPTY_MSG";
    public static final String EMPLOYEE_PASSWD_ERROR_NOT_MATCH_MSG = "EMPLOYEE_PASSWORD_ERROR_NOT_MATCH_MSG";
    public static final String EMPLOYEE_PASSWD_IS_INCORRECT_MSG = "EMPLOYEE_PASSWD_IS_INCORRECT_MSG";
    public static final String PERSON_NAME_IS_EMPTY_MSG = "PERSON_NAME_IS_EMPTY_MSG";
    public static final String PERSON_IN_USE_AS_CUSTOMER_MSG = "PERSON_IN_USE_AS_CUSTOMER_MSG";
    public static final String INSTITUTION_TYPE_NAME_MSG = "INSTITUTION_TYPE_NAME_MSG";
    public static final String INSTITUTION_TYPE_IN_USE_MSG = "INSTITUTION_TYPE_IN_USE_MSG";
    public static final String FORMAT_NUMBER_IS_MISSING_MSG = "FORMAT_NUMBER_IS_MISSING_MSG";
    public static final String FORMAT_IS_INCORRECT_MSG = "FORMAT_IS_INCORRECT_MSG";
    public static final String FORMAT_OCCURENCES_MSG = "FORMAT_OCCURENCES_MSG";
    public static final String FORMAT_NAME_IS_NOT_UNIQUE_MSG = "FORMAT_NAME_IS_NOT_UNIQUE_MSG";
    public static final String FORMAT_FORMAT_IS_NOT_UNIQUE_MSG = "FORMAT_FORMAT_IS_NOT_UNIQUE_MSG";
    public static final String FORMAT_IN_USE_MSG = "FORMAT_IN_USE_MSG";
    public static final String CURRENCY_IN_USE_MSG = "CURRENCY_IN_USE_MSG";
    public static final String CURRENCY_NAME_IS_NOT_UNIQUE_MSG = "CURRENCY_NAME_IS_NOT_UNIQUE_MSG";
    public static final String CURRENCY_ISO_IS_NOT_UNIQUE_MSG = "CURRENCY_ISO_IS_NOT_UNIQUE_MSG";
    public static final String PROVINCE_IN_USE_MSG = "PROVINCE_IN_USE_MSG";
    public static final String PROVINCE_NAME_IS_NOT_UNIQUE_MSG = "PROVINCE_NAME_IS_NOT_UNIQUE_MSG";
    public static final String COUNTRY_IN_USE_MSG = "COUNTRY_IN_USE_MSG";
    public static final String COUNTRY_NAME_IS_NOT_UNIQUE_MSG = "COUNTRY_NAME_IS_NOT_UNIQUE_MSG";
    public static final String CASE_NUMBER_IS_NOT_UNIQUE_MSG = "CASE_NUMBER_IS_NOT_UNIQUE_MSG";
    public static final String CASE_DOES_NOT_EXIST_MSG = "CASE_DOES_NOT_EXIST_MSG";
    public static final String CUSTOMER_ALREADY_EXISTS_MSG = "CUSTOMER_ALREADY_EXISTS_MSG";
    public static final String OPPONENT_ALREADY_EXISTS_MSG = "OPPONENT_ALREADY_EXISTS_MSG";
    public static final String BOOKMARK_ALREADY_EXISTS_MSG = "BOOKMARK_ALREADY_EXISTS_MSG";
    public static final String REFERENT_ALREDY_EXIST_MSG = "REFERENT_ALREDY_EXIST_MSG";
    public static final String DUE_AMOUNT_NEGATIVE_MSG = "DUE_AMOUNT_NEGATIVE_MSG";
    public static final String PAYMENT_AMOUNT_NEGATIVE_MSG = "PAYMENT_AMOUNT_NEGATIVE_MSG";
    public static final String STAGE_NAME_IS_NOT_UNIQUE_MSG = "STAGE_NAME_IS_NOT_UNIQUE_MSG";
    public static final String CLAIM_NAME_IS_NOT_UNIQUE_MSG = "CLAIM_NAME_IS_NOT_UNIQUE_MSG";
    public static final String DOCUMENT_TITLE_IS_NOT_UNIQUE_MSG = "DOCUMENT_TITLE_IS_NOT_UNIQUE_MSG";
    public static final String DOCUMENT_NUMBER_IS_NOT_UNIQUE = "DOCUMENT_NUMBER_IS_NOT_UNIQUE_MSG";
    public static final String FILE_NOT_FOUND = "FILE_NOT_FOUND_MSG";
    public static final String FILE_TOO_BIG = "FILE_TOO_BIG_MSG";
    public static final String FILE_READ = "FILE_READ_MSG";
    public static final String FILE_WRITE = "FILE_WRITE_MSG";
    public static final String LOCK_ALREADY_EXISTS = "LOCK_ALREADY_EXISTS_MSG";
    public static final String SESSION_ALREADY_CLOSED = "SESSION_ALREADY_CLOSED_MSG";
    public static final String SESSION_ALREADY_OPEN = "SESSION_ALREADY_OPEN_MSG";
    public static final String LOCK_DOES_NOT_EXIST = "LOCK_DOES_NOT_EXIST_MSG";
    public static final String TEMPLATE_TYPE_NAME_IS_NOT_UNIQUE = "TEMPLATE_TYPE_NAME_IS_NOT_UNIQUE_MSG";
    public static final String TEMPLATE_TYPE_FK = "TEMPLATE_TYPE_FK_MSG";
    public static final String TEMPLATE_TITLE_IS_NOT_UNIQUE = "TEMPLATE_TITLE_IS_NOT_UNIQUE_MSG";
    public static final String TEMPLATE_FILE_IS_EMPTY = "TEMPLATE_FILE_IS_EMPTY_MSG";
    public static final String NUMBER_VALUE_IS_NOT_UNIQUE = "NUMBER_VALUE_IS_NOT_UNIQUE_MSG";
    public static final String CASE_EMPLOYEE_FK = "CASE_EMPLOYEE_FK_MSG";
    public static final String ACTION_DATE_TOO_EARLY = "ACTION_DATE_TOO_EARLY_MSG";
    public static final String ACTION_ALREADY_TRACKED = "ACTION_ALREADY_TRACKED_MSG" ;
    public static final String REMINDER_DATE_TOO_EARLY = "REMINDER_DATE_TOO_EARLY_MSG";
    public static final String REMINDER_DATE_TOO_LATE = "REMINDER_DATE_TOO_LATE_MSG";
    public static final String PHASE_ZERO_PERIOD = "PHASE_ZERO_PERIOD_MSG";
    public static final String EVENT_TIME_FRAME = "EVENT_TIME_FRAME_MSG";
    /**
     * This value and the three after it carry no _MSG suffix and equal their field names exactly.
     */
    public static final String EVENT_PERIOD_IS_INCORRECT = "EVENT_PERIOD_IS_INCORRECT";
    public static final String POST_UN_NUMBER_YEAR = "POST_UN_NUMBER_YEAR";
    public static final String POST_CH_NUMBER = "POST_CH_NUMBER";
    public static final String FOREIGN_KEY_VIOLATION = "FOREIGN_KEY_VIOLATION";

    /**
	 * Get the error code.
	 * 
	 * @return The error code.
	 */
	@Override
	public int getCode() {
		// Returns the code field held by ApplicationException; constructors without a code
		// argument leave it as the superclass sets it, and that includes every instance built by
		// create.
		return code;
	}

	/**
	 * Builds an exception with no message, code or cause, as SessionException does through its own
	 * no-argument constructor.
	 */
	public ModelException() {
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            The message.
	 */
	public ModelException(final String message) {
		super(message);
	}

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            The message.
	 * @param cause
	 *            The cause.
	 */
	public ModelException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            The message.
	 * @param code
	 *            The error code.
	 */
	public ModelException(final String message, final int code) {
		// Used when a caller needs a numeric code alongside the message; ApplicationException
		// stores the code and getCode reads it back.
		super(message, code);
	}

	/**
	 * Constructor.
	 * 
	 * @param message
	 *            The message.
	 * @param code
	 *            The error code.
	 * @param cause
	 *            The cause.
	 */
	public ModelException(final String message, final int code,
			final Throwable cause) {
		super(message, code, cause);
	}

	/**
	 * Create a new instance.
	 *
	 * @param cause
	 *            The cause.
	 * @return The new instance.
	 */
	public static ModelException create(final SQLException cause) {
		// Stays null unless a branch below assigns it, so callers must handle a null return. A
		// null SQL state, a 28000 or 42501 state whose text matches none of the listed phrases,
		// and any other state whose message lacks foreign key all end here.
		ModelException result = null;
		// Both the SQL state and the driver's message text drive the choice, because the text
		// separates cases that share a state.
		final String state = cause.getSQLState();
		final String msg = cause.getMessage();
		if (state != null) {
			// States are tested in this order and the first match wins; 08004, 28000 and 42501 use
			// exact equality, while 08001, 08003 and 28P01 use contains.
			if (state.equals("08004")) {
				// Example: state 08004 with a message containing SSL gives SSL_NOT_SUPPORTED,
				// while the same state with any other text gives CONNECTION_REFUSE_MSG.
				if (msg.contains("SSL")) {
					result = new ModelException(SSL_NOT_SUPPORTED, cause);
				} else {
					result = new ModelException(CONNECTION_REFUSE_MSG, cause);
				}
			}
			else if(state.contains("08001")) {
				result = new ModelException(SQLCLIENT_UNABLE_TO_ESTABLISH_SQLCONNECTION, cause);
			}
			else if (state.contains("08003")) {
				result = new ModelException(CONNECTION_DOES_NOT_EXIST, cause);
			}
			else if (state.contains("28P01")) {
				// A 28P01 state maps straight to AUTHENTICATION_FAILED_MSG without looking at the
				// message.
				result = new ModelException(AUTHENTICATION_FAILED_MSG, cause);
			}
			else if (state.equals("28000")) {
				// Under 28000 the message decides: text naming pg_hba.conf gives PGHDA_MSG, and
				// text with authentication failed or does not exist gives
				// AUTHENTICATION_FAILED_MSG. The pg_hba.conf test comes first, so a message
				// holding both phrases yields PGHDA_MSG.
				if (msg.contains("pg_hba.conf")) {
					result = new ModelException(PGHDA_MSG, cause);
				}
				else if (msg.contains("authentication failed")) {
					result = new ModelException(AUTHENTICATION_FAILED_MSG, cause);
				}
				else if (msg.contains("does not exist")) {
					result = new ModelException(AUTHENTICATION_FAILED_MSG, cause);
				}
			} else if (state.equals("42501")) {
				// Only a permission-denied message for relation Employee is mapped, and it becomes
				// an authentication failure; other 42501 messages leave the result null.
				if (msg.contains("permission denied for relation Employee")){
					result = new ModelException(AUTHENTICATION_FAILED_MSG, cause);
				}
			} else if ( msg.contains("foreign key")){
                // Reached only for a non-null state that matched none of the codes above; the test
                // is a plain case-sensitive substring match on the message text.
                result = new ModelException(FOREIGN_KEY_VIOLATION, cause);
            }
		}
		// Every non-null result carries the original SQLException as its cause and leaves the code
		// at the superclass default.
		return result;
	}
}
