/*
 * Runs a memory audit and garbage-collection sequence on the card's ISD over OMAPI, through the
 * reader configured as chip 1. recover selects the ISD by AID on a logical channel, then calls
 * sendAuditCommand three times: one tolerant audit and two strict ones. sendAuditCommand sends a
 * GET DATA command (CLA 80, INS CA) with the given P1 and P2, and its flag decides whether a card
 * error aborts the run or is only logged.
 */
package app.ese.apdu;

import android.content.Context;

import app.uicc.ApduException;
import app.uicc.OmapiTransport;
import app.uicc.UiccLogicalChannel;

import com.google.euiccpixel.OtaApplication;

import euicc.metrics.EuiccPixelLogger;

public class EsimGcRecovery {

    /**
     * Returns true only when selection and both GC audits succeed; a missing reader name, or an
     * ApduException from selection or a strict audit, yields false.
     */
    public static boolean recover(Context context) {
        EuiccPixelLogger.getInstance().info("Starting eSIM GC recovery...");

        String readerName = OtaApplication.instance.getConfig().getDefaultReaderChip1();
        if (readerName == null || readerName.isEmpty()) {
            EuiccPixelLogger.getInstance().error("Default reader name is null or empty");
            return false;
        }

        EuiccPixelLogger.getInstance().info("Using reader: " + readerName + " (SPI interface)");

        OmapiTransport transport = new OmapiTransport(context, readerName);
        try {
            UiccLogicalChannel isdChannel = new UiccLogicalChannel(transport);
            isdChannel.selectChannel("A000000151000000");
            // The channel is closed once selected; the transport stays open
            try (UiccLogicalChannel channel = isdChannel) {
                EuiccPixelLogger.getInstance().info("Opened logical channel to ISD");

                // 1. First audit without GC; a failure here is not fatal
                sendAuditCommand(channel, "Memory Audit w/o GC", 0x01, 0xFE, false);

                // 2. Send the audit with GC twice
                for (int attempt = 1; attempt <= 2; attempt++) {
                    // throwOnError is true here, so a failure on either attempt skips any
                    // remaining attempt and reaches the catch below, returning false.
                    sendAuditCommand(channel, "Memory Audit w/ GC (attempt " + attempt + "/2)", 0xFF, 0x21, true);
                }

                EuiccPixelLogger.getInstance().info("eSIM GC recovery completed successfully.");
            }
            return true;

        } catch (ApduException e) {
            EuiccPixelLogger.getInstance().error(e, "Failed to open channel to ISD or recovery command failed");
            return false;
        }
    }
    /**
     * Returns the response string; with throwOnError false an ApduException is logged as a warning
     * and null is returned, a value recover discards.
     */
    public static String sendAuditCommand(UiccLogicalChannel channel, String name, int p1, int p2, boolean throwOnError) throws ApduException {
        try {
            EuiccPixelLogger.getInstance().info("Sending " + name + "...");
            String response = channel.transmitWithGetResponses(0x80, 0xCA, p1, p2, "");
            EuiccPixelLogger.getInstance().info(name + " response: " + response);
            return response;
        } catch (ApduException e) {
            if (throwOnError) {
                throw e;
            } else {
                EuiccPixelLogger.getInstance().warn(e, name + " failed, continuing anyway");
                return null;
            }
        }
    }
}
