/*
 * Gates and launches OTA attempts as a JobService. scheduleOta queues job 16 for
 * StartOtaAppletService with a configured delay, optional battery and idle constraints, and the
 * trigger action in its extras, unless that job is already pending. onStartJob runs only for the
 * system user and derives the attempt number from the persisted "ota_counter". Past the retry
 * limit it schedules a fresh run and ends; while a CAT profile is active it asks for a retry.
 * Otherwise it stores the new count and hands the work to a StartOtaJob thread.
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

import app.device.EuiccOtaConfig;
import app.jobs.StartOtaJob;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.receiver.StartOtaReceiver;
import com.google.euiccpixel.reflect.SystemPropertiesReflector;

import java.util.Objects;

/** Schedules an OTA install operation. */
public class StartOtaService extends JobService {

  public final void scheduleOta(String action) {
    Context context = OtaApplication.instance.getApplicationContext();
    // Scheduling the same id replaces a pending job, so an existing job 16 is left alone.
    if (StartOtaReceiver.hasPendingJob(context, 16)) {
      OtaLog.get().i("OtaAppletService is already scheduled.");
      return;
    }
    long retry_delay = OtaApplication.instance.getConfig().getOtaAppletBackoffMillis();
    long scheduledDelay = EuiccOtaConfig.otaAppletMinimumLatencyMillis.get();
    boolean requireBatteryNotLow = EuiccOtaConfig.shouldCheckBatteryStatusBeforeUpgrade.get();
    JobScheduler scheduler = context.getSystemService(JobScheduler.class);
    ComponentName startOtaAppletServiceName = new ComponentName(context, StartOtaAppletService.class);
    PersistableBundle bundle = new PersistableBundle();
    bundle.putString("OTA_TRIGGER_ACTION", action);
    boolean requireDeviceIdle = EuiccOtaConfig.shouldAppletUpdateDuringIdle.get();
    // The deadline falls one millisecond after the minimum latency, so the job is forced to run
    // then even if its constraints are unmet; with a latency of 60000 ms it runs by 60001 ms.
    JobInfo.Builder startOtaAppletServiceBuilder = new JobInfo.Builder(16, startOtaAppletServiceName)
        .setMinimumLatency(scheduledDelay)
        .setOverrideDeadline(scheduledDelay + 1)
        .setRequiresBatteryNotLow(requireBatteryNotLow)
        .setExtras(bundle)
        .setRequiresDeviceIdle(requireDeviceIdle);
    // Idle jobs do not accept backoff criteria.
    if (!requireDeviceIdle) {
      startOtaAppletServiceBuilder.setBackoffCriteria(retry_delay, JobInfo.BACKOFF_POLICY_LINEAR);
    }
    JobInfo startOtaAppletService = startOtaAppletServiceBuilder.build();
    scheduler.schedule(startOtaAppletService);
  }

  @Override
  public boolean onStartJob(JobParameters params) {
    UserManager userManager = getSystemService(UserManager.class);
    boolean isSystemUser = userManager.isSystemUser();
    // This service only runs for the system user.
    if (!isSystemUser) {
      OtaLog.get().i("Ending StartOtaService because of non-system user");
      return false;
    }

    EuiccOtaConfig preferences = OtaApplication.instance.getConfig();
    // A stored count of 2 gives attempt 3; it is only written back below, after both early exits,
    // so those exits do not use up an attempt.
    int attemptCount = getSharedPreferences("ota", MODE_PRIVATE).getInt("ota_counter", 0) + 1;
    String triggerAction = params.getExtras().getString("OTA_TRIGGER_ACTION", "");
    // With a maximum of 3, attempt 4 lands here.
    if (attemptCount > preferences.getOtaMaxRetryCount()) {

      // Reschedule the next OTA.
      OtaLog.get().w("OTA hits max retries!");
      scheduleOta(triggerAction);

      // Job is finished to give the resource back to system.
      jobFinished(params, false);
      return false;
    } else if (preferences.isIsoSignalCheckEnabled() && isCatProfileOngoing()) {
      // Ask the scheduler to retry the job later.
      OtaLog.get().w("OTA should be delayed to avoid concurrency. Reschedule Job.");
      // Passing true asks the scheduler to run this job again later.
      jobFinished(params, true);
      return true;
    }

    OtaApplication.instance.getApplicationContext().getSharedPreferences("ota", MODE_PRIVATE).edit().putInt("ota_counter", attemptCount).apply();

    OtaLog.get().i("OTA service started. Attempt #%d from %s", attemptCount, triggerAction);

    // onStartJob runs on the main thread, so the install work moves to its own thread, which
    // receives params and the attempt count.
    Thread t = new StartOtaJob(this, preferences,  attemptCount, triggerAction, params);
    t.start();
    // Returns true when there is still work ongoing.
    return true;
  }

  /**
   * Static entry point that delegates to the given instance.
   */
  public static void scheduleJobOn(StartOtaService service, String action) {
    service.scheduleOta(action);
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    // Returning false means a job stopped by the system is not rescheduled.
    return false;
  }

  public static boolean isCatProfileOngoing() {
    // A missing property defaults to "false"; either modem slot reporting "true" counts as
    // ongoing.
    return Objects.equals(SystemPropertiesReflector.get("vendor.modem.cat_profile_ongoing_0", "false"), "true")
      || Objects.equals(SystemPropertiesReflector.get("vendor.modem.cat_profile_ongoing_1", "false"), "true");
  }
}
