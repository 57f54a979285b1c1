/*
 * Decides whether the Mini-Applet belongs on this device and, if so, installs it by replaying an
 * APDU script file from the configured app location over an OMAPI channel to the eSE1 reader.
 * install applies the device rules and starts installWithRetry at attempt 1. Each attempt first
 * checks the persist.vendor.se.osapresent property and whether the secondary AID can be selected.
 * It then sends the script and recurses with the next attempt number until the AID is selectable
 * or the configured maximum is passed. A successful install sets the property to "1", so later
 * calls return early.
 */
package app.ota;

import android.content.Context;
import android.os.Build;

import app.device.DeviceSupport;
import app.device.OtaConfig;
import app.log.Logger;
import c.a.b.omapi.ApduException;
import c.a.b.omapi.OmapiSecureElement;
import c.a.b.omapi.UiccLogicalChannel;
import c.a.b.system.SystemPropertiesReflector;

import com.google.euiccpixel.OtaApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

/**
 * MiniAppletInstaller runs APDU script from a file in the app location.
 *
 * A wrapper of OMAPI is used to complete execution of the script.
 */
public class MiniAppletInstaller extends AppletInstaller {

    public static volatile MiniAppletInstaller instance;
    public Context context;
    public OtaConfig config;

    /** Returns the {@link MiniAppletInstaller} object. */
    public static MiniAppletInstaller getInstance(Context context) {
        if (instance == null) {
            synchronized (MiniAppletInstaller.class) {
                if (instance == null) {
                    instance = new MiniAppletInstaller(context);
                }
            }
        }
        return instance;
    }


    /**
     * Reads the OTA configuration from the application object during construction, so
     * OtaApplication.instance must be set before the first getInstance call.
     */
    public MiniAppletInstaller(Context context) {
        this.context = context;
        config = OtaApplication.instance.getOtaConfig();
    }

    /**
     * Uses the same line format as ScriptRunner.sendApduLine, two hex digits each for cls, ins,
     * p1, p2 and p3 followed by the data, but the card response is only logged and not returned.
     */
    public static void sendApduLine(String line, UiccLogicalChannel ch) throws ApduException {
        int cls = Integer.parseInt(line.substring(0, 2), 16);
        int ins = Integer.parseInt(line.substring(2, 4), 16);
        int p1  = Integer.parseInt(line.substring(4, 6), 16);
        int p2  = Integer.parseInt(line.substring(6, 8), 16);
        int p3  = Integer.parseInt(line.substring(8, 10), 16);
        String data = line.substring(10);
        Logger.getInstance().debug("cls = %d, ins = %d, p1 = %d, p2 = %d, p3 = %d, data = %s", cls, ins, p1, p2, p3, data);
        String response = ch.transmitWithResponses(cls, ins, p1, p2, data);
        Logger.getInstance().debug("response = %s", response);
    }

    /**
     * The listed-device branch splits DeviceSupport.gen20Devices on commas and looks for the
     * hashed Build.DEVICE, so a list "h1,h2" matches only when hashDeviceId returns exactly h1 or
     * h2. A false result from installWithRetry, whether the applet was already present or every
     * attempt failed, is logged as a skip.
     */
    @Override
    public boolean install() {
        // Only install the Mini-Applet on special devices,
        // or on listed devices in a production build
        boolean shouldInstallMiniApplet =
                DeviceSupport.isSpecialDevice()
                        || (Arrays.asList(
                        DeviceSupport.gen20Devices.get().split(","))
                        .contains(DeviceSupport.hashDeviceId(Build.DEVICE))
                        && DeviceSupport.isProductionBuild());

        if (!shouldInstallMiniApplet)  {
            Logger.getInstance().info("Skip Mini-Applet installation.");
            return false;
        }

        boolean installed = installWithRetry(1);
        if (installed) {
            Logger.getInstance().info("Mini-Applet is installed.");
            return true;
        }
        Logger.getInstance().info("Skip Mini-Applet installation.");
        return false;
    }

