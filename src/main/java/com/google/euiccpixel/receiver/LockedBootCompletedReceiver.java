/*
 * On a locked boot completed broadcast, schedules up to two jobs with a 1 ms deadline. One is a
 * version check with job id 7 on OMAPI-capable Thales or G&D devices. The other is an applet
 * update with job id 8 on OMAPI-capable devices when the flags allow it. Each is skipped while a
 * job with the same id is pending, so repeated broadcasts do not stack jobs, and each job carries
 * the triggering action in its extras.
 */
package com.google.euiccpixel.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;


import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.service.StartAppletUpdateService;
import com.google.euiccpixel.service.StartVersionCheckService;

public class LockedBootCompletedReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
      if (DevicesFlags.isOmapiSupportedDevice()
          && (DevicesFlags.isThalesDevice() || DevicesFlags.isGDDevice())) {
        // A pending job 7 is kept rather than replaced, because scheduling again with the same id
        // would override it.
        if (!hasPendingJob(context, 7)) {
          OtaLog.get().i(
              "ACTION_LOCKED_BOOT_COMPLETED: Version check service scheduled");

          JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
          ComponentName jobService = new ComponentName(context, StartVersionCheckService.class);
          PersistableBundle bundle = new PersistableBundle();
          bundle.putString("VERSION_CHECK_TRIGGER_ACTION", intent.getAction());

          jobScheduler.schedule(
              new JobInfo.Builder(7, jobService)
                  .setOverrideDeadline(1) // runs immediately
                  .setExtras(bundle)
                  .build());
        }
      }

      // Independent of the version check above. The pending check runs before the flag lookup, so
      // it is logged even when applet updates are disabled.
      if (DevicesFlags.isOmapiSupportedDevice()
          && !hasPendingJob(context, 8)
          && OtaApplication.get().getOtaFlags().scheduleAppletUpdates()) {
        OtaLog.get().i("ACTION_LOCKED_BOOT_COMPLETED: Applet update scheduled");

        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        ComponentName jobService = new ComponentName(context, StartAppletUpdateService.class);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("APPLET_UPDATE_TRIGGER_ACTION", intent.getAction());
        // Read once per broadcast; when true the job also requires that the battery is not low.
        boolean requiresBatteryNotLow = OtaFlags.shouldCheckBatteryStatusBeforeUpgrade();

        jobScheduler.schedule(
            new JobInfo.Builder(8, jobService)
                .setOverrideDeadline(1)
                .setRequiresBatteryNotLow(requiresBatteryNotLow)
                .setExtras(bundle)
                .build());
      }
    }
  }

  /**
   * Looks up the pending job by id and logs the outcome either way; returns true only when the
   * scheduler holds a pending job with that id.
   */
  public static boolean hasPendingJob(Context context, int jobId) {
    JobInfo pendingJob = context.getSystemService(JobScheduler.class).getPendingJob(jobId);
    if (pendingJob == null) {
      OtaLog.get().i("No pending job with id %d", jobId);
    } else {
      OtaLog.get().i("Job with id %d is already scheduled.", jobId);
    }

    return (pendingJob != null);
  }
}
