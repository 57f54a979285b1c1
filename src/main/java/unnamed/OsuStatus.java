/*
 * Status codes paired with messages. code is what runOsuExecute returns, and message is what
 * getOsuStatus reports.
 */
package unnamed;

public enum OsuStatus {

    OSU_STATUS_SUCCESS(0, "SUCCESS"),
    OSU_STATUS_FAILED(1, "FAILED"),
    OSU_STATUS_BUSY(2, "BUSY"),
    OSU_STATUS_UNKNOWN(15, "UNKNOWN ERROR"),
    OSU_STATUS_INVALID_UPDATE(3, "INVALID UPDATE"),
    OSU_STATUS_ALREADY_UPDATED(4, "ALREADY UPDATED"),
    OSU_STATUS_SHUTTING_DOWN(5, "SHUTTING_DOWN"),
    OSU_STATUS_NO_MEM(6, "OUT OF MEMORY"),
    OSU_STATUS_PRECONDITION_FAILED(7, "PRECONDITION FAILURE"),
    OSU_STATUS_GETSTEP_FAILED(8, "GET STEP FAILURE"),
    OSU_STATUS_GET_DATA_FAILED(9, "GET DATA FAILED"),
    /**
     * Codes are not unique: FILE_NOT_FOUND shares 3 with INVALID_UPDATE, and INVALID_FILE shares 4
     * with ALREADY_UPDATED. Compare constants, not codes.
     */
    OSU_STATUS_FILE_NOT_FOUND(3, "FILE NOT FOUND"),
    OSU_STATUS_INVALID_FILE(4, "Invalid File"),
    OSU_STATUS_INCOMPLETE_UPDATE(128, "INCOMPLETE UPDATE");

    public final int code;
    public final String message;
    public byte[] data = null;

    OsuStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
