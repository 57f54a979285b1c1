/*
 * Opens, uses and closes a logical channel by sending MANAGE CHANNEL and SELECT itself over the
 * transport's basic channel, so the channel is addressed only through the CLA byte. It needs a
 * transport whose transmitBasicApdu works; OmapiTransport's always throws.
 */
package app.uicc;

import euicc.metrics.EuiccPixelLogger;

public class ManagedLogicalChannel extends UiccLogicalChannel {

    public ManagedLogicalChannel(ApduTransport transport) {
        super(transport);
    }

    @Override
    public String sendApdu(int cla, int ins, int p1, int p2, int p3, String data) {
        return transport.transmitBasicApdu(cla, ins, p1, p2, p3, data);
    }

    @Override
    public boolean closeChannel() {
        // MANAGE CHANNEL with P1 0x80 closes the channel named in P2; only a bare 9000 counts as
        // closed.
        String RspApdu = transport.transmitBasicApdu(0x00, 0x70, 0x80, channelId, 0x00, "");
        return "9000".equals(RspApdu);
    }

    @Override
    public String openLogicalChannel(String aid) throws ApduException {

        // MANAGE CHANNEL (open) sent on the basic channel
        String openRespApdu = transport.transmitBasicApdu(0x00, 0x70, 0x00, 0x00, 0x01, "");

        EuiccPixelLogger.getInstance().verbose("Manage Channel response: %s", openRespApdu);

        // Success is exactly one channel byte followed by 9000, e.g. "029000" yields channel 2;
        // any other reply leaves -1 and throws below.
        if (openRespApdu != null && openRespApdu.length() == 6 && "9000".equals(openRespApdu.substring(2))) {
            try {
                channelId = Integer.parseInt(openRespApdu.substring(0, 2), 16);
            } catch (NumberFormatException e) {
                channelId = -1;
            }
        } else {
            channelId = -1;
        }

        if (channelId == -1) {
            throw new ApduException("Cannot open logical channel for AID: " + aid + ", response = " + openRespApdu);
        }

        EuiccPixelLogger.getInstance().verbose("Channel ID = %d", channelId);

        // Select AID on the newly opened channel
        int selectCla = channelId < 4 ? channelId : 0x40 | (channelId - 4);
        // P3 is the AID length in bytes, e.g. a 16-character hex AID gives 8.
        String selectRspApdu = transport.transmitBasicApdu(selectCla, 0xA4, 0x04, 0x00, aid.length() / 2, aid);

        EuiccPixelLogger.getInstance().verbose("Select response = %s", selectRspApdu);

        return selectRspApdu;
    }

}
