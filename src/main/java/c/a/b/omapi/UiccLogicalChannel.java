/*
 * Manages one OMAPI logical channel opened by AID on an OmapiSecureElement and exchanges command
 * APDUs over it as hex strings. openAndSelect connects, opens the channel and checks the select
 * response's status word. transmitWithResponses then sends commands, gathers chained 61xx
 * responses with follow-up commands and returns the data with the trailing 9000 removed, and close
 * releases the channel. A static registry guarded by LOCK allows only one open instance per AID
 * across the process. Closing also shuts down the element's session and SEService, so every other
 * channel on that element is dropped and the next open reconnects.
 */
package c.a.b.omapi;

import android.se.omapi.Channel;
import android.se.omapi.Session;

import app.log.Logger;
import com.google.euiccpixel.asn1.Asn1Converter;

import java.io.IOException;
import java.util.NoSuchElementException;

import app.text.StringHelper;

public class UiccLogicalChannel implements AutoCloseable {

  /**
   * Guards openChannels and the opened flag. It is also held across openChannel, so connecting and
   * opening run one instance at a time.
   */
  public static final Object LOCK = new Object();

  public static final androidx.collection.ArrayMap<String, UiccLogicalChannel> openChannels =
      new androidx.collection.ArrayMap<>();

  public final c.a.b.omapi.SecureElement element;
  public boolean opened;

  /**
   * Key into the element's channels map, or -1 after a failed open; it is also ORed into the CLA
   * of the first command.
   */
  public int channelId;
  public String aid;

  public UiccLogicalChannel(c.a.b.omapi.SecureElement element) {
    this.element = element;
  }

  public void openAndSelect(String aid) throws ApduException {
    String response;
    synchronized (LOCK) {
      // The check and the put below happen under one hold of LOCK, so two threads cannot both open
      // the same AID.
      if (openChannels.containsKey(aid)) {
        throw new ApduException(
            "Cannot open channel because another one has already been opened: " + aid);
      }

      Logger.getInstance().info("Open LC then Select: AID: " + aid);
      response = openChannel(aid);
      this.aid = aid;
      this.opened = true;
      openChannels.put(aid, this);
    }

    // The status is checked after registration, so a bad status is cleaned up through close(),
    // which also unregisters the AID; if openChannel throws, nothing was registered.
    try {
      checkStatusWord(response);
    } catch (ApduException e) {
      this.close();
      throw e;
    }
  }

  @Override
  public void close() {
    OmapiSecureElement secureElement = (OmapiSecureElement) this.element;
    Channel channel = secureElement.channels.get(this.channelId);
    int closeChannel;
    if (channel == null) {
      Logger.getInstance().error("OMAPI channel not found for close: %d", this.channelId);
      closeChannel = 0;
    } else {
      channel.close();
      Logger.getInstance().info("OMAPI channel closed: %s", channel);
      secureElement.channels.remove(this.channelId);
      closeChannel = 1;
    }

    if (closeChannel == 0) {
      Logger.getInstance().error("Cannot close logical channel: %d, already closed?", this.channelId);
    }

    // Runs whether or not a channel was found. The teardown closes every channel of the shared
    // session and shuts down the SEService, so later opens on this element go through connect()
    // again.
    synchronized (LOCK) {
      this.opened = false;
      if (this.aid != null) {
        openChannels.remove(this.aid);
      }

      OmapiSecureElement element = (OmapiSecureElement) this.element;

      if (element.mService != null) {
        if (element.session != null) {
          element.session.closeChannels();
          element.session.close();
          element.session = null;
        }

        element.mService.shutdown();
        element.mService = null;

        element.channels.clear();
      }
    }
  }

  public String transmitWithResponses(int cla, int ins, int p1, int p2, String data)
      throws ApduException {
    // P3 is the payload byte count. For example cla 0x80 on channel 1 with data "A0B1" sends CLA
    // 0x81 and P3 2.
    String response = sendCommand(this.channelId | cla, ins, p1, p2, data.length() / 2, data);

    if (response == null) {
      throw new ApduException("execApdu: response is null");
    } else {
      if (hasMoreResponses(response)) {
        Logger.getInstance().verbose("Partial response: %s", response);

        StringBuilder buffer = new StringBuilder();

        // While SW1 is 61, the data before the status word is kept and SW2 sets P3 for a follow-up
        // with INS 192, whose CLA is channelId alone. For example "AB6102" appends "AB" and asks
        // for 2 bytes. The last response keeps its status word, so checkStatusWord judges only the
        // final one.
        while (hasMoreResponses(response)) {
          buffer.append(stripStatusWord(response));

          int p3;

          try {
            p3 = Integer.parseInt(response.substring(response.length() - 2), 16);
          } catch (NumberFormatException ex) {
            throw new ApduException("Malformed response", ex);
          }

          response = sendCommand(this.channelId, 192, 0, 0, p3, "");

          if (response == null) {
            throw new ApduException("execAllGetResponses: response is null");
          }

          Logger.getInstance().verbose("Partial response: %s", response);
        }

        buffer.append(response);
        response = buffer.toString();
      }

      Logger.getInstance().verbose("APDU response: %s", response);
      return checkStatusWord(response);
    }
  }

