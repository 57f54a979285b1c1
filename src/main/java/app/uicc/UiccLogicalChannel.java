/*
 * Wraps one logical channel to a card application over an ApduTransport and turns raw hex
 * responses into data or an ApduException. selectChannel opens the channel for an AID and
 * registers it in the static openChannels map, which keeps a second instance from opening the same
 * AID; close undoes both and disposes the transport. transmitWithGetResponses sends a command,
 * keeps fetching while the card reports more data, and then checks the final status word.
 * ManagedLogicalChannel overrides only opening, closing and sending.
 */
package app.uicc;

import androidx.collection.ArrayMap;

import com.google.euiccpixel.asn1.Asn1Converter;

import euicc.metrics.EuiccPixelLogger;

public class UiccLogicalChannel implements AutoCloseable {
    public boolean opened;
    public int channelId;
    public String aid;

    public final ApduTransport transport;

    /**
     * Shared by all instances, and read or written only while holding lock.
     */
    public static final ArrayMap<String, UiccLogicalChannel> openChannels = new ArrayMap<>();
    public static final Object lock = new Object();

    public UiccLogicalChannel(ApduTransport transport) {
        this.transport = transport;
    }

    public String openLogicalChannel(String aid) throws ApduException {
        OpenChannelResponse response = transport.openLogicalChannel(aid, -1);
        if (response == null) {
            throw new ApduException("Cannot open logical channel for AID: " + aid);
        }
        channelId = response.channel;
        int selectResponseStatus = response.status;
        EuiccPixelLogger.getInstance().info("UiccLogicalChannel, interface: " + transport);

        // Either a -1 channel or any status other than 1 counts as failure.
        if (channelId == -1
                || selectResponseStatus != 1)
        {
            throw new ApduException("Failed to open logical channel opened for AID: "
                    + aid + ", with status: " + selectResponseStatus
                    + " UiccLogicalChannel, interface: " + transport);
        }

        // Hex of the select response; selectChannel expects it to end in a status word.
        return Asn1Converter.bytesToHex(response.selectResponse);
    }

    public String sendApdu(int cla, int ins, int p1, int p2, int p3, String data) {
        EuiccPixelLogger.getInstance().verbose("cla = %02X, ins = %02X, p1 = %02X, p2 = %02X, p3 = %02X, data = %s",
                cla, ins, p1, p2, p3, data);
        return transport.transmitApdu(channelId, cla, ins, p1, p2, p3, data);
    }

    public String transmitWithGetResponses(int cla, int ins, int p1, int p2, String data) throws ApduException {
        // The channel number is ORed into CLA, and P3 is the data length in bytes, e.g. cla 0x80
        // on channel 1 with data "0102" sends CLA 0x81 with P3 2.
        String response = sendApdu(cla | channelId, ins, p1, p2,
                data.length() / 2, data);

        if (response == null) {
            throw new ApduException("execApdu: response is null");
        }

        // SW1 0x61 means the card holds more data, and SW2 says how many bytes to fetch with GET
        // RESPONSE.
        if (hasMoreData(response)) {
            EuiccPixelLogger.getInstance().verbose("Partial response: %s", response);

            StringBuilder output = new StringBuilder();
            while (hasMoreData(response)) {
                output.append(stripStatusWord(response));

                int len;
                try {
                    len = Integer.parseInt(response.substring(response.length() - 2), 16);
                } catch (NumberFormatException e) {
                    throw new ApduException("Malformed response", e);
                }

                // GET RESPONSE (INS C0) on this channel, asking for the SW2 byte count.
                response = sendApdu(channelId, 0xC0, 0, 0, len, "");
                if (response == null) {
                    throw new ApduException("execAllGetResponses: response is null");
                }

                EuiccPixelLogger.getInstance().verbose("Partial response: %s", response);
            }
            // The last response is appended whole so checkStatusWord can check and strip its
            // status word, e.g. "AA6102" then "BBCC9000" becomes "AABBCC9000" and returns
            // "AABBCC".
            output.append(response);
            response = output.toString();
        }

        EuiccPixelLogger.getInstance().verbose("APDU response: %s", response);

        return checkStatusWord(response);
    }

    public String transmitHexApdu(String apdu, UiccLogicalChannel channel) throws ApduException {

        EuiccPixelLogger.getInstance().debug("APDU: %s", apdu);
        // The hex APDU must hold CLA, INS, P1, P2 and a length byte; the length at characters 8 to
        // 10 is skipped because P3 is recomputed from the data after it.
        int cla = Integer.parseInt(apdu.substring(0, 2), 16);
        int ins = Integer.parseInt(apdu.substring(2, 4), 16);
        int p1 = Integer.parseInt(apdu.substring(4, 6), 16);
        int p2 = Integer.parseInt(apdu.substring(6, 8), 16);
        String data = apdu.substring(10);

        // Sends through the given channel, not through this instance.
        String response = channel.transmitWithGetResponses(cla, ins, p1, p2, data);

        return response;
    }

    public boolean closeChannel() {
        return transport.closeLogicalChannel(channelId);
    }

    /**
     * Drops the last four hex characters, the two status-word bytes; callers make sure at least
     * four exist.
     */
    public final String stripStatusWord(String response) {
        return response.substring(0, response.length() - 4);
    }

    public final String checkStatusWord(String response) throws ApduException {
        if (response == null) {
            throw new ApduException("Null response");
        }

        if (response.length() < 4) {
            throw new ApduException("Response with wrong length: " + response);
        }

        int sw;
        try {
            sw = Integer.parseInt(response.substring(response.length() - 4), 16);
        } catch (NumberFormatException e) {
            throw new ApduException("Malformed response", e);
        }

        // Only 9000 passes, e.g. "01029000" returns "0102", while "6A82" throws with apduStatus
        // 0x6A82.
        if (sw != 0x9000) {
            throw new ApduException(sw);
        }

        return response.substring(0, response.length() - 4);
    }

    public final boolean hasMoreData(String response) {
        int len = response.length();
        // Checks SW1 only, e.g. "AB6110" is true and "AB9000" is false.
        return len >= 4 &&
                response.substring(len - 4, len - 2).equals("61");
    }

    public void selectChannel(String aid) throws ApduException {
        String selectResp;

        // Check, open and register happen under one lock, so two instances cannot both open the
        // same AID; if opening throws, nothing is registered.
        synchronized (lock) {
            if (openChannels.containsKey(aid)) {
                throw new ApduException("Cannot open channel because another one has already been opened: " + aid);
            }

            EuiccPixelLogger.getInstance().info("Open LC then Select: AID: " + aid);

            selectResp = openLogicalChannel(aid);
            this.aid = aid;
            this.opened = true;
            openChannels.put(aid, this);
        }
        try {
            // The status check runs outside the lock; on a bad status, close unregisters the
            // channel before the exception propagates.
            checkStatusWord(selectResp);
        } catch (ApduException e) {
            close();
            throw e;
        }

    }

    @Override
    public void close() {

        // A failed close is only logged; unregistering and disposing the transport still happen.
        if(!closeChannel()) {
            EuiccPixelLogger.getInstance().error("Cannot close logical channel: %d, already closed?", channelId);
        }

        synchronized (lock) {
            this.opened = false;

            if (aid != null) {
                openChannels.remove(aid);
            }

            transport.dispose();
        }
    }

    @Override
    public void finalize() throws Throwable {
        // Catches instances dropped while still open, closes them and logs the leak.
        if (this.opened) {
            close();
            EuiccPixelLogger.getInstance().wtf("UiccLogicalChannel is finalized but still opened.");
        }
        super.finalize();
    }
}