    /**
     * Install mini-applet in permanent profile with retry.
     * @param tryTimes tryTimes of installing
     * @return true: installation is success, false: installation is not needed or failed
     */
    public final boolean installWithRetry(int tryTimes) {
        Logger.getInstance().info("Install Mini-Applet in permanent profile. Attempt #: %d", (Integer)tryTimes);
        String apduFileName = "R11_Mini-Applet_dsem.apdu";
        boolean needRetry = false;

        // Attempts are numbered from 1. With a maximum retry count of 3, attempts 1 to 3 run and
        // the call for attempt 4 returns false.
        if (tryTimes > config.getOtaMaxRetryCount()) {
            Logger.getInstance().error("TryTimes of installing Mini-Applet exceed the maximum retry count.");
            return false;
        }
        // Check Mini-Applet is installed already
        String osapresent = SystemPropertiesReflector.getProperty("persist.vendor.se.osapresent", "0");

        // An applet that is already present makes this return false, which install reports as a
        // skip rather than a success.
        if (osapresent.equals("1")) {
            Logger.getInstance().info("Mini-Applet is already installed");
            return false;
        }

        // A selectable secondary AID shows that the applet exists even though the property was not
        // "1", so the property is set to match before returning.
        if (isAidInstalled(config.getSecondaryAid())) {
            SystemPropertiesReflector.setProperty("persist.vendor.se.osapresent", "1");
            Logger.getInstance().info("Mini-Applet is already installed");
            return false;
        }

        FileReader fileReader = null;
        try {
            // Read apdu script from the app location
            String apduFilePath = config.getAppLocation() + apduFileName;
            Logger.getInstance().info("Looking for file: %s", apduFilePath);

            File apduFile = new File(apduFilePath);
            fileReader = new FileReader(apduFile);
            BufferedReader reader = new BufferedReader(fileReader);
            String line;
            int counter = 1;
            OmapiSecureElement se = new OmapiSecureElement(context, "eSE1");
            String tilAid = config.getEuiccTilAid();
            UiccLogicalChannel ch = new UiccLogicalChannel(se);
            ch.openAndSelect(tilAid);

            // A failed command is logged with its one-based line number and the remaining lines
            // are still sent. Only an IOException from the file or an ApduException from opening
            // or selecting the channel reaches the outer catch and forces a retry.
            try {
                while ((line = reader.readLine()) != null) {
                    try {
                        sendApduLine(line, ch);
                    } catch (ApduException | IndexOutOfBoundsException | NumberFormatException ex) {
                        Logger.getInstance().error("ch.execApdu: Error at %s line %d: %s", apduFileName, counter, ex.getMessage());
                    }
                    counter++;
                }
                fileReader.close();
            } finally {
                try {
                    ch.close();
                } catch (IllegalStateException e) {
                    Logger.getInstance().error("ch.close IllegalStateException");
                } catch (IllegalArgumentException e) {
                    Logger.getInstance().error("ch.close IllegalArgumentException");
                }
            }
        } catch (ApduException | IOException ex) {
            Logger.getInstance().error("installApplet: Error executing %s: %s", apduFileName, ex.getMessage());
            needRetry = true;
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    Logger.getInstance().error("fileReader.close IOException");
                }
            }
        }

        // Even without errors, an attempt counts only if the secondary AID is now selectable;
        // otherwise the next attempt runs by recursion, bounded by the maximum retry count.
        if (needRetry || !isAidInstalled(config.getSecondaryAid())) {
            return installWithRetry(tryTimes + 1);
        }

        SystemPropertiesReflector.setProperty("persist.vendor.se.osapresent", "1");
        return true;
    }

    /**
     * Treats a successful open and select of the AID on eSE1 as proof that it is installed, then
     * closes the channel again. An ApduException from selection means it is not installed.
     */
    public boolean isAidInstalled(String aid) {
        Logger.getInstance().debug("Check whether %s is installed", aid);
        OmapiSecureElement se = new OmapiSecureElement(context, "eSE1");
        try {
            UiccLogicalChannel channel = new UiccLogicalChannel(se);
            channel.openAndSelect(aid);
            try (UiccLogicalChannel ch = channel) {
                Logger.getInstance().debug("AID %s is installed", aid);
                ch.close();
            }
            return true;
        } catch (ApduException ex) {
            Logger.getInstance().debug("AID %s is not installed", aid);
        }
        return false;
    }
}
