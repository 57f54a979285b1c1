/*
 * Update states, each carrying a readable label that toString returns in place of the constant
 * name, for example "Busy (execution is already ongoing)" for BUSY.
 */
package unnamed;

public enum UpdateStatus {
    UP_TO_DATE("UP to Date"),
    UPDATE_REQUIRED("Update Required"),
    BUSY("Busy (execution is already ongoing)"),
    INCOMPLETE_UPDATE("Incomplete Update"),
    INVALID_DER_FILE("Invalid DER File");

    public final String label;

    UpdateStatus(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
