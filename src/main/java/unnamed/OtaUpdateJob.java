/*
 * Runs one scheduled update pass on its own thread and reports the outcome to the JobService
 * through jobFinished, whose second argument asks the scheduler to reschedule the job. The
 * two-argument constructor wires in the shared OtaUpdater, the SeAppletUpdater instance and a new
 * UpdateChecker. The three-argument constructor also links the updater and the applet installer
 * back to this job. run() first tries an OS update and, only when none is needed and applet
 * updates are scheduled, hands over to the applet installer.
 */
package unnamed;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.SystemClock;

import com.google.euiccpixel.OtaApplication;

public final class OtaUpdateJob extends Thread {
    public JobService service;
    public JobParameters jobParameters;
    OsuCallback osuCallback;
    public AppletInstaller appletUpdater;
    UpdateChecker updateChecker;

    /**
     * Builds the job through the two-argument constructor, then casts both collaborators to their
     * concrete types and points them back at this job. It throws SeException code 1 if either is
     * missing, and throws ClassCastException if either has another type.
     */
    public OtaUpdateJob(JobService service, JobParameters jobParameters, byte[] bytes) throws SeException {
        this(service, jobParameters);
        if (this.osuCallback == null) {
            throw new SeException(1, "Failed to set up OsuCallback");
        }
        // The back-reference gives the updater a path back to this job, so that a later result can
        // end the job.
        OtaUpdater otaUpdater = (OtaUpdater) this.osuCallback;
        otaUpdater.updateJob = this;
        if (this.appletUpdater == null) {
            throw new SeException(1, "Failed to set up SemsCallback");
        }
        SeAppletUpdater seAppletUpdater = (SeAppletUpdater) this.appletUpdater;
        seAppletUpdater.apduHandler = this;
    }

    public OtaUpdateJob(JobService service, JobParameters jobParameters) {
        this.service = service;
        this.jobParameters = jobParameters;
        OtaApplication application = OtaApplication.instance;
        // Lazily create the shared OtaUpdater singleton
        if (OtaUpdater.instance == null) {
            // The second null check inside the lock stops two threads that both passed the first
            // check from each creating an OtaUpdater.
            synchronized (OtaUpdater.class) {
                if (OtaUpdater.instance == null) {
                    OtaUpdater.instance = new OtaUpdater(application);
                }
            }
        }
        this.osuCallback = OtaUpdater.instance;
        this.appletUpdater = SeAppletUpdater.getInstance(OtaApplication.instance);
        this.updateChecker = new UpdateChecker();
    }

    /**
     * Maps an OS update status to a jobFinished call. Status 0 (success) and 4 (already up to
     * date) pass true. Status 1, 2, 3 and any unknown code pass false. On success the version is
     * read before finishing, and a read failure is only logged.
     */
    public final void onOsuResult(int status, String info) {
        EuiccUtils.getInstance().info("[OSU Completed] Status: " + status + ", info: " + info);
        switch (status) {
            case 0:
                EuiccUtils.getInstance().info("OSU Result: Success");
                try {
                    OsuCallback osuCallback = this.osuCallback;
                    if (false) {
                        throw (SeException) null;
                    }
                    osuCallback.readVersion();
                } catch (SeException e) {
                    EuiccUtils.getInstance().error("Error reading Euicc version number");
                }
                this.service.jobFinished(this.jobParameters, true);
                return;
            case 1:
                EuiccUtils.getInstance().info("OSU Result: Failed");
                this.service.jobFinished(this.jobParameters, false);
                return;
            case 2:
                EuiccUtils.getInstance().info("OSU Result: Busy");
                this.service.jobFinished(this.jobParameters, false);
                return;
            case 3:
                EuiccUtils.getInstance().info("OSU Result: Invalid Update");
                this.service.jobFinished(this.jobParameters, false);
                return;
            case 4:
                EuiccUtils.getInstance().info("OSU Result: Already Up to Date");
                this.service.jobFinished(this.jobParameters, true);
                return;
            default:
                EuiccUtils.getInstance().info("OSU Result: Unknown Error");
                this.service.jobFinished(this.jobParameters, false);
                return;
        }
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public final void run() {
        if (this.osuCallback == null) {
            EuiccUtils.getInstance().error("OtaUpdater is empty");
            this.service.jobFinished(this.jobParameters, false);
            return;
        }
        // The elapsed-realtime clock counts from boot and is not affected by changes to the wall
        // clock.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Shifts the startOsu result down by one, so a result of 1 selects case 0, a result of 2
        // selects case 1, and any other value, including 0, counts as failure. When the update is
        // triggered, the method returns without calling jobFinished.
        switch (((OtaUpdater) this.osuCallback).startOsu(1, elapsedRealtime) - 1) {
            case 0:
                EuiccUtils.getInstance().info("OSU is triggered");
                return;
            case 1:
                EuiccUtils.getInstance().info("OSU is not needed");
                if (this.updateChecker.getScheduleAppletUpdates()) {
                    EuiccUtils.getInstance().info("Start applet update...");
                    if (this.appletUpdater != null) {
                        // A false result from install() ends the job at once. A true result
                        // returns without finishing the job here.
                        if (!this.appletUpdater.install()) {
                            this.service.jobFinished(this.jobParameters, false);
                            return;
                        }
                        return;
                    }
                    EuiccUtils.getInstance().error("AppletUpdater is empty");
                    this.service.jobFinished(this.jobParameters, false);
                    return;
                }
                this.service.jobFinished(this.jobParameters, true);
                return;
            default:
                EuiccUtils.getInstance().error("OSU failed");
                this.service.jobFinished(this.jobParameters, false);
                return;
        }
    }
}
