/*
 * Checked exception thrown by UpdateManager, with a message and optionally the exception that
 * caused it.
 */
package app.cos.task;

public class UpdateException extends Exception {
    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Exception reason) {
        super(message, reason);
    }
}
