/*
 * Sideloads an OPL file on a worker thread. It returns early when developer settings are off or no
 * subscription manager exists. Otherwise it reads the expected ICCID and the file path from the
 * job extras and chooses install or update by which of the service's path sets contains the path.
 * Failures from either call are logged and reported to OtaNotifier as the FAILED state before the
 * job finishes without a reschedule request.
 */
package app.jobs;

import android.app.job.JobParameters;
import android.content.Context;
import android.telephony.SubscriptionManager;

import app.ese.apdu.OtaNotifier;
import euicc.exception.EuiccException;
import euicc.metrics.Logger;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.SideloadOplService;

public class SideloadOplJob extends Thread {

    public final SideloadOplService mService;
    public final JobParameters mJobParameters;

    public SideloadOplJob(SideloadOplService service, JobParameters jobParameters) {
        mService = service;
        mJobParameters = jobParameters;
    }

    @Override
    public void run() {
        if (!SideloadOplService.isDevelopmentSettingsEnabled(mService)) {
            Logger.getInstance().info("Skip sideloading OPL because developer option is not enabled");
            mService.jobFinished(mJobParameters, false);
            return;
        }

        OtaNotifier otaNotifier = OtaNotifier.getInstance();
        SubscriptionManager sm = (SubscriptionManager) OtaApplication.sInstance
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (sm == null) {
            Logger.getInstance().info("Skip sideloading OPL because subscription manager is null");
            mService.jobFinished(mJobParameters, false);
            return;
        }

        String eiccid = mJobParameters.getExtras().getString("expected_iccid");
        if (eiccid == null || eiccid.isEmpty()) {
            // This exception leaves run before any profile call, so jobFinished below is not
            // reached on this path.
            throw new IllegalArgumentException("expected ICCID should not be null or empty");
        }

        String filePath = mJobParameters.getExtras().getString("opl_file_path");
        // Only null is rejected here. An empty path passes, and unless a set contains it, it
        // reaches the invalid-path log.
        if (filePath == null) {
            throw new IllegalArgumentException("filePath should not be null or empty");
        }

        try {
            // installFilePaths is checked first, so a path listed in both sets is installed, not
            // updated.
            if (SideloadOplService.installFilePaths.contains(filePath)) {
                SideloadOplService.installProfile(mService, sm, otaNotifier, eiccid, filePath);
            } else if (SideloadOplService.updateFilePaths.contains(filePath)) {
                SideloadOplService.updateProfile(mService, sm, otaNotifier, eiccid, filePath);
            } else {
                Logger.getInstance().error("filePath is invalid");
            }
        } catch (EuiccException euiccException) {
            Logger.getInstance().error("OPL Sideload %s - handled exception: %s", filePath,
                    euiccException.message == null ? "" : euiccException.message, euiccException);
            // The exception message goes to the notifier, with a null message turned into an empty
            // string.
            otaNotifier.notifyState(
                    SideloadOplService.OplSideloadState.FAILED,
                    euiccException.message == null ? "" : euiccException.message);
        } catch (Exception e) {
            Logger.getInstance().error("OPL Sideload %s - unexpected exception %s", filePath,
                    e.getMessage(), e);
            // Unexpected exceptions report FAILED without a message.
            otaNotifier.notifyState(SideloadOplService.OplSideloadState.FAILED);
        }

        // Reached after success, an invalid path, or either caught exception.
        mService.jobFinished(mJobParameters, false);
    }
}
