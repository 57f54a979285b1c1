/*
 * Posts and cancels the app's notifications through one lazily created singleton. The private
 * constructor registers the high-importance "ota_update" channel, which every notification here
 * uses. Notification ID 1 is shared by the OTA progress, error and redirect notifications, so each
 * replaces whichever is showing. The pSIM voltage warning uses ID 2 and the OPL sideload status
 * uses ID 3, so these can appear alongside it. getOtaActivityAction builds the buttons that
 * callers pass into showOtaRedirectNotification.
 */
package com.google.euiccpixel.ota;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.receiver.OtaRebootReceiver;
import com.google.euiccpixel.service.SideloadOplService;
import com.google.euiccpixel.ui.HelpCenterActivity;
import com.google.euiccpixel.ui.OtaActivity;

import java.util.List;

/** Manager for showing/cancelling various OTA related notifications. */
public class OtaNotificationManager {
  /**
   * The field is volatile so the double-checked locking in get never hands out a partly
   * constructed instance.
   */
  private static volatile OtaNotificationManager sInstance;

  private final Context mContext;
  private final NotificationManager mNotificationManager;

  public static OtaNotificationManager get() {
    if (sInstance == null) {
      synchronized (OtaNotificationManager.class) {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (sInstance == null) {
          sInstance = new OtaNotificationManager();
        }
      }
    }
    return sInstance;
  }

