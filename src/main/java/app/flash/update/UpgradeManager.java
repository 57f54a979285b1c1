/*
 * Drives a firmware upgrade of a secure element (SE) and switches it between its OS mode and its
 * upgrade mode. initialize builds a CosUpgradeManager and gives it an APDU media bound to one
 * reader, an HTTPS client with certificate files and a certificate config. It also registers this
 * object as the manager's progress listener. doUpgrade validates an ImageInfo, resets the SE
 * through the caller's handler, leaves OS mode if needed (with or without a backup), then
 * downloads and installs the image and closes back to OS mode. In every case past validation it
 * then tries to recover OS mode, records the final mode in metrics and destroys the media.
 * doUpgrade and the two switch methods refuse to run until initialize has set cosUpgradeManager
 * and seMediaApdu.
 */
package app.flash.update;

import android.content.Context;

import app.device.DeviceSupport;
import app.device.EuiccOtaConfig;
import app.ese.apdu.NfcSimUpgradeManager;
import app.ese.apdu.OtaException;
import app.ese.apdu.SeUpgradeHandler;
import app.info.cert.CertificateFile;
import app.telephony.SystemPropertiesReflector;
import cos.upgrade.CosUpgradeManager;
import cos.upgrade.ProgressListener;
import cos.upgrade.UpgradeException;
import cos.upgrade.media.SeMediaException;

import com.google.euiccpixel.OtaApplication;

import euicc.metrics.EuiccMetricsRecorder;
import euicc.metrics.EuiccPixelLogger;
import ota.ui.OtaProgressForwarder;
import ota.ui.OtaUpdateSidecar;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements ProgressListener so that the CosUpgradeManager can report through sendMessage and
 * sendProgress once initialize registers this instance.
 */
public class UpgradeManager implements ProgressListener {

    /**
     * Set by initialize; doUpgrade uses it to reach the metrics recorder.
     */
    public Context context = null;
    public SplitLogger modeHelper;
    /**
     * Created and initialized by initialize. doUpgrade destroys it when it finishes, but the field
     * stays non-null afterwards. The switch methods initialize it again only when its initialized
     * flag is false.
     */
    public SeMediaApdu seMediaApdu = null;
    public CertificateConfig upgradeCallback = null;

    public HttpsPostClient httpMedia = null;
    public CosUpgradeManager cosUpgradeManager;
    /**
     * When set, sendProgress forwards percentages to it. It must be an OtaProgressForwarder,
     * because sendProgress casts it to that type.
     */
    public OtaUpdateSidecar.OtaProgressUpdater progressUpdater = null;
    /**
     * Read from the application instance in initialize. doUpgrade dereferences it both for the
     * data-retention choice and in its cleanup.
     */
    public EuiccOtaConfig otaConfig = null;

    /**
     * Builds the HTTPS client used for the image download. The server certificate is loaded from
     * the app assets, and the client certificate is a default-constructed CertificateFile.
     */
    public final HttpsPostClient createHttpMedia(Context context, SplitLogger mode) {
        EuiccPixelLogger.getInstance().debug("createHTTPMedia...");
        HttpsPostClient client = new HttpsPostClient(context, mode);
        CertificateFile serverCertFile = new CertificateFile("ServerGGL_CI.crt", CertificateFile.CertificateFileLocalisation.ASSETS);
        CertificateFile clientCertFile = new CertificateFile();
        client.serverCertificate = serverCertFile;
        client.clientCertificate = clientCertFile;
        return client;
    }

    /**
     * The spi parameter carries the reader name: it is logged and stored under readerNameKey. The
     * extra parameters have to be attached before initialize(), which is why an
     * already-initialized media is rejected with an exception.
     */
    public final SeMediaApdu createSeMediaApdu(Context context, String spi, SplitLogger mode) throws SeMediaException {
        Map<String, Object> extraParameters = new HashMap<>();
        EuiccPixelLogger.getInstance().info("createSEMediaAPDU: readerName = " + spi);
        extraParameters.put(SeMediaApdu.readerNameKey, spi);
        SeMediaApdu seMedia = new SeMediaApdu(context, mode);
        // Extra parameters can only be set before OMAPI is initialized
        if (seMedia.initialized) {
            throw new SeMediaException("SEMediaApdu.setExtraParameters() => OMAPI initialized");
        }
        seMedia.extraParameters = extraParameters;
        seMedia.initialize();
        return seMedia;
    }

