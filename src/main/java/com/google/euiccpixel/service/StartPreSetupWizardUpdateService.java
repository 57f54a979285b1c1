/*
 * Runs eUICC updates for the system user on a worker thread started by a scheduled job. On gen24
 * devices it updates the Felica SD through the Thales updater, then the Felica keys when the
 * device SKU is in the patch set. On every device it then updates the access rules. Each step logs
 * its checked failure and continues, so one failing step does not block the next. The thread ends
 * the job with jobFinished and no reschedule.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.UserManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.AccessRuleUpdater;
import com.google.euiccpixel.ota.OtaException;
import com.google.euiccpixel.ota.OtaUpdaterThales;

/**
 * EUICC update background service. It updates the Felica SD, the Felica keys and the Access
 * Rules.
 */
public class StartPreSetupWizardUpdateService extends JobService {

  @Override
  public boolean onStartJob(JobParameters params) {
    // Bailing out if the user is not system.
    UserManager userManager = getSystemService(UserManager.class);
    if (!userManager.isSystemUser()) {
      OtaLog.get().i("Ending StartPreSetupWizardUpdateService because non-system user");
      // Returning false ends the job at once, with no thread started.
      return false;
    }

    OtaLog.get().i("Pre Setup Wizard Update service started");
    Thread updateThread =
        new Thread() {
          @Override
          public void run() {
            // Felica updates only apply to gen24 devices.
            if (DevicesFlags.isGen24Device()) {
              OtaFlags otaFlags = OtaApplication.get().getOtaFlags();
              // The cast requires the updater on gen24 devices to be an OtaUpdaterThales; any
              // other type throws ClassCastException.
              OtaUpdaterThales otaUpdater =
                  (OtaUpdaterThales) OtaApplication.get().getOtaUpdater();
              if (otaUpdater != null) {
                // Update SD Felica.
                try {
                  // Any Exception is caught so an SD failure still lets the key and access rule
                  // steps run.
                  otaUpdater.checkAndUpdateFelicaSd(getApplicationContext());
                } catch (Exception exception) {
                  OtaLog.get().e(exception, "Felica SD Update failed");
                }
                // Update Felica Key, if needed.
                if (otaFlags.getFelicaKeyPatchSkuSet().contains(DevicesFlags.getSku())) {
                  try {
                    // Only OtaException is caught here, so other exceptions from this call escape
                    // the thread.
                    otaUpdater.startUpdateIfNecessary(
                        getApplicationContext(), otaFlags.getDefaultChipId());
                  } catch (OtaException exception) {
                    OtaLog.get().e(exception, "Felica Key Update failed");
                  }
                }
              } else {
                OtaLog.get().e("OtaUpdater is empty");
              }
            }

            // Update Access Rules
            AccessRuleUpdater accessRuleUpdater =
                OtaApplication.get().getAccessRuleUpdater();
            // This step runs on every device, whether or not it is gen24.
            if (accessRuleUpdater != null) {
              try {
                OtaLog.get().i("Calling updateAccessRules()");
                accessRuleUpdater.updateAccessRules();
              } catch (OtaException exception) {
                OtaLog.get().e(exception, "AR Update failed");
              }
            } else {
              OtaLog.get().e("Access Rule Updater is empty");
            }

            jobFinished(params, /* needsReschedule= */ false);
          }
        };
    updateThread.start();
    // True keeps the job active until the thread calls jobFinished.
    return true;
  }

  /**
   * The update thread is not interrupted on stop, and the job is not rescheduled.
   */
  @Override
  public boolean onStopJob(JobParameters params) {
    // Does not reschedule the job if it ends early.
    return false;
  }
}
