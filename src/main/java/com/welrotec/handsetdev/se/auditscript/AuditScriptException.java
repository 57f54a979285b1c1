package com.welrotec.handsetdev.se.auditscript;

import com.welrotec.handsetdev.se.core.ESIMPatchScriptException;

/**
 * This exception could be generated when there is any error during AuditScript test script component
 */
public class AuditScriptException extends ESIMPatchScriptException {
    /**
     * Exception created with a message
     *
     * @param message Message to set on the exception
     */
    public AuditScriptException(String message) {
        // Being an ESIMPatchScriptException, it is caught by handlers for that base type;
        // AuditScriptFormatException derives from this class.
        super(message);
    }

    /**
     * Exception created with a message and a parent exception
     *
     * @param message     Message to set on the exception
     * @param ex Parent Exception to set
     */
    public AuditScriptException(String message, Exception ex) {
        super(message, ex);
    }
}
