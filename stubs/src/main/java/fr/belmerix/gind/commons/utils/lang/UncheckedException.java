package fr.belmerix.gind.commons.utils.lang;

/**
 * Stand-in for the framework's unchecked exception: wraps a message or a cause.
 */
public class UncheckedException extends RuntimeException {

    public UncheckedException(String message) {
        super(message);
    }

    public UncheckedException(Throwable cause) {
        super(cause);
    }
}
