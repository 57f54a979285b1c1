/*
 * Sideloads an OPL onto the active embedded SIM from a scheduled job, doing the work on a separate
 * thread. onStartJob rejects non-system users. The thread then skips the sideload if developer
 * options are off, or if a testing-class subscription with the expected ICCID already exists.
 * Otherwise it shows INSTALLING, runs APDU commands through ApduHelper on the reader named by
 * getReaderName, and asks for a refresh of embedded subscriptions. It reports INSTALLED or FAILED
 * through the notification manager, and the skip, already-present and install paths call
 * jobFinished without rescheduling.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.UserManager;
import android.provider.Settings;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.exception.OplSideloadException;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.ApduHelper;
import com.google.euiccpixel.ota.OtaNotificationManager;
import com.google.euiccpixel.telephony.UiccSlotsManager;

import java.util.Collections;
import java.util.List;

/**
 * OPL Sideload background service.
 */
public class SideloadOplService extends JobService {
  @Override
  public boolean onStartJob(JobParameters params) {
    // Bailing out if the user is not system.
    UserManager userManager = getSystemService(UserManager.class);
    if (!userManager.isSystemUser()) {
      OtaLog.get().i("Ending SideloadOplService because of non-system user");
      // Returning false tells the scheduler no work is pending, so the job ends without a
      // jobFinished call.
      return false;
    }

    OtaLog.get().i("Sideload OPL service started");
    // onStartJob runs on the main thread, so the blocking APDU work moves here; the job stays
    // active until jobFinished is called.
    Thread sideloadOplThread =
        new Thread() {
          @Override
          public void run() {
            // A missing setting reads as 0 and is treated the same as developer options being
            // disabled.
            int isDeveloperOptionsEnabled =
                Settings.Global.getInt(
                    OtaApplication.get().getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                    0);
            if (isDeveloperOptionsEnabled == 0) {
              OtaLog.get()
                  .i("Skip sideloading OPL because developer option is not enabled");
              jobFinished(params, /* needsReschedule= */ false);
              return;
            }

            OtaNotificationManager notificationManager = OtaNotificationManager.get();

            SubscriptionManager subscriptionManager =
                (SubscriptionManager)
                    OtaApplication.get()
                        .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // Check for existing subscription id.
            if (subscriptionManager != null) {
              String expectedIccid = params.getExtras().getString("expected_iccid");
              // A missing expected_iccid extra throws on this thread before any sideload attempt
              // or notification.
              if (expectedIccid == null) {
                throw new IllegalArgumentException("expected ICCID should not be null");
              }
              List<SubscriptionInfo> subList =
                  subscriptionManager.getAvailableSubscriptionInfoList();
              // A null list is treated as empty, so the loop finds no match and the sideload
              // proceeds.
              if (subList == null) {
                subList = Collections.emptyList();
              }
              // Both conditions must hold: a non-testing profile with the same ICCID does not stop
              // the sideload.
              for (SubscriptionInfo subInfo : subList) {
                // Only test profiles are considered.
                if (subInfo.getProfileClass() == SubscriptionManager.PROFILE_CLASS_TESTING
                    && expectedIccid.equals(subInfo.getIccId())) {
                  OtaLog.get().i("ICCID %s already exists", expectedIccid);
                  notificationManager.showOplSideloadNotification(OplSideloadState.INSTALLED);
                  jobFinished(params, /* needsReschedule= */ false);
                  return;
                }
              }
            }
            String stringValue = params.getExtras().getString("opl_file_path");
            if (stringValue == null) {
              // A missing path becomes an empty string and is still passed on as the command
              // resource name.
              stringValue = "";
            }

            try {
              notificationManager.showOplSideloadNotification(OplSideloadState.INSTALLING);

              ApduHelper apduHelper = OtaApplication.get().getApduHelper();
              OtaFlags flags = new OtaFlags();
              // getReaderName is evaluated here and can throw OplSideloadException, so an inactive
              // eSIM ends in the FAILED notification below.
              apduHelper.executeApduFromAsset(
                  /* prelCommandResourceName= */ stringValue,
                  /* isdrAid= */ flags.getIsdrAid(),
                  getReaderName());

              if (subscriptionManager != null) {
                // Asks the platform to rescan embedded subscriptions so the newly installed
                // profile is listed.
                subscriptionManager.requestEmbeddedSubscriptionInfoListRefresh();
              }
              notificationManager.showOplSideloadNotification(OplSideloadState.INSTALLED);
            } catch (OplSideloadException e) {
              // This exception carries its own message, which is shown in the FAILED notification;
              // other exceptions below show FAILED with no detail.
              OtaLog.get()
                  .e(
                      e,
                      "OPL Sideload %s - handled exception: %s",
                      stringValue, e.getErrorMessage());
              notificationManager.showOplSideloadNotification(
                  OplSideloadState.FAILED, e.getErrorMessage());
            } catch (Exception e) {
              OtaLog.get().e(e, "OPL Sideload %s - unexpected exception", stringValue);
              notificationManager.showOplSideloadNotification(OplSideloadState.FAILED);
            }

            // Reached after both success and handled failure.
            jobFinished(params, /* needsReschedule= */ false);
          }
        };
    sideloadOplThread.start();
    // True keeps the job running until the thread calls jobFinished.
    return true;
  }

  /**
   * The worker thread is not interrupted here; it keeps running after a stop.
   */
  @Override
  public boolean onStopJob(JobParameters params) {
    // Does not reschedule the job if it ends early.
    return false;
  }

  /**
   * Gets the reader name (LPA name).
   *
   * <p>The name is "SIM" followed by the one-based logical slot of the active embedded slot.
   */
  private String getReaderName() throws OplSideloadException {
    int slotId = UiccSlotsManager.getActiveEmbeddedSlotId();
    int slotIndex = UiccSlotsManager.getLogicalSlotId(slotId);
    // -1 means the active embedded slot has no logical slot mapping.
    if (slotIndex == -1) {
      throw new OplSideloadException("eSIM is not active");
    }
    // Converts the zero-based logical slot to one-based, e.g. logical slot 0 gives "SIM1".
    slotIndex++;
    return "SIM" + slotIndex;
  }

  /** OPL sideload states shown in the notification. */
  public enum OplSideloadState {
    INSTALLING,
    INSTALLED,
    FAILED
  }
}
