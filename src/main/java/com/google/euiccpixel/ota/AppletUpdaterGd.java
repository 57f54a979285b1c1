/*
 * Installs a one-shot Mini-Applet on the embedded secure element, which is reached over the OMAPI
 * reader "eSE1", and only on devices that DevicesFlags reports as Gen20 at PVT or newer.
 * installApplet applies that device check, then installOneShotApplet runs up to the configured
 * number of attempts. Each attempt first checks a persisted system property, then tries to select
 * the one-shot AID. If neither finds the applet, it replays an APDU script and checks the AID
 * again. Presence is judged only by whether a logical channel to the AID opens, and the OtaFlags
 * read at construction supply every AID, path and limit.
 */
package com.google.euiccpixel.ota;

import android.content.Context;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.reflect.SystemPropertiesReflector;
import com.google.euiccpixel.telephony.OmapiUiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelException;
import com.google.euiccpixel.telephony.UiccLogicalChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Version of applet manager for Google eSE (G&D: on P20).
 */
public class AppletUpdaterGd extends AppletUpdater {
    private Context mContext = null;
    /**
     * Read once at construction; it supplies the retry limit, the one-shot AID, the AID used for
     * the script channel and the script directory.
     */
    private OtaFlags mOtaFlag = null;

    protected AppletUpdaterGd(Context context) {
        mContext = context;
        mOtaFlag = OtaApplication.get().getOtaFlags();
    }

    /**
     * install Mini-Applet if needed
     */
    @Override
    public void installApplet() {
        if (isAffectedByOneShotIssue()) {
            // The attempt counter starts at 1. A false result covers both "already installed" and
            // "retries exhausted", so both cases log the same skip message.
            if (installOneShotApplet(1)) {
                OtaLog.get().i("Mini-Applet is installed.");
            } else {
                OtaLog.get().i("Skip Mini-Applet installation.");
            }
        } else {
            OtaLog.get().i("Skip Mini-Applet installation.");
        }
    }

    /**
     * Return whether the device needs the one-shot Mini-Applet
     * (Gen20 device at PVT or newer).
     */
    private boolean isAffectedByOneShotIssue() {
        return DevicesFlags.isGen20Device() && DevicesFlags.isPvtOrNewer();
    }

    /**
     * Each failed attempt recurses with tryTimes + 1. With a maximum retry count of 3, attempts 1
     * to 3 run and attempt 4 returns false at the guard.
     */
    private boolean installOneShotApplet(int tryTimes) {
        OtaLog.get().i("Install Mini-Applet in permanent profile. Attempt #: %s",
                tryTimes);
        // only retry up to the configured maximum retry count.
        if (tryTimes > mOtaFlag.getOtaMaxRetryCount()) {
            OtaLog.get().e("TryTimes of installing Mini-Applet exceed the maximum retry count.");
            return false;
        }

        // The property is checked first so that no channel is opened when an earlier run already
        // recorded the applet.
        if (isPropertyConfigured("persist.vendor.se.osapresent", "1")) {
            OtaLog.get().i("Mini-Applet is already installed");
            return false;
        }

        // If the applet is found but the property was never written, it is recorded here, so later
        // runs stop at the property check.
        if (isAppletInstalled(mOtaFlag.getOneShotAid())) {
            SystemPropertiesReflector.set("persist.vendor.se.osapresent", "1");
            OtaLog.get().i("Mini-Applet is already installed");
            return false;
        }

        // executeDsemScript returns true even if some lines failed, so success is confirmed by
        // selecting the AID again before the property is set.
        if (executeDsemScript() && isAppletInstalled(mOtaFlag.getOneShotAid())) {
            SystemPropertiesReflector.set("persist.vendor.se.osapresent", "1");
            return true;
        } else {
            return installOneShotApplet(tryTimes + 1);
        }
    }

    private boolean isPropertyConfigured(String key, String value) {
        // An unset key reads as "0", so it never matches "1".
        return SystemPropertiesReflector.get(key, "0").equals(value);
    }

