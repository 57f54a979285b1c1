/*
 * Job service that collects metrics. Depending on the operation in its extras, it either uploads
 * them or sets up a periodic job that repeats the collect-and-upload step. Work happens on a
 * separate thread: onStartJob returns true, and the thread reports completion with jobFinished.
 */
package com.google.euiccpixel.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;
import android.os.UserManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.ClearcutLogManager;
import com.google.euiccpixel.logging.OtaLog;

/**
 * A job service for running the metrics data collecting and uploading job.
 * It can also schedule itself as a periodic job to upload metrics data.
 */
public class MetricsService extends JobService {
  @Override
  public boolean onStartJob(JobParameters params) {

    // Non-system users return false at once, so the job ends with nothing done.
    UserManager userManager = getSystemService(UserManager.class);
    boolean isSystemUser = userManager.isSystemUser();
    if (!isSystemUser) {
      OtaLog.get().i("Ending MetricsService because of non-system user");
      return false;
    }
    OtaLog.get().i("MetricsService started!");

    Thread metricsAttestationThread =
        new Thread() {
          @Override
          public void run() {
            // The operation string chooses between the collect-only branch and the
            // collect-and-upload branch.
            String operation = params.getExtras().getString("METRICS_OPERATION");
            ClearcutLogManager mClearcutLogManager = OtaApplication.get().getClearcutLogManager();
            if (operation.equals("op_collect_metrics_data")) {
              OtaLog.get().i("MetricsService: COLLECT_METRICS_DATA.");
              mClearcutLogManager.onHandleCollectMetricsData(true, false, true);
            } else if (operation.equals("op_collect_and_upload_metrics_data")) {
              OtaLog.get().i("MetricsService: COLLECT_AND_UPLOAD_METRICS_DATA.");
              boolean setPeriodicMetricsUpload =
                  params.getExtras().getBoolean("SET_PERIODIC_METRICS_UPLOAD", false);
              // The scheduling run only sets up job 12 and collects nothing. Job 12 carries the
              // same operation without SET_PERIODIC_METRICS_UPLOAD, so each periodic run reads
              // false here and goes to the collect-and-upload call below.
              if (setPeriodicMetricsUpload) {
                int jobId = 12;
                OtaFlags flags = OtaApplication.get().getOtaFlags();
                JobScheduler jobScheduler = getSystemService(JobScheduler.class);
                if (jobScheduler == null) {
                  OtaLog.get().e("Job Scheduler is null");
                  jobFinished(params, false);
                  return;
                }
                // An existing job 12 is left in place, so a repeated request does not restart its
                // period.
                if (MetricsService.isJobPending(MetricsService.this, jobId)) {
                  jobFinished(params, false);
                  return;
                }
                OtaLog.get()
                    .i(
                        "MetricsService: Schedule metrics uploads with period %d milliseconds",
                        flags.getMetricsUploadIntervalMillis());
                ComponentName service =
                    new ComponentName(MetricsService.this, MetricsService.class);
                PersistableBundle extras = new PersistableBundle();
                extras.putString("METRICS_OPERATION", "op_collect_and_upload_metrics_data");
                JobInfo job =
                    new JobInfo.Builder(jobId, service)
                        .setPeriodic(flags.getMetricsUploadIntervalMillis())
                        .setExtras(extras)
                        .build();
                jobScheduler.schedule(job);
              } else {
                mClearcutLogManager.onHandleCollectMetricsData(false, true, false);
              }
            }
            // Passing false tells JobScheduler not to reschedule this run.
            jobFinished(params, false);
          }
        };

    metricsAttestationThread.start();

    // Returning true keeps the job active until the thread calls jobFinished.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // A job stopped by the system is not rescheduled.
    return false;
  }

  /**
   * Returns true when this app already has a pending job under jobId.
   */
  private static boolean isJobPending(Context context, int jobId) {
    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
    JobInfo jobInfo = jobScheduler.getPendingJob(jobId);
    if (jobInfo == null) {
      OtaLog.get().i("No pending job with id %d", jobId);
    } else {
      OtaLog.get().i("Job with id %d is already scheduled.", jobId);
    }
    return jobInfo != null;
  }
}
