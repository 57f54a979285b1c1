/*
 * Runs one applet update on its own thread for a job service, then tells the service the job is
 * done. The outcome comes from the applet update progress stored in OtaPrefs and is read only
 * after startUpdate returns. The job is rescheduled when that progress equals 2 and the retry
 * count passed in is still below the configured maximum.
 */
package ota.job;

import android.app.job.JobParameters;

import ota.config.AppPreferences;

import euicc.applet.OtaUpdater;

import euicc.metrics.AppLogger;

import ota.prefs.OtaPrefs;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.StartOtaAppletService;

public class AppletUpdateThread extends Thread {
    public final StartOtaAppletService service;
    public final AppPreferences settings;
    public final int numRetries;
    public final JobParameters jobParams;

    /**
     * Every path ends in exactly one jobFinished call, either the reschedule-and-return branch or
     * the final call.
     */
    public void run() {
        OtaUpdater otaUpdater = OtaApplication.instance.getStatusHelper();

        if (otaUpdater != null) {
            settings.onAppletUpdateStart();

            otaUpdater.setUpdateMode(1);

            // start updating
            otaUpdater.startUpdate();

            // if fail, do retry
            if (OtaPrefs.getAppletUpdateProgress(OtaApplication.instance.getApplicationContext()) != 2) {
                AppLogger.getInstance().info("OTA Applet completed with status " + otaUpdater.getStatus());
            } else if (numRetries < settings.getMaxAppletUpdateRetries()) {
                // Passing true asks the scheduler to reschedule; returning here skips the final
                // call, which reports false.
                AppLogger.getInstance().error("OTA Applet failed. Reschedule Job.");
                service.jobFinished(jobParams, true);
                return;
            } else {
                // max retries reached
                AppLogger.getInstance().error("OTA Applet hits max retries!");
            }
        } else {
            AppLogger.getInstance().error("OtaUpdater is empty");
        }

        // Reached on completion, on reaching the retry limit and when there is no updater; false
        // means no reschedule.
        service.jobFinished(jobParams, false);
    }

    public AppletUpdateThread(StartOtaAppletService service, AppPreferences applicationSettings, int numRetries, JobParameters params) {
        this.service = service;
        settings = applicationSettings;
        this.numRetries = numRetries;
        jobParams = params;
    }
}
