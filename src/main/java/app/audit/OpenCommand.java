/*
 * Marker subtype of AuditCommand that the executor sends to its open step.
 */
package app.audit;

public interface OpenCommand extends AuditCommand {}
