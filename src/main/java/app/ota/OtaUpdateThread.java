/*
 * Runs one background OTA pass for a scheduled job: it starts the eSIM OS update and, when none is
 * needed, the applet install if the config allows it. Paths that hand work to an asynchronous
 * update return without finishing the job. Failures end it with jobFinished(params, false), which
 * asks for no reschedule.
 */
package app.ota;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.google.euiccpixel.OtaApplication;

import app.device.OtaConfig;
import app.log.Logger;

/**
 * Thread to run the OTA for schedule use cases were job will
 * run in background
 */
public class OtaUpdateThread extends Thread {

    public JobService service;
    public JobParameters params;

    public OtaUpdater otaUpdater;
    public AppletInstaller appletUpdater;
    public OtaConfig euiccSettings;

    /**
     * Takes the shared updater singletons and the config from the application instance, so
     * OtaApplication.instance must be set before a job is built.
     */
    public OtaUpdateThread(JobService service, JobParameters params) {
        this.service = service;
        this.params = params;

        otaUpdater = EuiccOtaUpdater.getInstance(OtaApplication.instance);
        appletUpdater = SemsInstaller.getInstance(OtaApplication.instance);
        euiccSettings = OtaApplication.instance.getOtaConfig();
    }

    @Override
    public void run() {

        if (otaUpdater != null) {
            OtaUpdater.OtaResult result = otaUpdater.runUpdate();
            switch (result) {
                case SUCCESS:
                    // the background threading model will inform the status
                    // through callback
                    Logger.getInstance().info("OSU is triggered");
                    return;

                case NOT_NEEDED:
                    Logger.getInstance().info("OSU is not needed");
                    if (euiccSettings.isScheduleAppletUpdates()) {
                        Logger.getInstance().info("Start applet update...");
                        if (appletUpdater != null) {
                            // A true result leaves the job open; the SEMS result arrives later
                            // through onSemsCompleted, which finishes it.
                            if (appletUpdater.install()) {
                                return;
                            }
                        } else {
                            Logger.getInstance().error("AppletUpdater is empty");
                        }
                        // Reached when the install returns false or no installer exists.
                        service.jobFinished(params, false);
                    } else {
                        service.jobFinished(params, true);
                    }
                    return;

                case FAILED:
                    Logger.getInstance().error("OSU failed");
                    break;

                default:
                    Logger.getInstance().error("Unknown OSU status");
                    break;
            }
        } else {
            Logger.getInstance().error("OtaUpdater is empty");
        }

        // Reached for FAILED, an unknown result or a missing OtaUpdater.
        service.jobFinished(params, false);
    }

}
