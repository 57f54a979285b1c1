/*
 * Installs an applet on the secure element "eSE1" by replaying an APDU script file over an OMAPI
 * logical channel. install() limits the work to eligible devices. installWithRetry then reads the
 * script from the directory that OtaConfig.getAppLocation picks, sends each line over a channel
 * opened on euiccTilAid and confirms the result with isAppletInstalled. The persistent property
 * persist.vendor.se.osapresent is shared state: it is set to "1" once the applet is found, and
 * later calls that see "1" return without touching the secure element.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;

public final class MiniAppletInstaller extends AppletInstaller {
    public static volatile MiniAppletInstaller instance;
    private final Context context;
    private final OtaConfig config;

    public MiniAppletInstaller(Context context) {
        this.context = context;
        config = new OtaConfig();
    }

    // Installs the Mini-Applet in the permanent profile, retrying up to the configured maximum.
    private final boolean installWithRetry(int attempt) {
        EuiccUtils.getInstance();
        EuiccUtils.info("Install Mini-Applet in permanent profile. Attempt #: %d", attempt);
        OtaConfig config = this.config;
        if (attempt <= OtaConfig.getMaxRetryCount()) {
            if (EuiccUtils.getSystemProperty("persist.vendor.se.osapresent", "0").equals("1")) {
                EuiccUtils.getInstance();
                EuiccUtils.info("Mini-Applet is already installed");
                return false;
            }
            if (!isAppletInstalled()) {
                try {
                    String fileName = "R11_Mini-Applet_dsem.apdu";
                    String path = config.getAppLocation() + fileName;
                    EuiccUtils.getInstance();
                    EuiccUtils.info("Looking for file: %s", path);
                    File file = new File(path);
                    FileReader inputReader = new FileReader(file);
                    try {
                        BufferedReader reader = new BufferedReader(inputReader);
                        // The script goes over a channel on euiccTilAid, not on the AID that
                        // isAppletInstalled probes. If the channel fails to open, ApduException
                        // reaches the outer catch and counts as a failed attempt.
                        OmapiSession session = new OmapiSession(context, "eSE1");
                        UiccLogicalChannel channel = UiccLogicalChannel.open(session, (String) OtaConfig.euiccTilAid.get());
                        try {
                            int lineNumber = 1;
                            for (String line; (line = reader.readLine()) != null; ) {
                                try {
                                    // Each line starts with five hex bytes, so "0102030405AB" gives cls 1,
                                    // ins 2, p1 3, p2 4, p3 5 and data "AB". A line shorter than ten
                                    // characters, or one with a non-hex header, is logged and skipped like a
                                    // failed APDU.
                                    int cls = Integer.parseInt(line.substring(0, 2), 16);
                                    int ins = Integer.parseInt(line.substring(2, 4), 16);
                                    int p1 = Integer.parseInt(line.substring(4, 6), 16);
                                    int p2 = Integer.parseInt(line.substring(6, 8), 16);
                                    int p3 = Integer.parseInt(line.substring(8, 10), 16);
                                    String data = line.substring(10);
                                    EuiccUtils.getInstance();
                                    EuiccUtils.debug("cls = %d, ins = %d, p1 = %d, p2 = %d, p3 = %d, data = %s", cls, ins, p1, p2, p3, data);
                                    String response = channel.transmit(cls, ins, p1, p2, data);
                                    EuiccUtils.getInstance();
                                    EuiccUtils.debug("response = %s", response);
                                } catch (ApduException | IndexOutOfBoundsException | NumberFormatException e2) {
                                    EuiccUtils.getInstance();
                                    EuiccUtils.error("ch.execApdu: Error at %s line %d: %s", fileName, lineNumber, e2.getMessage());
                                }
                                lineNumber++;
                            }
                        } finally {
                            // Close errors are logged and swallowed so that the presence check below still
                            // runs.
                            try {
                                channel.close();
                            } catch (IllegalStateException e3) {
                                EuiccUtils.getInstance();
                                EuiccUtils.error("ch.close IllegalStateException", new Object[0]);
                            } catch (IllegalArgumentException e4) {
                                EuiccUtils.getInstance();
                                EuiccUtils.error("ch.close IllegalArgumentException", new Object[0]);
                            }
                        }
                    } finally {
                        inputReader.close();
                    }
                    // If the applet is not selectable after the full script, the whole script is
                    // replayed on the next attempt.
                    if (!isAppletInstalled()) return installWithRetry(attempt + 1);
                    EuiccUtils.setSystemProperty("persist.vendor.se.osapresent", "1");
                    return true;
                } catch (ApduException e) {
                    EuiccUtils.getInstance();
                    EuiccUtils.error("installApplet: Error executing %s: %s", "R11_Mini-Applet_dsem.apdu", e.getMessage());
                    return installWithRetry(attempt + 1);
                } catch (IOException e) {
                    EuiccUtils.getInstance();
                    EuiccUtils.error("installApplet: Error executing %s: %s", "R11_Mini-Applet_dsem.apdu", e.getMessage());
                    return installWithRetry(attempt + 1);
                }
            }
            // The applet was found without running the script, so the property is brought up to
            // date and false is returned, as for an existing install.
            EuiccUtils.setSystemProperty("persist.vendor.se.osapresent", "1");
            EuiccUtils.getInstance();
            EuiccUtils.info("Mini-Applet is already installed");
            return false;
        }
        EuiccUtils.getInstance();
        EuiccUtils.error("TryTimes of installing Mini-Applet exceed the maximum retry count.");
        return false;
    }

    @Override
    public final boolean install() {
        // Eligible devices are the single hash that matchesHardcodedDevice checks, or gen20
        // devices on a PVT or MP revision. Every other device, and any run in which
        // installWithRetry returns false, logs the skip message.
        if (DeviceChecks.matchesHardcodedDevice() || (Arrays.asList(((String) DeviceChecks.gen20Devices.get()).split(",")).contains(DeviceChecks.hashDeviceName(Build.DEVICE)) && DeviceChecks.isPvtOrMpBuild())) {
            if (installWithRetry(1)) {
                EuiccUtils.getInstance();
                EuiccUtils.info("Mini-Applet is installed.");
                return true;
            }
        }
        EuiccUtils.getInstance();
        EuiccUtils.info("Skip Mini-Applet installation.");
        return false;
    }

    // The applet counts as installed when a channel to its AID can be opened.
    public final boolean isAppletInstalled() {
        EuiccUtils.getInstance();
        EuiccUtils.debug("Check whether %s is installed", "D2760001180001FF34108389C002D201");
        Context context = this.context;
        OmapiSession session = new OmapiSession(context, "eSE1");
        try {
            // If the AID cannot be opened, ApduException gives false. Any other Throwable raised
            // after opening closes the channel and propagates.
            UiccLogicalChannel channel = UiccLogicalChannel.open(session, "D2760001180001FF34108389C002D201");
            try {
                EuiccUtils.getInstance();
                EuiccUtils.debug("AID %s is installed", "D2760001180001FF34108389C002D201");
                channel.close();
            } catch (Throwable e) {
                try {
                    channel.close();
                } catch (Throwable e1) {
                    e.addSuppressed(e1);
                }
                throw e;
            }
            channel.close();
            return true;
        } catch (ApduException e2) {
            EuiccUtils.getInstance();
            EuiccUtils.debug("AID %s is not installed", "D2760001180001FF34108389C002D201");
            return false;
        }
    }
}