    /**
     * prefix is only logged. Components are created first and then wired into the manager, and the
     * progress listener is registered last, after the manager's own initialize has succeeded.
     */
    public void initialize(Context context, String prefix, String readerName) throws OtaException {
        EuiccPixelLogger.getInstance().info("++ UpgradeManager.initialize() spi: " + prefix + ", reader:" + readerName);
        this.context = context;
        this.otaConfig = OtaApplication.instance.getConfig();
        // A second call is only logged. It still rebuilds every component and replaces the
        // existing references.
        if (this.cosUpgradeManager != null) {
            EuiccPixelLogger.getInstance().error("UpgradeManager already initialized!");
        }
        // Passed to CosUpgradeManager empty.
        Map<String, Object> extraParamMap = new HashMap<>();
        try {
            EuiccPixelLogger.getInstance().info("Creating cosUpgradeManager...");
            this.cosUpgradeManager = new CosUpgradeManager(extraParamMap);
            this.modeHelper = new SplitLogger();
            EuiccPixelLogger.getInstance().info("Configuring components...");
            EuiccPixelLogger.getInstance().info("Creating and initializing components...");
            this.seMediaApdu = createSeMediaApdu(context, readerName, this.modeHelper);
            this.httpMedia = createHttpMedia(context, this.modeHelper);
            this.upgradeCallback = new CertificateConfig();
            this.cosUpgradeManager.setAccessForUpgrade(context, this.upgradeCallback);
            this.cosUpgradeManager.setSeMedia(context, this.seMediaApdu);
            this.cosUpgradeManager.httpsMedia = this.httpMedia;
            // The app's private files directory is handed to the manager as its storage location.
            this.cosUpgradeManager.initialize(context, context.getFilesDir());
            EuiccPixelLogger.getInstance().info("Registering CosUpgradeManager notification...");
            this.cosUpgradeManager.setProgressListener(this);
        } catch (UpgradeException | SeMediaException | UnsatisfiedLinkError e) {
            EuiccPixelLogger.getInstance().error("Caught exception: " + e.getMessage());
            // Clearing the manager makes doUpgrade and both switch methods refuse to run.
            // Components created before the failure stay assigned; an initialized SE media is
            // destroyed.
            if (this.seMediaApdu != null && this.seMediaApdu.isInitialized()) {
                this.seMediaApdu.destroy();
            }
            this.cosUpgradeManager = null;
            throw new OtaException(false, 5, e.getMessage());
        }
    }

