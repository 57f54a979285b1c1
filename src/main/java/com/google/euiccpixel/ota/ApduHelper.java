/*
 * Sends APDU scripts to an applet, selected by AID, on a named OMAPI reader, taking the lines
 * either from a file path or from an app asset. A single lazily created instance keeps the Context
 * of its first caller. File lines go to the channel whole through writeRawApdu, while asset
 * scripts are split into lines that sendApduCommand parses into header fields and data. Each
 * script opens one channel and closes it when done, logging close errors instead of throwing.
 */
package com.google.euiccpixel.ota;

import android.content.Context;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.exception.OplSideloadException;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.telephony.OmapiUiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelException;
import com.google.euiccpixel.telephony.UiccLogicalChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.PatternSyntaxException;

public class ApduHelper {
    /**
     * volatile lets the double-checked locking in getApduHelper publish a fully constructed
     * instance.
     */
    private static volatile ApduHelper sApduHelper;

    private Context mContext;

    private ApduHelper(Context context) {
        mContext = context;
    }

    /**
     * The first caller's Context is kept; later calls get the same instance whatever Context they
     * pass.
     */
    public static ApduHelper getApduHelper(Context context) {
        if (sApduHelper == null) {
            synchronized (ApduHelper.class) {
                // Double-check pattern to ensure only one instance.
                if (sApduHelper == null) {
                    sApduHelper = new ApduHelper(context);
                }
            }
        }
        return sApduHelper;
    }

    public void executeApduFromFile(String filePath, String AID, String readerName) throws OtaException {
        OtaLog.get().i("executing APDU from File");

        try {
            OtaLog.get().i("Looking for file: %s", filePath);
            File file = new File(filePath);
            // The reader is opened before the channel, so a missing file fails as
            // FileNotFoundException, reported as code 17, with no channel opened.
            FileReader fr = new FileReader(file);
            UiccLogicalChannel ch = null;
            try {
                BufferedReader br = new BufferedReader(fr);
                String line = null;

                UiccChannelApi channelApi = new OmapiUiccChannelApi(mContext, readerName);
                ch = UiccLogicalChannel.open(channelApi, AID);

                while((line = br.readLine()) != null) {
                    // Each line, blank ones included, is passed whole; the finally block closes
                    // the channel before the file reader.
                    ch.writeRawApdu(line, ch);
                }
            } finally {
                if (ch != null) {
                    try {
                        ch.close();
                    } catch (IllegalStateException e) {
                        OtaLog.get().e("ch.close IllegalStateException");
                    } catch (IllegalArgumentException e) {
                        OtaLog.get().e("ch.close IllegalArgumentException");
                    }
                }
                fr.close();
            }
        } catch (UiccChannelException | IOException e) {
            // Channel and I/O failures both become OtaException code 17, keeping the cause.
            throw new OtaException(
                    false,
                    17,
                    "Error executing apdu.",
                    e
            );
        }
    }

    public void executeApduFromAsset(String filePath, String AID, String readerName) throws OplSideloadException, UiccChannelException, PatternSyntaxException {
        OtaLog.get().i("executing APDU from Asset");
        UiccLogicalChannel ch = null;
        try {
            // Path and script are checked before any channel is opened, so these errors leave no
            // channel open.
            if (filePath == null || filePath.isEmpty()){
                throw new OplSideloadException("The filePath is null or empty");
            }

            final String script = readFromAsset(filePath);

            if (script == null || script.isEmpty()) {
                throw new OplSideloadException("The script is null or empty");
            }

            UiccChannelApi channelApi = new OmapiUiccChannelApi(mContext, readerName);
            ch = UiccLogicalChannel.open(channelApi, AID);
            // split drops trailing empty strings, so a final line break adds no command, but a
            // blank line inside the script reaches sendApduCommand and throws there; responses are
            // discarded.
            for(String line : script.split(System.lineSeparator()))
            {
                sendApduCommand(line, ch);
            }

        } finally {
            if (ch != null) {
                try {
                    ch.close();
                } catch (IllegalStateException e) {
                    OtaLog.get().e("ch.close IllegalStateException");
                } catch (IllegalArgumentException e) {
                    OtaLog.get().e("ch.close IllegalArgumentException");
                }
            }
        }
    }

    private String readFromAsset(String filePath) {
        InputStream scriptStream;
        try {
            // An asset that cannot be opened yields null, which executeApduFromAsset reports as an
            // empty script.
            scriptStream = OtaApplication.get().getAssets().open(filePath);
        } catch (IOException e) {
            OtaLog.get().e("Failed to open input stream");
            return null;
        }
        if (scriptStream == null) {
            OtaLog.get().e("Failed to get APDU script input stream.");
            return null;
        }

        StringBuilder scriptBuilder = new StringBuilder();

        try {
            byte[] readBuffer = new byte[1024];
            int nb_bytes;
            // Reads 1024-byte chunks while read returns more than zero, so a 2500-byte asset
            // arrives as 1024, 1024 and 452; a read error is logged and the text read so far is
            // returned.
            while ((nb_bytes = scriptStream.read(readBuffer)) > 0) {
                scriptBuilder.append(new String(readBuffer, 0, nb_bytes, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            OtaLog.get().e("I/O exception during read of file ", e);
        } finally {
            try {
                scriptStream.close();
            } catch (IOException e) {
                OtaLog.get().e("I/O exception during close of file", e);
            }
        }

        return scriptBuilder.toString();
    }

    private static String sendApduCommand(String line, UiccLogicalChannel ch) throws UiccChannelException {
        // Expects at least ten hex characters: CLA, INS, P1, P2 and P3 as two-digit bytes, then
        // the data. For example 80E2900003AABBCC gives cls 128, ins 226, p1 144, p2 0, p3 3 and
        // data AABBCC; shorter lines or non-hex headers throw unchecked exceptions.
        int cls = Integer.parseInt(line.substring(0,2), 16);
        int ins = Integer.parseInt(line.substring(2,4), 16);
        int p1 = Integer.parseInt(line.substring(4,6), 16);
        int p2 = Integer.parseInt(line.substring(6,8), 16);
        int p3 = Integer.parseInt(line.substring(8,10), 16);
        String data = line.substring(10);

        String response;

        OtaLog.get().d("cls = %d, ins = %d, p1 = %d, p2 = %d, p3 = %d, data = %s",
                cls, ins, p1, p2, p3, data);

        // P3 is only logged; execApdu receives the data string, not the parsed P3.
        response = ch.execApdu(cls, ins, p1, p2, data);

        OtaLog.get().d("response = %s", response);

        return response;
    }
}
