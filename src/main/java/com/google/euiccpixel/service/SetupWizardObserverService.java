package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;

import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.receiver.StartOtaReceiver;

/**
 * A service class that observes the setup wizard status change and schedules the OTA check once
 * the setup wizard is finished.
 */
public class SetupWizardObserverService extends JobService {

  /**
   * StartOtaReceiver schedules this observer under this job ID.
   */
  public static final int JOB_ID_OTA = 13;
  /**
   * Passed as the trigger action in the OTA job's extras.
   */
  private String ACTION = "SetupWizardObserverService";
  private Handler handler;
  private HandlerThread handlerThread;
  private ContentObserver contentObserver;


  @Override
  public boolean onStartJob(final JobParameters jobParameters) {

    OtaLog.get().i("Starting Setup Wizard Observer Service...");
    final Context context = getApplicationContext();
    // Create a HandlerThread and start it
    handlerThread =
        new HandlerThread("ContentObserverThread");
    handlerThread.start();

    // Create a handler using the looper of the HandlerThread
    handler = new Handler(handlerThread.getLooper());

    // Initialize the content observer
    contentObserver =
        new ContentObserver(handler) {
          // Each change of DEVICE_PROVISIONED rechecks setup state. Once setup is complete, the
          // observer unregisters itself and finishes the job.
          @Override
          public void onChange(boolean selfChange) {
            if (StartOtaReceiver.isSuwComplete(context)) {
              OtaLog.get().i("Start OTA after setup wizard finish.");
              // The OTA check uses ID 6, distinct from the boot-time ID 3.
              StartOtaReceiver.scheduleOtaCheck(context, ACTION, 6);
              // Stop the Setup Wizard Observer service
              getContentResolver().unregisterContentObserver(this);
              handlerThread.quitSafely();
              jobFinished(jobParameters, false);
            } else {
              OtaLog.get().i("Setup wizard is not finished yet.");
            }
          }
        };

    // Register an observer if Setup wizard is not finished yet
    if (!StartOtaReceiver.isSuwComplete(context)) {

      // An observer is registered only while setup is unfinished. Otherwise the OTA check is
      // scheduled at once.
      OtaLog.get().i("Register Setup Wizard Observer event.");
      Uri contentUri = Settings.Global.getUriFor(Settings.Global.DEVICE_PROVISIONED);
      getContentResolver().registerContentObserver(contentUri, false, contentObserver);
    } else {
      OtaLog.get().i("Trigger OTA because Setup wizard is already finished.");
      StartOtaReceiver.scheduleOtaCheck(context, ACTION, 6);
      handlerThread.quitSafely();
      jobFinished(jobParameters, false);
    }
    // Always true, so the job stays active until jobFinished is called, either in the branch above
    // or from the observer.
    return true;
  }

  @Override
  public boolean onStopJob(JobParameters jobParameters) {
    OtaLog.get().i("Stopping Setup Wizard Observer Service...");
    if (contentObserver != null) {
      getContentResolver().unregisterContentObserver(contentObserver);
    }

    if (handlerThread != null) {
      // Gracefully stop the HandlerThread
      handlerThread.quitSafely();

      // Joining after quitSafely waits for already queued messages to be handled. If interrupted,
      // the thread is quit without draining.
      try {
        // Wait for the thread to finish
        handlerThread.join();
      } catch (InterruptedException e) {
        // Handle interruption
        OtaLog.get().e(e,"handler thread join exception");
        handlerThread.quit();
      }
      handlerThread = null;
      handler = null;
    }

    // Return false to indicate that the job should not be rescheduled
    return false;
  }

}
