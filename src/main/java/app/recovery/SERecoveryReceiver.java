/*
 * Reacts to secure-element state broadcasts by scheduling SERecoveryService as a job when the eSE1
 * reader reports a down state. onReceive passes the broadcast through a chain of gates and
 * schedules the job only if all of them pass. The gates are the action, the reader state and name,
 * SERecoveryService.isSeRecoveryNeeded(), no job already pending, and the recovery counter from
 * OtaPreferences staying within the configured maximum.
 */
package app.recovery;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.device.EuiccOtaConfig;
import euicc.metrics.EuiccPixelLogger;
import app.ota.OtaPreferences;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.SERecoveryService;

public class SERecoveryReceiver extends BroadcastReceiver {

    public static boolean isRecoveryLimitReached(Context context) {
        int seRecoveryCount = OtaPreferences.getSeRecoveryCounter(context);
        EuiccOtaConfig config = OtaApplication.instance.getConfig();

        EuiccPixelLogger.getInstance().info("[SERecovery] Recovery Counter value: " + seRecoveryCount);
        // Strictly greater than: with a maximum of 3, counter values 0 to 3 still allow recovery,
        // and only 4 or more block it.
        return seRecoveryCount > config.getSeRecoveryMaxCount();
    }

    public static boolean isRecoveryEnabled() {
        EuiccOtaConfig config = OtaApplication.instance.getConfig();
        return config.isSeRecoveryEnabled();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            EuiccPixelLogger.getInstance().error("[SERecovery] SERecoveryReceiver: Received null intent or null action. Ignoring.");
            return;
        }

        String action = intent.getAction();
        EuiccPixelLogger.getInstance().info("[SERecovery] SERecoveryReceiver: Received action: " + action);

        // Only secure element state changes may trigger a recovery
        if ("android.se.omapi.action.SECURE_ELEMENT_STATE_CHANGED".equals(action)) {
            if (intent.hasExtra("android.se.omapi.extra.READER_STATE")) {
                boolean seState = intent.getBooleanExtra("android.se.omapi.extra.READER_STATE", false);
                String readerName = intent.getStringExtra("android.se.omapi.extra.READER_NAME");

                EuiccPixelLogger.getInstance().info("[SERecovery] Secure Element State Changed for reader: " + readerName + ", State: " + seState);

                // Only a down state on the reader named eSE1 continues; an up state or any other
                // reader ends handling here.
                if (seState || !readerName.equals("eSE1")) {
                    return;
                }
            } else {
                // without reader state the recovery is still attempted
                EuiccPixelLogger.getInstance().warn("[SERecovery] Received SECURE_ELEMENT_STATE_CHANGED broadcast without reader state extra.");
            }

            if (!SERecoveryService.isSeRecoveryNeeded()) {
                return;
            }

            JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
            if (jobScheduler == null) {
                EuiccPixelLogger.getInstance().error("[SERecovery] Could not get JobScheduler.");
                return;
            }

            // Job id 15 is used both for this pending check and for the JobInfo below, so changing
            // one without the other would stop duplicate jobs from being detected.
            if (jobScheduler.getPendingJob(15) != null) {
                EuiccPixelLogger.getInstance().warn("[SERecovery] SERecoveryService job is already pending/running, skip scheduling.");
                return;
            }

            // The counter is checked only after the pending check, so when a job is already
            // pending the counter is never read or logged.
            if(isRecoveryLimitReached(context)) {
                EuiccPixelLogger.getInstance().error("[SERecovery] Max recovery attempts reached. Not attempting recovery.");
                return;
            }

            ComponentName serviceComponent = new ComponentName(context, SERecoveryService.class);
            JobInfo jobInfo =
                    new JobInfo.Builder(15, serviceComponent).build();
            jobScheduler.schedule(jobInfo);
            EuiccPixelLogger.getInstance().info("[SERecovery] SERecoveryService started.");
        }
    }
}
