/*
 * One logical channel to a card application over an OmapiSession, used as open, then any number of
 * transmit calls, then close. open selects the AID and refuses a second channel for an AID that is
 * already open in the process, which it tracks in the static OPEN_CHANNELS under LOCK. transmit
 * frames each command, follows 61xx replies with GET RESPONSE and returns the data only when the
 * final status word is 9000. close releases the channel and, when the session holds a service,
 * also closes all of that session's channels and shuts the service down.
 */
package unnamed;

import android.se.omapi.Channel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

public final class UiccLogicalChannel implements AutoCloseable {
    /**
     * Key into omapi.channels, and also ORed into the class byte of each command.
     */
    protected int channelId;
    /**
     * True from a successful open until close; finalize reads it.
     */
    private boolean opened;
    private String aid;
    protected final OmapiSession omapi;
    private static final Object LOCK = new Object();
    /**
     * Maps AID to open channel, shared by all instances and changed only while LOCK is held.
     */
    private static final ChannelMap OPEN_CHANNELS = new ChannelMap();

    public UiccLogicalChannel(OmapiSession omapi) {
        this.omapi = omapi;
    }

    public static UiccLogicalChannel open(OmapiSession omapi, String aid) throws ApduException {
        String responseHex;
        UiccLogicalChannel ch = new UiccLogicalChannel(omapi);
        synchronized (LOCK) {
            // One open channel per AID: a second open before close throws without touching the
            // card.
            if (OPEN_CHANNELS.containsKey(aid)) {
                throw new ApduException(
                        "Cannot open channel because another one has already been opened: " + aid);
            }
            EuiccUtils.getInstance();
            EuiccUtils.info("Open LC then Select: AID: " + aid);
            OmapiSession session = ch.omapi;
            ChannelOpenResult result = session.openChannel(aid);

            ch.channelId = result.channelId;
            int status = result.status;
            EuiccUtils.getInstance();
            EuiccUtils.info("UiccLogicalChannel, interface: " + (session));
            // An id of -1 or any status other than 1 means no channel was opened, so nothing is
            // recorded in OPEN_CHANNELS.
            if (ch.channelId == -1 || status != 1) {
                throw new ApduException("Failed to open logical channel opened for AID: " +
                        aid + ", with status: " + status + " UiccLogicalChannel, interface: " + ch.omapi);
            }

            responseHex = HexUtil.bytesToHex(result.selectResponse);
            ch.aid = aid;
            ch.opened = true;
            // Registered before the status check, so the close that follows a failed check removes
            // it again.
            OPEN_CHANNELS.put(aid, ch);
        }

        try {
            // The select response must end in 9000; otherwise the channel is closed and the
            // ApduException carrying that status word is rethrown.
            checkResponse(responseHex);
        } catch (ApduException e) {
            ch.close();
            throw e;
        }

        return ch;
    }

    private static final String stripStatusWord(String responseHex) {
        // Drops the last four hex characters, the status word; the caller must ensure at least
        // four are present.
        return responseHex.substring(0, responseHex.length() - 4);
    }

    /**
     * True when SW1 is 61; for a reply ending in 6110, SW2 0x10 means 16 more bytes are waiting.
     */
    private static final boolean hasMoreData(String responseHex) {
        int resLen = responseHex.length();
        return resLen >= 4 &&
                responseHex.substring(resLen - 4, resLen - 2).equals("61");
    }

    /**
     * Treats the last four hex characters as the status word: 0102039000 returns 010203, and a
     * reply ending in 6A82 throws ApduException with status 0x6A82.
     */
    private static final String checkResponse(String response) throws ApduException {
        if (response.length() < 4) {
            throw new ApduException("Response with wrong length: " + response);
        }

        int sw;
        try {
            sw = Integer.parseInt(response.substring(response.length() - 4), 16);
        } catch (NumberFormatException e) {
            throw new ApduException(e);
        }

        if (sw != 0x9000) {
            throw new ApduException(sw);
        }

        return stripStatusWord(response);
    }

    public final String transmit(int cla, int ins, int p1, int p2, String data) throws ApduException {
        // Lc is the data length in bytes, half its hex length, so AABBCC gives 3; the channel id
        // is ORed into the class byte.
        String response = transmitRaw(cla | channelId, ins, p1, p2, data.length() >> 1, data);

        if (response == null) {
            throw new ApduException("execApdu: response is null");
        }

        if (hasMoreData(response)) {
            EuiccUtils.getInstance();
            EuiccUtils.verbose("Partial response: %s", response);
            StringBuilder responseBuilder = new StringBuilder();

            // Each round keeps the data before 61xx and requests SW2 bytes with GET RESPONSE (INS
            // C0). The last reply is appended whole, so checkResponse sees its status word.
            while (hasMoreData(response)) {
                responseBuilder.append(stripStatusWord(response));

                int p3;
                try {
                    p3 = Integer.parseInt(response.substring(response.length() - 2), 16);
                } catch (NumberFormatException e) {
                    throw new ApduException(e);
                }

                response = transmitRaw(channelId, 0xC0, 0, 0, p3, "");

                if (response == null) {
                    throw new ApduException("execAllGetResponses: response is null");
                }

                EuiccUtils.getInstance();
                EuiccUtils.verbose("Partial response: %s", response);
            }

            response = responseBuilder.append(response).toString();
        }

        EuiccUtils.getInstance();
        EuiccUtils.verbose("APDU response: %s", response);
        return checkResponse(response);
    }