  private OtaNotificationManager() {
    // The application context is used, so the singleton holds no activity.
    mContext = OtaApplication.get();
    mNotificationManager =
        (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    NotificationChannel otaChannel =
        new NotificationChannel(
            "ota_update",
            mContext.getString(R.string.notification_channel_ota_update),
            NotificationManager.IMPORTANCE_HIGH);
    // Android ignores a repeat registration of an existing channel with the same values, so this
    // runs safely once per process start.
    mNotificationManager.createNotificationChannel(otaChannel);
  }

  public void showOtaNotification() {
    String msg = mContext.getString(R.string.ota_notification_msg);
    String title = mContext.getString(R.string.ota_notification_title);

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(mContext, "ota_update");
    builder.setContentTitle(title);
    builder.setContentText(msg);
    builder.setSmallIcon(R.drawable.ic_sim_card_24dp);
    // An ongoing notification cannot be swiped away, so it stays until cancelOtaNotification or a
    // later ID 1 notification replaces it.
    builder.setOngoing(true);
    // Zero max and progress with indeterminate set to true shows a progress bar with no
    // percentage.
    builder.setProgress(0, 0, true);

    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(msg);
    bigTextStyle.setBigContentTitle(title);
    builder.setStyle(bigTextStyle);

    mNotificationManager.notify(1, builder.build());
  }

  public void showOtaErrorNotification() {
    Intent rebootIntent = new Intent(mContext, OtaRebootReceiver.class);
    PendingIntent rebootPendingIntent =
        PendingIntent.getBroadcast(
            mContext, 0, rebootIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Action rebootAction =
        new NotificationCompat.Action.Builder(
                R.drawable.ic_reboot,
                mContext.getString(R.string.reboot_button_title),
                rebootPendingIntent)
            .build();

    String msg = mContext.getString(R.string.ota_error_notification_msg);
    String title = mContext.getString(R.string.ota_error_notification_title);

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(mContext, "ota_update");
    builder.setContentTitle(title);
    builder.setContentText(msg);
    builder.setSmallIcon(R.drawable.ic_warning_24dp);
    builder.setOngoing(true);

    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(msg);
    bigTextStyle.setBigContentTitle(title);
    builder.setStyle(bigTextStyle);
    builder.addAction(rebootAction);

    mNotificationManager.notify(1, builder.build());
  }

  public void cancelOtaNotification() {
    mNotificationManager.cancel(1);
  }

  public void showOtaRedirectNotification(List<NotificationCompat.Action> actions) {
    String msg = mContext.getString(R.string.ota_redirect_notification_dflt_msg);
    // When the battery-life flag is set, its message replaces the default text.
    if (DevicesFlags.isUpgradeRequiredForBatteryLife()) {
      msg = mContext.getString(R.string.ota_redirect_notification_msg_battery_life);
    }
    String title = mContext.getString(R.string.ota_redirect_notification_title);

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(mContext, "ota_update");
    builder.setContentTitle(title);
    builder.setContentText(msg);
    builder.setSmallIcon(R.drawable.ic_sim_card_24dp);
    // Unlike the progress and error notifications, this one can be dismissed by the user.
    builder.setOngoing(false);

    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(msg);
    bigTextStyle.setBigContentTitle(title);
    builder.setStyle(bigTextStyle);

    // Actions are added in list order, and an empty list yields a notification without buttons.
    for (NotificationCompat.Action action : actions) {
      builder.addAction(action);
    }

    mNotificationManager.notify(1, builder.build());
  }

  public NotificationCompat.Action getOtaActivityAction(String actionMsg, String imageName) {
    Intent otaIntent = new Intent(mContext, OtaActivity.class);
    otaIntent.putExtra("IMAGE_TYPE", imageName);
    otaIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    PendingIntent otaPendingIntent =
        PendingIntent.getActivity(
            mContext,
            (int) System.currentTimeMillis(),
            otaIntent,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationCompat.Action otaAction =
        new NotificationCompat.Action.Builder(R.drawable.ic_reboot, actionMsg, otaPendingIntent)
            .build();
    return otaAction;
  }

  public void showPsimVoltageNotSupportedNotification() {
    String title = mContext.getString(R.string.psim_voltage_not_supported_title);
    String msg = mContext.getString(R.string.psim_voltage_not_supported_msg);

    Bundle extras = new Bundle();
    extras.putString(
        "android.substName",
        mContext.getString(R.string.psim_voltage_not_supported_app_name));

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(mContext, "ota_update");
    builder.setContentTitle(title);
    builder.setContentText(msg);
    builder.setContentIntent(getHelpCenterPendingIntent());
    builder.setExtras(extras);
    builder.setSmallIcon(R.drawable.ic_sim_card_24dp);
    builder.setOngoing(true);
    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(msg);
    bigTextStyle.setBigContentTitle(title);
    builder.setStyle(bigTextStyle);

    // A separate ID keeps this warning visible alongside the OTA notification, and only
    // cancelPsimVoltageNotSupportedNotification removes it.
    mNotificationManager.notify(2, builder.build());
  }

  private PendingIntent getHelpCenterPendingIntent() {
    Intent helpCenterIntent = new Intent(mContext, HelpCenterActivity.class);
    helpCenterIntent.putExtra(
        "HELP_CENTER_PLINK_URL",
        OtaApplication.get().getOtaFlags().getPsimVoltageNotSupportedHelpCenterUrl());
    helpCenterIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    return PendingIntent.getActivity(
        mContext,
        0,
        helpCenterIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  public void cancelPsimVoltageNotSupportedNotification() {
    mNotificationManager.cancel(2);
  }

  public void showOplSideloadNotification(SideloadOplService.OplSideloadState oplSideloadState) {
    // The empty message means a FAILED state gets no installer detail appended.
    showOplSideloadNotification(oplSideloadState, "");
  }

  public void showOplSideloadNotification(
      SideloadOplService.OplSideloadState oplSideloadState, String msgFromOplInstaller) {
    String msg;
    String title;

    // Cancelling first makes each state post a new notification instead of updating the old one,
    // and an unhandled state leaves none showing.
    mNotificationManager.cancel(3);

    switch (oplSideloadState) {
      case INSTALLING:
        title = mContext.getString(R.string.install_opl_title);
        msg = mContext.getString(R.string.install_opl_msg);
        break;
      case INSTALLED:
        title = mContext.getString(R.string.succeed_opl_title);
        msg = mContext.getString(R.string.succeed_opl_msg);
        break;
      case FAILED:
        title = mContext.getString(R.string.fail_opl_title);
        msg = mContext.getString(R.string.fail_opl_msg);
        // A null or empty installer message adds nothing. For "timeout", the text becomes the
        // failure message followed by "\n Error Message: timeout".
        if (msgFromOplInstaller != null && !msgFromOplInstaller.isEmpty()) {
          msg = msg.concat(String.format("\n Error Message: %s", msgFromOplInstaller));
        }
        break;
      default:
        // Any other state returns here after the cancel, so no notification is posted.
        return;
    }

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(mContext, "ota_update");
    builder.setContentTitle(title);
    builder.setContentText(msg);
    builder.setSmallIcon(R.drawable.ic_sim_card_24dp);
    builder.setOngoing(false);

    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
    bigTextStyle.bigText(msg);
    bigTextStyle.setBigContentTitle(title);
    builder.setStyle(bigTextStyle);

    mNotificationManager.notify(3, builder.build());
  }
}
