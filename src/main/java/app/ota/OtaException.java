/*
 * Checked exception for OTA failures that records a numeric error code and whether the operation
 * may be retried.
 */
package app.ota;

/**
 * OtaException represents an OTA (over-the-air update) failure with an error code and whether
 * it can be retried. The error code cannot be SUCCESS (0).
 */
public class OtaException extends Exception {
    public final int errorCode;
    public final boolean retryable;

    public OtaException(boolean retryable, int errorCode, String errorMessage) {
    super(errorMessage);
    this.retryable = retryable;
    this.errorCode = errorCode;
    // The check runs after super and the field assignments, so a zero code makes this constructor,
    // and the one below, throw IllegalStateException.
    if (errorCode == 0) {
        throw new IllegalStateException("Error code of OTA exception cannot be SUCCESS");
        }
    }

  public OtaException(
          boolean retryable, int errorCode, String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.retryable = retryable;
        this.errorCode = errorCode;
        if (errorCode == 0) {
            throw new IllegalStateException("Error code of OTA exception cannot be SUCCESS");
        }
    }

}
