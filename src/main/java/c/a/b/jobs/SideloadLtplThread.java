/*
 * Runs one job's sideload of a test profile on a worker thread. It finishes early when no
 * subscription manager is available, or when an available subscription already has profile class 0
 * and the fixed ICCID. Otherwise it runs the APDU script at the service's path against the
 * installer's secure element, requests an embedded subscription refresh and posts INSTALLED.
 * Progress and outcome go through NotificationHelper states, and any exception becomes a FAILED
 * notification carrying its message. Every path ends with exactly one jobFinished call that asks
 * for no reschedule.
 */
package c.a.b.jobs;

import android.app.job.JobParameters;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import app.log.Logger;
import app.ota.NotificationHelper;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.ota.ApduHelper;
import com.google.euiccpixel.service.SideloadLtplService;
import com.google.euiccpixel.service.SideloadLtplService.LtplSideloadState;
import java.util.Collections;
import java.util.List;

public class SideloadLtplThread extends Thread {

  public final SideloadLtplService service;
  public final JobParameters params;

  public SideloadLtplThread(SideloadLtplService service, JobParameters params) {
    this.service = service;
    this.params = params;
  }

  @Override
  public void run() {
    final NotificationHelper notificationHelper = NotificationHelper.getInstance();
    try {
      SubscriptionManager subscriptionManager =
          (SubscriptionManager)
              OtaApplication.instance.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
      if (subscriptionManager == null) {
        Logger.getInstance().info("Skip sideloading OPL because subscription manager is null");
        service.jobFinished(params, false);
        return;
      }

      // A match means the profile is already present, so no script runs and INSTALLED is posted at
      // once.
      List<SubscriptionInfo> subList = subscriptionManager.getAvailableSubscriptionInfoList();
      if (subList == null) {
        subList = Collections.emptyList();
      }
      for (SubscriptionInfo sub : subList) {
        // Profile class 0: testing profile
        if (sub.getProfileClass() == 0
            && "89000123456789012341".equals(sub.getIccId())) {
          Logger.getInstance().info("ICCID %s is already installed", "89000123456789012341");
          notificationHelper.postNotification(LtplSideloadState.INSTALLED);
          service.jobFinished(params, false);
          return;
        }
      }

      String filePath = SideloadLtplService.findApduAssetOf(service);
      if (filePath == null || filePath.isEmpty()) {
        // Thrown inside the try, so it is caught below and reported as a FAILED notification
        // instead of ending the thread.
        throw new IllegalArgumentException("filePath should not be null or empty");
      }

      notificationHelper.postNotification(LtplSideloadState.INSTALLING);
      Logger.getInstance().info("Start executing %s", filePath);
      ApduHelper scriptRunner = OtaApplication.instance.getApduHelper();
      if (scriptRunner == null) {
        Logger.getInstance().error("Skip sideloading OPL because apdu helper is null");
        service.jobFinished(params, false);
        return;
      }
      String logicalChannelStr = "SIM1";
      // The refresh and the INSTALLED notification below run only if executeApduFromAsset returns
      // without throwing.
      scriptRunner.executeApduFromAsset(filePath, SideloadLtplService.getInstaller(service).getIsdrAid(), logicalChannelStr);

      subscriptionManager.requestEmbeddedSubscriptionInfoListRefresh();
      notificationHelper.postNotification(LtplSideloadState.INSTALLED, "");
    } catch (Exception ex) {
      Logger.getInstance().errorWithThrowable(ex, "Failed to execute apdu");
      notificationHelper.postNotification(LtplSideloadState.FAILED, ex.getMessage());
    }
    service.jobFinished(params, false);
  }
}
