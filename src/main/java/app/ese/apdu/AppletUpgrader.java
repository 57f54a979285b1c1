package app.ese.apdu;

import android.content.Context;

import app.device.EuiccOtaConfig;
import app.uicc.ApduException;
import app.uicc.OmapiTransport;
import app.uicc.UiccLogicalChannel;

import com.google.euiccpixel.OtaApplication;

import euicc.metrics.EuiccPixelLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Class extending the Command class to upgrade applet on the supported eSEs.
 */
public class AppletUpgrader extends Command {

    public EuiccOtaConfig settings;
    public Context context;

    /**
     * @param context A Context instance that get passed in to connect to OMAPI.
     */
    public AppletUpgrader(Context context) {
        this.context = context;
        settings = OtaApplication.instance.getConfig();
    }

    /**
     * Sends install APDU scripts to SE to install applet.
     *
     * @param chipId The eSE that's going to have the applet installed.
     * @param eos The card OS used for install.
     * @param config The chip config used for install.
     * @param keyType: The key type and security domain used for install.
     */
    public void installApplet(String chipId, String eos, String config, String keyType) {
        // Every parameter must be non-null. Otherwise this logs and returns before any file or eSE
        // access.
        if (chipId == null || eos == null || config == null || keyType == null) {
            EuiccPixelLogger.getInstance().error("installApplet: Invalid install params.");
            return;
        }
        EuiccPixelLogger.getInstance().info("Install %s, %s, %s, %s",
                chipId, eos, config, keyType);

        // getCertType returns null for an unsupported eOS/config pair. The cert value is the last
        // part of the script name.
        String cert = SpiStateUtils.getCertType(eos, config);
        if (cert == null) {
            EuiccPixelLogger.getInstance().error("Error installApplet: Unsupported eOS / config.");
            return;
        }
        FileReader fr = null;
        UiccLogicalChannel ch = null;
        try {
            // The script name is directory + chipId + keyType + cert + ".in". For chipId "A",
            // keyType "K" and cert "C" the file is "AKC.in" in the firmware directory.
            String apduScriptLocalPath =
                    settings.getDeviceFirmwareDirectory() + chipId + keyType + cert + ".in";
            EuiccPixelLogger.getInstance().info("Looking for file: %s", apduScriptLocalPath);
            File file = new File(apduScriptLocalPath);
            fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            OmapiTransport conn = new OmapiTransport(context, "eSE1");
            String aidHex = settings.getAidEight();

            UiccLogicalChannel selected = new UiccLogicalChannel(conn);
            // The channel must select AID eight before any script line is sent. A select failure
            // skips the whole script.
            selected.selectChannel(aidHex);
            ch = selected;
            String line;
            while ((line = br.readLine()) != null) {
                try {
                    // For install, a failing APDU is logged and the remaining lines are still
                    // sent.
                    ch.transmitHexApdu(line, ch);
                } catch (ApduException e) {
                    EuiccPixelLogger.getInstance().error("ch.writeRawApdu Error %s", e.getMessage());
                }
            }
        } catch (ApduException | IOException e) {
            EuiccPixelLogger.getInstance().error("installApplet: Error installing %s: %s", chipId, e.getMessage());
        } finally {
            if (fr != null) {
                try {
                    fr.close(); // close stream
                } catch (IOException ex) {
                    EuiccPixelLogger.getInstance().error("fr.close IOException");
                }
            }
            if (ch != null) {
                try {
                    ch.close();
                } catch (IllegalStateException ise) {
                    EuiccPixelLogger.getInstance().error("ch.close IllegalStateException");
                } catch (IllegalArgumentException iae) {
                    EuiccPixelLogger.getInstance().error("ch.close IllegalArgumentException");
                }
            }
        }
    }

    /**
     * Sends upgrade APDU scripts to SE to upgrade applet.
     *
     * @param chipId The eSE to be upgraded.
     * @param eos The card OS used for upgrade.
     * @param config The chip config used for upgrade.
     * @param eosVersion: The eOS version to be upgraded to.
     * @param keyType: The key type and security domain used for upgrade.
     * @return 3 when the whole script was sent, 2 otherwise.
     */
    public int upgradeApplet(String chipId, String eos, String config, String eosVersion, String keyType) {
        // A null parameter returns 2, the same code used for every failure.
        if (chipId == null || eos == null || config == null || eosVersion == null || keyType == null) {
            EuiccPixelLogger.getInstance().error("upgradeApplet: Invalid upgrade params.");
            return 2;
        }
        EuiccPixelLogger.getInstance().info("Upgrade %s, %s, %s, %s, %s",
                chipId, eos, config, eosVersion, keyType);
        String cert = SpiStateUtils.getCertType(eos, config);
        if (cert == null) {
            EuiccPixelLogger.getInstance().error("Error upgradeApplet: Unsupported eOS / config.");
            return 2;
        }
        FileReader fr = null;
        UiccLogicalChannel ch = null;
        try {
            String apduScriptLocalPath =
                    settings.getDeviceFirmwareDirectory() + chipId + keyType + cert + ".up";
            EuiccPixelLogger.getInstance().info("Looking for file: %s", apduScriptLocalPath);
            File file = new File(apduScriptLocalPath);
            fr = new FileReader(file);
            BufferedReader br = new BufferedReader(fr);
            OmapiTransport conn = new OmapiTransport(context, "eSE1");
            String aidHex = settings.getAidEight();
            UiccLogicalChannel selected = new UiccLogicalChannel(conn);
            selected.selectChannel(aidHex);
            // Only a successfully selected channel is closed in the finally block.
            ch = selected;
            String line;
            while ((line = br.readLine()) != null) {
                try {
                    // Unlike install, the first failing APDU stops the upgrade with 2. The finally
                    // block still closes the reader and the channel.
                    ch.transmitHexApdu(line, ch);
                } catch (ApduException e) {
                    EuiccPixelLogger.getInstance().error("ch.writeRawApdu Error %s", e.getMessage());
                    return 2;
                }
            }
        } catch (ApduException | IOException e) {
            EuiccPixelLogger.getInstance().error("upgradeApplet: Error upgrading %s: %s", chipId, e.getMessage());
            return 2;
        } finally {
            // This runs on every return path. Close failures are only logged and never change the
            // returned code.
            if (fr != null) {
                try {
                    fr.close(); // close stream
                } catch (IOException ex) {
                    EuiccPixelLogger.getInstance().error("fr.close IOException");
                }
            }
            if (ch != null) {
                try {
                    ch.close();
                } catch (IllegalStateException ise) {
                    EuiccPixelLogger.getInstance().error("ch.close IllegalStateException");
                } catch (IllegalArgumentException iae) {
                    EuiccPixelLogger.getInstance().error("ch.close IllegalArgumentException");
                }
            }
        }
        // Reached only when every script line was sent without an ApduException.
        return 3;
    }

    /** Command entry point; runs the install flow without parameters. */
    @Override
    public void execute() {
        // All parameters are null, so installApplet logs invalid params and returns without
        // touching the eSE.
        String chipId = null;
        String eos = null;
        String config = null;
        String keyType = null;
        installApplet(chipId, eos, config, keyType);
    }
}
