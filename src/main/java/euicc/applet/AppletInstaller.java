/*
 * Runs applet install and upgrade scripts against the embedded secure element. Each entry point
 * first checks its arguments and resolves a file suffix from the eOS version and config through
 * AppletScripts. It then opens the script file and a channel on terminal "eSE1", selected with the
 * configured AID. runScript streams the file line by line as APDUs over that channel. Both entry
 * points return 2 on every failure, otherwise return runScript's result, and release the reader
 * and channel in finally.
 */
package euicc.applet;

import android.content.Context;

import com.google.euiccpixel.OtaApplication;

import euicc.config.AppPreferences;
import euicc.metrics.AppLogger;
import euicc.se.SeChannel;
import euicc.se.SeException;
import euicc.se.SeTerminal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class AppletInstaller extends AppletTask {
    /**
     * Both fields are set only by the Context constructor. With the no-arg constructor they stay
     * null, and the NullPointerException this causes inside installApplet or upgradeApplet is
     * caught as a RuntimeException and returned as 2.
     */
    public Context context;
    public AppPreferences config;

    public AppletInstaller() {
    }

    public AppletInstaller(Context context) {
        this.context = context;
        this.config = OtaApplication.instance.createSettings();
    }

    @Override
    public void run() {
        installApplet(null, null, null, null);
    }

    public int installApplet(String applet, String eosVersion, String eosConfig, String version) {
        if (applet == null || eosVersion == null || eosConfig == null || version == null) {
            AppLogger.getInstance().error("installApplet: Invalid install params.");
            return 2;
        }
        AppLogger.getInstance().info("Install %s, %s, %s, %s", applet, eosVersion, eosConfig, version);
        String suffix = AppletScripts.getSuffix(eosVersion, eosConfig);
        if (suffix == null) {
            AppLogger.getInstance().error("Error installApplet: Unsupported eOS / config.");
            return 2;
        }
        FileReader fileReader = null;
        SeChannel channel = null;
        try {
            // The parts are joined with no separator, so the directory value must carry its own
            // trailing separator. For applet "foo", version "2" and suffix "_a", the file is
            // directory + "foo2_a.in".
            String path = this.config.getAppletDirectory() + applet + version + suffix + ".in";
            AppLogger.getInstance().info("Looking for file: %s", path);
            File file = new File(path);
            // The file is opened before any secure element work, so a missing script returns 2
            // without touching the terminal.
            fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            SeTerminal terminal = new SeTerminal(this.context, "eSE1");
            String aid = this.config.getSelectAid();
            // The channel is only closed afterwards once opening it has succeeded.
            SeChannel openedChannel = new SeChannel(terminal);
            openedChannel.open(aid);
            channel = openedChannel;
            return runScript(bufferedReader, channel);
        } catch (SeException | IOException | RuntimeException e) {
            AppLogger.getInstance().error("installApplet: Error installing %s: %s", applet, e.getMessage());
            return 2;
        } finally {
            // Closing the FileReader releases the file under the BufferedReader. Close failures
            // are only logged and do not change the code already returned.
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    AppLogger.getInstance().error("fr.close IOException");
                }
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IllegalStateException e) {
                    AppLogger.getInstance().error("ch.close IllegalStateException");
                } catch (IllegalArgumentException e) {
                    AppLogger.getInstance().error("ch.close IllegalArgumentException");
                }
            }
        }
    }

    public int upgradeApplet(String applet, String eosVersion, String eosConfig, String fromVersion, String toVersion) {
        if (applet == null || eosVersion == null || eosConfig == null || fromVersion == null || toVersion == null) {
            AppLogger.getInstance().error("upgradeApplet: Invalid upgrade params.");
            return 2;
        }
        AppLogger.getInstance().info("Upgrade %s, %s, %s, %s, %s", applet, eosVersion, eosConfig, fromVersion, toVersion);
        String suffix = AppletScripts.getSuffix(eosVersion, eosConfig);
        if (suffix == null) {
            AppLogger.getInstance().error("Error upgradeApplet: Unsupported eOS / config.");
            return 2;
        }
        FileReader fileReader = null;
        SeChannel channel = null;
        try {
            // Upgrades read the ".up" script named for toVersion, with the path built the same way
            // as for an install.
            String path = this.config.getAppletDirectory() + applet + toVersion + suffix + ".up";
            AppLogger.getInstance().info("Looking for file: %s", path);
            File file = new File(path);
            fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            SeTerminal terminal = new SeTerminal(this.context, "eSE1");
            String aid = this.config.getSelectAid();
            // The channel is only closed afterwards once opening it has succeeded.
            SeChannel openedChannel = new SeChannel(terminal);
            openedChannel.open(aid);
            channel = openedChannel;
            return runScript(bufferedReader, channel);
        } catch (SeException | IOException | RuntimeException e) {
            AppLogger.getInstance().error("upgradeApplet: Error upgrading %s: %s", applet, e.getMessage());
            return 2;
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    AppLogger.getInstance().error("fr.close IOException");
                }
            }
            if (channel != null) {
                try {
                    channel.close();
                } catch (IllegalStateException e) {
                    AppLogger.getInstance().error("ch.close IllegalStateException");
                } catch (IllegalArgumentException e) {
                    AppLogger.getInstance().error("ch.close IllegalArgumentException");
                }
            }
        }
    }

    public boolean isSelectCommand(String apdu) {
        if (apdu == null) {
            return false;
        }
        String trimmed = apdu.trim();
        // APDU text is hex with two characters per byte: CLA at 0-1, INS at 2-3 and P1 at 4-5. INS
        // A4 with P1 04 is the ISO 7816-4 SELECT by name. At least 10 characters are required,
        // which covers the header through Lc; for example "00A4040003AABBCC" qualifies.
        return trimmed.length() >= 10 && trimmed.substring(2, 4).equalsIgnoreCase("a4") && trimmed.substring(4, 6).equalsIgnoreCase("04");
    }

    public static String extractPayload(String apdu) {
        if (apdu == null) {
            return null;
        }
        String trimmed = apdu.trim();
        if (trimmed.length() < 10) {
            return null;
        }
        // Lc at characters 8-9 is a hex byte count, and each byte takes two characters after the
        // 10-character header. For "00A4040003AABBCC", Lc 03 gives end 3*2+10 = 16 and payload
        // "AABBCC", and any trailing Le is dropped. A non-hex Lc throws NumberFormatException to
        // the caller.
        int payloadEnd = (Integer.parseInt(trimmed.substring(8, 10), 16) * 2) + 10;
        if (trimmed.length() < payloadEnd) {
            return null;
        }
        return trimmed.substring(10, payloadEnd);
    }

    /**
     * Returns 3 once the whole file has been read. It returns 2 at the first line that cannot be
     * parsed or executed, and later lines are not sent. An IOException from reading propagates to
     * the install or upgrade caller.
     */
    public final int runScript(BufferedReader bufferedReader, SeChannel channel) throws IOException {
        while (true) {
            String line = bufferedReader.readLine();
            if (line == null) {
                return 3;
            }
            String apdu = line.trim();
            // Blank lines and lines starting with # are skipped as comments.
            if (!apdu.isEmpty() && !apdu.startsWith("#")) {
                try {
                    // SELECT lines are passed to select with only the AID payload; every other
                    // line is sent whole through transmit.
                    if (isSelectCommand(apdu)) {
                        String payload = extractPayload(apdu);
                        if (payload == null) {
                            AppLogger.getInstance().error("Invalid SELECT APDU format or length: %s", apdu);
                            return 2;
                        }
                        channel.select(payload);
                    } else {
                        channel.transmit(apdu, channel);
                    }
                } catch (NumberFormatException | IndexOutOfBoundsException e) {
                    AppLogger.getInstance().error("Error parsing APDU line [%s]: %s", apdu, e.getMessage());
                    return 2;
                } catch (SeException e) {
                    AppLogger.getInstance().error("Error executing APDU line [%s]: %s", apdu, e.getMessage());
                    return 2;
                }
            }
        }
    }
}
