/*
 * Unchecked exception that carries a message, a cause, or both, so failures can be rethrown
 * through code that does not declare them. It only forwards to RuntimeException's constructors and
 * adds no state of its own.
 */
package app.asn1.types;

/**
 * Specialization of {@link RuntimeException}.
 */
@SuppressWarnings("serial")
public final class WrappedRuntimeException extends RuntimeException {

    /**
     * Basic constructor without exception wrapping.
     *
     * @param message error message.
     */
    public WrappedRuntimeException(String message) {
        super(message);
    }

    /**
     * Basic constructor with message and cause-exception.
     *
     * @param message error message.
     * @param cause the cause exception.
     */
    @SuppressWarnings("WeakerAccess")
    public WrappedRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Convenience constructor that just wraps the provided exception.
     *
     * @param cause the exception to wrap.
     */
    public WrappedRuntimeException(Throwable cause) {
        // RuntimeException sets the message to cause.toString(), or to null when cause is null.
        super(cause);
    }

}
