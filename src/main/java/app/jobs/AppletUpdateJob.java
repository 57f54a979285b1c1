/*
 * Executes the chip operation command from the application singleton on a worker thread, or logs
 * when there is none, and then reports the job finished.
 */
package app.jobs;

import android.app.job.JobParameters;

import app.ese.apdu.Command;
import euicc.metrics.Logger;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.StartAppletUpdateService;

public class AppletUpdateJob extends Thread {
    public final StartAppletUpdateService mService;
    public final JobParameters mJobParameters;

    public AppletUpdateJob(StartAppletUpdateService service, JobParameters jobParameters) {
        mService = service;
        mJobParameters = jobParameters;
    }

    @Override
    public void run() {
        Command appletUpdate = OtaApplication.sInstance.getChipOps();
        if (appletUpdate != null) {
            appletUpdate.execute();
        } else {
            Logger.getInstance().error("AppletUpdater is empty");
        }
        // Both branches reach this call, so the scheduler is released even with no command; false
        // means no retry is requested.
        mService.jobFinished(mJobParameters, false);
    }
}
