package com.google.euiccpixel.logging;

import android.content.Context;

import app.nfc.SettingsStore;

import com.google.android.gms.clearcut.ClearcutLogger;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.usagereporting.OptInOptionsResponse;
import com.google.android.gms.usagereporting.UsageReporting;
import com.google.android.gms.usagereporting.UsageReportingClient;
import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.OtaFlags;
import com.google.protobuf.nano.MessageNano;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The ClearcutLogManager collects the metrics data and uploads it to Clearcut.
 */
public class ClearcutLogManager {
    /**
     * Plain static field; access is guarded by the synchronized get().
     */
    private static ClearcutLogManager mInstance;
    private ClearcutLogger mClearcutLogger;
    private LogHelper mLogHelper;
    private final Context mContext;
    private SettingsStore mTimer;
    private final OtaFlags mOtaFlag;

    private ClearcutLogManager(Context context) {
        // Only the context from the first get() call is kept. Later callers' contexts are ignored.
        mContext = context;
        mOtaFlag = OtaApplication.get().getOtaFlags();
        mClearcutLogger = new ClearcutLogger(context, "PIXEL_EUICCSUPPORT_ANDROID", null,
                null);
        mLogHelper = LogHelper.get(context);
        mTimer = SettingsStore.getInstance(context);
        OtaLog.get().i("[Metrics] ClearcutLogManager is initialized..");
    }

    /**
     * Returns the singleton of ClearcutLogManager, creating it on first use.
     */
    public static synchronized ClearcutLogManager get(Context context) {
        if (mInstance == null) {
            mInstance = new ClearcutLogManager(context);
        }
        return mInstance;
    }

    // Refreshes the values that may have changed since the last collection.
    private void updateMetricsData() {
        OtaLog.get().i("[Metrics] Get the latest data status before metrics collection.");
        // Must run before the proto is serialized, or the snapshot carries stale values.
        mLogHelper.updateAppVersion();
        mLogHelper.updateSUWStatus();
        mLogHelper.updateHwStage();
        mLogHelper.updateEuiccVersion();
        mLogHelper.updatePsimSupportStatus();
    }

    /**
     * The entry point for the whole logging process.
     *
     * @param shouldKeepData  the flag to indicate if metrics data should be persisted
     * @param shouldUploadLog the flag to indicate if metrics data should be uploaded
     * @param shouldStoreData the flag to indicate if metrics data should be dumped to the log
     */
    public void onHandleCollectMetricsData(
            boolean shouldKeepData, boolean shouldUploadLog, boolean shouldStoreData) {
        // Assign the latest values.
        updateMetricsData();
        OtaLog.get().i("[Metrics] onHandleCollectMetricsData with keepData: %b, uploadData: %b, "
                + "dumpMetrics: %b", shouldKeepData, shouldUploadLog, shouldStoreData);
        byte[] data =
                MessageNano.toByteArray(mLogHelper.getMetricsData());
        // An empty payload skips both upload and dump, but the reset below still applies.
        if (data != null && data.length > 0) {
            OtaLog.get().i("[Metrics] Collected " + data.length + " bytes");
            if (shouldUploadLog) {
                logIfUserIsOptedIn(data);
            }
            if (shouldStoreData) {
                dumpMetricsData(data);
            }
        }
        // Data is cleared even when the upload was skipped for opt-out or the interval check, so
        // those metrics are lost.
        if (!shouldKeepData) {
            resetData();
        }
    }

    private void dumpMetricsData(byte[] metricsData) {
        OtaLog.get().i(mLogHelper.toString(metricsData));
    }

    /**
     * Checks if user fully opt-in GMS usage reporting.
     *
     * @return {@code true} if user opt-in data usage reporting. Returns {@code false} otherwise.
     */
    protected boolean isOptedIn() {
        UsageReportingClient reportingClient = UsageReporting.getClient(mContext);
        Task<OptInOptionsResponse> task = reportingClient.getOptInOptions();
        try {
            // Tasks.await blocks the calling thread up to the timeout and throws if called on the
            // main thread.
            OptInOptionsResponse response =
                    Tasks.await(task, mOtaFlag.getWaitForGmsApiTimeoutMillis(), TimeUnit.MILLISECONDS);
            return response.isOptedInForUsageReporting();
        } catch (ExecutionException e) {
            OtaLog.get().e("Cannot connect to GMS API client: " + task.getException());
        } catch (InterruptedException e) {
            OtaLog.get().e("Connection to GMS API client interrupted: " + task.getException());
        } catch (TimeoutException e) {
            OtaLog.get().e("Connection to GMS API client timeout: " + task.getException());
        }
        // Any failure or timeout counts as not opted in, so nothing is uploaded.
        return false;
    }

    /**
     * Uploads the data to Clearcut if the user opted in and records the upload time.
     */
    protected void logIfUserIsOptedIn(byte[] data) {
        // Don't upload data for non-opt-in users.
        if (!isOptedIn()) {
            OtaLog.get().i("[Metrics] Skip data upload for non-optin user.");
            return;
        }
        long curTime = System.currentTimeMillis();
        // With a 60000 ms interval and the last upload at 100000, a call at 130000 is skipped and
        // one at 160000 uploads. A non-positive stored time counts as no previous upload.
        long lastEventTime = mTimer.getTimerValue("metrics_timer");
        // Skip upload within the minimal interval since the last upload; a clock set back
        // doesn't block the upload.
        if (lastEventTime > 0 && curTime > lastEventTime
                && curTime - lastEventTime < mOtaFlag.getMetricsUploadMinimalIntervalMillis()) {
            OtaLog.get().i("[Metrics] Skip log upload in less than cool time %d milliseconds",
                    mOtaFlag.getMetricsUploadMinimalIntervalMillis());
            return;
        }
        OtaLog.get().i("[Metrics] Log upload is triggered.");
        mClearcutLogger.newEvent(data).log();
        // Recorded only after an actual upload, so skipped calls don't extend the wait.
        mTimer.prefs.edit().putLong("metrics_timer", curTime).apply();
    }

    /**
     * Clear the local stored data.
     */
    private void resetData() {
        mLogHelper.resetData();
    }
}
