/*
 * Runs as a background thread for a SideloadLtplService job. It loads a profile onto the secure
 * element by replaying an APDU script from the app's assets. run first scans the available
 * subscriptions and stops early if a testing-class one with OPL_ICCID is present. Otherwise it
 * picks a script by the secure element OS version, opens a logical channel to a fixed AID on OMAPI
 * reader SIM1, sends each line, closes the channel and asks for the embedded subscription list to
 * be refreshed. Progress goes to the shared OtaHelper through notifyStatus, and each normal or
 * exception path ends with jobFinished with reschedule false.
 */
package unnamed;

import android.app.job.JobParameters;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.SideloadLtplService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public final class ApduScriptJob extends Thread {
    /**
     * ICCID looked for among the available subscriptions; a testing-class match makes run report
     * status 2 and finish without sending any APDU.
     */
    private static final String OPL_ICCID = "89000123456789012341";

    /**
     * Kept so run can hand the same parameters back to service.jobFinished once the work ends.
     */
    final JobParameters jobParameters;
    final SideloadLtplService service;

    public ApduScriptJob(SideloadLtplService service, JobParameters jobParameters) {
        this.jobParameters = jobParameters;
        this.service = service;
    }

    @Override
    public final void run() {
        // Lazily creates the shared OtaHelper with double-checked locking: the outer check skips
        // the lock once it is set, and the inner one stops two threads from both creating it.
        if (OtaHelper.instance == null) {
            synchronized (OtaHelper.class) {
                if (OtaHelper.instance == null) {
                    OtaHelper.instance = new OtaHelper();
                }
            }
        }
        OtaHelper otaHelper = OtaHelper.instance;
        ApduHelper apduHelper;

        try {
            // Reads OtaApplication.instance directly; if that is null, the NullPointerException
            // lands in the outer catch and is reported as status 3.
            SubscriptionManager subscriptionManager = (SubscriptionManager)
                    OtaApplication.instance
                            .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

            if (subscriptionManager == null) {
                EuiccUtils.getInstance();
                EuiccUtils.info("Skip sideloading OPL because subscription manager is null");
                service.jobFinished(jobParameters, false);
            } else {
                // Check whether the ICCID is already installed
                List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getAvailableSubscriptionInfoList();
                if (subscriptionInfos == null) {
                    subscriptionInfos = Collections.emptyList();
                }
                for (SubscriptionInfo subscriptionInfo : subscriptionInfos) {
                    // Only profiles of the testing class count, so a subscription with the same
                    // ICCID in another class does not stop the script.
                    if (subscriptionInfo.getProfileClass() == SubscriptionManager.PROFILE_CLASS_TESTING
                            && OPL_ICCID.equals(subscriptionInfo.getIccId())) {
                        EuiccUtils.getInstance();
                        EuiccUtils.info("ICCID %s is already installed", OPL_ICCID);
                        otaHelper.notifyStatus(2);
                        service.jobFinished(jobParameters, false);
                        return;
                    }
                }

                // A null or empty name, from an unusable OS version or no matching asset, becomes
                // the IllegalArgumentException in the else branch, so the outer catch reports
                // status 3.
                String filename = getFileNameForApduScript();

                if (filename != null && !filename.isEmpty()) {
                    // Status 1 is sent before any APDU goes out, so a later failure shows up as
                    // status 3 after it.
                    otaHelper.notifyStatus(1);

                    EuiccUtils.getInstance();
                    EuiccUtils.info("Start executing %s", filename);
                    OtaApplication application = OtaApplication.instance;
                    // Same double-checked creation as for OtaHelper; below, only the helper's
                    // context is used, as the Context for the OMAPI session.
                    if (ApduHelper.instance == null) {
                        synchronized (ApduHelper.class) {
                            if (ApduHelper.instance == null) {
                                ApduHelper.instance = new ApduHelper((Object) application, (byte[]) null);
                            }
                        }
                    }
                    apduHelper = ApduHelper.instance;

                    // This branch ends the job without sending any status to OtaHelper.
                    if (apduHelper == null) {
                        EuiccUtils.getInstance();
                        EuiccUtils.error("Skip sideloading OPL because apdu helper is null");
                        service.jobFinished(jobParameters, false);
                    } else {
                        EuiccUtils.getInstance();
                        EuiccUtils.info("executing APDU from Asset %s", filename);
                        // Declared outside the try so the finally block can close whatever channel
                        // was opened, even when a later line fails.
                        UiccLogicalChannel ch = null;
                        try {
                            // The script is read in full before the channel is opened, so a
                            // missing or empty script fails without touching the secure element.
                            String script = readApduScript(filename);
                            if (script == null || script.isEmpty()) {
                                throw new EmptyApduScriptException();
                            }
                            // Opens a session on reader SIM1 and selects the fixed AID; open
                            // throws ApduException if that AID already has an open channel in this
                            // process or the select status is not 9000.
                            ch = UiccLogicalChannel.open(
                                    new OmapiSession((Context) apduHelper.context, "SIM1"),
                                    "A0000005591010FFFFFFFF8900000100");
                            // Each line is hex: two characters each for class, instruction, P1, P2
                            // and P3, then the data. For 80E2910003AABBCC this gives cls 0x80, ins
                            // 0xE2, p1 0x91, p2 0x00, p3 0x03 and data AABBCC. A line under ten
                            // characters makes substring throw and ends the run as status 3.
                            for (String apdu : script.split(System.lineSeparator())) {
                                int cls = Integer.parseInt(apdu.substring(0, 2), 16);
                                int ins = Integer.parseInt(apdu.substring(2, 4), 16);
                                int p1 = Integer.parseInt(apdu.substring(4, 6), 16);
                                int p2 = Integer.parseInt(apdu.substring(6, 8), 16);
                                int p3 = Integer.parseInt(apdu.substring(8, 10), 16);
                                String data = apdu.substring(10);
                                EuiccUtils.getInstance();
                                EuiccUtils.debug("cls = %d, ins = %d, p1 = %d, p2 = %d, p3 = %d, data = %s", cls, ins, p1, p2, p3, data);
                                // p3 is only logged here, because transmit derives the length byte
                                // from the data itself; a final status other than 9000 throws and
                                // skips the remaining lines.
                                String response = ch.transmit(cls, ins, p1, p2, data);
                                EuiccUtils.getInstance();
                                EuiccUtils.debug("response = %s", response);
                            }
                        } finally {
                            // Close errors of these two kinds are logged and swallowed, so any
                            // exception already thrown from the loop still propagates; other
                            // exceptions from close go to the outer catch.
                            try {
                                if (ch != null)
                                    ch.close();
                            } catch (IllegalStateException e) {
                                EuiccUtils.getInstance();
                                EuiccUtils.error("ch.close IllegalStateException");
                            } catch (IllegalArgumentException e) {
                                EuiccUtils.getInstance();
                                EuiccUtils.error("ch.close IllegalArgumentException");
                            }
                        }

                        // Ask to reload the embedded subscription list
                        subscriptionManager.requestEmbeddedSubscriptionInfoListRefresh();
                        // Reached only when every line returned 9000, after the refresh request.
                        otaHelper.notifyStatus(2);
                        service.jobFinished(jobParameters, false);
                    }
                } else {
                    throw new IllegalArgumentException("filePath should not be null or empty");
                }
            }
        } catch (Exception e) {
            // Every failure ends here, such as a NumberFormatException from a malformed line or an
            // ApduException from a bad status word; status 3 carries the exception's message.
            EuiccUtils.getInstance();
            EuiccUtils.errorWithCause(e, "Failed to execute apdu");
            otaHelper.notifyStatusWithMessage(3, e.getMessage());
            service.jobFinished(jobParameters, false);
        }
    }

    // Picks the asset script whose name contains the hex-decoded tail of the SE OS version
    private String getFileNameForApduScript() {
        // The last six characters of the version are read as three hex-encoded characters; a
        // version ending in 313233 decodes to 123. A non-hex suffix throws NumberFormatException,
        // which run reports as a failure.
        String osVersion = EuiccUtils.getSystemProperty("persist.vendor.se.osversion", "SN300_A3_00305758");
        String decodedVersion;
        // Values shorter than six characters give an empty decoded version, which means no file is
        // chosen.
        if (osVersion != null && osVersion.length() >= 6) {
            String hexSuffix = osVersion.substring(osVersion.length() - 6);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < hexSuffix.length(); i += 2) {
                builder.append((char) Integer.parseInt(hexSuffix.substring(i, i + 2), 16));
            }
            decodedVersion = builder.toString();
        } else {
            EuiccUtils.getInstance();
            EuiccUtils.warn("Invalid OS version: %s", osVersion);
            decodedVersion = "";
        }

        // Rejected because an empty string would match every name through contains.
        if (decodedVersion.isEmpty()) {
            EuiccUtils.getInstance();
            EuiccUtils.warn("Decoded OS version is empty.");
            return null;
        }

        try {
            // Returns the first asset under apdu whose name starts with install_ts48 and contains
            // the decoded version, so when several names match, the listing order decides. The
            // path it returns is relative to the assets root, for example apdu/install_ts48_123.
            String[] files = service.getAssets().list("apdu");
            if (files != null) {
                for (String file : files) {
                    if (file.startsWith("install_ts48") && file.contains(decodedVersion)) {
                        EuiccUtils.getInstance();
                        EuiccUtils.info("Matched APDU file found for OS version: %s", decodedVersion);
                        return String.format("%s/%s", "apdu", file);
                    }
                }
            }
        } catch (IOException e) {
            // A listing failure is only logged and falls through to the null return.
            EuiccUtils.getInstance();
            EuiccUtils.errorWithCause(e, "Error listing asset files");
        }
        EuiccUtils.getInstance();
        EuiccUtils.warn("No matching APDU file found for OS version: %s", decodedVersion);
        return null;
    }

    /**
     * Returns the whole asset as UTF-8 text, or null when it cannot be opened; a read error keeps
     * what was read before it. An empty path throws, though run never passes one.
     */
    private static String readApduScript(String filePath) throws EmptyApduScriptException {
        if (filePath.isEmpty()) {
            throw new EmptyApduScriptException();
        }

        InputStream stream;
        try {
            stream = OtaApplication.instance.getAssets().open(filePath);
        } catch (IOException e) {
            EuiccUtils.getInstance();
            EuiccUtils.error("Failed to open input stream");
            return null;
        }
        if (stream == null) {
            EuiccUtils.getInstance();
            EuiccUtils.error("Failed to get APDU script input stream.");
            return null;
        }

        StringBuilder builder = new StringBuilder();
        try {
            byte[] buffer = new byte[1024];
            int read;
            // The loop stops when read returns -1 at the end of the stream, or 0.
            while ((read = stream.read(buffer)) > 0) {
                builder.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            EuiccUtils.getInstance();
            EuiccUtils.error("I/O exception during read of file ", e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                EuiccUtils.getInstance();
                EuiccUtils.error("I/O exception during close of file", e);
            }
        }
        return builder.toString();
    }
}
