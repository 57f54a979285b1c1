/*
 * Checks whether a response ends with an expected two-byte status word, such as SW_OK.
 */
package unnamed;

import android.util.Log;

public final class ResponseValidator {
    public static final byte[] SW_OK = {-112, 0};

    /**
     * The expected status word in order is compared with the last two response bytes, first byte
     * first. A null response, or one shorter than two bytes, is logged and rejected.
     */
    public static boolean isValidResponse(byte[] response, byte[] order) {
        if (response != null && response.length >= 2) {
            if (order[1] == response[response.length - 1] && order[0] == response[response.length - 2]) {
                return true;
            }
            return false;
        }
        Log.e("OSU-FileFinder", "Invalid Response to Check");
        return false;
    }
}
