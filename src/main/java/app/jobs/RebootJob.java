/*
 * Logs and then reboots the device through PowerManager on a worker thread, passing the reason
 * given at construction.
 */
package app.jobs;

import android.app.job.JobParameters;
import android.os.PowerManager;

import euicc.metrics.Logger;

import com.google.euiccpixel.service.RebootService;

public class RebootJob extends Thread {

    public final RebootService mRebootService;
    public final String mReason;
    public final JobParameters mJobParameters;

    public RebootJob(RebootService rebootService, String reason, JobParameters jobParameters) {
        mRebootService = rebootService;
        mReason = reason;
        mJobParameters = jobParameters;
    }

    @Override
    public void run() {
        Logger.getInstance().info("Rebooting");

        PowerManager pm = mRebootService.getSystemService(PowerManager.class);
        pm.reboot(mReason);
        // This call is reached only if reboot returns instead of restarting the device.
        mRebootService.jobFinished(mJobParameters, false);
    }
}
