/*
 * Drives a firmware upgrade of a secure element (SE) through a vendor COS upgrade manager.
 * initialize() builds an APDU-based SE media, an HTTP media that trusts a server certificate from
 * the app assets, and an access object, then attaches them to the manager. doUpgrade() resets the
 * chip, moves the SE out of OS mode into TRC mode if needed, loads the image, switches back to OS
 * mode, and confirms each transition by probing for the OFL applet. The manager's progress
 * notifications come back to this class and are forwarded to an optional progress updater.
 * initialize() must succeed before any other call, because every path reads cosUpgradeManager and
 * mSeMediaApdu.
 */
package com.google.euiccpixel.ota.thales;

import android.content.Context;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.LogHelper;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.ChipHelper;
import com.google.euiccpixel.ota.ChipHelperST54;
import com.google.euiccpixel.ota.OtaException;
import com.google.euiccpixel.ota.thales.certificate.CertificateFileInfo;
import com.google.euiccpixel.reflect.SystemPropertiesReflector;
import com.google.euiccpixel.ui.OtaUpdateSidecar;
import com.valravel.device.cosupgrademanager.COSUpgradeManager;
import com.valravel.device.cosupgrademanager.COSUpgradeManagerException;
import com.valravel.device.cosupgrademanager.ICOSUpgradeManagerNotification;
import com.valravel.device.cosupgrademanager.media.SEMediaException;

import java.util.HashMap;
import java.util.Map;

/**
 * Registers itself with the vendor manager in initialize(), so both sendMessage callbacks below
 * can be invoked from inside load() and the mode-switch calls.
 */
public class UpgradeManager implements ICOSUpgradeManagerNotification {

    private Context mContext = null;
    private COSUpgradeManager cosUpgradeManager;
    /**
     * Shared by every SE operation here. It is created and initialized in initialize(), and
     * destroyed at the end of doUpgrade() and on initialize() failure; the doSwitch methods
     * initialize it again on demand.
     */
    private SEMediaApdu mSeMediaApdu = null;
    private AccessForUpgrade mAccessForUpgrade = null;
    private HTTPMedia mHttpMedia = null ;
    private OtaUpdateSidecar.OtaProgressUpdater mOtaProgressUpdater = null;
    private UpgradeManagerLog mUpgradeManagerLog ;
    /**
     * Read only in the finally block of doUpgrade() to pick the chip id, so it must have been set
     * by initialize() first.
     */
    private OtaFlags mOtaFlag = null;

    private boolean mCustomProgressPercentage = true ;
    private final int OFL_MODE_SWITCH_COMPLETED_PERCENTAGE          =  10 ;
    private final int UPGRADE_IMAGE_DOWNLOAD_COMPLETED_PERCENTAGE   =  30 ;
    private final int UPGRADE_IMAGE_LOADING_COMPLETED_PERCENTAGE    =  70 ;
    private final int NORMAL_MODE_SWITCH_INITIATED_PERCENTAGE       =  90 ;

    /**
     * Command APDU sent right after the applet select in isOFLAppletAvailable(); its response
     * status alone decides the reported mode.
     */
    private final String GET_OFL_VERSION             = "80D4000003F00201";
    /**
     * Substring looked for in the hardware revision system property to skip the recovery reset on
     * those boards.
     */
    private final String PROTO = "PROTO";

    public UpgradeManager() {
    }

    /**
     * Optional; while this is null, progress notifications are only logged.
     */
    public void setProgressUpdater(OtaUpdateSidecar.OtaProgressUpdater progressUpdater) {
        mOtaProgressUpdater = progressUpdater;
    }

