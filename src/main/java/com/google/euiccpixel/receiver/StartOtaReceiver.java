/*
 * Starts the OTA update check after boot or after an eUICC update package broadcast. The device
 * must be OMAPI-capable and have no pending job 3. A provisioned device then gets an immediate
 * check through scheduleOtaCheck. An unprovisioned Thales device instead gets a pre setup wizard
 * update job and, if flagged, an observer job that calls scheduleOtaCheck itself once provisioning
 * completes.
 */
package com.google.euiccpixel.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;
import android.provider.Settings;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.service.SetupWizardObserverService;
import com.google.euiccpixel.service.StartOtaService;
import com.google.euiccpixel.service.StartPreSetupWizardUpdateService;
import com.google.euiccpixel.storage.OtaPrefs;

/**
 * Broadcast receiver for booting and pre SUW.
 *
 * <p>This broadcast receiver receives Intent.ACTION_BOOT_COMPLETED and the eUICC update APEX
 * action. If setup wizard is complete, it schedules a job to check for updates; otherwise, on
 * Thales devices, it schedules a pre setup wizard update.
 */
public class StartOtaReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Both actions take the same path, and a pending job 3 makes the whole broadcast a no-op.
    if ((Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
        || "com.google.pixel.euiccsupport.EUICC_UPDATE_APEX".equals(intent.getAction()))
        && DevicesFlags.isOmapiSupportedDevice() && !hasPendingJob(context, 3)) {
      if (isSuwComplete(context)) {
        OtaLog.get().i("ACTION_BOOT_COMPLETED: OTA service check scheduled");
        scheduleOtaCheck(context, intent.getAction(), 3);
      } else if (DevicesFlags.isThalesDevice()) {
        OtaLog.get().i("ACTION_BOOT_COMPLETED: Pre SUW update service scheduled");
        schedulePreSetupWizardUpdate(context, intent, 6);
        if (OtaApplication.get().getOtaFlags().shouldFirmwareUpdateAfterSetupWizard()){
          scheduleSetupWizardObserver(context, intent, SetupWizardObserverService.JOB_ID_OTA);
        }
      }
    }
  }

  /**
   * Schedules a job that checks for OTA updates, passing the triggering action in its extras.
   */
  public static void scheduleOtaCheck(Context context, String action, int jobId) {
    // The counter is reset every time a check is scheduled, before the job is built.
    OtaPrefs.resetOtaCounter(context);

    // With linear backoff each retry waits the base duration times the failure count; a base of
    // 30000 ms gives delays of 30 s, 60 s and 90 s.
    long backoffDuration = OtaApplication.get().getOtaFlags().getOtaBackoffMillis();
    JobScheduler jobScheduler =
        (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    ComponentName service =
        new ComponentName(context, com.google.euiccpixel.service.StartOtaService.class);

    PersistableBundle extras = new PersistableBundle();
    extras.putString("OTA_TRIGGER_ACTION", action);
    // A 1 ms override deadline makes the job due almost at once, and the triggering action rides
    // along in the extras for the service to read.
    JobInfo job =
        new JobInfo.Builder(jobId, service)
            .setBackoffCriteria(backoffDuration, JobInfo.BACKOFF_POLICY_LINEAR)
            .setOverrideDeadline(1)
            .setExtras(extras)
            .build();
    jobScheduler.schedule(job);
  }

  private void schedulePreSetupWizardUpdate(Context context, Intent intent, int jobId) {
    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
    ComponentName service =
        new ComponentName(context, StartPreSetupWizardUpdateService.class);
    PersistableBundle extras = new PersistableBundle();
    // Uses its own extras key, distinct from the one the OTA check job uses.
    extras.putString("PRE_SETUP_WIZARD_TRIGGER_ACTION", intent.getAction());
    JobInfo job =
        new JobInfo.Builder(jobId, service).setOverrideDeadline(1).setExtras(extras).build();
    jobScheduler.schedule(job);
  }

  private void scheduleSetupWizardObserver(Context context, Intent intent, int jobId) {
    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
    ComponentName service =
            new ComponentName(context, SetupWizardObserverService.class);
    PersistableBundle extras = new PersistableBundle();
    extras.putString("OTA_TRIGGER_ACTION", intent.getAction());
    // No deadline or constraints are set; the observer job stays running until it sees
    // provisioning finish, then schedules the OTA check.
    JobInfo job = new JobInfo.Builder(jobId, service).setExtras(extras).build();
    jobScheduler.schedule(job);
  }

  /**
   * The receiver asks for ID 3 only. A check scheduled under another ID, such as 6 from the setup
   * wizard observer, does not block a new one.
   */
  public static boolean hasPendingJob(Context context, int jobId) {
    JobScheduler jobScheduler =
            (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    // Returns null when this app has no pending job under that ID.
    JobInfo jobInfo = jobScheduler.getPendingJob(jobId);

    if (jobInfo == null) {
      OtaLog.get().i("No pending OTA job");
    } else {
      OtaLog.get().i("OTA job is already scheduled.");
    }
    return jobInfo != null;
  }

  public static boolean isSuwComplete(Context context) {
    try {
      // Only the value 1 counts as complete. A missing setting is logged and treated as
      // incomplete, which sends boot handling down the pre setup wizard branch.
      int setupWizardComplete =
          Settings.Global.getInt(context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED);
      return setupWizardComplete == 1;
    } catch (Settings.SettingNotFoundException exception) {
      OtaLog.get().e(exception, "Cannot get DEVICE_PROVISIONED from the device.");
      return false;
    }
  }

}
