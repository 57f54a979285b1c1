/*
 * Installs or upgrades an applet on the embedded secure element by replaying a script file line by
 * line over the OMAPI reader "eSE1". The script runs on a channel opened to the security-domain
 * AID from OtaFlags. Both parameterized entry points reject null arguments and resolve a cert type
 * from the eOS version and config through OtaUtilsThales. They then build the script path from the
 * app location, applet type, update file version and cert type, ending in ".in" for install and
 * ".up" for upgrade. Errors are only logged, never returned, and the finally block closes
 * whichever of the file reader and channel were opened.
 */
package com.google.euiccpixel.ota;

import android.content.Context;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.telephony.OmapiUiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelException;
import com.google.euiccpixel.telephony.UiccLogicalChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Version of applet manager for Thales eSE.
 */
public class AppletUpdaterThales extends AppletUpdater {
    private Context mContext = null;
    /**
     * Read once at construction; it supplies the script directory and the security-domain AID.
     */
    private OtaFlags mOtaFlag = null;

    protected AppletUpdaterThales(Context context) {
        mContext = context;
        mOtaFlag = OtaApplication.get().getOtaFlags();
    }

    /**
     * Calls the parameterized install without parameters, so nothing is installed.
     */
    @Override
    public void installApplet() {
        // Every argument is null, so this always logs the invalid-params error and returns without
        // touching the chip.
        installApplet(null, null, null, null);
    }

    /**
     * install the Thales Applet from the matching ".in" script file.
     *
     * @param appletType        type of the applet.
     * @param eOsVersion        version of the eOS
     * @param eOsConfig         configuration of the eOS
     * @param updateFileVersion version of the update file.
     */
    public void installApplet(String appletType, String eOsVersion, String eOsConfig,
                              String updateFileVersion) {
        // All four are required. Three of them make up the file name, and eOsVersion with
        // eOsConfig select the cert type.
        if ((appletType == null) || (eOsVersion == null) ||
                (eOsConfig == null) || (updateFileVersion == null)) {
            OtaLog.get().e("installApplet: Invalid install params.");
            return;
        }
        OtaLog.get().i("Install %s, %s, %s, %s", appletType, eOsVersion, eOsConfig,
                updateFileVersion);
        // A null cert type means the version and config pair is unsupported. Stopping here keeps a
        // path containing "null" from being built.
        String eOsCertType = OtaUtilsThales.getEosCertType(eOsVersion, eOsConfig);
        if (eOsCertType == null) {
            OtaLog.get().e("Error installApplet: Unsupported eOS / config.");
            return;
        }
        // These are declared outside the try so the finally block can close whichever was opened;
        // each stays null if its step was never reached.
        FileReader fr = null;
        UiccLogicalChannel ch = null;
        try {
            // Example: location "/data/x/", type "A", file version "2" and cert type "C" give
            // "/data/x/A2C.in". Nothing separates the parts, so the location must end with a
            // separator.
            String fileName = mOtaFlag.getEuiccSupportPixelAppLocation()
                    + appletType + updateFileVersion + eOsCertType + ".in";
            OtaLog.get().i("Looking for file: %s", fileName);
            File file = new File(fileName);
            fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            UiccChannelApi channelApi = new
                    OmapiUiccChannelApi(mContext, "eSE1");
            // The channel opens only after the file is open, so a missing script never opens a
            // channel.
            ch = UiccLogicalChannel.open(channelApi,
                    mOtaFlag.getSdAid());
            String line;
            // A rejected line is logged and the loop moves on. One failed APDU doesn't stop the
            // script, and the caller is never told about it.
            while ((line = br.readLine()) != null) {
                try {
                    ch.writeRawApdu(line, ch);
                } catch (UiccChannelException e) {
                    OtaLog.get().e("ch.writeRawApdu Error %s", e.getMessage());
                }
            }
        } catch (UiccChannelException | IOException e) {
            OtaLog.get().e("installApplet: Error installing %s: %s", appletType,
                    e.getMessage());
        } finally {
            // Closing the FileReader also releases the BufferedReader that wraps it.
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    OtaLog.get().e("fr.close IOException");
                }
            }
            // Close errors are logged and swallowed so they can't escape the finally block and
            // hide an earlier logged error.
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

    /**
     * upgrade the Thales Applet from the matching ".up" script file.
     *
     * @param appletType        type of the applet.
     * @param eOsVersion        version of the eOS
     * @param eOsConfig         configuration of the eOS
     * @param currentAppletVersion version of current installed applet.
     * @param updateFileVersion version of the update file.
     */
    public void upgradeApplet(String appletType, String eOsVersion, String eOsConfig,
                              String currentAppletVersion, String updateFileVersion) {
        // currentAppletVersion is only null-checked and logged. The file name uses the same parts
        // as install.
        if ((appletType == null) || (eOsVersion == null) ||
                (eOsConfig == null) || (currentAppletVersion == null) ||
                (updateFileVersion == null)) {
            OtaLog.get().e("upgradeApplet: Invalid upgrade params.");
            return;
        }
        OtaLog.get().i("Upgrade %s, %s, %s, %s, %s", appletType, eOsVersion, eOsConfig,
                currentAppletVersion, updateFileVersion);
        String eOsCertType = OtaUtilsThales.getEosCertType(eOsVersion, eOsConfig);
        if (eOsCertType == null) {
            OtaLog.get().e("Error upgradeApplet: Unsupported eOS / config.");
            return;
        }
        FileReader fr = null;
        UiccLogicalChannel ch = null;
        try {
            String fileName = mOtaFlag.getEuiccSupportPixelAppLocation()
                    + appletType + updateFileVersion + eOsCertType + ".up";
            OtaLog.get().i("Looking for file: %s", fileName);
            File file = new File(fileName);
            fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            UiccChannelApi channelApi = new
                    OmapiUiccChannelApi(mContext, "eSE1");
            ch = UiccLogicalChannel.open(channelApi, mOtaFlag.getSdAid());
            String line;
            // Each line is handled as in install: a failing APDU is logged and skipped.
            while ((line = br.readLine()) != null) {
                try {
                    ch.writeRawApdu(line, ch);
                } catch (UiccChannelException e) {
                    OtaLog.get().e("ch.writeRawApdu Error %s", e.getMessage());
                }
            }
        } catch (UiccChannelException | IOException e) {
            OtaLog.get().e("upgradeApplet: Error upgrading %s: %s", appletType,
                    e.getMessage());
        } finally {
            if (fr != null) {
                try {
                    fr.close();
                } catch (IOException e) {
                    OtaLog.get().e("fr.close IOException");
                }
            }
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
}
