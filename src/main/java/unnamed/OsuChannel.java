/*
 * Channel to a secure element, giving its ATR and select response and exchanging APDUs.
 */
package unnamed;

public interface OsuChannel {
    void close();

    byte[] getAtr();

    byte[] getSelectResponse();

    byte[] processResponse(byte[] apdu);

    byte[] transmitApdu(byte[] apdu);
}
