/*
 * Connects to a named OMAPI reader and holds the state that UiccLogicalChannel drives: the
 * SEService, one Session and a map from locally numbered ids to open Channels. connect() binds the
 * service once, waiting on a latch for its connected callback, then opens a session on the reader
 * whose name matches exactly. It must run before any channel is opened and does nothing while a
 * session exists. transmit() frames a command APDU from its parts and a hex payload, sends it on
 * the mapped channel and returns the response as hex. UiccLogicalChannel writes these public
 * fields directly, including tearing them all down on close.
 */
package c.a.b.omapi;

import android.content.Context;
import android.se.omapi.Channel;
import android.se.omapi.Reader;
import android.se.omapi.SEService;
import android.se.omapi.Session;
import android.util.ArrayMap;

import app.log.Logger;
import com.google.euiccpixel.asn1.Asn1Converter;

import com.google.euiccpixel.OtaApplication;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class OmapiSecureElement implements SecureElement {
  public final Context context;
  public final String readerName;
  /**
   * Keys come from the nextChannelId counter, not from card channel numbers; UiccLogicalChannel
   * adds, removes and clears entries.
   */
  public final Map<Integer, Channel> channels = new ArrayMap<>();

  public Session session;
  /**
   * Only ever incremented, never reset, so keys are not reused even after the map is cleared.
   */
  public int nextChannelId;
  public SEService mService;

  public OmapiSecureElement(final Context context, final String readerName) {
    this.session = null;
    this.nextChannelId = 0;
    this.context = context;
    this.readerName = readerName;
  }

  /**
   * Returns silently on every failure; callers find out by checking session, which then stays
   * null.
   */
  public void connect() {
    if (this.session != null) {
      // Already initialized.
      return;
    }
    Logger.getInstance().info("OMAPI initializing session: %s, waiting.", this.readerName);
    final long timeout = OtaApplication.instance.getConfig().getWaitForSeserviceTimeoutMillis();
    if (this.mService == null) {
      // The connected callback runs on this executor, which is shut down in finally once the wait
      // ends, whether or not the callback arrived.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      final CountDownLatch countDownLatch = new CountDownLatch(1);
      SEService.OnConnectedListener listener =
          new SEService.OnConnectedListener() {
            @Override
            public void onConnected() {
              countDownLatch.countDown();
            }
          };
      final SEService seService = new SEService(this.context, executor, listener);
      try {
        // Waits up to the configured OMAPI timeout. On timeout mService stays null, so the next
        // connect() builds a fresh SEService.
        boolean callbackSuccess = countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
        if (callbackSuccess) {
          this.mService = seService;
          Logger.getInstance().info("Connected to: " + this.readerName);
        } else {
          Logger.getInstance().error("OMAPI SEService connection timed out.");
          seService.shutdown();
          return;
        }
      } catch (InterruptedException e) {
        Logger.getInstance().errorWithThrowable(e, "OMAPI SEService connection interrupted.");
        seService.shutdown();
        return;
      } finally {
        executor.shutdown();
      }
    }
    // Also reached with an mService kept from an earlier call, which may have disconnected since
    // then.
    if (!this.mService.isConnected()) {
      Logger.getInstance().error("OMAPI SEService is not connected.");
      return;
    }

    // Only an exact name match opens a session. If no reader matches, the loop ends and the error
    // below is logged.
    for (Reader reader : this.mService.getReaders()) {
      if (reader.getName().equals(this.readerName)) {
        try {
          this.session = reader.openSession();
          return;
        } catch (IOException ex) {
          Logger.getInstance()
              .errorWithThrowable(ex, "OMAPI session cannot be opened: %s", this.readerName);
          return;
        }
      }
    }
    if (this.session == null) {
      Logger.getInstance().error("OMAPI session is not found: %s", this.readerName);
    }
  }

  @Override
  public String toString() {
    return getClass().getName() + "(mReaderName=" + this.readerName + ")";
  }

  public String transmit(
      int channel_id, int cla, int ins, int p1, int p2, int p3, String dataInHex) {
    Logger.getInstance()
        .debug(
            "OMAPI channel transmitting: ch=%d, cla=%d, ins=%d, p1=%d, p2=%d, p3=%d, data=%s",
            channel_id, cla, ins, p1, p2, p3, dataInHex);
    Channel channel = channels.get(channel_id);
    if (channel == null) {
      Logger.getInstance().error("OMAPI channel not found for transmit: %s", channel);
      return null;
    }
    // Layout is CLA, INS, P1, P2, P3, then the payload, with each int cast to its low byte. For
    // example dataInHex "0102" gives a 7-byte command and an empty payload gives 5 bytes.
    ByteBuffer buffer = ByteBuffer.allocate(5 + dataInHex.length() / 2);
    buffer.put((byte) cla);
    buffer.put((byte) ins);
    buffer.put((byte) p1);
    buffer.put((byte) p2);
    buffer.put((byte) p3);
    buffer.put(Asn1Converter.hexToBytes(dataInHex));
    byte data[];
    try {
      data = channel.transmit(buffer.array());
    } catch (IOException
        | IllegalStateException
        | IllegalArgumentException
        | SecurityException
        | NullPointerException e) {
      Logger.getInstance()
          .errorWithThrowable(
              e,
              "OMAPI channel failed to transmit: ch=%d, cla=%d, ins=%d, p1=%d, p2=%d, p3=%d,"
                  + " data_len=%d",
              channel_id,
              cla,
              ins,
              p1,
              p2,
              p3,
              dataInHex.length() / 2);
      // A transmit failure yields the status-only response "6F00"; because it is not 9000,
      // checkStatusWord turns it into an ApduException with apduStatus 0x6F00, while a missing
      // channel returns null instead.
      return "6F00";
    }
    return Asn1Converter.bytesToHex(data);
  }
}
