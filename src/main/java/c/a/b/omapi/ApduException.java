/*
 * Reports APDU failures with a message, a cause or a status word, and the status is 0 when none is
 * given. getMessage appends the status in lowercase hex, so 0x6F00 adds "(apduStatus=6f00)".
 */
package c.a.b.omapi;

public class ApduException extends Exception {

  public final int apduStatus;

  public ApduException(String message) {
    super(message);
    this.apduStatus = 0;
  }

  public ApduException(String message, Exception e) {
    super(message, e);
    this.apduStatus = 0;
  }

  public ApduException(int apduStatus) {
    this.apduStatus = apduStatus;
  }

  @Override
  public String getMessage() {
    return super.getMessage() + " (apduStatus=" + Integer.toHexString(apduStatus) + ")";
  }
}
