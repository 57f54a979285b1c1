/*
 * Marker type shared by every command an audit script can hold.
 */
package app.audit;

public interface AuditCommand {}
