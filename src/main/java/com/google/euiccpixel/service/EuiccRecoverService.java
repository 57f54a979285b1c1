/*
 * Runs as a scheduled job that tries to bring a non-removable eUICC out of an error card state,
 * counting attempts in stored preferences and stopping once a flag-controlled maximum is passed.
 * onStartJob checks isRecoveryNeeded and then hands the work to a background thread. That thread
 * reads the vendor reset properties, requests a modem and secure element reset while NFC is
 * toggled, resets the eSE over OMAPI, reboots the SIM if the card is still in error, and restores
 * the NFC setting. Each path of the thread ends in jobFinished, asking for a reschedule when
 * recovery cannot proceed yet or did not work.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.telephony.UiccSlotInfo;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.OtaException;
import com.google.euiccpixel.ota.OtaUpdater;
import com.google.euiccpixel.reflect.SystemPropertiesReflector;
import com.google.euiccpixel.storage.OtaPrefs;
import com.google.euiccpixel.telephony.OmapiUiccChannelApi;
import com.google.euiccpixel.telephony.UiccSlotsManager;
import com.google.euiccpixel.util.NfcHelper;

import java.util.List;

/**
 * Job service to reset eUICC in a cardstuck state.
 */
public class EuiccRecoverService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        // The counter is increased and saved before any check, so every start counts as an
        // attempt, even one that is cancelled right away; a stored 2 makes this attempt #3.
        int counter = OtaPrefs.getEuiccRecoveryCounter(this) + 1;
        OtaLog.get().i(
                "Starting job id " + params.getJobId() + " to recover eSIM - attempt #: " + counter);
        OtaPrefs.setEuiccRecoveryCounter(this, counter);
        if (!isRecoveryNeeded(this)) {
            OtaLog.get().i("eSIM is not active or in error state anymore. Cancel recovery.");
            // Returning false tells JobScheduler that no work is still running, so the job ends
            // here without being rescheduled.
            return false;
        }

        // The limit is checked only after isRecoveryNeeded confirms an error; with a maximum of 3,
        // attempt #4 stops here. The counter stays stored until isRecoveryNeeded sees a present
        // card and clears it.
        if (counter > OtaApplication.get().getOtaFlags().getEuiccRecoveryMaxCount()) {
            OtaLog.get().i("eUICC card state recovery hit max retries!");
            return false;
        }

        Context context = this;
        // The reset work can block, so it runs off the thread that calls onStartJob, which is why
        // onStartJob returns true and the thread reports the result later.
        Thread attemptCardReset = new Thread(() -> {
            String resetPropertyModem = SystemPropertiesReflector
                    .get("persist.vendor.modem.esim.reset", "");
            String resetPropertySe = SystemPropertiesReflector
                    .get("persist.vendor.se.reset", "");
            OtaLog.get().i(
                    "MODEM_PROP: " + resetPropertyModem + " SE PROP: " + resetPropertySe);

            // On a Japan SKU, recovery goes on only if the SE property already reads "needed" or
            // "failed"; otherwise the job finishes without a reschedule.
            if (isDeviceJapanSku() && !(resetPropertySe.equals(
                    "needed") || resetPropertySe
                    .equals("failed"))) {
                OtaLog.get().i("Cancel eUICC recovery. Conditions not met for JPN SKU");
                this.jobFinished(params, false);
                return;
            }

            if (resetPropertyModem.contains("processing") || resetPropertySe.contains(
                    "processing")) {
                // We shouldn't trigger recovery when it's being handled by another module
                OtaLog.get().e("Recovery being processed by another module. Check later.");
                // Passing true asks JobScheduler to run this job again later.
                this.jobFinished(params, true);
                return;
            }

            // Without an NFC adapter, NFC cannot be toggled, so the job is rescheduled instead of
            // continuing.
            NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
            if (adapter == null) {
                OtaLog.get().e("Could not get NFC adapter. Check later.");
                this.jobFinished(params, true);
                return;
            }

            // The current NFC state is kept so that it can be restored after the reset. A failure
            // to turn NFC on is only logged.
            boolean nfcState = adapter.isEnabled();
            if (!nfcState && !NfcHelper.setNfcState(this, true)) {
                OtaLog.get().e("Failed to enable NFC.");
            }

            // If property has already been set, no need to set it again
            if (!resetPropertyModem.equals("needed") && !SystemPropertiesReflector
                    .set("persist.vendor.modem.esim.reset", "needed") || !resetPropertySe
                    .equals("needed") && !SystemPropertiesReflector
                    .set("persist.vendor.se.reset", "needed")) {
                // Reached when a property that did not already read "needed" could not be set.
                // Because && binds tighter than ||, set is skipped for a property that is already
                // "needed".
                OtaLog.get().e("Failed to set recovery properties.");
            }

            // If NFC cannot be turned off, the job returns early and is rescheduled, so the eSE
            // reset, the SIM reboot and the NFC restore below are all skipped.
            if (!NfcHelper.setNfcState(this, false)) {
                OtaLog.get().e("Failed to disable NFC.");
                this.jobFinished(params, true);
                return;
            }

            // A failed eSE reset is only logged; the SIM reboot below still runs if the card is
            // still in error.
            if (!omapiReset(this)) {
                OtaLog.get().e("Failed to trigger eSE reset.");
            }

            // The state is checked again so that the SIM is rebooted only if the eSE reset did not
            // already clear the error.
            if (isRecoveryNeeded(this)) {
                try {
                    OtaUpdater otaUpdater = OtaApplication.get().getOtaUpdater();
                    otaUpdater.rebootSimCard(1);
                } catch (OtaException e) {
                    OtaLog.get().e("Failed to reboot SIM card.");
                }
            }

            // Puts NFC back to the state read before the reset steps.
            if (!NfcHelper.setNfcState(this, nfcState)) {
                OtaLog.get().e("Failed to restore NFC setting: " + nfcState);
            }

            // The final state decides the outcome: a card still in error asks for another attempt.
            if (isRecoveryNeeded(this)) {
                OtaLog.get().i("eUICC recovery failed.");
                this.jobFinished(params, true);
            } else {
                this.jobFinished(params, false);
                OtaLog.get().i("eUICC recovery completed.");
            }
        });
        attemptCardReset.start();

        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a job stopped early is not rescheduled.
        return false;
    }

    /**
     * Returns true if an active non-removable slot is in error state.
     */
    public static boolean isRecoveryNeeded(Context context) {
        TelephonyManager telMan = context.getSystemService(TelephonyManager.class);
        // A null result from getUiccSlotsInfo is treated as no recovery needed.
        UiccSlotInfo[] slotInfos = telMan.getUiccSlotsInfo();
        if (slotInfos == null) {
            OtaLog.get().e("Failed to get slot status");
            return false;
        }
        // Null and removable slots are skipped. The first active slot in error returns true. A
        // slot with a present card resets the stored counter, but the loop goes on, so a later
        // slot in error still returns true.
        for (int i = 0; i < slotInfos.length; i++) {
            if (slotInfos[i] == null || slotInfos[i].isRemovable()) {
                continue;
            }
            if (UiccSlotsManager.isSlotActive(slotInfos[i])
                    && slotInfos[i].getCardStateInfo() == UiccSlotInfo.CARD_STATE_INFO_ERROR) {
                return true;
            } else if (slotInfos[i].getCardStateInfo() == UiccSlotInfo.CARD_STATE_INFO_PRESENT) {
                OtaPrefs.resetEuiccRecoveryCounter(context);
            }
        }
        return false;
    }

    /**
     * Reset the eSE.
     */
    private static boolean omapiReset(Context context) {
        // Opens a channel to the reader named "eSE1" and releases it with dispose once reset has
        // returned.
        OmapiUiccChannelApi channelApi = new OmapiUiccChannelApi(context, "eSE1");
        boolean retVal = channelApi.reset();
        channelApi.dispose();
        return retVal;
    }

    private boolean isDeviceJapanSku() {
        // The SKU from the boot property is looked up in the flag-provided list for this
        // Build.DEVICE; a device with no entry is never treated as a Japan SKU.
        String deviceSKU = SystemProperties.get("ro.boot.hardware.sku");
        List<String> japanDeviceSkuList = OtaApplication.get().getOtaFlags()
                .getJapanDeviceSkuMap().get(Build.DEVICE);
        return japanDeviceSkuList!=null && japanDeviceSkuList.contains(deviceSKU);
    }
}
