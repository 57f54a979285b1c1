/*
 * Sends APDUs through TelephonyManager's ICC channel calls. A negative slotIndex selects the calls
 * without a slot argument for every operation; zero or more selects the BySlot variants with that
 * index. Channel ids are the ones TelephonyManager hands out, and results pass through unchanged.
 */
package app.uicc;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyTransport implements ApduTransport {

    public final TelephonyManager telephony;
    public final int slotIndex;

    public TelephonyTransport(Context context, int slotIndex) {
        this.slotIndex = slotIndex;
        telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Override
    public OpenChannelResponse openLogicalChannel(String aid, int p2) {
        // A null result from TelephonyManager stays null here, and
        // UiccLogicalChannel.openLogicalChannel turns it into an ApduException.
        return OpenChannelResponse.fromResponse(
                slotIndex < 0 ? telephony.iccOpenLogicalChannel(aid, p2)
                        : telephony.iccOpenLogicalChannelBySlot(slotIndex, aid, p2)
        );
    }

    @Override
    public String transmitApdu(int channel, int cla, int ins, int p1, int p2, int p3, String data) {
        return slotIndex < 0 ? telephony.iccTransmitApduLogicalChannel(channel, cla, ins, p1, p2, p3, data)
                : telephony.iccTransmitApduLogicalChannelBySlot(slotIndex, channel, cla, ins, p1, p2, p3, data);
    }

    @Override
    public String transmitBasicApdu(int cla, int ins, int p1, int p2, int p3, String data) {
        return slotIndex < 0 ? telephony.iccTransmitApduBasicChannel(cla, ins, p1, p2, p3, data)
                : telephony.iccTransmitApduBasicChannelBySlot(slotIndex, cla, ins, p1, p2, p3, data);
    }

    @Override
    public boolean closeLogicalChannel(int channel) {
        return slotIndex < 0 ? telephony.iccCloseLogicalChannel(channel)
                : telephony.iccCloseLogicalChannelBySlot(slotIndex, channel);
    }

    @Override
    public void dispose() {
        //nothing
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "(mSlotIndex=" + slotIndex + ")";
    }
}
