/*
 * Holds an audit script's commands in order; null until something assigns them.
 */
package app.audit;

import java.util.List;

public class AuditScript {

    public List<AuditCommand> commands = null;

    public AuditScript() {
        commands = null;
    }

}
