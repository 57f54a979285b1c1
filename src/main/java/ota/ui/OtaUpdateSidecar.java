/*
 * Runs the OTA update in doInBackground and reports through numeric states that OtaUpdateFragment
 * reads. The run gets the progress forwarder, which writes progress into this object and posts
 * state 1 on the main looper's handler. onPostExecute maps the final ExecuteResult to a state from
 * 2 to 5. startUpdate resets progress before execute, and the static accessors serve the
 * forwarder.
 */
package ota.ui;

import android.app.FragmentManager;
import android.os.Handler;
import android.os.Looper;

import app.async.AsyncRunner;
import app.async.FragmentSidecars;
import app.ese.model.Triplet;

import com.google.euiccpixel.OtaApplication;

import euicc.metrics.EuiccPixelLogger;

/**
 * Task of performing OTA update.
 */
public class OtaUpdateSidecar extends AsyncRunner {
    public Handler handler = new Handler(Looper.getMainLooper());
    public int progress;
    public OtaProgressUpdater progressUpdater = new OtaProgressForwarder(this);
    @Override
    public Object doInBackground(Object arg) {
        Triplet firmwareTriplet = (Triplet)arg;
        // Sets the current thread to Thread.MAX_PRIORITY, which is 10.
        Thread.currentThread().setPriority(10);
        return OtaApplication.instance.getEuiccInfo().runOtaUpdate(progressUpdater, getContext(), firmwareTriplet);
    }


    @Override
    public void onPostExecute(Object param) {
        OtaUpdateFragment.ExecuteResult executeResult = (OtaUpdateFragment.ExecuteResult)param;
        EuiccPixelLogger.getInstance().info("OtaUpdateSidecar.onPostExecute: " + executeResult);
        // Starts at 3 so that FAILED, null or any unlisted result ends as a plain failure. Only
        // SUCCESS sets progress to 100.
        int state = 3;
        if (executeResult == OtaUpdateFragment.ExecuteResult.SUCCESS) {
            this.progress = 100;
            state = 2;
        } else if (executeResult == OtaUpdateFragment.ExecuteResult.FAILED_NEED_REBOOT) {
            state = 4;
        } else if (executeResult == OtaUpdateFragment.ExecuteResult.FAILED_NEED_REBOOT_RETRY) {
            state = 5;
        }
        setState(state, 0);
    }

    public static int getProgress(OtaUpdateSidecar instance) {
        return instance.progress;
    }

    public static int setProgress(OtaUpdateSidecar instance, int p0) {
        instance.progress = p0;
        return p0;
    }

    public static OtaUpdateSidecar getInstance(FragmentManager manager) {
        return FragmentSidecars.getSidecar(manager, "OtaUpdateSidecar", OtaUpdateSidecar.class, null);
    }

    public static void notifyState(OtaUpdateSidecar instance, int p0, int p1) {
        instance.setState(p0, p1);
    }

    public static Handler getHandler(OtaUpdateSidecar instance) {
        return instance.handler;
    }
    public void startUpdate(Triplet firmwareTriplet) {
        this.progress = 0;
        super.execute(firmwareTriplet);
    }

    @Override
    public void onDestroy() {
        EuiccPixelLogger.getInstance().info("OtaUpdateSidecar onDestroy");
        super.onDestroy();
    }
  public interface OtaProgressUpdater {
  }
}
