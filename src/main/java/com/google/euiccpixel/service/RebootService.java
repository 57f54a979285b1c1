/*
 * Reboots the device from a scheduled job. The reason is taken from the job extras under
 * "reboot_reason" and passed to PowerManager.reboot on a separate thread.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PowerManager;

import com.google.euiccpixel.logging.OtaLog;

/**
 * Job service to reboot the OS.
 */
public class RebootService extends JobService  {
    @Override
    public boolean onStartJob(JobParameters params) {
        String rebootReason = params.getExtras().getString("reboot_reason");
        Thread rebootThread = new Thread() {
            public void run() {
                OtaLog.get().i("Rebooting");
                RebootService.this.getSystemService(PowerManager.class).reboot(rebootReason);
                // Reached only if reboot returns; the job then ends without a reschedule.
                RebootService.this.jobFinished(params, false);
            }
        };
        rebootThread.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
