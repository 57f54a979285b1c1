package com.welrotec.handsetdev.se.auditscript;

/**
 * This exception could be generated when there is any syntax error on the AuditScript test script
 */
public class AuditScriptFormatException extends AuditScriptException {
    /**
     * Exception created with a message
     *
     * @param message Message to set on the exception
     */
    public AuditScriptFormatException(String message) {
        // Subclass of AuditScriptException, so the executor's catch of that type also logs and
        // rethrows this one.
        super(message);
    }

    /**
     * Exception created with a message and a parent exception
     *
     * @param message     Message to set on the exception
     * @param ex Parent Exception to set
     */
    public AuditScriptFormatException(String message, Exception ex) {
        super(message, ex);
    }
}
