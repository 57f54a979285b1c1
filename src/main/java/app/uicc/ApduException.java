/*
 * Failure in card communication that carries the status word when one caused it, else 0;
 * getMessage appends it in hex, e.g. status 0x6A82 gives "null (apduStatus=6a82)" because that
 * constructor sets no message.
 */
package app.uicc;

public class ApduException extends Exception {
    public final int apduStatus;

    public ApduException(int status) {
        this.apduStatus = status;
    }

    public ApduException(String message) {
        super(message);
        this.apduStatus = 0;
    }

    public ApduException(String message, Exception exception) {
        super(message, exception);
        this.apduStatus = 0;
    }

    @Override
    public String getMessage() {
        return super.getMessage() + " (apduStatus=" + Integer.toHexString(apduStatus) + ")";
    }
}
