/*
 * Runs the OTA updater if needed, then chooses between an immediate reschedule and scheduling a
 * follow-up job. A status of 2 counts as failure. While the retry count is below the chip
 * reschedule count from the config, the job finishes with a reschedule request. Any other status,
 * a reached retry limit or a missing updater instead calls scheduleJobOn with the force-update
 * value and finishes without reschedule.
 */
package app.jobs;

import android.app.job.JobParameters;

import app.device.EuiccOtaConfig;
import euicc.metrics.EuiccPixelLogger;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.ota.OtaUpdater;
import com.google.euiccpixel.service.StartOtaService;

public class StartOtaJob extends Thread {
    public final StartOtaService mService;
    public final EuiccOtaConfig mEuiccOtaConfig;
    public final int mOtaRetryCount;
    public final String mForceOtaUpdate;
    public final JobParameters mJobParameters;

    public StartOtaJob(StartOtaService service,
                       EuiccOtaConfig OtaConfig, int otaRetryCount,
                       String forceOtaUpdate, JobParameters jobParameters) {
        mService = service;
        mEuiccOtaConfig = OtaConfig;
        mOtaRetryCount = otaRetryCount;
        mForceOtaUpdate = forceOtaUpdate;
        mJobParameters = jobParameters;
    }

    @Override
    public void run() {
        boolean needsReschedule = false;
        OtaUpdater ota = OtaApplication.instance.getOtaUpdater();
        if (ota != null) {
            ota.startOtaIfNecessary();
            // The updater is cleaned up after the update only when the config asks for the chip mode
            // query at boot.
            if (mEuiccOtaConfig.isChipModeQueryAtBootup()) ota.cleanup();
            // The status is read after the optional cleanup above.
            if (ota.getOtaStatus() != 2) {
                EuiccPixelLogger.getInstance().info(
                        "OTA completed with status " + ota.getOtaStatus());
                StartOtaService.scheduleJobOn(mService, mForceOtaUpdate);
            } else if (mOtaRetryCount < mEuiccOtaConfig.getOtaRescheduleCountForChip()) {
                EuiccPixelLogger.getInstance().error("OTA failed. Reschedule Job.");
                // directly re-schedule job.
                needsReschedule = true;
            } else {
                EuiccPixelLogger.getInstance().error("OTA hits max retries!");
                StartOtaService.scheduleJobOn(mService, mForceOtaUpdate);
            }
        } else {
            EuiccPixelLogger.getInstance().error("OtaUpdater is empty");
            StartOtaService.scheduleJobOn(mService, mForceOtaUpdate);
        }

        // needsReschedule is true only on the failed path with retries left, so only that path
        // asks the scheduler to run this job again.
        mService.jobFinished(mJobParameters, needsReschedule);
    }
}
