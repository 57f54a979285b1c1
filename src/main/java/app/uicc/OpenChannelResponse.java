/*
 * Holds the outcome of opening a logical channel: channel id, status code and select response
 * bytes. fromResponse converts TelephonyManager's result, passing null through and copying the
 * select bytes; the constructor keeps the array it is given.
 */
package app.uicc;

import android.telephony.IccOpenLogicalChannelResponse;

import java.util.Arrays;

public class OpenChannelResponse {
    public final int channel;
    public final int status;
    public final byte[] selectResponse;

    public OpenChannelResponse(int channel, int status, byte[] selectResponse) {
        this.channel = channel;
        this.status = status;
        this.selectResponse = selectResponse;
    }

    public static OpenChannelResponse fromResponse(IccOpenLogicalChannelResponse response) {
        if (response == null) {
            return null;
        }
        return new OpenChannelResponse(response.getChannel(),
                response.getStatus(),
                response.getSelectResponse() != null ?
                        Arrays.copyOf(response.getSelectResponse(), response.getSelectResponse().length)
                        : null);
    }
}
