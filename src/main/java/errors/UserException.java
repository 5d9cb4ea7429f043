package errors;

/**
 * A failure whose message is shown to the user as it is.
 */
public final class UserException extends Exception {
    public UserException(String message) {
        super(message);
    }
}
