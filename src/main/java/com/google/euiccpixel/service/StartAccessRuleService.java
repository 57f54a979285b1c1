/*
 * Runs a scheduled job that updates access rules on a background thread, only for the system user,
 * and tells the scheduler when it is done without asking for a retry.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.UserManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.AccessRuleUpdater;
import com.google.euiccpixel.ota.OtaException;

public class StartAccessRuleService extends JobService {

  @Override
    public boolean onStartJob(JobParameters params) {
        UserManager userManager =
                getSystemService(UserManager.class);

        if (!userManager.isSystemUser()) {
            OtaLog.get().i("Ending StartAccessRuleService because non-system user");
            return false;
        }

        OtaLog.get().i("AR service started");
        // onStartJob runs on the main thread, so the update runs on its own thread; returning true
        // keeps the job open until jobFinished is called.
        new Thread() {
            public void run() {
                AccessRuleUpdater arUpdater = OtaApplication.get().getAccessRuleUpdater();
                if (null != arUpdater) {
                    try {
                        OtaLog.get().i("Calling updateAccessRules()");
                        arUpdater.updateAccessRules();
                    } catch (
                            OtaException e) {
                        OtaLog.get().e(e, "AR Update failed");
                    }
                    // Reached whether or not updateAccessRules threw OtaException, so the job is
                    // released either way; false asks for no reschedule.
                    jobFinished(params, false);
                } else {
                    OtaLog.get().e("Access Rule Updater is empty");
                    jobFinished(params, false);
                }
            }
        }.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
