/*
 * Calls getDescription, getVersionName and prepare, in that order, on the application's OTA
 * handler on a worker thread. If there is no handler it logs instead, and in either case it then
 * finishes the job without a reschedule request.
 */
package app.jobs;

import android.app.job.JobParameters;

import app.ese.apdu.OtaHandler;
import euicc.metrics.Logger;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.StartVersionCheckService;

public class VersionCheckJob extends Thread {

    public final StartVersionCheckService mService;
    public final JobParameters mJobParameters;

    public VersionCheckJob(StartVersionCheckService service, JobParameters jobParameters) {
        mService = service;
        mJobParameters = jobParameters;
    }

    @Override
    public void run() {
        OtaHandler ota = OtaApplication.sInstance.getEuiccInfo();
        if (ota != null) {
            // The results of the two getters are not used here; only the calls are made.
            ota.getDescription();
            ota.getVersionName();
            ota.prepare();
        } else {
            Logger.getInstance().error("OtaUpdater is empty");
        }

        mService.jobFinished(mJobParameters, false /* rescheduled */);
    }
}
