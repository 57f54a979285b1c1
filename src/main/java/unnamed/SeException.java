/*
 * Checked exception that carries an integer error code along with its message and optional cause.
 */
package unnamed;

public final class SeException extends Exception {
    public final int errorCode;
    public SeException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }
    public SeException(int errorCode, String errorMessage, Throwable throwable) {
        super(errorMessage, throwable);
        this.errorCode = errorCode;
    }
}
