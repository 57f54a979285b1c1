package app.tlv;

/**
 * Thrown when a tag or length field runs past the end of the data.
 */
public class TlvException extends Exception {
    public TlvException(String message) {
        super(message);
    }
}
