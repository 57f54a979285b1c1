package app.audit;

import app.patch.core.PatchException;

/**
 * Being a PatchException, it is caught by any handler for PatchException.
 */
public class AuditException extends PatchException {

    /**
     * Constructs an instance of AuditException with the specified detail message.
     */
    public AuditException(String message) {
        super(message);
    }

    /**
     * Constructs an instance of AuditException with the specified detail message
     * and cause
     *
     * @param msg   the detail message.
     * @param cause The cause
     */
    public AuditException(String msg, Exception cause) {
        // Keeps the cause so the transport or I/O error stays in the stack trace.
        super(msg, cause);
    }

}
