/*
 * Result codes returned by OsuAgent.execute and passed to the update callback, each with a
 * readable label. Codes are not unique: 3 and 4 each belong to two constants, so a code alone does
 * not identify a constant.
 */
package app.osu;

public enum OsuStatus {

    OSU_STATUS_SUCCESS(0, "SUCCESS"),/* OSU update successful */
    OSU_STATUS_FAILED(1, "FAILED"),/* OSU update failed */
    OSU_STATUS_BUSY(2, "BUSY"),/* System busy error */
    /* Unknown Error */
    OSU_STATUS_UNKNOWN(0x0F, "UNKNOWN ERROR"),
    OSU_STATUS_INVALID_UPDATE(3, "INVALID UPDATE"), /* Invalid update check OSU file */
    OSU_STATUS_ALREADY_UPDATED(4, "ALREADY UPDATED"), /* OSU file already update status */
    OSU_STATUS_SHUTTING_DOWN(5, "SHUTTING_DOWN"), /* OSU shutting down */
    OSU_STATUS_NO_MEM(6, "OUT OF MEMORY"),  /* Out of memory */
    OSU_STATUS_FILE_NOT_FOUND(3, "FILE NOT FOUND"), /* File not found */
    OSU_STATUS_INVALID_FILE(4, "Invalid File"), /* Invalid file */
    OSU_STATUS_INCOMPLETE_UPDATE(0x80, "INCOMPLETE UPDATE"); /* Incomplete update */

    public final int code;
    public final String label;
    /**
     * Not final, and each constant is a single shared instance, so a value set here is seen by
     * every user of that constant.
     */
    public  byte[] payload = null;

    OsuStatus(int i, String label) {
        this.code = i;
        this.label = label;
    }
}
