/*
 * Sends hex APDU scripts either to a card application or to the basic channel of a SIM slot.
 * runAssetScript and runFileScript open a logical channel through OmapiTransport to the given AID
 * on the named reader, send each script line, and close the channel in a finally.
 * runAssetScriptWithoutSelect instead sends through SimReflector by slot or port and follows 61xx
 * status words with GET RESPONSE itself. Each line is hex CLA, INS, P1, P2, P3 followed by data,
 * and asset text comes from readAssetScript. getInstance creates one shared instance on first use.
 */
package app.ese.apdu;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import euicc.exception.EuiccException;
import euicc.metrics.EuiccPixelLogger;
import app.telephony.SimReflector;
import app.ese.uicc.ChannelException;
import app.uicc.OmapiTransport;
import app.uicc.UiccLogicalChannel;

import com.google.euiccpixel.OtaApplication;

import text.MessageBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ApduRunner {
  public Context context;
  /**
   * volatile lets the double-checked creation in getInstance publish a fully built instance to
   * other threads.
   */
  public static volatile ApduRunner instance = null;

  public ApduRunner(Context context) {
    this.context = context;
  }

  /**
   * The first caller's context is kept; contexts passed on later calls are ignored.
   */
  public static ApduRunner getInstance(Context context) {
    if (instance == null) {
      synchronized (ApduRunner.class) {
        if (instance == null) {
          instance = new ApduRunner(context);
        }
      }
    }
    return instance;
  }

  /**
   * Runs an APDU script from the assets.
   * @param filePath the script file path.
   * @param aid the AID selector.
   * @param nfcType the OMAPI reader name.
   * @throws EuiccException if the script is missing or empty.
   * @throws ChannelException if an APDU fails.
   */
  public void runAssetScript(String filePath, String aid, String nfcType) throws EuiccException, ChannelException {

    EuiccPixelLogger.getInstance().info("executing APDU from Asset %s", filePath);

    if (filePath == null || filePath.isEmpty()) {
      throw new EuiccException("The filePath is null or empty");
    }

    // readAssetScript returns null when the asset cannot be opened, and that is reported here as
    // EuiccException.
    String script = readAssetScript(filePath);
    if (script == null || script.isEmpty()) {
      throw new EuiccException("The script is null or empty");
    }

    UiccLogicalChannel ch = null;
    try {
      OmapiTransport omapiTransport = new OmapiTransport(context,
        nfcType);
      UiccLogicalChannel channel = new UiccLogicalChannel(omapiTransport);
      // If select throws, ch stays null and the finally skips close.
      channel.selectChannel(aid);
      // Only a selected channel gets closed below
      ch = channel;

      // split drops trailing empty strings, but a blank line in the middle reaches transmitLine,
      // where substring(0, 2) throws StringIndexOutOfBoundsException.
      for (String line : script.split(System.lineSeparator())) {
        transmitLine(line, ch);
      }
    } finally {
      // Close the channel whether or not the script succeeded
      if (ch != null) {
        try {
          ch.close();
        } catch (IllegalStateException e) {
          EuiccPixelLogger.getInstance().error("ch.close IllegalStateException");
        } catch (IllegalArgumentException e) {
          EuiccPixelLogger.getInstance().error("ch.close IllegalArgumentException");
        }
      }
    }
  }

  /**
   * Runs an APDU script read from a file.
   * @param filePath the script file path.
   * @param aid the AID selector.
   * @param nfcType the OMAPI reader name.
   * @throws OtaException upon error.
   */
  public void runFileScript(String filePath, String aid, String nfcType) throws OtaException {
    EuiccPixelLogger.getInstance().info("executing APDU from File");
    try {
      EuiccPixelLogger.getInstance().info("Looking for file: %s", filePath);

      // Opens filePath as a file on disk, resolved against the working directory when not
      // absolute, unlike runAssetScript which reads assets.
      FileReader fr = new FileReader(new File(filePath));
      try {
        BufferedReader br = new BufferedReader(fr);
        String line;

        OmapiTransport omapiTransport = new OmapiTransport(context,
          nfcType);
        UiccLogicalChannel ch = new UiccLogicalChannel(omapiTransport);
        // A failing select throws before the inner try, so no channel close is attempted; only the
        // reader is closed by the outer finally.
        ch.selectChannel(aid);

        try {
          while ((line = br.readLine()) != null) {
            // Each raw file line goes whole to transmitHexApdu, without the header split that
            // transmitLine performs.
            ch.transmitHexApdu(line, ch);
          }
        } finally {
          // Close the channel whether or not the script succeeded
          try {
            ch.close();
          } catch (IllegalStateException e) {
            EuiccPixelLogger.getInstance().error("ch.close IllegalStateException");
          } catch (IllegalArgumentException e) {
            EuiccPixelLogger.getInstance().error("ch.close IllegalArgumentException");
          }
        }
      } finally {
        fr.close();
      }
    } catch (ChannelException | IOException e) {
      // Channel and I/O failures, including a missing file (FileNotFoundException is an
      // IOException), become OtaException code 17.
      throw new OtaException(false, 17, "Error executing apdu.", e);
    }
  }

  /**
   * Runs the APDU script without selecting an AID.
   * @param filePath the script file path.
   * @param slotId the slot id.
   * @param portId the port id.
   * @throws EuiccException if the script is missing or empty.
   * @throws ApduException if a command gets an error response.
   */
  public void runAssetScriptWithoutSelect(String filePath, int slotId, int portId) throws EuiccException, ApduException {

    EuiccPixelLogger.getInstance().info("executing APDU from Asset %s without selecting AID", filePath);

    if (filePath == null || filePath.isEmpty()) {
      throw new EuiccException("The filePath is null or empty");
    }

    String script = readAssetScript(filePath);
    if (script == null || script.isEmpty()) {
      throw new EuiccException("The script is null or empty");
    }

    TelephonyManager telephonyManager = (TelephonyManager) OtaApplication.instance
      .getSystemService(Context.TELEPHONY_SERVICE);
    // Only logs and returns, so the caller gets no exception when nothing was sent.
    if (telephonyManager == null) {
      EuiccPixelLogger.getInstance().error("Telephony Manager is null.");
      return;
    }

    for (String line : script.split(System.lineSeparator())) {
      // For example, "00A4040005AABBCCDDEE" gives cls 0, ins 0xA4, p1 4, p2 0, p3 5 and data
      // "AABBCCDDEE".
      int cls = Integer.parseInt(line.substring(0, 2), 16);
      int ins = Integer.parseInt(line.substring(2, 4), 16);
      int p1 = Integer.parseInt(line.substring(4, 6), 16);
      int p2 = Integer.parseInt(line.substring(6, 8), 16);
      int p3 = Integer.parseInt(line.substring(8, 10), 16);
      String data = line.substring(10);

      EuiccPixelLogger.getInstance().debug("cls = %d, ins = %d, p1 = %d, p2 = %d, p3 = %d, data = %s", cls, ins, p1, p2, p3,
        data);

      String result;
      // TIRAMISU and later address the card by slot and port; earlier releases address it by slot
      // only.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        result = SimReflector.getInstance().transmitApduBasicChannelByPort(slotId, portId, cls, ins, p1, p2, p3, data);
      } else {
        result = SimReflector.getInstance().transmitApduBasicChannelBySlot(slotId, cls, ins, p1, p2, p3, data);
      }

      // Accepts success 9000 or a 61xx more-data status. Anything else, or null, fails the line
      // with ApduException.
      if (result == null || (!result.endsWith("9000") && !isMoreResponse(result))) {
        throw new ApduException("command " + line + ": error response (" + result + ")");
      }

      // Repeats as long as each GET RESPONSE again ends in 61xx.
      while (isMoreResponse(result)) {
        int len;
        try {
          // SW2 gives the available length: a result ending "6120" yields len 32.
          len = Integer.parseInt(result.substring(result.length() - 2), 16);
        } catch (NumberFormatException e) {
          throw new ApduException(
            MessageBuilder.start("Malformed response: ")
              .append(result.substring(result.length() - 2))
              .toString());
        }

        EuiccPixelLogger.getInstance().debug("has more response, length = %d", len);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          // GET RESPONSE (INS C0) reuses the class with bit 0x04 cleared, so 0x84 becomes 0x80,
          // and asks for exactly len bytes.
          result = SimReflector.getInstance()
            .transmitApduBasicChannelByPort(slotId, portId, cls & 0xFB, 0xC0, 0, 0, len, "");
        } else {
          result = SimReflector.getInstance().transmitApduBasicChannelBySlot(slotId, cls & 0xFB, 0xC0, 0, 0, len, "");
        }
        EuiccPixelLogger.getInstance().debug("more response = %s", result);
        if (result == null) {
          throw new ApduException("command " + line + ": error response (" + result + ")");
        }
      }

      EuiccPixelLogger.getInstance().debug("response = %s", result);
    }
  }

  public final String readAssetScript(String fileName) {
    AssetManager am = OtaApplication.instance.getAssets();
    InputStream fis;
    try {
      // An open failure returns null, which both asset runners turn into EuiccException.
      fis = am.open(fileName);
    } catch (IOException e) {
      EuiccPixelLogger.getInstance().error("Failed to open input stream");
      return null;
    }

    if (fis == null) {
      EuiccPixelLogger.getInstance().error("Failed to get APDU script input stream.");
      return null;
    }

    byte[] bytes = new byte[1024];
    StringBuilder stringBuilder = new StringBuilder();
    int result;
    try {
      // Reads 1024-byte blocks until read returns 0 or -1. A read error is logged and the text
      // read so far is still returned.
      while ((result = fis.read(bytes)) > 0) {
        String chunk = new String(bytes, 0, result, StandardCharsets.UTF_8);
        stringBuilder.append(chunk);
      }
    } catch (IOException ioe) {
      EuiccPixelLogger.getInstance().error("I/O exception during read of file ", ioe);
    } finally {
      try {
        fis.close();
      } catch (IOException ioe) {
        EuiccPixelLogger.getInstance().error("I/O exception during close of file", ioe);
      }
    }

    return stringBuilder.toString();
  }

  public static String transmitLine(String line, UiccLogicalChannel ch) throws ChannelException {
    // Each line is hex: CLA INS P1 P2 P3 followed by the data
    int cls = Integer.parseInt(line.substring(0, 2), 16);
    int ins = Integer.parseInt(line.substring(2, 4), 16);
    int p1 = Integer.parseInt(line.substring(4, 6), 16);
    int p2 = Integer.parseInt(line.substring(6, 8), 16);
    // P3 is parsed only for the debug log; transmitWithGetResponses receives the data string
    // alone.
    int p3 = Integer.parseInt(line.substring(8, 10), 16);

    String data = line.substring(10);
    EuiccPixelLogger.getInstance().debug("cls = %d, ins = %d, p1 = %d, p2 = %d, p3 = %d, data = %s", cls, ins, p1, p2, p3, data);

    String result = null;
    // Any follow-up GET RESPONSE exchanges are left to the channel's transmitWithGetResponses.
    result = ch.transmitWithGetResponses(cls, ins, p1, p2, data);

    EuiccPixelLogger.getInstance().debug("response = %s", result);

    return result;
  }

  /**
   * Checks if the APDU response is indicating that there is more data available.
   */
  public static boolean isMoreResponse(String rsp) {
    final int indicatorByteLen = 2;
    // SW1 is the two hex chars before the last two: "0102611A" gives "61" (more data) and "9000"
    // gives "90". Strings shorter than four chars are never more-data.
    final int sw1Offset = indicatorByteLen + 2;
    if (rsp.length() >= sw1Offset) {
      String sw1 = rsp.substring(rsp.length() - sw1Offset, rsp.length() - indicatorByteLen);
      if (sw1.equals("61")) {
        return true;
      }
    }
    return false;
  }

  /**
   * Thrown by runAssetScriptWithoutSelect for error status words, null results and malformed
   * length bytes.
   */
  public static class ApduException extends Exception {
    public ApduException(String message) {
      super(message);
    }
  }
}