    /**
     * handler is used for every SE reset (resetWithSeMedia). OtaExceptions raised in the try block
     * keep their codes, for example 21 or 22. SeMediaException and any other exception are
     * rewrapped with code 5. Validation failures are thrown before the try block, so the cleanup
     * in finally does not run for them and the media is not destroyed.
     */
    public void doUpgrade(ImageInfo imageInfo, SeUpgradeHandler upgradeManager) throws OtaException {
        EuiccPixelLogger.getInstance().debug("++ UpgradeManager.doUpgrade()");
        if (this.cosUpgradeManager == null) {
            throw new OtaException(false, 5, "cosUpgradeManager is null!");
        } else if (this.seMediaApdu == null) {
            throw new OtaException(false, 5, "mSeMediaApdu is null!");
        } else {
            EuiccPixelLogger.getInstance().info(imageInfo.toString());
            boolean validParams = false;
            // Any null field, or an empty certificate-id value or image URL, leaves validParams
            // false and leads to the "invalid upgrade parameters" exception.
            if (!(imageInfo.certIdsEcka == null || imageInfo.imageUrl == null || imageInfo.ownerId == null || imageInfo.partNumber == null || imageInfo.imageType == null || imageInfo.spiDev == null || imageInfo.deviceCode == null || imageInfo.certIdsEcka.isEmpty() || imageInfo.imageUrl.isEmpty())) {
                // The owner must be exactly one of the two literal ids; the comparison is
                // case-sensitive.
                boolean isValidOwnerId = "GGL".equals(imageInfo.ownerId) || "THA".equals(imageInfo.ownerId);
                // Pre-check: the part number, SPI device and device code must each equal one of
                // their three known values (default, secondary, primary). imageType must contain
                // at least one of the three type markers.
                if (isValidOwnerId && (imageInfo.partNumber.equals(imageInfo.defaultPartNumber) || imageInfo.partNumber.equals(imageInfo.partNumberSecondary) || imageInfo.partNumber.equals(imageInfo.partNumberPrimary)) && ((imageInfo.imageType.contains(imageInfo.imageTypeFallback) || imageInfo.imageType.contains(imageInfo.imageTypeSecondary) || imageInfo.imageType.contains(imageInfo.imageTypePrimary)) && ((imageInfo.spiDev.equals(imageInfo.spiDeviceDefault) || imageInfo.spiDev.equals(imageInfo.spiDeviceSecondary) || imageInfo.spiDev.equals(imageInfo.spiDevicePrimary)) && (imageInfo.deviceCode.equals(imageInfo.codeMDefault) || imageInfo.deviceCode.equals(imageInfo.codeMSecondary) || imageInfo.deviceCode.equals(imageInfo.codeMPrimary))))) {
                    // Each image type must come with its matching part number, SPI device and code
                    boolean isValid = true;
                    // A type containing the primary marker needs all three primary values.
                    // Example: primary marker with the secondary part number gives false, and the
                    // upgrade is refused.
                    boolean isValidDiffDevice = !imageInfo.imageType.contains(imageInfo.imageTypePrimary) || (imageInfo.partNumber.equals(imageInfo.partNumberPrimary) && imageInfo.spiDev.equals(imageInfo.spiDevicePrimary) && imageInfo.deviceCode.equals(imageInfo.codeMPrimary));
                    // The fallback rule applies only when the primary marker is absent. Example: a
                    // type containing both the fallback and primary markers skips this rule and is
                    // judged only by the primary rule.
                    if (imageInfo.imageType.contains(imageInfo.imageTypeFallback) && !imageInfo.imageType.contains(imageInfo.imageTypePrimary) && (!imageInfo.partNumber.equals(imageInfo.defaultPartNumber) || !imageInfo.spiDev.equals(imageInfo.spiDeviceDefault) || !imageInfo.deviceCode.equals(imageInfo.codeMDefault))) {
                        isValid = false;
                    }
                    boolean isValidTrue = true;
                    // Secondary images need the secondary part number and SPI device, but either
                    // the default or the secondary device code is accepted.
                    boolean isValidFalse = !imageInfo.imageType.contains(imageInfo.imageTypeSecondary) || (imageInfo.partNumber.equals(imageInfo.partNumberSecondary) && imageInfo.spiDev.equals(imageInfo.spiDeviceSecondary) && (imageInfo.deviceCode.equals(imageInfo.codeMDefault) || imageInfo.deviceCode.equals(imageInfo.codeMSecondary)));
                    // All three rules must pass. A type containing several markers must satisfy
                    // the rule of each one it contains.
                    if (!isValidDiffDevice || !isValid || !isValidFalse) {
                        isValidTrue = false;
                    }
                    validParams = isValidTrue;
                }
            }
            if (!validParams) {
                throw new OtaException(false, 5, "invalid upgrade parameters!");
            }
            try {
                // This first reset runs before any mode probe, so that the probe below sees the SE
                // state after reset.
                upgradeManager.resetWithSeMedia(this.seMediaApdu, imageInfo.getDeviceCode());
                if (isSEOnOSMode()) {
                    EuiccPixelLogger.getInstance().info("Switch SE To TRC mode ...");
                    // A backup is tried only when the image supports data retention and the config
                    // enables it. Any exception from the backup attempt falls back to a plain
                    // switch, so the upgrade proceeds without the retained data.
                    if (!imageInfo.isDataRetentionSupported() || !this.otaConfig.isDataRetentionUpgradeEnable()) {
                        EuiccPixelLogger.getInstance().info("Try mode switch without backup ...");
                        this.cosUpgradeManager.switchToPbl();
                    } else {
                        try {
                            EuiccPixelLogger.getInstance().info("Try mode switch with backup ...");
                            this.cosUpgradeManager.backupAndSwitchToPbl();
                        } catch (Exception e) {
                            EuiccPixelLogger.getInstance().error("Exception while data retention: " + e);
                            EuiccPixelLogger.getInstance().info("Try mode switch without backup ...");
                            this.cosUpgradeManager.switchToPbl();
                        }
                    }
                    EuiccPixelLogger.getInstance().info("Do SE Reset after PBL switch");
                    // The SE is reset again so that the new mode takes effect. If it still reports
                    // OS mode, code 22 is raised; that exception is rethrown unchanged below.
                    upgradeManager.resetWithSeMedia(this.seMediaApdu, imageInfo.getDeviceCode());
                    if (!isSEOnOSMode()) {
                        EuiccPixelLogger.getInstance().info("Successfully transition to PBL mode");
                    } else {
                        throw new OtaException(true, 22, "Error: need reboot to reset SE to OFL mode");
                    }
                }
                EuiccPixelLogger.getInstance().info("start to download & upgrade");
                // The first argument passed here comes from getCodeM(), while validation above
                // checked the deviceCode field.
                this.cosUpgradeManager.runUpgrade(imageInfo.getCodeM(), imageInfo.getCertIdsEcka(), imageInfo.getImageUrl(), imageInfo.getOwnerId(), imageInfo.getPartNumber(), imageInfo.getImageType());
                EuiccPixelLogger.getInstance().info("Switch SE to OS mode ...");
                // close() is the step that returns the SE to OS mode. The reset that follows
                // applies it, and the probe after that confirms it, raising code 21 on failure.
                this.cosUpgradeManager.close();
                EuiccPixelLogger.getInstance().info("Do final SE Reset");
                upgradeManager.resetWithSeMedia(this.seMediaApdu, imageInfo.getDeviceCode());
                if (!isSEOnOSMode()) {
                    throw new OtaException(true, 21, "Error: need reboot to reset SE to OS mode");
                }
                EuiccPixelLogger.getInstance().info("Successfully transition back to OS mode");
            } catch (OtaException e2) {
                EuiccPixelLogger.getInstance().error("OtaException detected : " + e2.getMessage());
                throw e2;
            } catch (SeMediaException e3) {
                EuiccPixelLogger.getInstance().error("SEMediaException detected : " + e3.getMessage());
                throw new OtaException(false, 5, e3.getMessage());
            } catch (Exception e4) {
                EuiccPixelLogger.getInstance().error("Exception detected : " + e4.getMessage());
                throw new OtaException(false, 5, e4.getMessage());
            } finally {
                // Always try to leave the SE in OS mode and record the resulting mode
                int seMode = 2;
                try {
                    if (!isSEOnOSMode()) {
                        seMode = 1;
                        EuiccPixelLogger.getInstance().info("Recovery back to OS mode");
                        this.cosUpgradeManager.close();
                        // The recovery reset is skipped only when the hardware-revision property
                        // contains "PROTO" and the device is Gen23. In that case the thrown
                        // SeMediaException leaves seMode at 1.
                        if (!SystemPropertiesReflector.getSystemProperty("ro.boot.hardware.revision", "").contains("PROTO") || !DeviceSupport.isGen23Device()) {
                            upgradeManager.resetWithSeMedia(this.seMediaApdu, imageInfo.getDeviceCode());
                        } else {
                            throw new SeMediaException("SE Reset Error");
                        }
                    }
                    // Reached only when the probe showed OS mode or the recovery close and reset
                    // completed without an exception.
                    seMode = 2;
                } catch (SeMediaException | UpgradeException e5) {
                    EuiccPixelLogger.getInstance().error("Failed to recovery back to OS mode");
                }
                // The chip number written to the log and metrics is fixed: 1 for an
                // NfcSimUpgradeManager handler and 2 for any other handler.
                int recoverySlot = 2;
                if (upgradeManager instanceof NfcSimUpgradeManager) {
                    recoverySlot = 1;
                    this.otaConfig.getDefaultSlotId();
                } else {
                    this.otaConfig.getChipIndex();
                }
                EuiccPixelLogger.getInstance().info("After firmware upgrade, chip%d stays in mode:%d", recoverySlot, seMode);
                EuiccMetricsRecorder.getInstance(this.context).recordChipMode(recoverySlot, seMode);
                try {
                    // Destruction errors are only logged, so they never replace the exception or
                    // result coming from the main block.
                    if (this.seMediaApdu != null) {
                        EuiccPixelLogger.getInstance().debug("Destroy SEMedia (APDU) ...");
                        this.seMediaApdu.destroy();
                    }
                } catch (SeMediaException ome) {
                    EuiccPixelLogger.getInstance().error("Exception detected : " + ome.getMessage());
                }
            }
        }
    }

