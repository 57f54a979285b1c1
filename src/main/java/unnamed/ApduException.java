/*
 * Failure of an APDU exchange that carries either a message or the two-byte status word;
 * getMessage appends the status in hex, so 0x6A82 shows as 6a82, and message-only failures show 0.
 */
package unnamed;

public final class ApduException extends Exception {
    private final int apduStatus;

    public ApduException(Exception cause) {
        super("Malformed response", cause);
        apduStatus = 0;
    }

    @Override
    public final String getMessage() {
        return super.getMessage() + " (apduStatus=" + Integer.toHexString(apduStatus) + ")";
    }

    public ApduException(String message) {
        super(message);
        apduStatus = 0;
    }

    public ApduException(int apduStatus) {
        super();
        this.apduStatus = apduStatus;
    }
}
