/*
 * Installs eSE applet updates from a scheduled job, but only for the system user. The install runs
 * on a separate thread through the application's AppletUpdater, and the job is then marked
 * finished without a reschedule.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.UserManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.AppletUpdater;

/**
 * Job service to install eSE applet updates.
 */
public class StartAppletUpdateService extends JobService  {

    @Override
    public boolean onStartJob(JobParameters params) {
        UserManager um = getSystemService(UserManager.class);
        // Other users end the job at once; returning false means nothing is left running.
        if (!um.isSystemUser()) {
            OtaLog.get().i("Ending StartAppletUpdateService because non-system user");
            return false;
        }

        OtaLog.get().i("Applet update service started");
        Thread t = new Thread() {
            public void run() {
                AppletUpdater appletUpdater = OtaApplication.get().getAppletUpdater();
                if (appletUpdater != null) {
                    appletUpdater.installApplet();
                    // The job is finished whether or not an updater exists, and in both cases it
                    // is not rescheduled.
                    StartAppletUpdateService.this.jobFinished(params, false);
                } else {
                    OtaLog.get().e("AppletUpdater is empty");
                    StartAppletUpdateService.this.jobFinished(params, false);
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
