/*
 * Holds the result of opening a logical channel: the channel number, a status code and the AID
 * select response bytes. The package-private constructor stores the array reference as given. The
 * factory converts the platform IccOpenLogicalChannelResponse; it returns null for null input and
 * copies the select response.
 */
package com.google.euiccpixel.telephony;

import android.telephony.IccOpenLogicalChannelResponse;

import java.util.Arrays;

public class OpenLogicalChannelResponse {
    private final int mChannel;
    private final int mStatus;
    private final byte[] mSelectResponse;

    OpenLogicalChannelResponse(int channel, int status, byte[] selectResponse) {
        this.mChannel = channel;
        this.mStatus = status;
        this.mSelectResponse = selectResponse;
    }

    /**
     * Create an OpenLogicalChannelResponse from an IccOpenLogicalChannelResponse.
     */
    public static OpenLogicalChannelResponse fromIccOpenLogicalChannelResponse(
            IccOpenLogicalChannelResponse iccResponse) {
        if (iccResponse == null) {
            return null;
        }

        // Keep a defensive copy of the select response.
        byte[] selectResponse = null;
        // A null select response stays null rather than becoming an empty array.
        if (iccResponse.getSelectResponse() != null) {
            selectResponse = Arrays.copyOf(iccResponse.getSelectResponse(),
                    iccResponse.getSelectResponse().length);
        }

        return new OpenLogicalChannelResponse(iccResponse.getChannel(),
                iccResponse.getStatus(), selectResponse);
    }

    public int getChannel() {
        return mChannel;
    }

    public int getStatus() {
        return mStatus;
    }

    public byte[] getSelectResponse() {
        // Returns the stored array itself, so changes made by a caller show up in this object.
        return mSelectResponse;
    }
}
