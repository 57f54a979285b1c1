package com.google.euiccpixel.telephony;

import com.google.euiccpixel.logging.OtaLog;

/**
 * Opens a logical channel with explicit MANAGE CHANNEL and SELECT commands. Every command,
 * including later data, travels over the basic channel.
 */
public class PassThroughLogicalChannel extends UiccLogicalChannel {
    public static PassThroughLogicalChannel open(UiccChannelApi channelApi, String aid)
            throws UiccChannelException {
        PassThroughLogicalChannel ch = new PassThroughLogicalChannel(channelApi);
        ch.open(aid);
        return ch;
    }

    private PassThroughLogicalChannel(UiccChannelApi channelApi) {
        super(channelApi);
    }

    @Override
    protected String openChannel(String aid) throws UiccChannelException {
        /*
         * Manage Channel command is used to send open / close channel requests to
         * a UICC. P1 parameter is set to `0x00` to open a channel.
         */

        final String manageChannelResponse = mChannelApi.iccTransmitApduBasicChannel(
                /* CLA */ 0x00, /* INS: manage channel */ 0x70,
                /* P1 */ 0x00, /* P2 */ 0x00,
                /* P3 */ 0x01, /* data */ "");
        OtaLog.get().v("Manage Channel response: %s", manageChannelResponse);

        // Expects exactly six hex characters: one channel-number byte followed by 9000. For
        // example, "029000" gives channel 2. Anything else becomes -1 and throws.
        if (manageChannelResponse != null && manageChannelResponse.length() == 6
                && "9000".equals(manageChannelResponse.substring(2))) {
            try {
                mChannel = Integer.parseInt(manageChannelResponse.substring(0, 2), 16);
            } catch (NumberFormatException e) {
                mChannel = -1;
            }
        } else {
            mChannel = -1;
        }

        if (mChannel == -1) {
            throw new UiccChannelException(
                    "Cannot open logical channel for AID: " + aid
                            + ", response = " + manageChannelResponse);
        }

        OtaLog.get().v("Channel ID = %d", mChannel);

        // The channel number itself is used as the CLA byte, which in ISO 7816 coding addresses
        // channels 1 to 3.
        final String selResponse = mChannelApi.iccTransmitApduBasicChannel(
                /* CLA */ mChannel, /* INS: select */ 0xA4,
                /* select p1 */ 0x04, /* p2 */ 0x00,
                /* aid length */ aid.length() / 2, /* aid */ aid);

        OtaLog.get().v("Select response = %s", selResponse);
        // Returned as-is; the select status word is not checked here.
        return selResponse;
    }

    @Override
    protected String transmitApdu(int cla, int ins, int p1, int p2, int p3, String cmdHex) {
        // The cla is passed through unchanged, so the caller must encode mChannel in it.
        return mChannelApi.iccTransmitApduBasicChannel(cla, ins, p1, p2, p3, cmdHex);
    }

    @Override
    protected boolean closeChannel() {
        /*
         * p1 parameter is set to '0x80' to close a channel and p2 parameter as
         * channel to be closed.
         */
        final String closeChannelResponse = mChannelApi.iccTransmitApduBasicChannel(
                /* CLA */ 0x00, /* INS: manage channel */ 0x70,
                /* P1 */ 0x80, /* P2 */ mChannel,
                /* P3 */ 0x00, /* data */ "");

        // Success only on a bare "9000" response with no data before it.
        return "9000".equals(closeChannelResponse);
    }
}
