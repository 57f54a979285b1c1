/*
 * Abstracts how APDUs reach the card: opening, using and closing logical channels, the basic
 * channel, and releasing resources.
 */
package app.uicc;

public interface ApduTransport {

    OpenChannelResponse openLogicalChannel(String aid, int p2);

    String transmitApdu(int channel, int cla, int ins, int p1, int p2, int p3, String data);

    String transmitBasicApdu(int cla, int ins, int p1, int p2, int p3, String data);

    boolean closeLogicalChannel(int channel);

    void dispose();

}