    private boolean isAppletInstalled(String AID) {
        OtaLog.get().d("Check whether %s is installed", AID);
        UiccChannelApi channelApi = new
                OmapiUiccChannelApi(mContext, "eSE1");
        // Opening the channel selects the AID. A UiccChannelException on open is read as "not
        // installed", and try-with-resources closes a channel that did open.
        try (UiccLogicalChannel ch = UiccLogicalChannel.open(channelApi, AID)) {
            OtaLog.get().d("AID %s is installed", AID);
            return true;
        } catch (UiccChannelException e) {
            OtaLog.get().d("AID %s is not installed", AID);
            return false;
        }
    }

    private boolean executeDsemScript() {
        String DSEM_F_NAME = "P20_Mini-Applet_dsem.apdu";
        try {
            // The directory and the file name are joined directly, so the configured location must
            // end with a separator.
            String fileName = mOtaFlag.getEuiccSupportPixelAppLocation()
                    + DSEM_F_NAME;
            OtaLog.get().i("Looking for file: %s", fileName);
            File file = new File(fileName);
            FileReader fr = new FileReader(file);
            try {
                BufferedReader br = new BufferedReader(fr);
                UiccChannelApi channelApi = new
                        OmapiUiccChannelApi(mContext, "eSE1");
                // Script commands go to a channel on the configured AID, not on the one-shot AID
                // that is checked afterwards.
                UiccLogicalChannel ch = UiccLogicalChannel.open(channelApi,
                        mOtaFlag.getAid());
                try {
                    String line;
                    int lineNum = 1;
                    // Lines are sent one at a time. A malformed or rejected line is logged with
                    // its 1-based number and the loop continues, so the method still returns true.
                    while ((line = br.readLine()) != null) {
                        try {
                            sendApduCommand(line, ch);
                        } catch (UiccChannelException | NumberFormatException
                                | IndexOutOfBoundsException e) {
                            OtaLog.get().e("ch.execApdu: Error at %s line %d: %s",
                                    DSEM_F_NAME, lineNum, e.getMessage());
                        }
                        lineNum++;
                    }
                } finally {
                    // Errors while closing are logged and not thrown, so they can't turn a
                    // completed script into a failure.
                    try {
                        ch.close();
                    } catch (IllegalStateException e) {
                        OtaLog.get().e("ch.close IllegalStateException");
                    } catch (IllegalArgumentException e) {
                        OtaLog.get().e("ch.close IllegalArgumentException");
                    }
                }
            } finally {
                fr.close();
            }
        } catch (UiccChannelException | IOException e) {
            OtaLog.get().e("installApplet: Error executing %s: %s", DSEM_F_NAME,
                    e.getMessage());
            return false;
        }
        return true;
    }

    private static void sendApduCommand(String line, UiccLogicalChannel ch)
            throws UiccChannelException {
        // Each line must start with ten hex digits. For "0012345678AB": cls=0x00=0, ins=0x12=18,
        // p1=0x34=52, p2=0x56=86, p3=0x78=120, data="AB". A shorter line throws
        // IndexOutOfBoundsException and a non-hex line throws NumberFormatException.
        int cls = Integer.parseInt(line.substring(0, 2), 16);
        int ins = Integer.parseInt(line.substring(2, 4), 16);
        int p1 = Integer.parseInt(line.substring(4, 6), 16);
        int p2 = Integer.parseInt(line.substring(6, 8), 16);
        int p3 = Integer.parseInt(line.substring(8, 10), 16);
        String data = line.substring(10);
        OtaLog.get().d("cls = %d, ins = %d, p1 = %d, p2 = %d, " +
                "p3 = %d, data = %s", cls, ins, p1, p2, p3,
                data);
        // p3 is parsed and logged but not passed on; execApdu receives only cls, ins, p1, p2 and
        // the remaining hex string.
        String response = ch.execApdu(cls, ins, p1, p2, data);
        OtaLog.get().d("response = %s", response);
    }
}