    /**
     * This method initializes the UpgradeManager modules that will be responsible for
     * the SE upgrade procedure
     *
     * @throws OtaException
     * @param context                     Application context
     * @param spiDevNode                  SPI device node
     * @param readerName                  Card reader name
     */
    public void initialize(Context context, String spiDevNode,
            String readerName)
            throws OtaException {

        OtaLog.get().i("++ UpgradeManager.initialize() spi: " + spiDevNode + ", reader:" + readerName);

        mContext = context;
        mOtaFlag = OtaApplication.get().getOtaFlags();

        // A second call only logs and then continues, replacing the manager and media objects
        // built by the first call.
        if (cosUpgradeManager != null) {
            OtaLog.get().e("UpgradeManager already initialized!");
        }
        // Empty map; the manager is built with no extra parameters.
        Map<String, Object> extraParameters = new HashMap<String, Object>();
        try {

            OtaLog.get().i("Creating cosUpgradeManager...");
            cosUpgradeManager = new COSUpgradeManager(extraParameters);

            // IMPORTANT : Set the log interface to get logs from the Thales COSAdmin
            mUpgradeManagerLog = new UpgradeManagerLog();

            OtaLog.get().i("Configuring components...");
            OtaLog.get().i("Creating and initializing components...");

            // createSEMediaAPDU() already initializes the media, which is why the catch block
            // below may need to destroy it.
            mSeMediaApdu = createSEMediaAPDU(context, readerName, mUpgradeManagerLog);
            mHttpMedia = createHTTPMedia(context, mUpgradeManagerLog);
            mAccessForUpgrade = new AccessForUpgrade();

            // IMPORTANT : Do this to set the Access management for the upgrade
            cosUpgradeManager.setAccessForUpgradeManager(context, mAccessForUpgrade);

            // IMPORTANT : Do this to set the SEMediaTRC component
            cosUpgradeManager.setSEMediaTRC(context, mSeMediaApdu);

            // IMPORTANT : Do this to set the HttpsMediaTRC component
            cosUpgradeManager.setHttpsMedia(context, mHttpMedia);

            // Called only after all three components are attached, and uses the app's private
            // files directory as the manager's working directory.
            cosUpgradeManager.initialize(context, context.getFilesDir());

            OtaLog.get().i("Registering CosUpgradeManager notification...");
            // IMPORTANT : Indicate that we are interested to the
            // notification sent by the Thales CosAdmin
            cosUpgradeManager.register(this);

        } catch (COSUpgradeManagerException | SEMediaException | UnsatisfiedLinkError e) {
            OtaLog.get().e("Caught exception: " + e.getMessage());
            try {
                if (mSeMediaApdu != null && mSeMediaApdu.isInitialized()) {
                    OtaLog.get().d("Destroy SEMedia (APDU) ...");
                    mSeMediaApdu.destroy();
                }
            } catch (SEMediaException se) {
                OtaLog.get().e("Exception detected : " + se.getMessage());
            }
            // Clearing the manager makes doUpgrade() and the doSwitch methods fail fast on their
            // null checks after a failed initialize().
            cosUpgradeManager = null;
            throw new OtaException(false, 5,
                                   e.getMessage());
        }
    }


