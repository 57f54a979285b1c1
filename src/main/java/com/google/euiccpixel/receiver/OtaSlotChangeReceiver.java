/*
 * Listens for SIM slot status changes and queues two background jobs: a pSIM voltage check and an
 * eUICC card error recovery. onReceive gates each job on remote flags and device conditions, then
 * calls a scheduler. Each scheduler first asks JobScheduler for a pending job under its ID and
 * returns early if one exists, so repeated broadcasts do not stack jobs.
 */
package com.google.euiccpixel.receiver;

import android.app.KeyguardManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.PowerManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.service.EuiccRecoverService;
import com.google.euiccpixel.service.PsimVoltageCheckService;
import com.google.euiccpixel.storage.OtaPrefs;

/**
 * Broadcast receiver to receive events related to uicc slots.
 *
 * <p>This broadcast receiver receives the SIM slot status changed action and schedules
 * PsimVoltageCheckService or EuiccRecoverService if necessary.
 */
public class OtaSlotChangeReceiver extends BroadcastReceiver {
  /**
   * Held across both checks in onReceive; because it is an instance field, it only serializes
   * calls on the same receiver object, not calls across separate receiver instances.
   */
  private final Object lock = new Object();

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent.getAction().equals("android.telephony.action.SIM_SLOT_STATUS_CHANGED")) {
      OtaLog.get().i("Checking on slot status changed.");
      synchronized (lock) {
        // The voltage check runs only when its flag is on and the device belongs to none of the
        // four excluded families.
        if (OtaApplication.get().getOtaFlags().shouldCheckPsimVoltage()
                && !DevicesFlags.isGen20Device() && !DevicesFlags.isB3Device()
                && !DevicesFlags.isGen21Device() && !DevicesFlags.isGen22Device()) {
          schedulePsimVoltageCheck(context);
        }
        if (OtaApplication.get().getOtaFlags().shouldRecoverCardErrorState()) {
          // Recovery also needs stored update progress other than 1, a positive recovery check and
          // an NFC adapter on the device.
          if (OtaPrefs.getOtaUpdateProgress(context) != 1
              && EuiccRecoverService.isRecoveryNeeded(context)
              && NfcAdapter.getDefaultAdapter(context) != null) {
            scheduleEuiccRecoverJob(context);
          }
        }
      }
    }
  }

  public void schedulePsimVoltageCheck(Context context) {
    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
    if (jobScheduler == null) {
      OtaLog.get().i("Unable to get job scheduler.");
      return;
    }

    if (jobScheduler.getPendingJob(PsimVoltageCheckService.JOB_ID_PSIM_VOLTAGE_CHECK) != null) {
      OtaLog.get().i("pSIM voltage check job exists. Do not schedule the job again.");
      return;
    }

    ComponentName service =
            new ComponentName(context, PsimVoltageCheckService.class);
    JobInfo job =
            new JobInfo.Builder(PsimVoltageCheckService.JOB_ID_PSIM_VOLTAGE_CHECK, service).build();
    jobScheduler.schedule(job);
  }

  private static void scheduleEuiccRecoverJob(Context context) {
    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
    if (jobScheduler == null) {
      OtaLog.get().i("Unable to get job scheduler.");
      return;
    }

    // IDs 4 and 5 are the two variants of the same recovery job, so a pending job under either ID
    // blocks scheduling.
    if ((jobScheduler.getPendingJob(4) != null)
            || (jobScheduler.getPendingJob(5) != null)) {
      OtaLog.get().i("eUICC card state recover job exists. Do not schedule the job again.");
      return;
    }

    ComponentName service =
            new ComponentName(context, EuiccRecoverService.class);

    // While the user is on the device, or its state is unknown, job 5 waits for device idle; when
    // the screen is off or the device is locked, job 4 gets a deadline from the flags instead.
    if (isInteractiveOrUnknown(context)) {
      OtaLog.get().i("Scheduling a job to recover from eUICC card error when idle");
      JobInfo job =
              new JobInfo.Builder(5, service)
                      .setRequiresDeviceIdle(true)
                      .build();
      jobScheduler.schedule(job);
    } else {
      OtaLog.get().i("Scheduling a job to recover from eUICC card error");
      JobInfo job =
              new JobInfo.Builder(4, service)
                      .setOverrideDeadline(OtaApplication.get().getOtaFlags().getEuiccOverrideDeadline())
                      .build();
      jobScheduler.schedule(job);
    }
  }

  /**
   * Returns true only if the screen is interactive and the keyguard is unlocked; for example, a
   * screen that is on but locked returns false and selects job 4. Missing managers count as
   * interactive.
   */
  private static boolean isInteractiveOrUnknown(Context context) {
    PowerManager powerManager = context.getSystemService(PowerManager.class);
    KeyguardManager keyguardManager = context.getSystemService(KeyguardManager.class);
    if (powerManager == null || keyguardManager == null) {
      OtaLog.get().e("Unable to get power or keyguard manager");
      return true;
    }
    return powerManager.isInteractive() && !keyguardManager.isDeviceLocked();
  }
}
