package app.jobs;

import android.app.job.JobParameters;

import app.device.EuiccOtaConfig;
import app.ese.apdu.OtaHandler;
import euicc.metrics.Logger;

import com.google.euiccpixel.OtaApplication;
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
        OtaHandler ota = OtaApplication.sInstance.getEuiccInfo();
        if (ota != null) {
            ota.reset();
            // The handler is released after reset only when the config asks for the chip mode
            // query at boot.
            if (mEuiccOtaConfig.isChipModeQueryAtBootup()) ota.release();
            // State 2 is the failed case. Any other state counts as done and schedules the next
            // job.
            if (ota.getState() != 2) {
                Logger.getInstance().info(
                        "OTA completed with status " + ota.getState());
                StartOtaService.scheduleJobOn(mService, mForceOtaUpdate);
            } else if (mOtaRetryCount < mEuiccOtaConfig.getOtaRescheduleCountForChip()) {
                Logger.getInstance().error("OTA failed. Reschedule Job.");
                // directly re-schedule job.
                needsReschedule = true;
            } else {
                Logger.getInstance().error("OTA hits max retries!");
                // After giving up on retries, the next job is still scheduled, so OTA attempts
                // continue.
                StartOtaService.scheduleJobOn(mService, mForceOtaUpdate);
            }
        } else {
            Logger.getInstance().error("OtaUpdater is empty");
            StartOtaService.scheduleJobOn(mService, mForceOtaUpdate);
        }

        // True only on the retry path; every other path has already scheduled a follow-up job.
        mService.jobFinished(mJobParameters, needsReschedule);
    }
}