    /**
     * This method performs the upgrade procedure of the SE
     * @throws OtaException
     */
    public void doUpgrade(UpgradeParameters upgradeParams, ChipHelper chipHelper)
        throws OtaException {
        OtaLog.get().d("++ UpgradeManager.doUpgrade()");

        // Preconditions: initialize() must have succeeded and the parameters must validate; each
        // failure throws before the chip is touched.
        if (cosUpgradeManager == null) {
            throw new OtaException(false, 5,
                    "cosUpgradeManager is null!");
        }

        if (mSeMediaApdu == null) {
            throw new OtaException(false, 5,
                    "mSeMediaApdu is null!");
        }

        OtaLog.get().i(upgradeParams.toString());

        if (!upgradeParams.isValid()) {
            throw new OtaException(false, 5,
                    "invalid upgrade parameters!");
        }

        // Records the mode the chip is left in. It starts at 2, drops to 1 when the finally block
        // finds the SE outside OS mode, and returns to 2 only if the recovery reset completes. For
        // example, a recovery whose cold reset throws is logged with mode 1.
        int chipMode = 2;
        try {
            // Cold reset first so the mode probe reads the chip's current state.
            chipHelper.coldReset(mSeMediaApdu, upgradeParams.getReaderName());

            // Only an SE found in OS mode is switched. An SE already outside OS mode goes straight
            // to load().
            if (isSEOnOSMode()) {

                OtaLog.get().i("Switch SE To TRC mode ...");

                try {
                    OtaLog.get().i("Try mode switch with backup ...");
                    // The switch with data backup is tried first. Any exception falls back to a
                    // plain switch, which gives up the backup; if the plain switch also throws,
                    // the outer catch handles it.
                    cosUpgradeManager.backUpAndSwitchToTRC();
                } catch (Exception e) {
                    OtaLog.get().e("Exception while data retention: " + e);
                    OtaLog.get().i("Try mode switch without backup ...");
                    cosUpgradeManager.switchToTRC();
                }

                OtaLog.get().i("Do SE Reset after PBL switch");
                chipHelper.coldReset(mSeMediaApdu, upgradeParams.getReaderName());

                // The reset must have taken the SE out of OS mode. If it is still in OS mode, this
                // throws with the first argument true and code 22, and the exception is rethrown
                // unchanged below.
                if (isSEOnOSMode()) {
                    throw new OtaException(true,
                            22,
                            "Error: need reboot to reset SE to OFL mode");
                } else {
                    OtaLog.get().i("Successfully transition to PBL mode");
                }
            }

            OtaLog.get().i("start to download & upgrade");
            //Start Upgrade
            cosUpgradeManager.load(upgradeParams.getCodeM(),
                    upgradeParams.getCertIdsEckaValue(), upgradeParams.getImageURL(),
                    upgradeParams.getOwnerId(), upgradeParams.getPartNumber(),
                    upgradeParams.getImageType());

            OtaLog.get().i("Switch SE to OS mode ...");
            cosUpgradeManager.switchToOS();

            OtaLog.get().i("Do final SE Reset");
            chipHelper.coldReset(mSeMediaApdu, upgradeParams.getReaderName());

            // The post-load reset must land in OS mode; otherwise the OtaException with code 21 is
            // raised, and the finally block still attempts recovery.
            if (isSEOnOSMode()) {
                OtaLog.get().i("Successfully transition back to OS mode");
            } else {
                throw new OtaException(true,
                        21,
                        "Error: need reboot to reset SE to OS mode");
            }
        } catch (OtaException otaException) {
            OtaLog.get().e("OtaException detected : " + otaException.getMessage());
            throw otaException;
        }
        catch (SEMediaException sEMediaException) {
            OtaLog.get().e("SEMediaException detected : " + sEMediaException.getMessage());
            throw new OtaException(false, 5, sEMediaException.getMessage());
        }
        catch (Exception e) {
            OtaLog.get().e("Exception detected : " + e.getMessage());
            throw new OtaException(false, 5, e.getMessage());
        } finally {
            // Runs on success and on failure. isSEOnOSMode() can itself throw SEMediaException,
            // which the catch below only logs, so the chip-mode logging and media destroy still
            // run.
            try {
                // Check the mode of the SE : if the mode is not 'OS' we have to
                // perform a recovery and bring the SE back to 'OS' mode
                if (!isSEOnOSMode()) {
                    chipMode = 1;
                    OtaLog.get().i("Recovery back to OS mode");
                    cosUpgradeManager.switchToOS();

                    // On prototype boards of the Gen23 devices, the exception skips the cold
                    // reset, so chipMode stays 1 even though switchToOS() was issued.
                    if (SystemPropertiesReflector.get("ro.boot.hardware.revision", "").contains(PROTO)
                            && DevicesFlags.isGen23Device()) {
                        throw new SEMediaException("SE Reset Error");
                    }

                    chipHelper.coldReset(mSeMediaApdu, upgradeParams.getReaderName());
                    chipMode = 2;
                }
            } catch (SEMediaException | COSUpgradeManagerException e) {
                OtaLog.get().e("Failed to recovery back to OS mode");
            }
            // An ST54 helper maps to the default chip id and any other helper to the secondary
            // chip id.
            int stayInModeChipId = chipHelper instanceof ChipHelperST54 ? mOtaFlag.getDefaultChipId()
                : mOtaFlag.getSecondaryChipId();
            OtaLog.get().i("After firmware upgrade, chip%d stays in mode:%d", stayInModeChipId, chipMode);
            LogHelper.get(mContext).addChipMode(stayInModeChipId, chipMode);

            // The media is destroyed even when the upgrade succeeded, so the object must be
            // initialized again before the SE is used through it.
            try {
                if (mSeMediaApdu != null) {
                    OtaLog.get().d("Destroy SEMedia (APDU) ...");
                    mSeMediaApdu.destroy();
                }
            } catch (SEMediaException e) {
                OtaLog.get().e("Exception detected : " + e.getMessage());
            }
        }
    }


