/*
 * Turns any received broadcast, whatever its action or extras, into a launch of OtaActivity,
 * passing the configured default image for chip 1 as the IMAGE_TYPE extra.
 */
package com.google.euiccpixel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ui.OtaActivity;

/** Receiver responsible for trigger launching OTA flow. */
public class OtaRedirectReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        launchOtaFlow(context);
    }

    private void launchOtaFlow(Context context) {
        OtaLog.get().i("Launching update flow..");
        Intent redirectIntent = new Intent(context, OtaActivity.class);
        redirectIntent.putExtra("IMAGE_TYPE", OtaApplication.get().getOtaFlags().getDefaultImageChip1());
        // A receiver's context has no activity task of its own, so starting an activity from it
        // needs a new task.
        redirectIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(redirectIntent);
    }
}
