/*
 * Listens for secure element state broadcasts and schedules SERecoveryService as job 15 when the
 * eSE1 reader reports a false state. Scheduling also requires the service to be enabled, a
 * JobScheduler to be available, no job 15 to be pending, and the stored recovery counter to be
 * within the configured maximum. Each skipped case logs its reason and returns without scheduling.
 */
package ota.receiver;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import ota.config.AppPreferences;

import euicc.metrics.AppLogger;

import ota.prefs.OtaPrefs;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.SERecoveryService;

public class SERecoveryReceiver extends BroadcastReceiver {
    /**
     * The comparison is strictly greater: with a maximum of 3, counters 0 to 3 still allow
     * recovery and 4 blocks it. The counter is logged on every call.
     */
    public static boolean exceedsRecoveryLimit(Context context) {
        int counter = OtaPrefs.getSeRecoveryCounter(context);
        AppPreferences appPrefs = OtaApplication.instance.createSettings();
        AppLogger.getInstance().info("[SERecovery] Recovery Counter value: " + counter);

        return counter > appPrefs.getMaxSeRecoveryAttempts();
    }

    public static boolean isServiceEnabled() {
        AppPreferences appPrefs = OtaApplication.instance.createSettings();
        if (!appPrefs.isSeRecoveryEnabled()) {
            return false;
        }

        return true;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            AppLogger.getInstance().error("[SERecovery] SERecoveryReceiver: Received null intent or null action. Ignoring.");
            return;
        }

        String action = intent.getAction();
        AppLogger.getInstance().info("[SERecovery] SERecoveryReceiver: Received action: " + action);

        // Any other action returns without scheduling anything.
        if ("android.se.omapi.action.SECURE_ELEMENT_STATE_CHANGED".equals(action)) {
            if (intent.hasExtra("android.se.omapi.extra.READER_STATE")) {
                boolean readerState = intent.getBooleanExtra("android.se.omapi.extra.READER_STATE", false);
                String readerName = intent.getStringExtra("android.se.omapi.extra.READER_NAME");
                AppLogger.getInstance().info("[SERecovery] Secure Element State Changed for reader: " + readerName + ", State: " + readerState);

                // Only a false state from the reader named eSE1 continues toward scheduling; a
                // true state or any other reader stops here.
                if (readerState || !readerName.equals("eSE1")) {
                    return;
                }
            } else {
                // Without the reader state extra, the broadcast is still treated as a trigger and
                // scheduling proceeds.
                AppLogger.getInstance().warn("[SERecovery] Received SECURE_ELEMENT_STATE_CHANGED broadcast without reader state extra.");
            }
        } else {
            return;
        }

        if (!SERecoveryService.isEnabled()) {
            return;
        }

        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler == null) {
            AppLogger.getInstance().error("[SERecovery] Could not get JobScheduler.");
            return;
        }

        // Check if a job with the target job id is already pending or running.
        if (scheduler.getPendingJob(15) != null) {
            AppLogger.getInstance().warn("[SERecovery] SERecoveryService job is already pending/running, skip scheduling.");
            return;
        }

        // The counter is only read here and is never incremented in this class, so the limit
        // depends on other code updating it.
        if (exceedsRecoveryLimit(context)) {
            AppLogger.getInstance().error("[SERecovery] Max recovery attempts reached. Not attempting recovery.");
            return;
        }

        ComponentName serviceName = new ComponentName(context, SERecoveryService.class);
        JobInfo jobInfo = new JobInfo.Builder(15, serviceName).build();
        scheduler.schedule(jobInfo);
        AppLogger.getInstance().info("[SERecovery] SERecoveryService started.");
    }
}
