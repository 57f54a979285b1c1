/*
 * Turns the received broadcast into a scheduled job that RebootService runs, with the reboot
 * reason carried in the job's extras.
 */
package com.google.euiccpixel.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.service.RebootService;

/** Schedules a device reboot for an eUICC update. */
public class OtaRebootReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    OtaLog.get().i("Scheduling reboot");
    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
    ComponentName serviceName = new ComponentName(context, RebootService.class);

    PersistableBundle bundle = new PersistableBundle();
    // The job's extras are the only data this receiver passes to the service.
    bundle.putString("reboot_reason", "euicc_update");

    // Job id 1 is fixed, so each broadcast replaces any pending job with that id. The 1 ms
    // override deadline lets the job run almost at once.
    JobInfo jobInfo =
        new JobInfo.Builder(1, serviceName).setExtras(bundle).setOverrideDeadline(1L).build();
    jobScheduler.schedule(jobInfo);
  }
}
