package app.ese.apdu;

/**
 * Checked exception that carries an error code and whether the failed OTA step may be retried.
 */
public class OtaException extends Exception {
    public final int errorCode;
    public final boolean retryable;

    /**
     * @param retryable If true, the operation may be retried.
     * @param errorCode The code of the error as a result of the OTA failure.
     */
    public OtaException(boolean retryable, int errorCode, String message) {
        super(message);
        this.retryable = retryable;
        this.errorCode = errorCode;

        // Code 0 is reserved for success. The fields are assigned first, then construction throws
        // IllegalStateException instead.
        if (errorCode == 0) {
            throw new IllegalStateException("Error code of OTA exception cannot be SUCCESS");
        }
    }

    public OtaException(boolean retryable, int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.retryable = retryable;
        this.errorCode = errorCode;

        if (errorCode == 0) {
            throw new IllegalStateException("Error code of OTA exception cannot be SUCCESS");
        }
    }
}