    /**
     * This method retrieve and return the current state of the SE (OS or OFL mode ?)
     * @return True if the SE is on the OS mode, false if not
     *
     * @throws SEMediaException
     */
    public boolean isSEOnOSMode() throws SEMediaException {
        // Requires mSeMediaApdu to be non-null. The media is started and stopped here only if the
        // caller had not already started it, which leaves the caller's media state unchanged.
        OtaLog.get().i("UpgradeManager.isSEOnOSMode()");
        boolean mediaStartedLocally = false;
        if (!mSeMediaApdu.isStarted()) {
            mSeMediaApdu.startSEMedia();
            mediaStartedLocally = true;
        }
        // The result is the inverse of the applet probe: the SE counts as in OS mode whenever the
        // OFL applet is not detected, including when the probe fails.
        boolean isOFLMode = isOFLAppletAvailable("A00000001850424C");
        if (mediaStartedLocally) {
            mSeMediaApdu.stopSEMedia();
        }
        OtaLog.get().i("isSEOnOSMode() return " + !isOFLMode);
        return !isOFLMode;
    }

    /**
     * This method checks whether the SE is in OFL mode
     * @return True if the OFL mode is detected, false if not
     */
    private boolean isOFLAppletAvailable(String AID) {
        // A null AID returns false without touching the SE. The finally block closes the
        // connection whenever one is open, even after an exception.
        OtaLog.get().i("UpgradeManager.isOFLAppletAvailable()");
        boolean isOFLAppletFound = false;
        try {
            if ((AID != null)) {

                try {
                    OtaLog.get().i("openConnectionWithSE(" + AID + ")");
                    String response = mSeMediaApdu.openConnection(AID);
                    OtaLog.get().i("openConnectionWithSE(" + AID + ") => " + response);
                    // The select outcome only matters when transmitApdu() then throws, in which
                    // case the select result is returned. Otherwise the version response below
                    // overwrites it.
                    if (isSelectAIDSuccess(response)) {
                        OtaLog.get().i("AID selected successfully");
                        isOFLAppletFound = true;
                    } else {
                        OtaLog.get().i("Unable to select AID");
                    }
                    String getOFLVersionResponse = mSeMediaApdu.transmitApdu(GET_OFL_VERSION);
                    // Exact, case-insensitive status matching: "6D00" means OS mode and "6204"
                    // means OFL mode. Any other reply, such as "9000", is treated as not OFL.
                    if (getOFLVersionResponse.compareToIgnoreCase("6D00") == 0) {
                        OtaLog.get().i("OS mode detected");
                        isOFLAppletFound = false;
                    } else if (getOFLVersionResponse.compareToIgnoreCase("6204") == 0) {
                        OtaLog.get().i("OFL mode detected");
                        isOFLAppletFound = true;
                    } else {
                        OtaLog.get().i("Unable to detect SE mode");
                        isOFLAppletFound = false;
                    }

                } catch (SEMediaException se) {
                    OtaLog.get().e("SEMediaException :=> " + se.getMessage());
                    se.printStackTrace();
                }
            }
        } finally {
            try {
                if (mSeMediaApdu.isConnected()) {
                    mSeMediaApdu.closeConnection();
                }
            } catch (SEMediaException e) {
                OtaLog.get().e("SEMediaException when closing Connection :=> " + e.getMessage());
                e.printStackTrace();
            }
        }

        return isOFLAppletFound;
    }


