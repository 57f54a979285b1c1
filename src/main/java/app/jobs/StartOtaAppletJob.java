package app.jobs;

import android.app.job.JobParameters;
import android.content.Context;

import app.device.EuiccOtaConfig;
import app.ese.apdu.OtaHandler;
import euicc.metrics.Logger;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.StartOtaAppletService;

public class StartOtaAppletJob extends Thread {

    public final StartOtaAppletService mService;
    public final EuiccOtaConfig mEuiccOtaConfig;
    public final int mOtaAppletRetryCount;
    public final JobParameters mJobParameters;

    public StartOtaAppletJob(StartOtaAppletService service,
                             EuiccOtaConfig OtaConfig, int otaAppletRetryCount,
                             JobParameters jobParameters) {
        mService = service;
        mEuiccOtaConfig = OtaConfig;
        mOtaAppletRetryCount = otaAppletRetryCount;
        mJobParameters = jobParameters;
    }

    @Override
    public void run() {
        OtaHandler ota = OtaApplication.sInstance.getEuiccInfo();
        if (ota != null) {
            // Order matters: the config is notified, then the step is set to 1, then prepare runs.
            mEuiccOtaConfig.onOtaAppletStart();
            ota.setStep(1);
            ota.prepare();

            // Progress is read after prepare. The Integer.MIN_VALUE default means nothing is
            // stored, and that is treated like any non-failed run.
            int otaProgress =
                OtaApplication.sInstance.getApplicationContext()
                    .getSharedPreferences("ota",
                        Context.MODE_PRIVATE)
                    .getInt("applet_update_progress", Integer.MIN_VALUE);

            // Only the value 2 takes the failed path.
            if (otaProgress == 2) {
                // Retry with the JobScheduler backoff while below the configured maximum. At the
                // maximum, fall through and finish without retry.
                if (mOtaAppletRetryCount < mEuiccOtaConfig.getOtaAppletMaxRescheduleCount()) {
                    Logger.getInstance().error("OTA Applet failed. Reschedule Job.");
                    mService.jobFinished(mJobParameters, true /* reschedule */);
                    return;
                }
                Logger.getInstance().error("OTA Applet hits max retries!");
            } else {
                Logger.getInstance().info(
                        "OTA Applet completed with status " + ota.getState());
            }
        } else {
            Logger.getInstance().error("OtaUpdater is empty");
        }

        mService.jobFinished(mJobParameters, false);
    }
}
