/*
 * AuditException subtype, so any AuditException handler also catches these parse failures.
 */
package app.audit;

public class AuditScriptParseException extends AuditException {

    public AuditScriptParseException(String message) {
        super(message);
    }

    public AuditScriptParseException(String msg,Exception cause) {
        super(msg,cause);
    }

}
