/*
 * Updates the DKA applet on the eSE1 secure element by handing a script file to a SEMS agent for
 * execution. install compares the configured wear DKA version with the version getDkaVersion reads
 * from the applet. It then builds the script path from the OS version property, reads and flattens
 * the file, and starts it asynchronously through semsAgent. A true result only means SEMS accepted
 * the script; completion is reported through the callback passed to startScript.
 */
package app.ota;

import android.content.Context;

import app.device.OtaConfig;
import app.log.Logger;
import c.a.b.omapi.ApduException;
import c.a.b.omapi.OmapiSecureElement;
import c.a.b.omapi.UiccLogicalChannel;
import c.a.b.system.SystemPropertiesReflector;

import sems.OtaCallback;
import sems.SemsAgent;
import sems.SemsException;

import com.google.euiccpixel.OtaApplication;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * SemsInstaller runs APDU script from a file in the app location.
 *
 * A wrapper of SEMS is used to complete execution of the script.
 */
public class SemsInstaller extends AppletInstaller {

    public static volatile SemsInstaller instance;
    public Context context;
    public OtaConfig config;
    // The semsAgent will be null if getInstance() has exception.
    public SemsAgent semsAgent;

    public OtaCallback callback;

    /**
     * Set by install and reused as the suffix of the SEMS output name, so it reflects the most
     * recent install call.
     */
    public String scriptPath;

    /** Returns the {@link SemsInstaller} object. */
    public static SemsInstaller getInstance(Context context) {
        if (instance == null) {
            synchronized (SemsInstaller.class) {
                if (instance == null) {
                    instance = new SemsInstaller(context);
                }
            }
        }
        return instance;
    }

    public SemsInstaller(Context context) {
        this.context = context;
        config = OtaApplication.instance.getOtaConfig();

        try {
            semsAgent = SemsAgent.getInstance(OtaApplication.instance);
        } catch(SemsException ex) {
            Logger.getInstance().error("Fail to get instance of SEMS agent");
            semsAgent = null;
        }

    }

    @Override
    public boolean install() {
        String appletAid = config.getAppletAid();
        // getDkaVersion returns an empty string when the applet cannot be read, and it also stores
        // any version it reads in a system property.
        boolean isDkaUpToDate = config.getAppletAid().equals(appletAid)
                && config.getWearDkaVersion().equals(getDkaVersion());
        if (isDkaUpToDate) {
            Logger.getInstance().info("The latest DKA applet is installed");
            return false;
        }
        // Check Os version
        String osVersion = SystemPropertiesReflector.getProperty("persist.vendor.se.osversion", "");
        // Only the last six characters of the OS version are used, and only when it is longer than
        // six. "0123456789" gives "456789", while a version of exactly six characters gives no
        // suffix and install returns false below.
        String osVersionSuffix = !osVersion.isEmpty()
                && osVersion.length() > 6
                ? osVersion.substring(osVersion.length() - 6) : "";
        // With app location L, suffix "456789" and configured version "v2", the path is
        // "L/456789_v2.up".
        scriptPath = !osVersionSuffix.isEmpty()
                ? String.format("%s/%s_%s.up", config.getAppLocation(),
                osVersionSuffix, config.getWearDkaVersion())
                : "";
        if (scriptPath == null || scriptPath.isEmpty()) {
            Logger.getInstance().error("Script path is null or empty");
            return false;
        }
        InputStream inputStream;
        Logger.getInstance().info(new StringBuilder().append("Executing ").append(scriptPath).toString());
        try{
            inputStream = new FileInputStream(scriptPath);
        } catch (IOException e) {
            Logger.getInstance().error("Fail to open input stream");
            return false;
        }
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
            Logger.getInstance().error("I/O exception during read of file ", ex);
            // A read failure abandons the install instead of using partial text, and the finally
            // block still closes the stream.
            return false;
        } finally {
            try {
                inputStream.close();
            } catch (IOException ioe) {
                Logger.getInstance().error("I/O exception during close of file", ioe);
            }
        }

        String script = stringBuilder.toString();
        if (script.isEmpty()) {
            Logger.getInstance().error("script is empty");
            return false;
        }
        // Remove text from %%% up to a line break
        script = script.replaceAll("%%%.+[\r\n]", "");
        // replace \r in the script
        script = script.replaceAll("\r", "");
        // replace \n in the script
        script = script.replaceAll("\n", "");

        // At this point the script is one unbroken string. In "%%%note\r\nAB\r\n" the first
        // pattern removes "%%%note\r", because . does not match line terminators, and the next two
        // replacements remove the leftover line breaks, leaving "AB".
        int status;
        String err_msg = "";
        // A thrown SemsException is mapped to the local status -2 so that the switch below logs it
        // like the agent's own codes.
        try {
            Logger.getInstance().info("Starting execution of SEMS script...");
            if (semsAgent == null) {
                Logger.getInstance().error("SEMS agent is not available");
                return false;
            }
            status = semsAgent.startScript(script, "output_" + scriptPath, callback);
            Logger.getInstance().info("SEMS execution started with status " + Integer.toString(status));
        } catch (SemsException ex) {
            Logger.getInstance().error("SEMS exception during execution of script", ex);
            status = -2;
        }

        // Status 0 means the execution has started
        if (status != 0) {
            // Only statuses 1 to 4, -1 and -2 have messages; any other non-zero status logs an
            // empty message and still returns false.
            switch (status) {
                case 2:
                    err_msg = "SEMS execution busy";
                    break;
                case 1:
                    err_msg = "SEMS execution failed";
                    break;
                case 3:
                    err_msg = "SEMS execution denied";
                    break;
                case 4:
                    err_msg = "SEMS execution unknown error";
                    break;
                case -1:
                    err_msg = "SEMS execution no status";
                    break;
                case -2:
                    err_msg = "SEMS exception during execution";
                    break;
            }
            Logger.getInstance().error(err_msg);
            return false;
        }

        Logger.getInstance().info("Execution is started, waiting callback");
        return true;
    }

    /**
     * Selects the configured applet AID on eSE1, sends class 0x80, instruction 0xCA, p1 0 and p2
     * 0x40 with no data, and keeps the last six characters of the response, so "ABCDEF123456"
     * yields "123456". A shorter response or an ApduException leaves the empty string.
     */
    public String getDkaVersion() {
        UiccLogicalChannel ch = null;
        OmapiSecureElement se = new OmapiSecureElement(context, "eSE1");
        String dkaVersion = "";
        try {
            String aidDkaApplet = config.getAppletAid();
            UiccLogicalChannel channel = new UiccLogicalChannel(se);
            channel.openAndSelect(aidDkaApplet);
            // The channel is only closed below once it has been opened and selected
            ch = channel;
            String response = ch.transmitWithResponses(0x80, 0xCA, 0x00, 0x40,"");
            if (!response.isEmpty() && response.length() >= 6) {
                dkaVersion = response.substring(response.length() - 6);
                Logger.getInstance().info("DKA version %s", dkaVersion);
                SystemPropertiesReflector.setProperty("persist.vendor.se.dkaversion",
                        dkaVersion);
            }
        } catch (ApduException e) {
            Logger.getInstance().error("Failed to get DCK applet version", e);
        } finally {
            // ch stays null when selection fails, so close is only called on a selected channel.
            if (ch != null) {
                ch.close();
            }
        }
        return dkaVersion;
    }
}
