/*
 * Handles dialer secret codes by turning each code, carried as the host of the broadcast's data
 * URI, into a single action. Nothing happens unless the device check in DevicesFlags passes. A
 * first switch then schedules SideloadOplService with an APDU file path and an expected ICCID. On
 * debug or eng builds, a second switch opens the update menu or starts OtaActivity for a named
 * image. The two switches share no host value, so each code triggers at most one action.
 */
package com.google.euiccpixel.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.service.SideloadOplService;
import com.google.euiccpixel.ui.OtaActivity;
import com.google.euiccpixel.ui.OtaUpdateMenu;

/** Receiver of messages sent via dialer passcodes. */
public class DialerCodeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // The action must match the dialer's secret-code broadcast, and the null checks on the data
    // and its host keep the switch from throwing on a malformed intent.
    String action = intent.getAction();
    if ("android.provider.Telephony.SECRET_CODE".equals(action)
        && intent.getData() != null
        && intent.getData().getHost() != null
        && DevicesFlags.isThalesDevice()) {
      // "8748" and "874800" schedule the same file and ICCID. "874802" is the only sideload code
      // that also requires a debug or eng build.
      switch (intent.getData().getHost()) {
        case "8748":
          scheduleSideloadOplService(
              context, "apdu/TS48v4_CTS.apdu", "89000123456789012341"); // IccId for the test eSIM
          break;
        case "874800":
          scheduleSideloadOplService(
              context, "apdu/TS48v4_CTS.apdu", "89000123456789012341"); // IccId for the test eSIM
          break;
        case "874801":
          scheduleSideloadOplService(
              context, "apdu/CRTC.apdu", "89019990001234567893"); // IccId for the eSIM for CRTC
          break;
        case "874802":
          if (DevicesFlags.isDebugOrEngBuild()) {
            scheduleSideloadOplService(
                context, "apdu/TS48v5.apdu", "89000123456789012341"); // IccId for the test eSIM
          }
          break;
        default:
          // No action.
      }
      // This runs after the sideload switch whatever its outcome. On other builds every code below
      // is ignored.
      if (DevicesFlags.isDebugOrEngBuild()) {
        switch (intent.getData().getHost()) {
          case "3987":
            launchDebugMenu(context);
            break;
          case "39871":
            // The first three codes read their image names from the app's OTA flags at call time.
            // The rest pass fixed image names.
            launchOtaFlow(context, OtaApplication.get().getOtaFlags().getDefaultNfcImage());
            break;
          case "39872":
            launchOtaFlow(context, OtaApplication.get().getOtaFlags().getDefaultEsimProdImage());
            break;
          case "39873":
            launchOtaFlow(context, OtaApplication.get().getOtaFlags().getDefaultEsimTestImage());
            break;
          case "39874":
            launchOtaFlow(context, "GGL_ST54K_DVT_2.0_EVT_Certs");
            break;
          case "39875":
            launchOtaFlow(context, "GGL_ST54K_DVT_2.0_Patch_CCC_USRA2.2");
            break;
          case "39876":
            launchOtaFlow(context, "GGL_B3_ST54K_EVT1.1_V2");
            break;
          case "39877":
            launchOtaFlow(context, "GGL_B3_ST54K_EVT1.1_TEST");
            break;
          case "39878":
            launchOtaFlow(context, "GGL_P22_ST54K_GSMALIVE_EVT1.1");
            break;
          case "39879":
            launchOtaFlow(context, "GGL_P22_ST54K_GSMALIVE_DVT");
            break;
          case "39876371":
            launchOtaFlow(context, "GGLP22_ST33J_GSMALIVE_DVT1.0");
            break;
          case "39876372":
            launchOtaFlow(context, "GGLP22_ST33J_GSMATEST_DVT1.0");
            break;
          case "398710":
            launchOtaFlow(context, "GGL_P23_ST54L_GSMALIVE_M2_PROTO1.1");
            break;
          case "398711":
            launchOtaFlow(context, "GGL_P23_ST54L_GSMATEST_M2_PROTO1.1");
            break;
          case "398712":
            launchOtaFlow(context, "GGL_P23_ST54L_GSMALIVE_M3_EVT1.0");
            break;
          case "398713":
            launchOtaFlow(context, "GGL_P23_ST54L_GSMATEST_M3_EVT1.0");
            break;
          case "398714":
            launchOtaFlow(context, "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0");
            break;
          case "398715":
            launchOtaFlow(context, "GGL_P23_ST54L_GSMATEST_M5.0_PVT1.0_QorvoTEST");
            break;
          case "398716":
            launchOtaFlow(context, "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0_ppVersion_Fixed");
            break;
          case "398717":
            launchOtaFlow(context, "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT_1.1_ATT_TEST");
            break;
          case "398718":
            launchOtaFlow(context, "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CC9_v2");
            break;
          case "398719":
            launchOtaFlow(context, "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7_v2");
            break;
          default:
            // No action.
        }
      }
    }
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is required because a receiver's context is not an activity.
   */
  private void launchDebugMenu(Context context) {
    OtaLog.get().i("Launching debug menu..");
    Intent intent =
        new Intent(context, OtaUpdateMenu.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }

  /**
   * The image type reaches OtaActivity as the "IMAGE_TYPE" extra. FLAG_ACTIVITY_CLEAR_TASK clears
   * any existing task the activity would join, so each code starts the flow fresh.
   */
  private void launchOtaFlow(Context context, String imageType) {
    OtaLog.get().i("Launching update flow, target image : " + imageType);
    Intent intent = new Intent(context, OtaActivity.class);
    intent.putExtra("IMAGE_TYPE", imageType);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }

  /**
   * The APDU file path and expected ICCID travel to SideloadOplService as job extras under
   * "opl_file_path" and "expected_iccid".
   */
  private void scheduleSideloadOplService(Context context, String oplName, String iccId) {
    JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
    // Without a scheduler the request is logged as an error and dropped, with no retry.
    if (jobScheduler == null) {
      OtaLog.get().e("Job Scheduler is null");
      return;
    }
    ComponentName componentName = new ComponentName(context, SideloadOplService.class);
    PersistableBundle extras = new PersistableBundle();
    extras.putString("opl_file_path", oplName);
    extras.putString("expected_iccid", iccId);

    // The job id is fixed at 10, so scheduling again while a job is still pending replaces that
    // job instead of queuing a second one. An override deadline of 1 ms makes the job run almost
    // at once, without waiting on other constraints.
    JobInfo jobInfo =
        new JobInfo.Builder(10, componentName)
            .setOverrideDeadline(1)
            .setExtras(extras)
            .build();
    jobScheduler.schedule(jobInfo);
  }
}
