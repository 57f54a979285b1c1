/*
 * Installs the applet on a worker thread and then reads the stored applet update progress to
 * choose the job outcome. A progress of 2 is treated as failure. While the retry count passed in
 * at construction is below the configured maximum, the job finishes with a reschedule request;
 * otherwise it logs the limit and finishes without one. Any other progress finishes without
 * reschedule.
 */
package app.jobs;

import android.app.job.JobParameters;
import android.content.Context;

import app.device.EuiccOtaConfig;
import euicc.metrics.EuiccPixelLogger;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.ota.AppletUpdater;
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
        AppletUpdater ota = OtaApplication.instance.getAppletUpdater();
        if (ota != null) {
            ota.installApplet();

            // Progress is read after the install. The Integer.MIN_VALUE default means nothing is
            // stored, and that is treated like any non-failed run.
            int otaProgress =
                OtaApplication.instance.getApplicationContext()
                    .getSharedPreferences("ota",
                        Context.MODE_PRIVATE)
                    .getInt("applet_update_progress", Integer.MIN_VALUE);

            if (otaProgress == 2) {
                // With a maximum of 3, counts 0, 1 and 2 reschedule and count 3 stops. This class
                // never changes the count; it uses whatever value the service passed in.
                if (mOtaAppletRetryCount < mEuiccOtaConfig.getOtaAppletMaxRescheduleCount()) {
                    EuiccPixelLogger.getInstance().error("OTA Applet failed. Reschedule Job.");
                    mService.jobFinished(mJobParameters, true /* reschedule */);
                    // Returning here keeps the final jobFinished without reschedule from also
                    // being called.
                    return;
                }
                EuiccPixelLogger.getInstance().error("OTA Applet hits max retries!");
            } else {
                EuiccPixelLogger.getInstance().info(
                        "OTA Applet completed with status " + otaProgress);
            }
        } else {
            EuiccPixelLogger.getInstance().error("OtaUpdater is empty");
        }

        mService.jobFinished(mJobParameters, false);
    }
}