  @Override
  public void finalize() throws Throwable {
    if (this.opened) {
      this.close();
      Logger.getInstance().wtf("UiccLogicalChannel is finalized but still opened.");
    }

    super.finalize();
  }

  public String openChannel(String aid) throws ApduException {
    OmapiSecureElement secureElement = (OmapiSecureElement) this.element;
    secureElement.connect();
    Session session = secureElement.session;

    // Status: 1 = opened, 2 = no session or null channel, 3 = AID not selectable, 4 = open failed
    ApduResult apduResult = null;
    if (session == null) {
      Logger.getInstance().error("Cannot open logical channel via OMAPI: no session.");
      apduResult = new ApduResult(-1, 2, null);
    } else {
      Channel channel = null;
      try {
        channel = session.openLogicalChannel(Asn1Converter.hexToBytes(aid), (byte) 0);
        Logger.getInstance().info("OMAPI: Open LC then Select AID : " + aid);
      } catch (IOException
          | IllegalStateException
          | IllegalArgumentException
          | SecurityException
          | UnsupportedOperationException ex) {
        Logger.getInstance().errorWithThrowable(ex, "Cannot open logical channel via OMAPI.");
        apduResult = new ApduResult(-1, 4, null);
      } catch (NoSuchElementException ex) {
        Logger.getInstance()
            .errorWithThrowable(
                ex,
                "Cannot open logical channel via OMAPI: AID not available/selectable/non-multiselectable");
        apduResult = new ApduResult(-1, 3, null);
      }

      if (apduResult == null) {
        if (channel == null) {
          Logger.getInstance().error("Cannot open logical channel via OMAPI: null channel");
          apduResult = new ApduResult(-1, 2, null);
        } else {
          Logger.getInstance()
              .info("OMAPI channel opened: aid=%s, p2=%d, channel=%s", aid, -1, channel);
          // Keys come from the element's counter, so the first channel gets 0 and the next 1.
          int newChannelId = secureElement.nextChannelId;
          secureElement.nextChannelId = newChannelId + 1;
          secureElement.channels.put(newChannelId, channel);
          apduResult = new ApduResult(newChannelId, 1, channel.getSelectResponse());
        }
      }
    }

    this.channelId = apduResult.channelId;
    int status = apduResult.status;

    Logger.getInstance()
        .info(StringHelper.newBuilder("UiccLogicalChannel, interface: ").append(this.element).toString());

    // On failure this throws after channelId has been set to -1. On success it returns the select
    // response as hex, status word included, for openAndSelect to check.
    if (this.channelId != -1 && status == 1) {
      return Asn1Converter.bytesToHex(apduResult.response);
    } else {
      throw new ApduException(
          "Failed to open logical channel opened for AID: "
              + aid
              + ", with status: "
              + status
              + " UiccLogicalChannel, interface: "
              + this.element);
    }
  }

  /**
   * Treats the last four hex digits as the status word and accepts only 9000. "AB9000" returns
   * "AB", "6F00" throws with apduStatus 0x6F00, and fewer than four characters or non-hex digits
   * throw with a message.
   */
  public final String checkStatusWord(String response) throws ApduException {
    if (response == null) {
      throw new ApduException("Null response");
    }
    if (response.length() < 4) {
      throw new ApduException(StringHelper.concat2("Response with wrong length: ", response));
    }

    int sw;
    try {
      sw = Integer.parseInt(response.substring(response.length() - 4), 16);
    } catch (NumberFormatException ex) {
      throw new ApduException("Malformed response", ex);
    }

    if (sw != 0x9000) {
      throw new ApduException(sw);
    } else {
      return response.substring(0, response.length() - 4);
    }
  }

  public String sendCommand(int cla, int ins, int p1, int p2, int p3, String data) {
    Logger.getInstance().verbose("cla = %02X, ins = %02X, p1 = %02X, p2 = %02X, p3 = %02X, data = %s", cla, ins, p1, p2, p3, data);
    // A null return here means this channelId has no mapped OMAPI channel.
    return ((OmapiSecureElement) this.element).transmit(this.channelId, cla, ins, p1, p2, p3, data);
  }

  /**
   * Needs at least four characters; its only caller ensures this by checking hasMoreResponses
   * first.
   */
  public final String stripStatusWord(String response) {
    return response.substring(0, response.length() - 4);
  }

  /**
   * SW1 is compared as the two characters before the last two. Responses shorter than four
   * characters count as complete.
   */
  public final boolean hasMoreResponses(String response) {
    int len = response.length();

    if (len >= 4) {
      String swHigh = response.substring(len - 4, len - 2);
      return swHigh.equals("61");
    } else {
      return false;
    }
  }
}