    /**
     * Returns the reply as hex, null when the id has no channel, or 6F00 when the transmit call
     * throws, so a transport error reaches transmit as a failing status word.
     */
    protected final String transmitRaw(int cla, int ins, int p1, int p2, int p3, String data) {
        EuiccUtils.getInstance();
        EuiccUtils.verbose("cla = %02X, ins = %02X, p1 = %02X, p2 = %02X, p3 = %02X, data = %s", cla, ins, p1, p2, p3, data);
        int channelId = this.channelId;

        EuiccUtils.getInstance();
        EuiccUtils.debug( "OMAPI channel transmitting: ch=%d, cla=%d, ins=%d, p1=%d, p2=%d, p3=%d, data=%s",
                channelId, cla, ins, p1, p2, p3, data);
        Channel channel = (Channel) omapi.channels.get(channelId);

        if (channel == null) {
            EuiccUtils.getInstance();
            EuiccUtils.error("OMAPI channel not found for transmit: %s", new Object[]{null});
            return null;
        }

        // Five header bytes and then the data; an empty data string sends the header alone, with
        // p3 as its last byte.
        ByteBuffer dataBuffer = ByteBuffer.allocate((data.length() >> 1) + 5);
        dataBuffer.put((byte) cla);
        dataBuffer.put((byte) ins);
        dataBuffer.put((byte) p1);
        dataBuffer.put((byte) p2);
        dataBuffer.put((byte) p3);
        dataBuffer.put(HexUtil.hexToBytes(data));

        byte[] responseBytes;
        try {
            responseBytes = channel.transmit(dataBuffer.array());
        } catch (
                IOException |
                IllegalStateException |
                IllegalArgumentException |
                SecurityException |
                NullPointerException e) {
            EuiccUtils.getInstance();
            EuiccUtils.errorWithCause(e, "OMAPI channel failed to transmit: ch=%d, cla=%d, ins=%d, p1=%d, p2=%d, p3=%d, data_len=%d", channelId, cla, ins, p1, p2, p3, data.length() >> 1);
            return "6F00";
        }

        return HexUtil.bytesToHex(responseBytes);
    }

    @Override
    public final void close() {
        Integer channelId = (this).channelId;
        OmapiSession omapi = this.omapi;
        Map channels = (omapi).channels;
        Channel channel = (Channel) channels.get(channelId);

        // A missing channel, as on a second close, is only logged, and the rest of the cleanup
        // still runs.
        if (channel != null) {
            channel.close();
            EuiccUtils.getInstance();
            EuiccUtils.info("OMAPI channel closed: %s", channel);
            channels.remove(channelId);
        } else {
            EuiccUtils.getInstance();
            EuiccUtils.error("OMAPI channel not found for close: %d", channelId);
            EuiccUtils.getInstance();
            EuiccUtils.error("Cannot close logical channel: %d, already closed?", this.channelId);
        }

        // Held so the AID leaves OPEN_CHANNELS atomically with respect to open.
        synchronized (LOCK) {
            opened = false;

            if (aid != null) {
                OPEN_CHANNELS.remove(aid);
            }

            // Closes every channel of the shared session, shuts the service down and empties
            // channels. Any other UiccLogicalChannel on this OmapiSession then finds no channel,
            // and the next openChannel reconnects.
            if ((omapi).seService != null) {
                if ((omapi).session != null) {
                    (omapi).session.closeChannels();
                    (omapi).session.close();
                    (omapi).session = null;
                }

                (omapi).seService.shutdown();
                (omapi).seService = null;
                channels.clear();
            }
        }
    }

    /**
     * Sends class 0x80, INS 0xCA with P1 0, the given P2 and no data, and returns the data without
     * its status word.
     */
    public final String getResponse(int p2) throws ApduException {
        return transmit(128, 202, 0, p2, "");
    }

    @Override
    protected final void finalize() throws Throwable {
        // A channel still open when it is collected is closed here and reported through wtf.
        if (opened) {
            close();
            EuiccUtils.getInstance();
            EuiccUtils.wtf("UiccLogicalChannel is finalized but still opened.");
        }

        super.finalize();
    }
}
