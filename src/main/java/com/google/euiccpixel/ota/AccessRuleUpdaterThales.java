/*
 * Checks the access rules held by the ARA-M applet on eSE1 and, on a debug or eng build on EVT or
 * older hardware, writes missing ones and resets the eSE. updateAccessRules reads every rule
 * through repeated GET DATA calls into one hex string and matches it against patterns built from
 * AIDs in OtaFlags. When required rules are missing and the eOS cert type allows it,
 * writeAccessRules runs a cert-type script through ApduHelper. The method then turns NFC off,
 * resets through omapiReset and restores the earlier NFC state.
 */
package com.google.euiccpixel.ota;

import android.content.Context;
import android.nfc.NfcAdapter;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.telephony.OmapiUiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelException;
import com.google.euiccpixel.telephony.UiccLogicalChannel;
import com.google.euiccpixel.util.NfcHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class AccessRuleUpdaterThales extends AccessRuleUpdater {

    private Context mContext;
    private OtaFlags mOtaFlag;
    /**
     * Fetched lazily in updateAccessRules once the build and hardware checks pass;
     * writeAccessRules relies on it already being set.
     */
    private OtaUpdaterThales mOtaUpdater;

    protected AccessRuleUpdaterThales(Context context) {
        mContext = context;
        mOtaFlag = OtaApplication.get().getOtaFlags();
    }

    @Override
    public void updateAccessRules() throws OtaException {
        // Collects the hex text of each GET DATA response in order, so the patterns are matched
        // against all chunks as one string.
        ByteArrayOutputStream arResponseStream = new ByteArrayOutputStream();

        // First check if AR update is allowed for this device
        if (!DevicesFlags.isAccessRuleWriteAllowed()) {
            OtaLog.get().i("AR Write not allowed");
            return;
        }

        // Define all expected AR patterns.
        final String GMSCORE_DEV_DKA_MATCH = ".*4F.." + mOtaFlag.getDckaInstanceAid()
                + "C1..58E1C4133F7441EC3D2C270270A14802DA47BA0E.*";
        // String.matches needs the whole text to match, hence the leading and trailing .*: the
        // literal 4F, any two characters, the AID from OtaFlags, the literal C1, any two
        // characters, then a fixed hex value. DEV and REL patterns for one AID differ only in that
        // value.
        final String GMSCORE_REL_DKA_MATCH = ".*4F.." + mOtaFlag.getDckaInstanceAid()
                + "C1..38918A453D07199354F8B19AF05EC6562CED5788.*";
        final String GMSCORE_DEV_CASD_MATCH = ".*4F.." + mOtaFlag.getCasdAid()
                + "C1..58E1C4133F7441EC3D2C270270A14802DA47BA0E.*";
        final String GMSCORE_REL_CASD_MATCH = ".*4F.." + mOtaFlag.getCasdAid()
                + "C1..38918A453D07199354F8B19AF05EC6562CED5788.*";
        final String UWB_SERVICE_DEV_SRA_MATCH = ".*4F.." + mOtaFlag.getSraAid()
                + "C1..64E46B9F32EAF603FEDFDC7655D006CB40A7D824.*";
        final String UWB_SERVICE_REL_SRA_MATCH = ".*4F.." + mOtaFlag.getSraAid()
                + "C1..7D94B10A993F09BE3EB7F82F9EC6CC16153FC801.*";
        final String UWB_SERVICE_PFM_SRA_MATCH = ".*4F.." + mOtaFlag.getSraAid()
                + "C1..CD21AB22D1D1B6388AACEAA52B82BE3FA4E60C58.*";

        // AR update only runs on debug / eng builds on EVT or older HW.
        String hwVersion = DevicesFlags.getHWRevision();
        // Both must hold; a user build or newer hardware logs the revision and returns before any
        // channel is opened.
        if (DevicesFlags.isDebugOrEngBuild() && DevicesFlags.isEvtOrOlder()) {
            OtaLog.get().i("Debug build on %s HW", hwVersion);
        } else {
            OtaLog.get().i("Skip AR update on %s HW", hwVersion);
            return;
        }

        if (mOtaUpdater == null) {
            mOtaUpdater = OtaUpdaterThales.get(mContext);
        }

        // Open ARA-M channel
        OmapiUiccChannelApi channelApi = new OmapiUiccChannelApi(mContext, "eSE1");
        try (UiccLogicalChannel ch = UiccLogicalChannel.open(channelApi, mOtaFlag.getAramAid())) {

            // Try and get GMS Core AR using GET ALL with tag
            boolean gMsDkaDevFound = false;
            boolean gMsDkaRelFound = false;
            boolean gMsCasdDevFound = false;
            boolean gMsCasdRelFound = false;
            boolean uWbSraDevFound = false;
            boolean uWbSraRelFound = false;
            boolean allDevRulesFound = false;
            boolean allRelRulesFound = false;
            int responseLength = 0;
            // The first request uses P2 0x40 and each later one 0x60. The response is hex text, so
            // half its length is the byte count: 512 characters give 256 bytes and ask for another
            // chunk, while 300 characters give 150 bytes and end the loop.
            do {
                int tag = (responseLength == 0) ? 0x40 : 0x60;
                String response = ch.execApdu(0x80, 0xCA, 0xFF, tag, "");
                responseLength = response.length() / 2;
                // getBytes stores the hex characters themselves, so toString later returns the
                // joined hex text; OutputStream.write declares the IOException caught below.
                arResponseStream.write(response.getBytes());
                OtaLog.get().v("ARA-M Get (%d B): %s", responseLength, response);
            } while (responseLength == 0x100);

            // Check results
            try {
                // Closing here means the read channel is already closed when
                // writeAccessRulesFromFile opens its own channel to the same AID; close errors are
                // only logged.
                ch.close();
            } catch (IllegalStateException e) {
                OtaLog.get().e("ch.close IllegalStateException");
            } catch (IllegalArgumentException e) {
                OtaLog.get().e("ch.close IllegalArgumentException");
            }

            String rawAccessRules = arResponseStream.toString();
            OtaLog.get().v("rawAccessRules = %s", rawAccessRules);
            if (rawAccessRules.matches(GMSCORE_DEV_DKA_MATCH)) {
                gMsDkaDevFound = true;
                OtaLog.get().i("gMsDkaDevFound");
            }
            if (rawAccessRules.matches(GMSCORE_REL_DKA_MATCH)) {
                gMsDkaRelFound = true;
                OtaLog.get().i("gMsDkaRelFound");
            }
            if (rawAccessRules.matches(GMSCORE_DEV_CASD_MATCH)) {
                gMsCasdDevFound = true;
                OtaLog.get().i("gMsCasdDevFound");
            }
            if (rawAccessRules.matches(GMSCORE_REL_CASD_MATCH)) {
                gMsCasdRelFound = true;
                OtaLog.get().i("gMsCasdRelFound");
            }
            if (rawAccessRules.matches(UWB_SERVICE_DEV_SRA_MATCH)) {
                uWbSraDevFound = true;
                OtaLog.get().i("uWbSraDevFound");
            }
            if (rawAccessRules.matches(UWB_SERVICE_REL_SRA_MATCH)) {
                uWbSraRelFound = true;
                OtaLog.get().i("uWbSraRelFound");
            }
            // The PFM match is only logged and feeds neither summary flag.
            if (rawAccessRules.matches(UWB_SERVICE_PFM_SRA_MATCH)) {
                OtaLog.get().i("uWbSraPfmFound");
            }

            if (gMsDkaDevFound && gMsCasdDevFound && uWbSraDevFound) {
                allDevRulesFound = true;
            }
            if (gMsDkaRelFound && gMsCasdRelFound && uWbSraRelFound) {
                allRelRulesFound = true;
            }

            // Rel rules required for allRules list, dev rules only for gen 21 and gen 22.
            if ((allDevRulesFound || (!DevicesFlags.isGen21Device()
                            && !DevicesFlags.isGen22Device())) && allRelRulesFound) {
                OtaLog.get().i("All access rules found");
                return;
            }

            // Reached when REL rules are incomplete, or DEV rules are incomplete on a gen 21 or
            // gen 22 device; a gen 22 device with every REL rule but no DEV DKA rule goes on to
            // write, while another generation with the same rules returned above.
            OtaLog.get().i("All DEV rules %s All REL rules %s",
                    allDevRulesFound ? "found" : "not found",
                    allRelRulesFound ? "found" : "not found");

            int chipId = mOtaFlag.getDefaultChipId();
            String eOsVersion = mOtaUpdater.getEosVersionRaw(chipId);
            String eOsConfig = mOtaUpdater.getEosConfigRaw(chipId);

            // Run AR write flow including eOS & config compatibility check.
            String eOsCertType = OtaUtilsThales.getEosCertType(eOsVersion, eOsConfig);
            if (eOsCertType == null) {
                OtaLog.get().e("Unsupported eOS, config or cert, skip AR write");
                return;
            }
            // No AR write for P22 and 24 cert types.
            if (eOsCertType.contains("P22") || eOsCertType.contains("24")) {
                // contains is a substring test, so a cert type holding 24 anywhere in it is
                // skipped.
                OtaLog.get().i("Skip AR write on %s cert type", eOsCertType);
                return;
            }

            OtaLog.get().i("Writing ARs");
            // A false result means missing eOS data or an unsupported cert type and returns before
            // NFC or the eSE is touched; script failures arrive as OtaException code 14 instead.
            if (!writeAccessRules()) {
                return;
            }

            // Issue reset using OMAPI with NFC disabled, then restore the NFC state.
            boolean isNfcEnabled = false;
            // The NFC state is captured before disabling so it can be restored; with no adapter
            // the update fails with code 16 after the rules were already written.
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);
            if (nfcAdapter != null) {
                isNfcEnabled = nfcAdapter.isEnabled();
            } else {
                throw new OtaException(
                        false,
                        16,
                        "Error accessing NFC adapter."
                );
            }

            OtaLog.get().i("Disabling NFC");
            // If NFC cannot be disabled, the method returns with the new rules written but no
            // reset.
            if (!NfcHelper.setNfcState(mContext, false)) {
                OtaLog.get().e("Failed to disable NFC.");
                return;
            }

            OtaLog.get().i("OMAPI Reset");
            // A failed reset is only logged, and NFC is still restored to the captured state.
            if (!omapiReset(mContext)) {
                OtaLog.get().e("Failed to trigger eSE reset.");
            }

            OtaLog.get().i("Restoring NFC");
            if (!NfcHelper.setNfcState(mContext, isNfcEnabled)) {
                OtaLog.get().e("Failed to restore NFC setting: " + isNfcEnabled);
            }

        } catch (UiccChannelException | IOException e) {
            // Channel errors and the stream write's IOException both become code 14, keeping the
            // cause.
            throw new OtaException(
                    false,
                    14,
                    "Error reading access rules.",
                    e
            );
        } finally {
            // Runs after try-with-resources has closed the channel, on normal and exceptional exit
            // alike.
            channelApi.dispose();
        }
    }

    /**
     * Returns false, logging why, when the eOS version or config is null or maps to no cert type;
     * otherwise runs the script for that cert type and returns true, with script errors thrown as
     * OtaException.
     */
    private boolean writeAccessRules() throws OtaException {
        // Get eOS information
        int chipId = mOtaFlag.getDefaultChipId();
        String eOsVersion = mOtaUpdater.getEosVersionRaw(chipId);
        String eOsConfig = mOtaUpdater.getEosConfigRaw(chipId);
        if (eOsVersion == null) {
            OtaLog.get().e("eOsVersion is NULL, skipping AR write");
            return false;
        }
        if (eOsConfig == null) {
            OtaLog.get().e("eOsConfig is NULL, skipping AR write");
            return false;
        }
        OtaLog.get().i("eOsVersion %s eOsConfig %s", eOsVersion, eOsConfig);

        // Add appropriate Access Rules
        String eOsCertType = OtaUtilsThales.getEosCertType(eOsVersion, eOsConfig);
        if (eOsCertType == null) {
            OtaLog.get().e("Error writeAccessRules: Unsupported eOS / config.");
            return false;
        }
        writeAccessRulesFromFile(eOsCertType);

        return true;
    }

    /**
     * Runs the script named after the cert type on an ARA-M channel of eSE1. For example, "ABC"
     * runs "ABC.ar" under the app location. Failures are rewrapped with code 14.
     */
    private void writeAccessRulesFromFile(String devType) throws OtaException {
        try {
            ApduHelper apduHelper = ApduHelper.getApduHelper(mContext);
            apduHelper.executeApduFromFile(mOtaFlag.getEuiccSupportPixelAppLocation()
                    + String.format("%s.ar", devType), mOtaFlag.getAramAid(), "eSE1");
        } catch (OtaException e) {
            throw new OtaException(
                    false,
                    14,
                    "Error writing access rules from file.",
                    e
            );
        }
    }

    // Resets the eSE through OMAPI.
    public static boolean omapiReset(Context context) {
        // Uses its own OMAPI API instance, disposed after the reset, and returns reset's result.
        OmapiUiccChannelApi channelApi = new OmapiUiccChannelApi(context, "eSE1");
        boolean retVal = channelApi.reset();
        channelApi.dispose();
        return retVal;
    }
}
