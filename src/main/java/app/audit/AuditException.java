package app.audit;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;

/**
 * Being a ESIMPatchScriptException, it is caught by any handler for ESIMPatchScriptException.
 */
public class AuditException extends ESIMPatchScriptException {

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
