package com.google.euiccpixel.ota.thales;

import android.content.Context;

import com.welrotec.handsetdev.se.core.semedia.SEMediaException;
import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.OtaException;
import com.google.euiccpixel.ota.OtaUpdaterThales;
import com.google.euiccpixel.ota.UpdateNotificationManager;
import com.valravel.handsetdev.lib.gtocosupdatemanager.TalvaToManager;
import com.valravel.handsetdev.lib.gtocosupdatemanager.TalvaToManagerException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to use the TalvaToManager for flashing the eUICC OS OTA
 */
public class UpdateManager {
    /**
     * Determines whether the reset of the chip is required after OTA.
     *
     * @param fullFlashUpdateEui the value to check. Can be null
     *
     * @return whether the reset is required. The reset is only required on Gen2.2 devices
     *         for the values "00000000" and "00010000"
     */
    public static boolean isResetRequiredForChip2Updates(String fullFlashUpdateEui) {
        return DevicesFlags.isGen22Device() && fullFlashUpdateEui != null
                && ("00000000".equals(fullFlashUpdateEui)
                    || "00010000".equals(fullFlashUpdateEui));
    }

    /**
     * Performs eUicc update (if an update is available and the appropriate files exist)
     *
     * @param context application context
     * @param oflImage true to use the offline flash image
     * @param readerName name of the target reader that we are updating
     * @param chip id of the target chip
     * @param resetNeededAfterUpdate true if we need to reset after an update is completed
     * @param fullFlashUpdateEui  image label used to select the flash image
     * @return true if we have done an update, false otherwise
     * @throws OtaException if there's an error loading the update onto the chip
     */
    public boolean checkAndPerformUpdate(Context context,
            boolean oflImage,
            String readerName,
            int chip,
            boolean resetNeededAfterUpdate,
            String fullFlashUpdateEui)
            throws OtaException {
        // These are declared outside the try so the finally block can release whatever was created
        // before a failure.
        TalvaToManager pUpdateManager = null;
        SEMediaApduForUpdate pSeMedia = null;
        // This is set before the BUSY notification is sent. It makes the finally block send READY
        // even when doUpdate() or the reset fails afterwards.
        boolean updateFromThalesAvailable = false;
        try {
            OtaLog.get().i(
                    "UpdateManager:Creating and initializing components for reader:" + readerName
                            + ", resetReq:" + resetNeededAfterUpdate + ", chipId:" + chip
                            + ", image label:" + fullFlashUpdateEui);
            File fullFlashImage = null;
            // Try to search update file from apex first.
            if (OtaFlags.shouldSearchPatchFromApexPath()) {
                OtaLog.get().i("Search patch file from apex path first.");
                fullFlashImage = getUpdateFile(oflImage, chip, fullFlashUpdateEui, true);
            }

            // If no file found in apex, switch back to use the default location.
            if (fullFlashImage == null || !fullFlashImage.exists()) {
                OtaLog.get().i("Update image file doesn't exist in apex. Switch to default "
                        + "location");
                fullFlashImage = getUpdateFile(oflImage, chip, fullFlashUpdateEui, false);
            } else {
                OtaLog.get().i("Found file in APEX");
            }

            if (fullFlashImage == null || !fullFlashImage.exists()) {
                OtaLog.get().i("Update image file doesn't exist in apk location. "
                        + "Skip updating...");
                // Status values used in this method: 1 when flashing starts, 3 after it completes,
                // 2 on a library failure, and 4 when nothing is flashed. A missing image is
                // reported the same way as no update being needed.
                updateOtaStatus(4);
                return false;
            }

            // Setting up the parameters that will be used to initialize the TalvaToManager
            OtaLog.get().d("Creating TalvaToManager...");
            Map<String, Object> parameters = new HashMap<String, Object>();
            parameters.put("COS_UPDATE_MANAGER_SECONTEXT_CONFIG", 0);
            pUpdateManager = new TalvaToManager(parameters);
            UpgradeManagerLog gtoLogger = new UpgradeManagerLog();
            pSeMedia = new SEMediaApduForUpdate(context, readerName, gtoLogger);

            OtaLog.get().d("Initialize TalvaToManager w/ fenbeza and seMedia info ...");
            pUpdateManager.initialize(fullFlashImage, pSeMedia);

            // Check is an update is available
            if (pUpdateManager.isUpdateAvailable()) {
                OtaLog.get().i("Update is available. Start performing the update!");
                updateFromThalesAvailable = true;

                if (chip == OtaApplication.get().getOtaFlags().getDefaultChipId()) {
                    // send busy notification
                    OtaUpdaterThales otaUpdater = OtaUpdaterThales.get(context);
                    otaUpdater.sendUpdateNotification(UpdateNotificationManager.SeState.SE_STATE_BUSY);
                }
                updateOtaStatus(1);

                // We call the doUpdate() API of the UpdateManager to start the update.
                int nRet = pUpdateManager.doUpdate();
                OtaLog.get().i("update result: " + nRet);
                // Only -1 counts as failure here; every other return value is treated as success.
                if (nRet == -1) {
                    throw new TalvaToManagerException("Error when talvaToManager.doUpdate()");
                }

                // Resetting the SE after the update is done
                if (resetNeededAfterUpdate) {
                    // The reset is inside the try, so a reset failure skips status 3 and ends as
                    // an OtaException with status 2.
                    pSeMedia.reset();
                }
                updateOtaStatus(3);
                return true;
            } else {
                OtaLog.get().i("Update not needed.");
                updateOtaStatus(4);
                return false;
            }
        } catch (TalvaToManagerException | SEMediaException exp) {
            OtaLog.get().e("UpdateManager exception: " + exp.getMessage());
            updateOtaStatus(2);
            throw new OtaException(false, 5, exp.getMessage());
        } finally {
            // The update manager is released before the media is destroyed. Failures during
            // cleanup are only logged, so they never replace the method's result or the exception
            // already thrown.
            if (null != pUpdateManager) {
                try {
                    pUpdateManager.release();
                } catch (TalvaToManagerException e) {
                    OtaLog.get().e("UpdateManager exception: " + e.getMessage());
                }
            }

            if (null != pSeMedia) {
                try {
                    pSeMedia.destroy();
                } catch (SEMediaException e) {
                    OtaLog.get().e("SEMedia exception: " + e.getMessage());
                }
            }
            // This uses the same chip condition as the BUSY notification, so READY is sent only
            // for the chip that was reported busy.
            if (chip == OtaApplication.get().getOtaFlags().getDefaultChipId()
                    && updateFromThalesAvailable) {
                // send available notification
                OtaUpdaterThales otaUpdater = OtaUpdaterThales.get(context);
                otaUpdater.sendUpdateNotification(UpdateNotificationManager.SeState.SE_STATE_READY);
            }
        }
    }

