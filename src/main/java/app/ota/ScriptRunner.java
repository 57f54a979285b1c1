/*
 * Reads a text script of hex-encoded APDU commands from the application's assets and sends it to a
 * secure element over OMAPI, one command per line. runScript validates the path, loads the text
 * through readAssetScript, and opens a logical channel on the named reader with the given AID
 * selected. It then hands each line to sendApduLine and closes the channel in a finally block. A
 * bad path or bad content is reported as ScriptException, and a transport failure as
 * ApduException.
 */
package app.ota;

import android.content.Context;

import app.exception.ScriptException;
import app.log.Logger;
import c.a.b.omapi.ApduException;
import c.a.b.omapi.OmapiSecureElement;
import c.a.b.omapi.UiccLogicalChannel;

import com.google.euiccpixel.OtaApplication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * ScriptRunner runs APDU script from a file in assets folder.
 *
 * A wrapper of OMAPI is used to complete execution of the script.
 */
public class ScriptRunner {

    /**
     * Created lazily by getInstance, which keeps the Context from the first call and ignores the
     * arguments of later calls.
     */
    public static volatile ScriptRunner instance;
    public Context context;

    /** Returns the {@link ScriptRunner} object. */
    public static ScriptRunner getInstance(Context context) {
        if (instance == null) {
            synchronized (ScriptRunner.class) {
                if (instance == null) {
                    instance = new ScriptRunner(context);
                }
            }
        }
        return instance;
    }

    public ScriptRunner(Context context) {
        this.context = context;
    }

    /**
     * Splits a line into five leading hex bytes and a hex data tail: "80CA004000" gives cls 128,
     * ins 202, p1 0, p2 64, p3 0 and empty data. Of these, transmitWithResponses receives cls,
     * ins, p1, p2 and data. A line shorter than ten characters throws
     * StringIndexOutOfBoundsException, and a non-hex pair throws NumberFormatException; both are
     * unchecked.
     */
    public static String sendApduLine(String line, UiccLogicalChannel ch) throws ApduException {
        int cls = Integer.parseInt(line.substring(0, 2), 16);
        int ins = Integer.parseInt(line.substring(2, 4), 16);
        int p1  = Integer.parseInt(line.substring(4, 6), 16);
        int p2  = Integer.parseInt(line.substring(6, 8), 16);
        int p3  = Integer.parseInt(line.substring(8, 10), 16);
        String data = line.substring(10);
        Logger.getInstance().debug("cls = %d, ins = %d, p1 = %d, p2 = %d, p3 = %d, data = %s", cls, ins, p1, p2, p3, data);
        String response = ch.transmitWithResponses(cls, ins, p1, p2, data);
        Logger.getInstance().debug("response = %s", response);
        return response;
    }

    /**
     * Reads an APDU script from the assets folder and executes it on the given reader after
     * selecting the given AID.
     */
    public void runScript(String apduFilePath, String aid, String reader) throws ScriptException, ApduException {
        Logger.getInstance().info("executing APDU from Asset %s", apduFilePath);
        // Read apdu script from assets folder
        String script = null;
        OmapiSecureElement se = null;
        UiccLogicalChannel ch = null;
        try {
            if (apduFilePath == null || apduFilePath.isEmpty()) {
                throw new ScriptException("The filePath is null or empty");
            }

            script = readAssetScript(apduFilePath);

            // readAssetScript returns null when the asset cannot be opened, so both that case and
            // an empty file end here as a ScriptException.
            if (script == null || script.isEmpty()) {
                throw new ScriptException("The script is null or empty");
            }
            se = new OmapiSecureElement(context, reader);
            UiccLogicalChannel channel = new UiccLogicalChannel(se);
            channel.openAndSelect(aid);
            // The channel is only closed below once it has been opened and selected
            ch = channel;

            // split drops trailing empty strings, so a final line break is harmless, but a blank
            // line in the middle reaches sendApduLine and throws.
            for (String line : script.split(System.lineSeparator())) {
                sendApduLine(line, ch);
            }
        } finally {
            // ch is still null if construction, opening or selection failed, so close is only
            // attempted on a selected channel. An exception from the send loop still propagates
            // once the channel is closed.
            if (ch != null) {
                try {
                    ch.close();
                } catch (IllegalStateException e) {
                    Logger.getInstance().error("ch.close IllegalStateException");
                } catch (IllegalArgumentException e) {
                    Logger.getInstance().error("ch.close IllegalArgumentException");
                }
            }
        }
    }

    public final String readAssetScript(String path) {
        InputStream inputStream = null;
        try {
            inputStream = OtaApplication.instance.getAssets().open(path);
        } catch (IOException e) {
            Logger.getInstance().error("Failed to open input stream");
            return null;
        }
        if (inputStream == null) {
            Logger.getInstance().error("Failed to get APDU script input stream.");
            return null;
        }

        // Read InputStream content to String
        StringBuilder stringBuilder = new StringBuilder();
        try {
            int n = 0;
            byte[] buffer = new byte[1024];
            // Read all bytes into buffer
            while ((n = inputStream.read(buffer)) > 0) {
                String chunk = new String(buffer, 0, n, StandardCharsets.UTF_8);
                stringBuilder.append(chunk);
            }
        } catch (IOException ex) {
            // A read failure is only logged, so the text read up to that point is still returned.
            Logger.getInstance().error("I/O exception during read of file ", ex);
        } finally {
            try {
                inputStream.close();
            } catch (IOException ioe) {
                Logger.getInstance().error("I/O exception during close of file", ioe);
            }
        }

        return stringBuilder.toString();
    }

}
