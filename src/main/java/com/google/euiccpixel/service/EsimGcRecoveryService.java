/*
 * Runs one eSIM GC recovery attempt per job, capped by a persisted attempt counter and a
 * configured maximum. onStartJob reads the counter from OtaPreferences and the maximum from the
 * application config on the calling thread, and stops at once when the cap is reached. Otherwise
 * it hands the attempt to a single-thread executor. That task stores the incremented count, calls
 * EsimGcRecovery.recover, and always finishes the job without a reschedule. onStopJob interrupts
 * that task, and onDestroy shuts the executor down.
 */
package com.google.euiccpixel.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

import app.ese.apdu.EsimGcRecovery;
import app.ota.OtaPreferences;
import euicc.metrics.EuiccPixelLogger;

import com.google.euiccpixel.OtaApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class EsimGcRecoveryService extends JobService {

    /**
     * One worker thread, so attempts submitted through this service instance run one after
     * another.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Future<?> jobFuture;

    @Override
    public boolean onStartJob(JobParameters params) {
        EuiccPixelLogger.getInstance().info("Starting EsimGcRecoveryService job...");
        int currentCount = OtaPreferences.getEsimGcRecoveryCounter(this);
        int maxCount = OtaApplication.instance.getConfig().getEsimGcRecoveryMaxCount();
        
        // Example: with a maximum of 3 and a stored count of 3, no attempt runs. With a stored
        // count of 2, attempt 3 runs.
        if (currentCount >= maxCount) {
            EuiccPixelLogger.getInstance().warn("eSIM GC recovery attempts already exhausted inside service (" + currentCount + "/" + maxCount + "). Aborting.");
            jobFinished(params, false);
            return false;
        }

        jobFuture = executor.submit(() -> {
            // The new count is saved before recover is called, so an attempt that throws or is
            // interrupted still uses up one of the allowed tries.
            int newCount = currentCount + 1;
            try {
                SharedPreferences settings = getSharedPreferences("ota", MODE_PRIVATE);
                settings.edit().putInt("esim_gc_recovery_counter", newCount).apply();

                EuiccPixelLogger.getInstance().info("Executing eSIM GC recovery. Attempt: " + newCount + "/" + maxCount);
                boolean success = EsimGcRecovery.recover(this);
                EuiccPixelLogger.getInstance().info("EsimGcRecoveryService job finished, success=" + success);

                // Reaching the limit here only logs a warning. The next job is stopped by the
                // check at the top of onStartJob.
                if (!success && newCount >= maxCount) {
                    EuiccPixelLogger.getInstance().warn("eSIM GC recovery failed and attempts limit reached (" + newCount + "/" + maxCount + "). Disabling further retries.");
                }
            } catch (Exception e) {
                EuiccPixelLogger.getInstance().error(e, "Unexpected error during eSIM GC recovery execution");
            } finally {
                // Runs on success, failure and exception alike. Passing false tells the scheduler
                // not to reschedule.
                jobFinished(params, false);
            }
        });
        // True tells the scheduler the work continues on the executor thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        EuiccPixelLogger.getInstance().info("Stopping EsimGcRecoveryService job...");
        if (jobFuture != null) {
            // cancel(true) interrupts the worker thread if the task is already running.
            jobFuture.cancel(true);
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        executor.shutdownNow();
    }
}