    /**
     * Returns false for any null input, for a failed pre-upgrade step, or for a vendor or media
     * exception. Other runtime exceptions propagate after the finally block runs.
     */
    public boolean doSwitchSEToOSMode(ChipHelper chipHelper, String readerName) {
        OtaLog.get().i("UpgradeManager:doSwitchSEToOSMode()...");
        if (chipHelper == null || cosUpgradeManager == null || mSeMediaApdu == null || readerName == null) {
            OtaLog.get().e("Invalid configurations!");
            return false;
        }
        boolean mSeMediaApduInitializedLocally = false;
        try {
            // Because this return is inside the try, postUpgrade() in the finally block still runs
            // when preUpgrade() fails.
            if (!chipHelper.preUpgrade(readerName)) {
                OtaLog.get().e("Fail to execute pre-upgrade setup, skip mode switch.");
                return false;
            }
            OtaLog.get().i("Start SEMedia ...");
            // The media is initialized here only when needed, and the flag ensures the finally
            // block destroys it only in that case, leaving a media initialized elsewhere in place.
            if (!mSeMediaApdu.isInitialized()) {
                mSeMediaApdu.initialize();
                mSeMediaApduInitializedLocally = true;
            }

            OtaLog.get().i("Do initial SE Reset ...");
            // The SE is reset before and after switchToOS(), so the new mode takes effect.
            doSEReset(mSeMediaApdu);

            OtaLog.get().i("Switch SE to OS mode ...");
            cosUpgradeManager.switchToOS();

            OtaLog.get().i("Do final SE Reset ...");
            doSEReset(mSeMediaApdu);
        } catch (COSUpgradeManagerException | SEMediaException exception) {
            OtaLog.get().e("Exception detected : " + exception.getMessage());
            return false;
        } finally {
            try {
                // Errors from postUpgrade() or destroy() are only logged and do not change the
                // return value.
                chipHelper.postUpgrade(readerName);

                if (mSeMediaApdu != null && mSeMediaApduInitializedLocally) {
                    OtaLog.get().d("Destroy SEMedia (APDU) ...");
                    mSeMediaApdu.destroy();
                }
            } catch (Exception e) {
                OtaLog.get().e("Exception detected : " + e.getMessage());
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Same steps as doSwitchSEToOSMode(), including the always-run postUpgrade() and the
     * conditional destroy, except that the manager is asked to switch to TRC mode.
     */
    public boolean doSwitchSEToTRCMode(ChipHelper chipHelper, String readerName) {
        OtaLog.get().i("UpgradeManager:doSwitchSEToTRCMode()...");

        if (chipHelper == null || cosUpgradeManager == null || mSeMediaApdu == null || readerName == null) {
            OtaLog.get().e("Invalid configurations!");
            return false;
        }
        boolean mSeMediaApduInitializedLocally = false;
        try {
            if (!chipHelper.preUpgrade(readerName)) {
                OtaLog.get().e("Fail to execute pre-upgrade setup, skip mode switch.");
                return false;
            }
            OtaLog.get().i("Start SEMedia ...");
            if (!mSeMediaApdu.isInitialized()) {
                mSeMediaApdu.initialize();
                mSeMediaApduInitializedLocally = true;
            }

            OtaLog.get().i("Do initial SE Reset ...");
            doSEReset(mSeMediaApdu);

            OtaLog.get().i("Request Switch to TRC mode ...");
            cosUpgradeManager.switchToTRC();

            OtaLog.get().i("Do final SE Reset ...");
            doSEReset(mSeMediaApdu);

        } catch ( COSUpgradeManagerException | SEMediaException exception) {
            OtaLog.get().e("Exception detected : " + exception.getMessage());
            return false;
        } finally {
            try {
                chipHelper.postUpgrade(readerName);

                if (mSeMediaApdu != null && mSeMediaApduInitializedLocally) {
                    OtaLog.get().d("Destroy SEMedia (APDU) ...");
                    mSeMediaApdu.destroy();
                }
            } catch (Exception e) {
                OtaLog.get().e("Exception detected : " + e.getMessage());
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Starts the media only if it is not running and stops it afterwards only in that case. If
     * doSEReset() throws, a media started here is not stopped.
     */
    private void doSEReset(SEMediaApdu seMediaApdu) throws SEMediaException {
        OtaLog.get().d("UpgradeManager:doSEReset()");
        boolean mediaStartedLocally = false;
        if (!seMediaApdu.isStarted()) {
            seMediaApdu.startSEMedia();
            mediaStartedLocally = true;
        }

        seMediaApdu.doSEReset();

        if (mediaStartedLocally) {
            seMediaApdu.stopSEMedia();
        }
    }

    /**
     * This method create the SEMediaApdu instance
     * @param context                       Application context
     * @param readerName                    Card reader name
     * @param upgradeManagerLog             Logging interface
     * @return instance of the SEMediaApdu
     * @throws SEMediaException
     */
    private SEMediaApdu createSEMediaAPDU(Context context,String readerName, UpgradeManagerLog upgradeManagerLog)
            throws SEMediaException {
        // The local variable shadows the field, so this method builds the object and initialize()
        // stores the return value.
        SEMediaApdu mSeMediaApdu;
        Map<String, Object> parameters = new HashMap<String, Object>();
        OtaLog.get().i("createSEMediaAPDU: readerName = " + readerName);
        // The reader name reaches the media only through these extra parameters, which must be set
        // before initialize().
        parameters.put(SEMediaApdu.PARAM_READER_NAME, readerName);
        mSeMediaApdu = new SEMediaApdu(context, upgradeManagerLog);
        mSeMediaApdu.setExtraParameters(parameters);
        mSeMediaApdu.initialize();
        return mSeMediaApdu;
    }


    /**
     * This method create the HTTPMedia instance
     * @param context                       Application context
     * @param upgradeManagerLog             Logging interface
     * @return instance of the HTTPMedia
     */
    private HTTPMedia createHTTPMedia(Context context, UpgradeManagerLog upgradeManagerLog)
        {
        // The server certificate is read from the app assets under this name. The client
        // certificate info is default-constructed.
        String defaultServerCertFileName = "ServerGGL_CI.crt";

        OtaLog.get().d("createHTTPMedia...");
        HTTPMedia httpMedia = null;
        CertificateFileInfo serverCertFileInfo = null ;
        CertificateFileInfo clientCertFileInfo = null ;

        httpMedia = new HTTPMedia(context, upgradeManagerLog);
        serverCertFileInfo = new CertificateFileInfo(defaultServerCertFileName,
                                CertificateFileInfo.CertificateFileLocalisation.ASSETS);
        clientCertFileInfo = new CertificateFileInfo();

        httpMedia.setServerCertificateFileIno(serverCertFileInfo);
        httpMedia.setClientCertificateFileIno(clientCertFileInfo);

        return httpMedia;
    }


    /**
     * Looks at the first status byte, the two hex characters before the last two. For "6F109000"
     * it takes "90" and returns true. For "6A82" it takes "6A" and returns false. Null input or
     * input shorter than 4 characters returns false.
     */
    protected boolean isSelectAIDSuccess(String response) {
        boolean retValue = false;
        if (response != null && response.length() >= 4) {
            String swb1 = response.substring(response.length() - 4, response.length() - 2);
            if (swb1.equalsIgnoreCase("90") || swb1.equalsIgnoreCase("91") ||
                    swb1.equalsIgnoreCase("61")) {
                retValue = true;
            }
        }
        return retValue;
    }


    // ****************************************************************************
    // IMPORTANT : Implements the ICOSUpgradeManagerNotification interface
    // to receives notification from the Thales CosAdmin.
    //
    // ****************************************************************************
    /**
     * This method notifies the implementation classes the message passed as a parameter
     * @param message message notified
     */
    @Override
    public void COSUpgradeManagerNotification_sendMessage(String message) {
        // Informational messages from the vendor manager are only logged.
        OtaLog.get().i("UpgradeManager.COSUpgradeManagerNotification_sendMessage(String)");

        //Implementation for Notification.
        OtaLog.get().i("[UpgradeManager] message => " + message);
    }

    /**
     * This method notifies the implementation classes the message and the corresponding
     * 'progress percentage' passed as parameters
     * @param message message notified
     * @param progressPercentage progress indicator in the range [0-100]
     */
    @Override
    public void COSUpgradeManagerNotification_sendMessage(String message, int progressPercentage) {

        //Implementation for Notification.
        OtaLog.get().i(" [UpgradeManager] message => " + message);
        // The vendor percentage, documented as 0 to 100, is forwarded unchanged.
        OtaLog.get().i(" [UpgradeManager] progressPercentage => " + progressPercentage);

        if (mOtaProgressUpdater != null) {
            mOtaProgressUpdater.onProgressUpdate(progressPercentage);
        }
    }

}
