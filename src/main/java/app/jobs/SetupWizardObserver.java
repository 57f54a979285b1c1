/*
 * Checks on each content change whether the device is provisioned. Once it is, the observer
 * schedules the start OTA job with the service's tag and the value 6, unregisters itself and
 * finishes the job. Before that, each change only logs, and the job stays open.
 */
package app.jobs;

import android.app.job.JobParameters;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import euicc.metrics.Logger;

import com.google.euiccpixel.receiver.StartOtaReceiver;
import com.google.euiccpixel.service.SetupWizardObserverService;

public class SetupWizardObserver extends ContentObserver {

    public final Context mContext;
    public final SetupWizardObserverService mService;
    public final JobParameters mJobParameters;

    public SetupWizardObserver(SetupWizardObserverService service, Handler handler,
                               Context context, JobParameters params) {
        super(handler);
        mService = service;
        mContext = context;
        mJobParameters = params;
    }

    @Override
    public void onChange(boolean selfChange) {
        if (StartOtaReceiver.isDeviceProvisioned(mContext)) {
            Logger.getInstance().info("Start OTA after setup wizard finish.");
            StartOtaReceiver.scheduleStartOtaJob(mContext, SetupWizardObserverService.getTag(mService),
                    6);
            // Unregistering after scheduling keeps later changes from scheduling the job again or
            // finishing it a second time.
            mService.getContentResolver().unregisterContentObserver(this);
            mService.jobFinished(mJobParameters, false);
        } else {
            Logger.getInstance().info("Setup wizard is not finished yet.");
        }
    }
}
