/*
 * Job service that decides whether to show the pSIM voltage not supported notification. On a
 * worker thread it reads a vendor system property and checks whether any pSIM slot is absent. When
 * both signals hold, it shows the notification and clears the property; otherwise it cancels the
 * notification. It then logs the outcome when either signal was seen.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.UserManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.logging.LogHelper;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.OtaNotificationManager;
import com.google.euiccpixel.reflect.SystemPropertiesReflector;
import com.google.euiccpixel.telephony.PhysicalUiccSlotStatus;
import com.google.euiccpixel.telephony.UiccSlotsException;
import com.google.euiccpixel.telephony.UiccSlotsManager;

import java.util.List;

/**
 * Service to check if pSIM voltage is supported and if the pSIM slot is absent.
 *
 * <p>If a pSIM slot is absent and pSIM voltage is reported as not supported,
 * PsimVoltageCheckService shows a notification; otherwise it cancels the notification.
 */
public class PsimVoltageCheckService extends JobService {
  /**
   * OtaSlotChangeReceiver uses this ID to skip scheduling while a check is pending.
   */
  public static final int JOB_ID_PSIM_VOLTAGE_CHECK = 9;

  @Override
  public boolean onStartJob(JobParameters params) {
    OtaLog.get().i("Starting PsimVoltageCheckService");

    UserManager userManager = getSystemService(UserManager.class);
    boolean isSystemUser = userManager.isSystemUser();
    // Only the system user runs the check; other users end immediately.
    if (!isSystemUser) {
      OtaLog.get().i("Ending PsimVoltageCheckService because of non-system user");
      return false;
    }

    Thread psimVoltageCheckThread =
        new Thread() {
          @Override
          public void run() {
            boolean voltageNotSupported = false;
            boolean showPsimVoltageNotSupportedNotification = false;
            String voltageNotSupportedValue =
                SystemPropertiesReflector.get(
                    "vendor.modem.psim_voltage_not_supported", "FALSE");
            // Only the exact string TRUE counts, and the default is FALSE.
            if ("TRUE".equals(voltageNotSupportedValue)) {
              voltageNotSupported = true;
            }
            OtaNotificationManager notificationManager = OtaNotificationManager.get();
            // Showing needs both an absent pSIM slot and the property at TRUE. Resetting the
            // property means the next run reads FALSE and cancels the notification unless the
            // value is set to TRUE again.
            if (isVoltageSupportCheckNeeded()
                && "TRUE".equals(voltageNotSupportedValue)) {
              OtaLog.get().i("show Psim Voltage Not Supported Notification");
              notificationManager.showPsimVoltageNotSupportedNotification();
              SystemPropertiesReflector.set(
                      "vendor.modem.psim_voltage_not_supported", "FALSE");
              showPsimVoltageNotSupportedNotification = true;
            } else {
              OtaLog.get().i("cancel Psim Voltage Not Supported Notification");
              notificationManager.cancelPsimVoltageNotSupportedNotification();
            }
            // Log the final outcome.
            if (voltageNotSupported || showPsimVoltageNotSupportedNotification) {
              // For example, TRUE with all pSIM slots present logs (true, false), while FALSE with
              // absent slots logs nothing.
              LogHelper.get(getApplicationContext())
                      .addPsimSupportStatus(
                              voltageNotSupported, showPsimVoltageNotSupportedNotification);
            }

            jobFinished(params, false);
          }
        };
    psimVoltageCheckThread.start();

    return true;
  }

  @Override
  public boolean onStopJob(JobParameters params) {
    return false;
  }

  /**
   * Returns true if any pSIM slot reports not present. Slots whose lookup throws are logged and
   * skipped, so they count as present, and an empty slot list gives false.
   */
  private boolean isVoltageSupportCheckNeeded() {
    boolean needed = false;
    UiccSlotsManager uiccSlotsManager = OtaApplication.get().getUiccSlotsManager();
    List<Integer> psimSlotIds = OtaApplication.get().getSimSlotMapping().getPsimSlotIds();
    for (Integer removableSlot : psimSlotIds) {
      try {
        PhysicalUiccSlotStatus slotStatus = uiccSlotsManager.getPhysicalSlot(removableSlot);
        OtaLog.get().i("removable %d slotStatus " + slotStatus.toString(), removableSlot);
        if (!slotStatus.isPresent()) {
          OtaLog.get().i("pSIM slot %d is absent", removableSlot);
          needed = true;
        }
      } catch (UiccSlotsException e) {
        OtaLog.get().e(e, "Failed to get pSIM slot %d", removableSlot);
      }
    }
    return needed;
  }
}