    /**
     * Get update File object from the default location or the apex.
     *
     * @param oflImage if the update is Offline update.
     * @param chipId   id of the target chip.
     * @return File object of the update file.
     */
    private File getUpdateFile(boolean oflImage, int chipId, String fullFlashUpdateEui,
            boolean fromApex) {
        String filePath;

        OtaFlags mOtaFlags = OtaApplication.get().getOtaFlags();
        // The secondary chip always gets the V0 image, whatever oflImage or the label say. For any
        // other chip, the offline flag wins over the label. The label must be non-null when
        // neither earlier branch matches, because contains() is called on it.
        if (chipId == mOtaFlags.getSecondaryChipId()) {
            filePath = mOtaFlags.getEuiccFullFlashImageV0Location(fromApex);
        } else if (oflImage) {
            filePath = mOtaFlags.getEuiccFullOflFlashImageV1Location(fromApex);
        } else if (fullFlashUpdateEui.contains("23_ST54L") && fullFlashUpdateEui.contains("M4.0")) {
            filePath = mOtaFlags.getEuiccFullFlashImageV1St54lM40Location(fromApex);
        } else if (fullFlashUpdateEui.contains("23_ST54L") && fullFlashUpdateEui.contains("M4.1")) {
            filePath = mOtaFlags.getEuiccFullFlashImageV1St54lM41Location(fromApex);
        } else {
            filePath = mOtaFlags.getEuiccFullFlashImageV1Location(fromApex);
        }

        OtaLog.get().d("Flash image location: " + filePath);
        // Existence is not checked here. Callers test exists() on the result, which lets the apex
        // lookup fall back to the default location.
        return new File(filePath);
    }

    private void updateOtaStatus(int status) {
        OtaApplication.get().getOtaUpdater().updateOtaStatus(status);
    }
}
