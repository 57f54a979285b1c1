/*
 * Installs a mini applet on the embedded secure element by replaying a hex APDU script from the
 * firmware directory over an OMAPI logical channel, one command per line. The install is then
 * confirmed by selecting a second AID on a fresh channel. A persistent system property records the
 * installed state, so later runs skip both the script and the probe. execute gates on device type
 * and starts installWithRetry at attempt 1. installWithRetry calls itself once per failed attempt,
 * uses isAppletInstalled as the probe, and uses sendApdu to split each line into header bytes and
 * data.
 */
package app.ese.apdu;

import android.content.Context;

import app.device.DeviceSupport;
import app.device.EuiccOtaConfig;
import app.telephony.SystemPropertiesReflector;
import app.uicc.ApduException;
import app.uicc.OmapiTransport;
import app.uicc.UiccLogicalChannel;

import com.google.euiccpixel.OtaApplication;

import euicc.metrics.EuiccPixelLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MiniAppletInstaller extends Command {

    public Context context;
    public EuiccOtaConfig settings;

    /**
     * @param context A Context instance that get passed in to connect to OMAPI.
     */
    public MiniAppletInstaller(Context context) {
        this.context = context;
        settings = OtaApplication.instance.getConfig();
    }

    /**
     * Starts the Mini-Applet installation flow on supported devices by calling {@code installWithRetry}.
     */
    @Override
    public void execute() {
        // Only devices that pass both the generation check and the PVT/MP check get this far; all
        // others log and return.
        if (!DeviceSupport.isGen20Device() || !DeviceSupport.isPvtOrMp()) {
            EuiccPixelLogger.getInstance().info("Skip Mini-Applet installation.");
            return;
        }
        // A false result covers both "already installed" and "retries exhausted", so both are
        // logged as a skip.
        boolean result = installWithRetry(1);
        if (result) {
            EuiccPixelLogger.getInstance().info("Mini-Applet is installed.");
        } else {
            EuiccPixelLogger.getInstance().info("Skip Mini-Applet installation.");
        }
    }

    /**
     * Returns true only when this call ran the script and the AID probe then succeeded; returns
     * false when the applet was already present or the attempt count passed the limit. With a
     * maximum of 3, attempts 1, 2 and 3 run, and the call with 4 returns false, so recursion depth
     * is bounded by the retry setting.
     */
    public final boolean installWithRetry(int tryTimes) {
        EuiccPixelLogger.getInstance().info("Install Mini-Applet in permanent profile. Attempt #: %s",
                tryTimes);
        // Stays true unless the file opened and the whole loop and both closes finished without an
        // ApduException or IOException escaping; errors on single lines do not change it.
        boolean fail = true;
        if (tryTimes > settings.getOtaMaxRetryCount()) {
            EuiccPixelLogger.getInstance().error(
                    "TryTimes of installing Mini-Applet exceed the maximum retry count.");
            return false;
        }
        String isOsaPresent =
                SystemPropertiesReflector.getSystemProperty("persist.vendor.se.osapresent", "0");
        // The cached property short-circuits everything, including the select probe on the chip.
        if (isOsaPresent.equals("1")) {
            EuiccPixelLogger.getInstance().info("Mini-Applet is already installed");
            return false;
        } else {
            // The applet is present but the property is not set yet, so the property is written
            // and later runs take the cheaper branch above.
            if (isAppletInstalled(settings.getAidSix())) {
                SystemPropertiesReflector.setSystemProperty("persist.vendor.se.osapresent","1");
                EuiccPixelLogger.getInstance().info("Mini-Applet is already installed");
                return false;

            }
        }
        // Counts script lines from 1 and advances even when a line fails, so the error log names
        // the real line in the file.
        int line_num = 1;
        try {
            String apduScriptLocalPath = settings.getDeviceFirmwareDirectory() +
                    "P20_Mini-Applet_dsem.apdu";
            EuiccPixelLogger.getInstance().info("Looking for file: %s", apduScriptLocalPath);
            File file = new File(apduScriptLocalPath);
            // A missing script file throws here, before any channel is opened, and counts as a
            // failed attempt that is retried.
            FileReader fr = new FileReader(file);
            try {
                BufferedReader br = new BufferedReader(fr);
                OmapiTransport conn = new OmapiTransport(context, "eSE1");
                // The script runs on a channel selected with this AID, which differs from the AID
                // probed afterwards to confirm the install.
                String aidHex = settings.getEuiccTilAid();

                UiccLogicalChannel ch = new UiccLogicalChannel(conn);
                ch.selectChannel(aidHex);
                try {
                    String line;
                    while ((line = br.readLine()) != null) {
                        try {
                            // A failing or malformed line is logged with its line number and the
                            // script continues. Success is judged only by the AID check after the loop.
                            sendApdu(line, ch);
                        } catch (ApduException | IndexOutOfBoundsException | NumberFormatException e) {
                            EuiccPixelLogger.getInstance().error(
                                    "ch.execApdu: Error at %s line %d: %s", "P20_Mini-Applet_dsem.apdu", line_num, e.getMessage());
                        }
                        line_num++;
                    }
                } finally {
                    try {
                        ch.close();
                    } catch (IllegalStateException ise) {
                        EuiccPixelLogger.getInstance().error("ch.close IllegalStateException");
                    } catch (IllegalArgumentException iae) {
                        EuiccPixelLogger.getInstance().error("ch.close IllegalArgumentException");
                    }
                }
            } finally {
                fr.close();
            }
            // Reached only after the loop ended normally and both the channel and the file were
            // closed.
            fail = false;
        } catch (ApduException | IOException e) {
            EuiccPixelLogger.getInstance().error(
                    "installApplet: Error executing %s: %s", "P20_Mini-Applet_dsem.apdu", e.getMessage());
        }
        // Both conditions are needed. A script that ran but left the applet unselectable still
        // leads to another attempt.
        if (!fail && isAppletInstalled(settings.getAidSix())) {
            SystemPropertiesReflector.setSystemProperty("persist.vendor.se.osapresent","1");
            return true;
        } else {
            return installWithRetry(tryTimes + 1);
        }
    }

    /**
     * Returns true when a channel can be selected for the AID, and false when selection throws an
     * ApduException. Each call opens its own transport.
     */
    public final boolean isAppletInstalled(String installAid) {
        EuiccPixelLogger.getInstance().debug("Check whether %s is installed", installAid);
        OmapiTransport conn = new OmapiTransport(context, "eSE1");
        try {
            UiccLogicalChannel ch = new UiccLogicalChannel(conn);
            ch.selectChannel(installAid);
            try (UiccLogicalChannel selectedChannel = ch) {
                EuiccPixelLogger.getInstance().debug("AID %s is installed", installAid);
                selectedChannel.close();
            }
            return true;
        } catch (ApduException e) {
            EuiccPixelLogger.getInstance().debug("AID %s is not installed", installAid);
            return false;
        }
    }

    /**
     * Expects at least ten hex characters of header followed by the data. For example,
     * "80E60C0010A0..." gives cls 128, ins 230, p1 12, p2 0, p3 16, and data "A0...". Shorter
     * lines throw IndexOutOfBoundsException and non-hex characters throw NumberFormatException;
     * the script loop catches both.
     */
    public static void sendApdu(String apduCmd, UiccLogicalChannel ch) throws ApduException {
        // Turn the hex header sequence into int values
        int cls = Integer.parseInt(apduCmd.substring(0, 2), 16);
        int ins = Integer.parseInt(apduCmd.substring(2, 4), 16);
        int p1 = Integer.parseInt(apduCmd.substring(4, 6), 16);
        int p2 = Integer.parseInt(apduCmd.substring(6, 8), 16);
        int p3 = Integer.parseInt(apduCmd.substring(8, 10), 16);
        String dataCmd = apduCmd.substring(10);

        EuiccPixelLogger.getInstance().debug("cls = %d, ins = %d, p1 = %d, p2 = %d, p3 = %d, data = %s", cls, ins, p1, p2, p3, dataCmd);
        // P3 is parsed and logged, but only CLA, INS, P1, P2 and the data go to the channel.
        String response_get = ch.transmitWithGetResponses(cls, ins, p1, p2, dataCmd);
        EuiccPixelLogger.getInstance().debug("response = %s", response_get );
    }
}
