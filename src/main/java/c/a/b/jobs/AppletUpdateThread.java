/*
 * Performs an applet install for one job on a worker thread, then reports the job finished without
 * rescheduling. When no installer is available this is only logged, and the job still completes.
 */
package c.a.b.jobs;

import android.app.job.JobParameters;

import app.log.Logger;
import app.ota.AppletInstaller;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.StartAppletUpdateService;

public class AppletUpdateThread extends Thread {

  public final StartAppletUpdateService service;
  public final JobParameters params;

  public AppletUpdateThread(StartAppletUpdateService service, JobParameters params) {
    this.service = service;
    this.params = params;
  }

  @Override
  public void run() {
    AppletInstaller appletUpdater = OtaApplication.instance.getAppletInstaller();
    if (appletUpdater != null) {
      appletUpdater.install();
    } else {
      Logger.getInstance().error("AppletUpdater is empty");
    }
    service.jobFinished(params, false);
  }
}
