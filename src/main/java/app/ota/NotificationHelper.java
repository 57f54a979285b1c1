/*
 * Shows the progress of a sideloaded LTPL install as a single notification on a high-importance
 * "ota_update" channel. The shared instance registers the channel when it is first created. Each
 * postNotification call cancels the previous notification and, for the installing, succeeded or
 * failed states, posts a new one with its title and text taken from string resources.
 */
package app.ota;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;
import com.google.euiccpixel.service.SideloadLtplService;

public class NotificationHelper {

    public static volatile NotificationHelper instance;
    public final NotificationManager notificationManager;
    public final Context context;

    /**
     * Uses the application object as its context, which requires OtaApplication.instance to be set
     * before first use.
     */
    public NotificationHelper() {
        context = OtaApplication.instance;
        notificationManager = context.getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(
                new NotificationChannel(
                        "ota_update",
                        context.getString(R.string.notification_channel_ota_update),
                        NotificationManager.IMPORTANCE_HIGH));
    }

    /** Returns the {@link NotificationHelper} object. */
    public static NotificationHelper getInstance() {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null) {
                    instance = new NotificationHelper();
                }
            }
        }
        return instance;
    }

    public void postNotification(SideloadLtplService.LtplSideloadState state) {
        this.postNotification(state, "");
    }

    public void postNotification(SideloadLtplService.LtplSideloadState state, String errorMsg) {

        // Every state uses notification id 3, so cancelling first and posting with the same id
        // leaves at most one notification from this class visible. A state outside the switch only
        // clears it.
        notificationManager.cancel(3);
        String title;
        String body;
        // The cases follow the declaration order of the LtplSideloadState constants, so reordering
        // that enum changes which text is shown.
        switch(state.ordinal()) {
            case 0: // installing
                title = context.getString(R.string.install_opl_title);
                body = context.getString(R.string.install_opl_msg);
                break;

            case 1: // succeeded
                title = context.getString(R.string.succeed_opl_title);
                body = context.getString(R.string.succeed_opl_msg);
                break;

            case 2: // failed
                title = context.getString(R.string.fail_opl_title);
                body = context.getString(R.string.fail_opl_msg);
                // A null or empty errorMsg keeps the plain failure text; otherwise the message is
                // appended on a new line.
                if (errorMsg != null && !errorMsg.isEmpty()) {
                    body = body.concat(String.format("\n Error Message: %s", errorMsg));
                }
                break;
            default:
                return;
        }

        // The channel id must match the one registered in the constructor, or Android 8 and later
        // will not show the notification.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, "ota_update")
                        .setContentTitle(title)
                        .setContentText(body)
                        .setSmallIcon(R.drawable.ic_sim_card_24dp)
                        .setOngoing(false)
                        .setStyle(
                                new NotificationCompat.BigTextStyle()
                                        .bigText(body)
                                        .setBigContentTitle(title));
        notificationManager.notify(3, builder.build());
    }
}
