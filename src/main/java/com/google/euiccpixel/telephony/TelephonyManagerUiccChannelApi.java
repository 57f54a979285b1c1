/*
 * Implements the UICC channel interface by forwarding each call to the platform TelephonyManager.
 * A negative slot index selects the methods without a slot argument, while zero or above uses the
 * BySlot variants for that slot. For example, slot 1 sends basic-channel APDUs through
 * iccTransmitApduBasicChannelBySlot(1, ...). Channel numbers come from the platform, unlike the
 * locally numbered OMAPI channels.
 */
package com.google.euiccpixel.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyManagerUiccChannelApi implements UiccChannelApi {
    private final int mSlotIndex;
    private final TelephonyManager mTm;

    public TelephonyManagerUiccChannelApi(Context context, int slotIndex) {
        mSlotIndex = slotIndex;
        // The service is fetched once, and every later call uses this instance.
        mTm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
    }

    @Override
    public String iccTransmitApduBasicChannel(
            int cla, int instruction, int p1, int p2, int p3, String data) {
        if (mSlotIndex < 0) {
            return mTm.iccTransmitApduBasicChannel(cla, instruction, p1, p2, p3, data);
        } else {
            return mTm.iccTransmitApduBasicChannelBySlot(
                    mSlotIndex, cla, instruction, p1, p2, p3, data);
        }
    }

    @Override
    public OpenLogicalChannelResponse iccOpenLogicalChannel(String aid, int p2) {
        if (mSlotIndex < 0) {
            // A null platform response becomes null rather than a failure status.
            return OpenLogicalChannelResponse.fromIccOpenLogicalChannelResponse(
                    mTm.iccOpenLogicalChannel(aid, p2));
        } else {
            return OpenLogicalChannelResponse.fromIccOpenLogicalChannelResponse(
                    mTm.iccOpenLogicalChannelBySlot(mSlotIndex, aid, p2));
        }
    }

    @Override
    public String iccTransmitApduLogicalChannel(
            int channel, int cla, int instruction, int p1, int p2, int p3, String data) {
        if (mSlotIndex < 0) {
            return mTm.iccTransmitApduLogicalChannel(
                    channel, cla, instruction, p1, p2, p3, data);
        } else {
            return mTm.iccTransmitApduLogicalChannelBySlot(
                    mSlotIndex, channel, cla, instruction, p1, p2, p3, data);
        }
    }

    @Override
    public boolean iccCloseLogicalChannel(int channel) {
        if (mSlotIndex < 0) {
            return mTm.iccCloseLogicalChannel(channel);
        } else {
            return mTm.iccCloseLogicalChannelBySlot(mSlotIndex, channel);
        }
    }

    @Override
    public int getChannelInterface() {
        // Always reports 0, whatever the slot.
        return 0;
    }

    @Override
    public void dispose() {
    }

    @Override
    public String toString() {
        return getClass().getName() + "(mSlotIndex=" + mSlotIndex + ")";
    }
}
