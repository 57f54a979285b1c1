/*
 * Checked exception that either uses a fixed default message or wraps a caller-supplied message
 * and an underlying cause.
 */
package unnamed;

/**
 * Thrown when no valid signature is present in a delivery file.
 * */
public final class InvalidSignatureException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSignatureException() {
		super("Invalid or no signature present in the delivery file.");
	}
	public InvalidSignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
