/*
 * Marker subtype of AuditCommand that the executor sends to its transmit step.
 */
package app.audit;

public interface TransmitCommand extends AuditCommand {}
