/*
 * Receives completion callbacks for a scheduled OTA job and turns them into JobService.jobFinished
 * calls, whose second argument asks the scheduler to reschedule the job. The constructor runs the
 * OtaUpdateThread setup and then registers this object as the callback on the shared
 * EuiccOtaUpdater and SemsInstaller singletons. The work started by the inherited run() is then
 * closed out here, once the eSIM OS update or the applet install reports back.
 */
package app.ota;

import android.app.job.JobParameters;
import android.app.job.JobService;

import app.callback.OtaCallback;
import app.log.Logger;

/**
 * Implements the OsuCallback to receive callback from OSU execution
 * Implements the SemsCallback to receive callback from SEMS operations
 */
public class OtaJobCallback extends OtaUpdateThread implements OtaCallback {

    /**
     * Both updaters are process-wide singletons, so each new instance overwrites their callback
     * field and only the most recently constructed job receives later results.
     */
    public OtaJobCallback(JobService service, JobParameters params) throws OtaException {
        super(service, params);

        if (otaUpdater == null) {
            throw new OtaException(false, 1, "Failed to set up OsuCallback");
        } else  {
            ((EuiccOtaUpdater) otaUpdater).callback = this;
        }

        if (appletUpdater == null) {
            throw new OtaException(false, 1, "Failed to set up SemsCallback");
        } else {
            ((SemsInstaller) appletUpdater).callback = this;
        }
    }

    @Override
    public void onSemsCompleted(int status) {
        Logger.getInstance().info("[SEMS Completed] Status: " + status);
        switch (status) {
            case 0:
                Logger.getInstance().info("SEMS execution completed");
                ((SemsInstaller) appletUpdater).continueInstall();
                break;

            case 1:
                Logger.getInstance().error("SEMS execution failed\n"
                        + "SEMS script level issues or\n"
                        +"SEMS application not present on eSE");
                break;

            case 3:
                Logger.getInstance().error("SEMS execution denied\n"
                        +"Error Status Word returned by SEMS\n"
                        +"e.g. 6985, 6A80 etc.");
                break;

            case 2:
                Logger.getInstance().error("SEMS execution busy\n"
                        + "IO error during communication with eSE");
                // busy case needs retry.
                service.jobFinished(params,true);
                // Returning here skips the non-rescheduling jobFinished below, so busy is the only
                // SEMS status that reschedules.
                return;

            default:
                Logger.getInstance().error("SEMS execution unknown error");
                break;
        }
        service.jobFinished(params,false);
    }

    @Override
    public void onOsuCompleted(int status, String eventMsg) {

        Logger.getInstance().info("[OSU Completed] Status: " + status + ", info: " + eventMsg);
        switch (status) {
            case 0:
                Logger.getInstance().info("OSU Result: Success");
                // Success refreshes the stored OS version. A read failure is only logged, and the
                // job still finishes with a reschedule request.
                try {
                    // update eSIM current version.
                    otaUpdater.fetchOsVersion();
                } catch (OtaException e) {
                    Logger.getInstance().error("Error reading Euicc version number");
                }
                break;

            case 1:
                Logger.getInstance().info("OSU Result: Failed");
                service.jobFinished(params, false);
                return;

            case 2:
                Logger.getInstance().info("OSU Result: Busy");
                service.jobFinished(params, false);
                return;

            case 3:
                Logger.getInstance().info("OSU Result: Invalid Update");
                service.jobFinished(params, false);
                return;

            case 4:
                Logger.getInstance().info("OSU Result: Already Up to Date");
                break;

            default:
                Logger.getInstance().info("OSU Result: Unknown Error");
                service.jobFinished(params, false);
                return;
        }

        // Reached only for success and already-up-to-date; every other status has already returned
        // with no reschedule.
        service.jobFinished(params, true);
    }

}
