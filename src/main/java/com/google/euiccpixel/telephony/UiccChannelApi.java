/*
 * Common contract for sending APDUs to a UICC over the basic channel or a logical channel, opening
 * and closing logical channels, reporting an interface code and releasing any held resources.
 */
package com.google.euiccpixel.telephony;

/**
 * Wrapper interface around TelephonyManager's or OMAPI's APIs.
 */
public interface UiccChannelApi {
    String iccTransmitApduBasicChannel(
            int cla, int instruction, int p1, int p2, int p3, String data);

    OpenLogicalChannelResponse iccOpenLogicalChannel(String aid, int p2);

    String iccTransmitApduLogicalChannel(
            int channel, int cla, int instruction, int p1, int p2, int p3, String data);

    boolean iccCloseLogicalChannel(int channel);

    int getChannelInterface();

    void dispose();
}
