/*
 * Runs the upgrade on AsyncTaskSidecar's background work and reports through sidecar states: 1
 * when progress changes, 2 on success, and 3, 4 or 5 for the failure kinds. Progress callbacks
 * from the updater may arrive off the main thread, so each one that changes the value is posted to
 * the main looper before setState is called. The latest value is kept in mProgress, which
 * OtaUpdateFragment reads through getProgress after each state 1.
 */
package com.google.euiccpixel.ui;

import android.app.FragmentManager;
import android.os.Handler;
import android.os.Looper;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.model.ImageParameters;
import com.google.euiccpixel.sidecar.AsyncTaskSidecar;
import com.google.euiccpixel.sidecar.SidecarFragment;
import com.google.euiccpixel.ui.OtaUpdateFragment.ExecuteResult;

/** Sidecar that runs the OS upgrade in the background. */
public class OtaUpdateSidecar extends AsyncTaskSidecar<ImageParameters, ExecuteResult> {

  public static OtaUpdateSidecar get(FragmentManager fragmentManager) {
    return SidecarFragment.get(fragmentManager, "OtaUpdateSidecar", OtaUpdateSidecar.class, null);
  }

  int mProgress;
  Handler mProgressUpdateHandler = new Handler(Looper.getMainLooper());

  public interface OtaProgressUpdater {
    public void onProgressUpdate(int progress);
  }

  private OtaProgressUpdater mOtaProgressUpdater =
      new OtaProgressUpdater() {
        @Override
        public void onProgressUpdate(int progress) {
          // Only a changed value posts a state, so reports of 40, 40 and 41 produce two state 1
          // updates.
          if (progress != mProgress) {
            mProgress = progress;
            mProgressUpdateHandler.post(() -> setState(1, 0));
          }
        }
      };

  @Override
  public void onDestroy() {
    OtaLog.get().i("OtaUpdateSidecar onDestroy");
    super.onDestroy();
  }

  public void run(ImageParameters params) {
    // Cleared before each run so an earlier run's value is neither shown nor used to suppress the
    // first update.
    mProgress = 0;

    super.run(params);
  }

  @Override
  protected ExecuteResult doInBackground(ImageParameters imageParams) {
    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

    return OtaApplication.get()
            .getOtaUpdater()
            .startUpgrade(mOtaProgressUpdater, getContext(), imageParams);
  }

  @Override
  protected void onPostExecute(ExecuteResult result) {
    OtaLog.get().i("OtaUpdateSidecar.onPostExecute: " + result);
    if (result == ExecuteResult.SUCCESS) {
      // Ensure that 100% is always displayed after the upgrade is complete.
      mProgress = 100;
      setState(2, 0);
      return;
    } else if (result == ExecuteResult.FAILED_NEED_REBOOT) {
      setState(4, 0);
    } else if (result == ExecuteResult.FAILED_NEED_REBOOT_RETRY){
      setState(5, 0);
    }else {
      setState(3, 0);
    }
  }

  public int getProgress() {
    return mProgress;
  }
}
