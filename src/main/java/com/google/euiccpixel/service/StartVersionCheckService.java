/*
 * Checks OS and eSE applet versions from a scheduled job, for the system user only. On a separate
 * thread it asks the application's OtaUpdater for OS versions and then applet versions, calls
 * cleanup, and marks the job finished.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.UserManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.OtaUpdater;

/**
 * Job service to check for OS and eSE applet versions.
 */
public class StartVersionCheckService extends JobService  {

    @Override
    public boolean onStartJob(JobParameters params) {
        UserManager um = getSystemService(UserManager.class);
        // Returning false for a non-system user ends the job with no work left running.
        if (!um.isSystemUser()) {
            OtaLog.get().i("Ending StartVersionCheckService because non-system user");
            return false;
        }

        OtaLog.get().i("Version check service started");
        Thread t = new Thread() {
            public void run() {
                OtaUpdater otaUpdater = OtaApplication.get().getOtaUpdater();
                if (otaUpdater != null) {
                    // The calls run in this order on the worker thread, and cleanup comes after
                    // both version queries. A missing OtaUpdater is only logged, and the job still
                    // finishes without a reschedule.
                    otaUpdater.getOsVersions();
                    otaUpdater.getAppletVersions();
                    otaUpdater.cleanup();
                    StartVersionCheckService.this.jobFinished(params, false);
                } else {
                    OtaLog.get().e("OtaUpdater is empty");
                    StartVersionCheckService.this.jobFinished(params, false);
                }
            }
        };
        t.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

}
