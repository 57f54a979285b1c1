/*
 * Handles one metrics job on a worker thread by dispatching on the operation string in the job
 * extras. A collect operation calls the collector once. A collect-and-upload operation either
 * calls the collector directly or, when the periodic flag is set, schedules a periodic job with id
 * 12 that runs this same class again. An unknown operation name does nothing but finish the job.
 */
package app.jobs;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.PersistableBundle;

import app.device.EuiccOtaConfig;
import euicc.metrics.Logger;
import euicc.metrics.MetricsCollector;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.service.MetricsService;

public class MetricsJob extends Thread {

    public final MetricsService mMetricsService;
    public final JobParameters mJobParameters;

    public MetricsJob(MetricsService metricsService, JobParameters jobParameters) {
        mMetricsService = metricsService;
        mJobParameters = jobParameters;
    }

    @Override
    public void run() {
        PersistableBundle jobParameters = mJobParameters.getExtras();
        String operationName = jobParameters.getString("METRICS_OPERATION");
        MetricsCollector metricsCollector = OtaApplication.sInstance.getSettings();

        if (operationName.equals("op_collect_metrics_data")) {
            Logger.getInstance().info("MetricsService: COLLECT_METRICS_DATA.");
            metricsCollector.collectMetrics(true, false, true);
        } else if (operationName.equals("op_collect_and_upload_metrics_data")){
            Logger.getInstance().info("MetricsService: COLLECT_AND_UPLOAD_METRICS_DATA.");
            // The flag defaults to false when the key is absent, so only a request that sets it
            // reaches the scheduling branch.
            boolean collectAndUploadPeriodically = jobParameters.getBoolean(
                    "SET_PERIODIC_METRICS_UPLOAD", false);
            if (collectAndUploadPeriodically) {
                EuiccOtaConfig config = OtaApplication.sInstance.getConfig();

                JobScheduler javaJobScheduler =
                        mMetricsService.getSystemService(JobScheduler.class);
                if (javaJobScheduler == null) {
                    Logger.getInstance().error("Job Scheduler is null");
                    mMetricsService.jobFinished(mJobParameters, false);
                    return;
                }

                // only schedule the upload job if there is no existing job pending.
                if (MetricsService.hasPendingJob(mMetricsService, 12)) {
                    mMetricsService.jobFinished(mJobParameters, false);
                    return;
                }

                Logger.getInstance().info("MetricsService: Schedule metrics uploads with period "
                        + "%d milliseconds", config.getMetricsUploadIntervalMillis());
                ComponentName serviceName = new ComponentName(mMetricsService,
                        MetricsService.class);
                PersistableBundle extras = new PersistableBundle();
                // The periodic job's extras carry the operation but not
                // SET_PERIODIC_METRICS_UPLOAD. Each periodic run therefore takes the else branch
                // below and collects and uploads once, instead of scheduling again.
                extras.putString("METRICS_OPERATION",
                        "op_collect_and_upload_metrics_data");
                JobInfo collectorJobInfo = new JobInfo.Builder(12, serviceName)
                        .setPeriodic(config.getMetricsUploadIntervalMillis())
                        .setExtras(extras)
                        .build();
                javaJobScheduler.schedule(collectorJobInfo);
            } else {
                metricsCollector.collectMetrics(false, true, false);
            }
        }

        // The early returns above call jobFinished themselves, so each path ends the job once.
        mMetricsService.jobFinished(mJobParameters, false);
    }
}
