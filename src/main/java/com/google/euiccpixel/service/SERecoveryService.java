/*
 * Resets the embedded secure element when the system property persist.vendor.se.reset reads
 * exactly "needed". The job does its work on a new thread: it checks the property, optionally runs
 * doSeRecovery, then finishes without a reschedule. doSeRecovery switches NFC off, bumps a
 * persisted counter, resets the "eSE1" reader through OMAPI and restores the earlier NFC state. It
 * then judges success by reading the property again, records a metric, and on success clears the
 * counter.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;

import app.ota.OtaPreferences;
import app.telephony.SystemPropertiesReflector;
import app.uicc.OmapiTransport;
import com.google.euiccpixel.util.NfcHelper;
import euicc.metrics.EuiccMetricsRecorder;
import euicc.metrics.EuiccPixelLogger;

public class SERecoveryService extends JobService {


    /**
     * If the property is missing, the empty default makes this return false. Only the exact string
     * "needed" returns true.
     */
    public static boolean isSeRecoveryNeeded() {
        String modemSeResetVal = SystemPropertiesReflector.getSystemProperty("persist.vendor.se.reset", "");
        EuiccPixelLogger.getInstance().info("[SERecovery] SE reset system prop value: " + modemSeResetVal);
        if (!"needed".equals(modemSeResetVal)) {
            EuiccPixelLogger.getInstance().info("[SERecovery] SE recovery needed property is not set.");
            return false;
        }
        return true;
    }

    @Override
    public boolean onStartJob(JobParameters params) {

        EuiccPixelLogger.getInstance().info("[SERecovery] SERecoveryService onStartJob");
        // A plain thread does the work, so returning true keeps the job open until jobFinished is
        // called inside it.
        new Thread(() -> {
            if (isSeRecoveryNeeded()) {
                EuiccPixelLogger.getInstance().info("[SERecovery] Triggering SE Recovery.");
                doSeRecovery();
            } else {
                EuiccPixelLogger.getInstance().info("[SERecovery] SE Recovery not needed based on current property value.");
            }
            jobFinished(params, false);
            EuiccPixelLogger.getInstance().info("[SERecovery] SERecoveryService thread finished.");
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        EuiccPixelLogger.getInstance().info("[SERecovery] SERecoveryService onStopJob");
        // The worker thread is not stopped here. False means no reschedule.
        return false;
    }

    private void doSeRecovery() {
        EuiccPixelLogger.getInstance().info("[SERecovery] doSERecovery() invoked");

        // This is null on devices without NFC. In that case the reset is skipped, but the property
        // check and the metric below still run.
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        boolean success;
        if (nfcAdapter == null) {
            EuiccPixelLogger.getInstance().error("[SERecovery] Could not get NFC adapter. Check later.");
        } else {
            // The current NFC setting is saved so it can be restored once the reset is done.
            boolean nfcState = nfcAdapter.isEnabled();

            // The reset is only attempted after NFC has been switched off. If that fails, the
            // counter is not changed and no reset happens.
            if (NfcHelper.setNfcState(SERecoveryService.this, false)) {
                int seRecoveryCounter = OtaPreferences.getSeRecoveryCounter(this);
                // The counter goes up and is saved before the reset, so every attempt counts even
                // when the reset fails.
                seRecoveryCounter++;
                SharedPreferences settings = getSharedPreferences(
                        "ota",
                        MODE_PRIVATE);
                settings.edit().putInt("se_recovery_counter", seRecoveryCounter).apply();
                OmapiTransport omapi = new OmapiTransport(this, "eSE1");
                success = omapi.resetReader();
                omapi.dispose();
                if (success) {
                    EuiccPixelLogger.getInstance().info("[SERecovery] OMAPI Reset called successful");
                } else {
                    EuiccPixelLogger.getInstance().error("[SERecovery] OMAPI Reset called failed: ");
                }
                if (!NfcHelper.setNfcState(SERecoveryService.this, nfcState)) {
                    EuiccPixelLogger.getInstance().error("[SERecovery] Failed to restore NFC setting: " + nfcState);
                }
            } else {
                EuiccPixelLogger.getInstance().error("[SERecovery] Failed to disable NFC.");
            }
        }
        // The reader's own result is overwritten. Success means the property no longer reads
        // "needed". For example, if resetReader returns true but the property still says "needed",
        // a failure is recorded.
        success = !isSeRecoveryNeeded();
        // This is read after the increment above, so it includes the current attempt.
        int counter = OtaPreferences.getSeRecoveryCounter(this);
        EuiccMetricsRecorder.getInstance(this).addRecoveryInfo(1, success, counter);

        // Setting the counter to zero means the next run of failures starts counting from 1.
        if (success) {
            // reset recovery counter
            SharedPreferences settings = getSharedPreferences("ota",
                    MODE_PRIVATE);
            settings.edit().putInt("se_recovery_counter", 0).apply();
        }
    }
}
