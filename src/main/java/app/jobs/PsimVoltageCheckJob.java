/*
 * Reads a vendor modem system property on a worker thread. When the property reports unsupported
 * pSIM voltage and the service reports an absent pSIM slot, it posts an ongoing notification with
 * id 2 that opens a help page; otherwise it cancels that notification. Whenever the property is
 * TRUE, it appends a status entry and stores all entries as a digit string in the "ota"
 * preferences.
 */
package app.jobs;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.settings.PsimVoltageSupport;
import app.telephony.SystemPropertiesReflector;
import euicc.metrics.EuiccMetricsRecorder;
import euicc.metrics.Logger;
import app.ese.apdu.OtaNotifier;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;
import com.google.euiccpixel.service.PsimVoltageCheckService;
import com.google.euiccpixel.ui.HelpCenterActivity;

import java.util.List;

/*
 * Shows or cancels the "pSIM voltage not supported" notification and records
 * the pSIM voltage support status in the "ota" preferences.
 */
public class PsimVoltageCheckJob extends Thread {

    public final PsimVoltageCheckService mPsimVoltageCheckService;
    public final JobParameters mJobParameters;

    public PsimVoltageCheckJob(PsimVoltageCheckService psimVoltageCheckService, JobParameters jobParameters) {
        mPsimVoltageCheckService = psimVoltageCheckService;
        mJobParameters = jobParameters;
    }

    @Override
    public void run() {
        // "FALSE" is used when the property is unset, and only the exact string "TRUE" counts;
        // lower-case "true", for example, does not.
        String psimVoltageNotSupported = SystemPropertiesReflector.getSystemProperty(
                    "vendor.modem.psim_voltage_not_supported", "FALSE");
        boolean isDevicePsimNotSupported = "TRUE".equals(psimVoltageNotSupported);
        OtaNotifier otaNotifier = OtaNotifier.getInstance();
        // Both conditions are required, so a true shouldShowNotification implies a true
        // isDevicePsimNotSupported.
        boolean shouldShowNotification = PsimVoltageCheckService.hasAbsentPsimSlot(mPsimVoltageCheckService)
                    && "TRUE".equals(psimVoltageNotSupported);
        if (shouldShowNotification) {
            Logger.getInstance().info("show Psim Voltage Not Supported Notification");
            String title = otaNotifier.appContext.getString(R.string.psim_voltage_not_supported_title);
            String msg = otaNotifier.appContext.getString(R.string.psim_voltage_not_supported_msg);
            Notification notification = creatBuilder(otaNotifier.appContext, title, msg);
            // The cancel call below uses the same id 2, so a later run that no longer matches
            // removes this notification.
            otaNotifier.notificationManager.notify(2, notification);
            // A later run reads FALSE unless the property is set again, and then takes the cancel
            // branch.
            SystemPropertiesReflector.setSystemProperty(
                    "vendor.modem.psim_voltage_not_supported", "FALSE");
        } else {
            Logger.getInstance().info("cancel Psim Voltage Not Supported Notification");
            otaNotifier.notificationManager.cancel(2);
        }
        // A shown notification implies the property was TRUE, so this test holds exactly when
        // isDevicePsimNotSupported does, and a run with the property FALSE records nothing.
        if (isDevicePsimNotSupported || shouldShowNotification) {
            // Record the pSIM voltage support status, one "01" pair per check.
            EuiccMetricsRecorder euiccMetricsRecorder =
                    EuiccMetricsRecorder.getInstance(mPsimVoltageCheckService.getApplicationContext());
            List<PsimVoltageSupport> psimSupportStatus = euiccMetricsRecorder.getPsimSupportStatus();
            PsimVoltageSupport psimVoltageSupport = new PsimVoltageSupport();
            psimVoltageSupport.setNotSupported(isDevicePsimNotSupported);
            psimVoltageSupport.setNotificationShown(shouldShowNotification);
            psimSupportStatus.add(psimVoltageSupport);
            StringBuilder statusBuilder = new StringBuilder();
            // Each entry becomes two digits: first not-supported, then notification-shown. Entries
            // (true, true) and (true, false) give "1110".
            for (PsimVoltageSupport status : psimSupportStatus) {
                statusBuilder.append(status.getNotSupported() ? '1' : '0');
                statusBuilder.append(status.getNotificationShown() ? '1' : '0');
            }
            Context context = euiccMetricsRecorder.context;
            // apply writes asynchronously, and the whole string replaces any earlier value under
            // psim_support_status.
            context.getSharedPreferences("ota", Context.MODE_PRIVATE).edit()
                    .putString("psim_support_status", statusBuilder.toString()).apply();
        }

        mPsimVoltageCheckService.jobFinished(mJobParameters, false);
    }

    /**
     * Builds the notification on the "ota_update" channel. It substitutes the app name through the
     * android.substName extra, uses a big text style that repeats title and message, and sets a
     * tap action that opens HelpCenterActivity with the configured help URL.
     */
    private Notification creatBuilder(Context context, String title, String msg) {
        Bundle extras = new Bundle();
        extras.putString("android.substName",
                context.getString(R.string.psim_voltage_not_supported_app_name));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "ota_update")
                .setContentTitle(title)
                .setContentText(msg);
        Intent intent = new Intent(context, HelpCenterActivity.class);
        intent.putExtra("HELP_CENTER_PLINK_URL",
                OtaApplication.sInstance.getConfig().getPsimVoltageHelpUrl());
        // NEW_TASK is needed to start an activity from outside an activity context, and CLEAR_TASK
        // replaces any existing task for it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context,
                        0,
                        intent,
                        android.app.PendingIntent.FLAG_UPDATE_CURRENT | android.app.PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(resultPendingIntent)
                .setExtras(extras)
                .setSmallIcon(R.drawable.ic_sim_card_24dp)
                .setOngoing(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg).setBigContentTitle(title));
        return builder.build();
    }
}
