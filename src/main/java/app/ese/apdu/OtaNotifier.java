/*
 * Posts OPL sideload status notifications on one high-importance "ota_update" channel. getInstance
 * lazily builds a single shared notifier, and its constructor registers the channel, so the
 * channel exists before notifyState posts to it. notifyState maps each sideload state to title and
 * message strings and shows them as one expandable notification that replaces the previous one.
 * createRebootAction builds a notification action that reopens OtaActivity.
 */
package app.ese.apdu;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;
import com.google.euiccpixel.service.SideloadOplService;
import com.google.euiccpixel.ui.OtaActivity;

public class OtaNotifier {
    public final Context appContext;
    public final NotificationManager notificationManager;
    public static volatile OtaNotifier instance;

    public OtaNotifier() {
        // Uses the application object as context, so OtaApplication.instance must already be set
        // when getInstance is first called.
        appContext = OtaApplication.instance;
        notificationManager = (NotificationManager)
                appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                "ota_update",
                appContext.getString(R.string.notification_channel_ota_update),
                NotificationManager.IMPORTANCE_HIGH);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Double-checked locking: the volatile field publishes the built instance to other threads,
     * and the second null check inside the lock stops two racing threads from each building one.
     */
    public static OtaNotifier getInstance() {
        if (instance == null) {
            synchronized (OtaNotifier.class) {
                if (instance == null) {
                    instance = new OtaNotifier();
                }
            }
        }
        return instance;
    }

    public void notifyState(SideloadOplService.OplSideloadState oplState, String message) {
        // Every call first removes the notification with id 3, the same id notify uses below, so a
        // state in the default branch just clears the current notification without posting
        // another.
        notificationManager.cancel(3);
        String title, content;
        switch (oplState) {
            case INSTALL_OPL:
                title = appContext.getString(R.string.install_opl_title);
                content = appContext.getString(R.string.install_opl_msg);
                break;
            case OPL_INSTALLED:
                title = appContext.getString(R.string.succeed_opl_title);
                content = appContext.getString(R.string.succeed_opl_msg);
                break;
            case OPL_INSTALL_FAILED:
                title = appContext.getString(R.string.fail_opl_title);
                content = appContext.getString(R.string.fail_opl_msg);
                // The caller's message is appended only on failure and only when non-empty; the
                // one-argument overload passes an empty string, so it adds nothing.
                if (message != null && !message.isEmpty()) {
                    content = content.concat(String.format("\n Error Message: %s", message));
                }
                break;
            case UPDATE_OPL:
                title = appContext.getString(R.string.update_opl_title);
                content = appContext.getString(R.string.update_opl_msg);
                break;
            case OPL_UPDATED:
                title = appContext.getString(R.string.succeed_update_opl_title);
                content = appContext.getString(R.string.succeed_update_opl_msg);
                break;
            case OPL_DISABLED:
                title = appContext.getString(R.string.fail_opl_disabled_title);
                content = appContext.getString(R.string.fail_opl_disabled_msg);
                break;
            default:
                return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext,
                "ota_update").setContentTitle(title).setContentText(
                content).setSmallIcon(R.drawable.ic_sim_card_24dp);
        builder.setOngoing(false);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(content).setBigContentTitle(title);
        notificationManager.notify(3, builder.setStyle(bigTextStyle
        ).build());
    }

    public void notifyState(SideloadOplService.OplSideloadState oplState) {
        notifyState(oplState, "");
    }

    public NotificationCompat.Action createRebootAction(String title, String imageType) {
        Intent resetActivityIntent = new Intent(appContext, OtaActivity.class);
        resetActivityIntent.putExtra("IMAGE_TYPE", imageType);
        resetActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        // The request code is the current time cast to int, so PendingIntents built at different
        // moments usually differ and one action's IMAGE_TYPE extra does not overwrite another's;
        // FLAG_UPDATE_CURRENT refreshes extras when codes coincide.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext,
                (int) System.currentTimeMillis(), resetActivityIntent, flag);
        return new NotificationCompat.Action.Builder(R.drawable.ic_reboot, title,
                pendingIntent).build();
    }
}
