/*
 * Schedules MetricsService jobs, all under job id 11. On boot completed it plans the first
 * periodic collect-and-upload run, delayed by the time left in the upload interval since the
 * stored "metrics_timer" time, with a 5 minute floor. The two custom actions schedule an immediate
 * one-shot collection, with or without upload. Every path is gated on the metrics upload flag and
 * skipped while job 11 is pending, so a pending periodic job blocks manual triggers and the
 * reverse.
 */
package com.google.euiccpixel.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import app.nfc.SettingsStore;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.service.MetricsService;

import java.time.Duration;

public class MetricsReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();

    if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      OtaLog.get()
          .i("ACTION_BOOT_COMPLETED: Schedule periodical metrics collection.");

      // Scheduling is skipped when the "support_metrics_upload" flag is off.
      if (!OtaApplication.get().getOtaFlags().supportMetricsUpload()) {
        OtaLog.get().i("Metrics upload is not supported! Skip the scheduling.");
        return;
      }

      // getOtaFlags builds a new OtaFlags on each call, so this is a second instance, separate
      // from the one checked above.
      OtaFlags appPref = OtaApplication.get().getOtaFlags();
      JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
      if (jobScheduler == null) {
        OtaLog.get().w("Job Scheduler is null");
      } else if (!hasPendingJob(context, 11)) {
        long currentMilli = System.currentTimeMillis();
        // Treated as epoch milliseconds, since it is subtracted from currentTimeMillis.
        long jobStoreEpoch = SettingsStore.getInstance(context).getTimerValue("metrics_timer");
        // A negative stored time leaves the elapsed time unknown.
        long elapsedSinceLast = jobStoreEpoch < 0 ? -1 : currentMilli - jobStoreEpoch;
        long delayed;

        // Example with an interval of 86,400,000 ms: elapsed 7,200,000 gives a delay of
        // 79,200,000. Elapsed -1 or 60,000, or a stored time in the future, falls under 5 minutes
        // and gives 300,000. Elapsed 90,000,000 also gives 300,000.
        if (elapsedSinceLast < Duration.ofMinutes(5).toMillis()
            || elapsedSinceLast > appPref.getMetricsUploadIntervalMillis()) {
          // Elapsed time since last check > interval or < 5 minutes, run with delay of 5 minutes
          delayed = Duration.ofMinutes(5).toMillis();
        } else {
          // 5 minutes <= elapsed time since last check <= interval, run with remaining of delay
          delayed = appPref.getMetricsUploadIntervalMillis() - elapsedSinceLast;
        }

        ComponentName jobService = new ComponentName(context, MetricsService.class);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("METRICS_OPERATION", "op_collect_and_upload_metrics_data");
        // Only this boot-time job sets this flag; the one-shot jobs carry just the operation.
        bundle.putBoolean("SET_PERIODIC_METRICS_UPLOAD", true);
        OtaLog.get().i(
            "schedulePeriodicalMetricsService: Delay 1st upload after %d milliseconds",
            delayed);
        jobScheduler.schedule(
            new JobInfo.Builder(11, jobService)
                .setMinimumLatency(delayed)
                .setExtras(bundle)
                .build());
      }
    } else if (intent.getAction().equals("com.google.euiccpixel.COLLECT_METRICS_DATA")
        && OtaApplication.get().getOtaFlags().supportMetricsUpload()) {
      OtaLog.get().i("Metrics collection is triggered.");
      scheduleOneShotMetricsService(context, 11, "op_collect_metrics_data");
    } else if (intent.getAction().equals("com.google.euiccpixel.COLLECT_AND_UPLOAD_METRICS_DATA")
        && OtaApplication.get().getOtaFlags().supportMetricsUpload()) {
      OtaLog.get().i("Metrics collection and upload is triggered.");
      scheduleOneShotMetricsService(context, 11, "op_collect_and_upload_metrics_data");
    } else {
      // Also reached for either metrics action when the upload flag is off.
      OtaLog.get().w("Unknown Intent, skip the action.");
    }
  }

  /**
   * Same lookup as in LockedBootCompletedReceiver: logs the outcome either way and returns whether
   * a job with this id is pending.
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

  /**
   * Schedules an immediate job that runs operation in MetricsService. It returns without
   * scheduling when the scheduler is unavailable or jobId is already pending.
   */
  public final void scheduleOneShotMetricsService(Context context, int jobId, String operation) {
    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
    if (jobScheduler == null) {
      OtaLog.get().w("Job Scheduler is null");
      return;
    }

    if (hasPendingJob(context, jobId)) {
      return;
    }

    OtaLog.get().i("scheduleOneShotMetricsService started!");
    ComponentName jobService = new ComponentName(context, MetricsService.class);
    PersistableBundle bundle = new PersistableBundle();
    bundle.putString("METRICS_OPERATION", operation);

    jobScheduler.schedule(
        new JobInfo.Builder(jobId, jobService)
            .setOverrideDeadline(1) // runs immediately
            .setExtras(bundle)
            .build());
  }
}
