/*
 * Runs as a thread for a StartAppletUpdateService job and installs applets through one of two
 * installers chosen by device checks. MiniAppletInstaller is used when matchesHardcodedDevice is
 * true; otherwise SeAppletUpdater is used when the second check passes.
 */
package unnamed;

import android.app.job.JobParameters;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.StartAppletUpdateService;

public final class AppletUpdateJob extends Thread {
    final JobParameters jobParameters;
    final StartAppletUpdateService service;

    public AppletUpdateJob(StartAppletUpdateService service, JobParameters jobParameters) {
        this.jobParameters = jobParameters;
        this.service = service;
    }

    @Override
    public final void run() {
        OtaApplication instance = OtaApplication.instance;
        AppletInstaller appletInstaller;

        // The first check wins, so a device that passes both checks gets MiniAppletInstaller.
        if (DeviceChecks.matchesHardcodedDevice()) {
            if (MiniAppletInstaller.instance == null) {
                synchronized (MiniAppletInstaller.class) {
                    if (MiniAppletInstaller.instance == null) {
                        MiniAppletInstaller.instance = new MiniAppletInstaller(instance);
                    }
                }
            }
            appletInstaller = MiniAppletInstaller.instance;
        } else if (DeviceChecks.isNxpSupportedDevice()) {
            appletInstaller = SeAppletUpdater.getInstance(instance);
        } else {
            appletInstaller = null;
        }

        // With neither check passing, only an error is logged; jobFinished still follows with
        // reschedule false.
        if (appletInstaller != null) {
            appletInstaller.install();
        } else {
            EuiccUtils.getInstance();
            EuiccUtils.error("AppletUpdater is empty");
        }

        service.jobFinished(jobParameters, false);
    }
}
