/*
 * Holds a shared static lookup from backup status codes to descriptions.
 */
package cos.upgrade;

import java.util.HashMap;

public class ResultMessages {

    public static final HashMap<String, String> errorMessages = new BackupErrorMessages();

    static {
        new RestoreErrorMessages();
    }
}