    /**
     * Returns false on any null argument, on a failed preUpgrade, or on an UpgradeException or
     * SeMediaException. Once the null check passes, postUpgrade runs in finally on every path,
     * including a refused preUpgrade. The media is destroyed only if this call initialized it.
     */
    public boolean switchSEToOSMode(SeUpgradeHandler upgradeManager, String deviceId) {
        EuiccPixelLogger.getInstance().info("UpgradeManager:doSwitchSEToOSMode()...");
        if (upgradeManager == null || this.cosUpgradeManager == null || this.seMediaApdu == null || deviceId == null) {
            EuiccPixelLogger.getInstance().error("Invalid configurations!");
            return false;
        }
        // Records whether this call started the media, so that a caller's media that was already
        // initialized is left running.
        boolean stopStartApdu = false;
        try {
            if (!upgradeManager.preUpgrade(deviceId)) {
                EuiccPixelLogger.getInstance().error("Fail to execute pre-upgrade setup, skip mode switch.");
                return false;
            }
            EuiccPixelLogger.getInstance().info("Start SEMedia ...");
            if (!this.seMediaApdu.initialized) {
                this.seMediaApdu.initialize();
                stopStartApdu = true;
            }
            EuiccPixelLogger.getInstance().info("Do initial SE Reset ...");
            doSEReset(this.seMediaApdu);
            EuiccPixelLogger.getInstance().info("Switch SE to OS mode ...");
            // close() moves the SE back to OS mode, and the reset that follows applies the change.
            this.cosUpgradeManager.close();
            EuiccPixelLogger.getInstance().info("Do final SE Reset ...");
            doSEReset(this.seMediaApdu);
            return true;
        } catch (UpgradeException | SeMediaException e3) {
            EuiccPixelLogger.getInstance().error("Exception detected : " + e3.getMessage());
            return false;
        } finally {
            try {
                upgradeManager.postUpgrade(deviceId);
                if (this.seMediaApdu != null && stopStartApdu) {
                    EuiccPixelLogger.getInstance().debug("Destroy SEMedia (APDU) ...");
                    this.seMediaApdu.destroy();
                }
            } catch (Exception e) {
                EuiccPixelLogger.getInstance().error("Exception detected : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Same flow and cleanup rules as switchSEToOSMode, but switchToPbl() is issued between the two
     * resets to leave OS mode.
     */
    public boolean switchSEToTRCMode(SeUpgradeHandler upgradeManager, String deviceId) {
        EuiccPixelLogger.getInstance().info("UpgradeManager:doSwitchSEToTRCMode()...");
        if (upgradeManager == null || this.cosUpgradeManager == null || this.seMediaApdu == null || deviceId == null) {
            EuiccPixelLogger.getInstance().error("Invalid configurations!");
            return false;
        }
        boolean stopStartApdu = false;
        try {
            if (!upgradeManager.preUpgrade(deviceId)) {
                EuiccPixelLogger.getInstance().error("Fail to execute pre-upgrade setup, skip mode switch.");
                return false;
            }
            EuiccPixelLogger.getInstance().info("Start SEMedia ...");
            if (!this.seMediaApdu.initialized) {
                this.seMediaApdu.initialize();
                stopStartApdu = true;
            }
            EuiccPixelLogger.getInstance().info("Do initial SE Reset ...");
            doSEReset(this.seMediaApdu);
            EuiccPixelLogger.getInstance().info("Request Switch to TRC mode ...");
            this.cosUpgradeManager.switchToPbl();
            EuiccPixelLogger.getInstance().info("Do final SE Reset ...");
            doSEReset(this.seMediaApdu);
            return true;
        } catch (UpgradeException | SeMediaException e3) {
            EuiccPixelLogger.getInstance().error("Exception detected : " + e3.getMessage());
            return false;
        } finally {
            try {
                upgradeManager.postUpgrade(deviceId);
                if (this.seMediaApdu != null && stopStartApdu) {
                    EuiccPixelLogger.getInstance().debug("Destroy SEMedia (APDU) ...");
                    this.seMediaApdu.destroy();
                }
            } catch (Exception e) {
                EuiccPixelLogger.getInstance().error("Exception detected : " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the media only when it is not already started and stops it only in that case. The
     * caller's started state is therefore preserved, and stop still runs when resetReader throws.
     */
    public final void doSEReset(SeMediaApdu seMedia) throws SeMediaException {
        EuiccPixelLogger.getInstance().debug("UpgradeManager:doSEReset()");
        boolean stopStartApdu = false;
        if (!seMedia.isStarted()) {
            seMedia.startSEMedia();
            stopStartApdu = true;
        }
        try {
            seMedia.resetReader();
        } finally {
            if (stopStartApdu) {
                seMedia.stopSEMedia();
            }
        }
    }

    /**
     * Uses the same start and stop pattern as doSEReset. An OS-mode answer, or any answer other
     * than the two expected ones, returns true. Only an exact OFL answer, compared
     * case-insensitively, returns false.
     */
    public boolean isSEOnOSMode() throws SeMediaException {
        EuiccPixelLogger instance = EuiccPixelLogger.getInstance();
        instance.info("UpgradeManager.isSEOnOSMode()");
        String osModeSel = "A00000001850424C";
        String osGetModeCmd = "80D4000003F00201";
        String osGetModeResOS = "6D00";
        String osGetModeResOFL = "6204";
        boolean isOflMode = true;
        boolean stopStartApdu = false;
        if (!this.seMediaApdu.isStarted()) {
            this.seMediaApdu.startSEMedia();
            stopStartApdu = true;
        }
        EuiccPixelLogger.getInstance().info("UpgradeManager.isOFLAppletAvailable()");
        // Selects the applet and asks it for the current mode; only an OFL answer counts as not on OS mode
        boolean isOflAppletAvailable = false;
        try {
            EuiccPixelLogger.getInstance().info("openConnectionWithSE(" + osModeSel + ")");
            // The selection result is only logged. It is replaced by the mode result below unless
            // an exception is thrown first.
            String response = this.seMediaApdu.openConnection2(osModeSel);
            EuiccPixelLogger.getInstance().info("openConnectionWithSE(" + osModeSel + ") => " + response);
            if (isSuccessStatus(response)) {
                EuiccPixelLogger.getInstance().info("AID selected successfully");
                isOflAppletAvailable = true;
            } else {
                EuiccPixelLogger.getInstance().info("Unable to select AID");
                isOflAppletAvailable = false;
            }
            String response2 = this.seMediaApdu.transmitApdu2(osGetModeCmd);
            if (response2.compareToIgnoreCase(osGetModeResOS) == 0) {
                EuiccPixelLogger.getInstance().info("OS mode detected");
                isOflMode = false;
            } else {
                if (response2.compareToIgnoreCase(osGetModeResOFL) == 0) {
                    EuiccPixelLogger.getInstance().info("OFL mode detected");
                } else {
                    EuiccPixelLogger.getInstance().info("Unable to detect SE mode");
                    isOflMode = false;
                }
            }
            // When a SeMediaException is thrown, the catch skips this assignment. A failed open
            // returns true, while a successful selection followed by a failed mode query returns
            // false.
            isOflAppletAvailable = isOflMode;
        } catch (SeMediaException omee) {
            EuiccPixelLogger.getInstance().error("SEMediaException :=> " + omee.getMessage());
            omee.printStackTrace();
        } finally {
            try {
                // The connection is closed whenever it is still open, even after an exception. A
                // close failure is only logged.
                if (this.seMediaApdu.isConnected()) {
                    this.seMediaApdu.closeConnection();
                }
            } catch (SeMediaException omee2) {
                EuiccPixelLogger.getInstance().error("SEMediaException when closing Connection :=> " + omee2.getMessage());
                omee2.printStackTrace();
            }
        }
        if (stopStartApdu) {
            this.seMediaApdu.stopSEMedia();
        }
        EuiccPixelLogger.getInstance().info("isSEOnOSMode() return " + !isOflAppletAvailable);
        return !isOflAppletAvailable;
    }

    /**
     * ProgressListener callback; it only logs the message.
     */
    public void sendMessage(String info) {
        EuiccPixelLogger.getInstance().info("UpgradeManager.COSUpgradeManagerNotification_sendMessage(String)");
        EuiccPixelLogger.getInstance().info("[UpgradeManager] message => " + info);
    }

    /**
     * The message text is only logged; only the percentage is forwarded, and only when an updater
     * has been set.
     */
    public void sendProgress(String info, int progressPercentage) {
        EuiccPixelLogger.getInstance().info(" [UpgradeManager] message => " + info);
        EuiccPixelLogger.getInstance().info(" [UpgradeManager] progressPercentage => " + progressPercentage);
        OtaUpdateSidecar.OtaProgressUpdater otaProgressUpdater = this.progressUpdater;
        if (otaProgressUpdater != null) {
            ((OtaProgressForwarder) otaProgressUpdater).onProgressUpdate(progressPercentage);
        }
    }

    public boolean isSuccessStatus(String response) {
        // Checks the SW1 byte of the APDU response
        if (response != null && response.length() >= 4) {
            // Takes the two characters before the last two. Example: "6F009000" gives "90" and
            // returns true, and "6A82" gives "6A" and returns false. Null input or input shorter
            // than four characters returns false.
            String statusCode = response.substring(response.length() - 4, response.length() - 2);
            if (statusCode.equalsIgnoreCase("90") || statusCode.equalsIgnoreCase("91") || statusCode.equalsIgnoreCase("61")) {
                return true;
            }
        }
        return false;
    }
}
