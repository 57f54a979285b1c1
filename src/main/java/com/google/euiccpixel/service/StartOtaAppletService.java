/*
 * Starts the OTA applet through StartOtaAppletJob, but only for the system user. A persisted
 * ota_applet_counter in the "ota" preferences caps the attempts at the configured maximum. When
 * the ISO signal check is enabled and a CAT profile is in progress, the job asks to be rescheduled
 * instead of running. The increased count is saved only when an attempt actually starts.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.UserManager;

import app.device.EuiccOtaConfig;
import app.jobs.StartOtaAppletJob;
import euicc.metrics.EuiccPixelLogger;

import com.google.euiccpixel.OtaApplication;

public class StartOtaAppletService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        UserManager um = getSystemService(UserManager.class);
        // Non-system users end the job at once, and the counter is left as it was.
        if (!um.isSystemUser()) {
            EuiccPixelLogger.getInstance().info("Ending StartOtaAppletService because of non-system user");
            return false;
        }

        EuiccOtaConfig config = OtaApplication.instance.getConfig();
        SharedPreferences settings = getSharedPreferences("ota", MODE_PRIVATE);
        int counter = settings.getInt("ota_applet_counter", 0);
        counter++;
        String trigger = params.getExtras().getString("OTA_TRIGGER_ACTION", "");
        // Example: a maximum of 3 with a stored 3 gives counter 4 > 3, so the job stops. A stored
        // 2 lets attempt #3 run.
        if (counter > config.getOtaAppletMaxRescheduleCount()) {
            EuiccPixelLogger.getInstance().error("OTA Applet hits max retries!");
            jobFinished(params, false);
            return false;
        }

        if (config.isIsoSignalCheckEnabled() && StartOtaService.isCatProfileOngoing()) {
            EuiccPixelLogger.getInstance().error("OTA Applet should be delayed to avoid concurrency. Reschedule Job.");
            // Asks for a reschedule. The counter has not been saved yet, so this delay does not
            // use up an attempt.
            jobFinished(params, true);
            return true;
        }

        // The attempt number is saved before the job starts, so it still counts if the job never
        // finishes.
        OtaApplication.instance.getApplicationContext()
                .getSharedPreferences("ota",
                        MODE_PRIVATE).edit()
                .putInt("ota_applet_counter", counter)
                .apply();

        EuiccPixelLogger.getInstance().info("OTA Applet service started. Attempt #%d from %s",
                counter, trigger);
        // The job receives this attempt number and the job parameters.
        StartOtaAppletJob job = new StartOtaAppletJob(this, config, counter, params);
        job.start();

        // True keeps the scheduler job active after this method returns.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False means a stopped job is not rescheduled.
        return false;
    }
}
