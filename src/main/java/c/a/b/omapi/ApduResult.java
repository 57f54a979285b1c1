/*
 * Carries openChannel's outcome: the channel key or -1, a status code from 1 to 4, and the select
 * response bytes, which are null on failure.
 */
package c.a.b.omapi;

public class ApduResult {
  public final int channelId;
  public final int status;
  public final byte[] response;

  public ApduResult(int channel_id, int status, byte[] resp) {
    this.channelId = channel_id;
    this.status = status;
    this.response = resp;
  }
}
