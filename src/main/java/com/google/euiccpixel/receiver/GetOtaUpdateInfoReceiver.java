/*
 * Handles two broadcast actions. The progress action reads the stored OS update progress code,
 * logs a description of it and shows it through ProgressNotifier. The version action logs the eSIM
 * OS version, which is fetched on a background thread. Any other action is logged as invalid and
 * ignored.
 */
package com.google.euiccpixel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ota.prefs.OtaPrefs;
import euicc.util.ProgressNotifier;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.OtaUpdater;

public class GetOtaUpdateInfoReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    String msg = "";
    switch (intent.getAction()) {
      case "com.android.euicc.telephony.GET_OTA_OS_UPDATE_PROGRESS":
        int updateStatus = OtaPrefs.getOsUpdateProgress(context);
        // Codes 1 to 5 each get a description; code 2 and any unlisted code are logged as
        // warnings, the rest as info.
        switch (updateStatus) {
          case 4:
            msg = "OTA update progress: " + updateStatus + " (Update not needed)";
            OtaLog.get().i(msg);
            break;
          case 1:
            msg = "OTA update progress: " + updateStatus + " (Update in progress)";
            OtaLog.get().i(msg);
            break;
          case 2:
            msg = "OTA update progress: " + updateStatus + " (Update failed)";
            OtaLog.get().w(msg);
            break;
          case 3:
            msg = "OTA update progress: " + updateStatus + " (Update succeed)";
            OtaLog.get().i(msg);
            break;
          case 5:
            msg = "OTA update progress: " + updateStatus + " (Status unavailable)";
            OtaLog.get().i(msg);
            break;
          default:
            msg = "Unable to get OTA update status";
            OtaLog.get().w(msg);
            break;
        }
        // Shown for every code, including the fallback message for unknown codes.
        ProgressNotifier.show(context, msg);
        break;
      case "com.android.euicc.telephony.GET_EUICC_VERSION":
        queryEuiccVersion();
        break;
      default:
        OtaLog.get().w("Invalid action received: " + intent.getAction());
        return;
    }
  }

  //Gets the eSIM version from OtaUpdater.
  public final void queryEuiccVersion() {
    // goAsync keeps the broadcast open after onReceive returns, so the version query can run off
    // the main thread; finish releases it once the version has been logged.
    BroadcastReceiver.PendingResult pendingResult = goAsync();
    Thread thread =
        new Thread(
            () -> {
              OtaLog.get().i("Getting Euicc version.");
              // G&D devices get OtaUpdaterGd, the others OtaUpdaterThales.
              OtaUpdater otaUpdater = OtaApplication.instance.getOtaUpdater();
              String version = otaUpdater.getOsVersions();
              OtaLog.get().i(
                  "eSIM OS version number: %s (osVersion-binaryVersion-itlVersion)", version);
              pendingResult.finish();
            });
    thread.start();
  }
}
