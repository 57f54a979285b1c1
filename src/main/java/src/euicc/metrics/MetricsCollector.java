/*
 * Fills the MetricsData held in MetricsHelper.itemData with provisioning, hardware, eUICC version,
 * patch, voltage, recovery and update details, then acts on the byte array that i.a returns for
 * it. collectMetrics runs these sections in a fixed order. Each section re-reads itemData and
 * skips itself with an error log when it is null. Uploading needs an opt-in answer within the
 * configured timeout and an elapsed cool time, tracked in TimestampStore under "metrics_timer".
 * Unless keepData is set, the helper's data is cleared at the end, even when no bytes were
 * produced.
 */
package euicc.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import c.b.a.b.c.c.o;
import c.b.a.b.m.h;
import c.b.a.b.m.t;
import c.b.d.a.i;

import com.google.euiccpixel.OtaApplication;

import euicc.config.AppPreferences;
import euicc.config.DeviceState;
import euicc.storage.TimestampStore;
import euicc.system.SystemProperties;

import proto.metrics.EuiccVersion;
import proto.metrics.HwStage;
import proto.metrics.MetricsData;
import proto.metrics.PatchInfo;
import proto.metrics.PsimVoltageSupportNotification;
import proto.metrics.RecoveryInfo;
import proto.metrics.UpdateEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MetricsCollector {
    public static MetricsCollector instance;
    public final Context mContext;
    public c.b.a.b.b.a_2 mClearcutClient;
    public final AppPreferences mConfig;
    public MetricsHelper mMetricsHelper;
    /**
     * The preferences of mStorage are edited directly to record the upload time that getTimestamp
     * later reads back.
     */
    public TimestampStore mStorage;

    /**
     * Lazily creates one shared instance under the class lock. The Context from the first call is
     * kept, and later arguments are ignored.
     */
    public static synchronized MetricsCollector getInstance(Context context) {
        if (instance == null) {
            instance = new MetricsCollector(context);
        }
        return instance;
    }

    public MetricsCollector(Context context) {
        this.mContext = context;
        this.mConfig = OtaApplication.instance.createSettings();
        this.mClearcutClient = new c.b.a.b.b.a_2(context, "PIXEL_EUICCSUPPORT_ANDROID", null, null);
        this.mMetricsHelper = MetricsHelper.getInstance(context);
        this.mStorage = TimestampStore.getInstance(context);
        AppLogger.getInstance().info("[Metrics] ClearcutLogManager is initialized..");
    }

    /**
     * keepData leaves itemData in place for the next call, uploadData enables the upload path, and
     * dumpMetrics logs the formatted bytes. A section that finds nothing new leaves its earlier
     * values in itemData, so data kept from a previous call carries over.
     */
    public void collectMetrics(boolean keepData, boolean uploadData, boolean dumpMetrics) {
        AppLogger.getInstance().info("[Metrics] Get the latest data status before metrics collection.");
        mMetricsHelper.itemData.setVersion("20255");

        MetricsHelper provisionHelper = this.mMetricsHelper;
        MetricsData provisionMetrics = provisionHelper.itemData;
        if (provisionMetrics == null) {
            AppLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
        } else {
            Context context = provisionHelper.context;
            boolean provisioned;
            try {
                // The device counts as provisioned only when the global setting equals exactly 1.
                // A missing setting is logged and recorded as false.
                provisioned = Settings.Global.getInt(context.getContentResolver(), "device_provisioned") == 1;
            } catch (Settings.SettingNotFoundException e) {
                AppLogger.getInstance().logException(e, "Cannot get DEVICE_PROVISIONED from the device.");
                provisioned = false;
            }
            provisionMetrics.deviceProvisioned = provisioned;
            // The 0x2 flag bit is set together with deviceProvisioned, whatever value was found.
            provisionMetrics.flags |= 2;
            AppLogger.getInstance().info(new StringBuilder("[Metrics] Setup wizard status: ")
                    .append(provisionHelper.itemData.getDeviceProvisioned()).toString());
        }

        MetricsHelper hwHelper = this.mMetricsHelper;
        MetricsData hwMetrics = hwHelper.itemData;
        if (hwMetrics == null) {
            AppLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
        } else {
            // hwStage is created when absent so the setters below have a target. An empty property
            // leaves the existing product, revision or SKU unchanged.
            if (hwMetrics.hwStage == null) {
                AppLogger.getInstance().info("[Metrics] Instantiate HWStage member");
                hwHelper.itemData.hwStage = new HwStage();
            }
            String product = SystemProperties.get("ro.boot.hardware", "");
            if (product != null && !product.isEmpty()) {
                if (hwHelper.itemData.hwStage != null) {
                    AppLogger.getInstance().info("[Metrics] Collect HW Prod:%s", product);
                    hwHelper.itemData.hwStage.setProduct(product);
                }
            } else {
                AppLogger.getInstance().error("[Metrics] Ignore null or empty HW Prod.");
            }
            String revision = SystemProperties.get("ro.boot.hardware.revision", "");
            if (revision != null && !revision.isEmpty()) {
                if (hwHelper.itemData.hwStage != null) {
                    AppLogger.getInstance().info("[Metrics] Collect HW Rev:%s", revision);
                    hwHelper.itemData.hwStage.setRevision(revision);
                }
            } else {
                AppLogger.getInstance().error("[Metrics] Ignore null or empty HW Rev.");
            }
            String sku = SystemProperties.get("ro.boot.hardware.sku", "");
            if (sku != null && !sku.isEmpty()) {
                if (hwHelper.itemData.hwStage != null) {
                    AppLogger.getInstance().info("[Metrics] Collect HW Sku:%s", sku);
                    hwHelper.itemData.hwStage.setSku(sku);
                }
            } else {
                AppLogger.getInstance().error("[Metrics] Ignore null or empty HW Sku.");
            }
        }

        MetricsHelper versionHelper = this.mMetricsHelper;
        MetricsData versionMetrics = versionHelper.itemData;
        if (versionMetrics == null) {
            AppLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
        } else {
            if (versionMetrics.euiccVersion == null) {
                AppLogger.getInstance().info("[Metrics] Instantiate EuiccVersion member");
                versionHelper.itemData.euiccVersion = new EuiccVersion();
            }
            // Only one chip's mode is refilled: chip1 when chip2 is not active, otherwise chip2,
            // and only if euiccVersion does not yet have that mode. The stored value defaults to 0
            // when the preference is missing.
            if (!DeviceState.isChip2Active()) {
                if (!versionHelper.itemData.euiccVersion.hasChip1Mode()) {
                    int mode = versionHelper.preferences.getInt("chip1_mode", 0);
                    AppLogger.getInstance().info("[Metrics] Refill chip1 mode %d from persistent storage.", mode);
                    versionHelper.config.getChip1Id();
                    versionHelper.setChipMode(1, mode);
                }
            } else if (!versionHelper.itemData.euiccVersion.hasChip2Mode()) {
                int mode = versionHelper.preferences.getInt("chip2_mode", 0);
                AppLogger.getInstance().info("[Metrics] Refill chip2 mode %d from persistent storage.", mode);
                versionHelper.config.getChip2Id();
                versionHelper.setChipMode(2, mode);
            }
            String dkaVersion = SystemProperties.get("persist.vendor.se.dkaversion", "");
            if (dkaVersion != null && !dkaVersion.isEmpty()) {
                if (versionHelper.itemData.euiccVersion != null) {
                    AppLogger.getInstance().info("[Metrics] Collect DKA ver:%s", dkaVersion);
                    versionHelper.itemData.euiccVersion.setDkaVersion(dkaVersion);
                }
            } else {
                AppLogger.getInstance().error("[Metrics] Ignore null or empty DKA ver.");
            }
            String susaVersion = SystemProperties.get("persist.vendor.se.susaversion", "");
            if (susaVersion != null && !susaVersion.isEmpty()) {
                if (versionHelper.itemData.euiccVersion != null) {
                    AppLogger.getInstance().info("[Metrics] Collect SUSA ver:%s", susaVersion);
                    versionHelper.itemData.euiccVersion.setSusaVersion(susaVersion);
                }
            } else {
                AppLogger.getInstance().error("[Metrics] Ignore null or empty SUSA ver.");
            }
            // Chip1's OS version is listed before chip2's, and empty values are dropped. When both
            // are empty, the existing eosVersions array is left as it was.
            List<String> eosVersions = new ArrayList<>();
            String chip1OsVersion = SystemProperties.get("persist.vendor.se.osversion", "");
            String chip2OsVersion = SystemProperties.get("persist.vendor.se.chip2.osversion", "");
            if (chip1OsVersion != null && !chip1OsVersion.isEmpty()) {
                eosVersions.add(chip1OsVersion);
            }
            if (chip2OsVersion != null && !chip2OsVersion.isEmpty()) {
                eosVersions.add(chip2OsVersion);
            }
            if (eosVersions.isEmpty()) {
                AppLogger.getInstance().error("[Metrics] Ignore null or empty eOS ver.");
            } else {
                EuiccVersion euiccVersion = versionHelper.itemData.euiccVersion;
                if (euiccVersion != null) {
                    euiccVersion.eosVersions = eosVersions.toArray(new String[0]);
                    for (String eosVersion : euiccVersion.eosVersions) {
                        AppLogger.getInstance().info("[Metrics] Collect eOS version: %s", eosVersion);
                    }
                }
            }
            List<PatchInfo> patchInfos = new ArrayList<>();
            // Patch info is built only when DeviceState.supportsFelica() is true. result is 1 when
            // the property is exactly "true", 2 for any other non-empty value and 0 when it is
            // empty. Flag bits 1 and 2 are set along with the name and the result.
            if (DeviceState.supportsFelica()) {
                PatchInfo patchInfo = new PatchInfo();
                patchInfo.name = "FELICA_SD_TAG_PATCH";
                patchInfo.flags |= 1;
                String patched = SystemProperties.get("persist.vendor.se.felica_sd_patched", "");
                if (patched != null && patched.length() > 0) {
                    if (patched.equals("true")) {
                        patchInfo.result = 1;
                    } else {
                        patchInfo.result = 2;
                    }
                } else {
                    patchInfo.result = 0;
                }
                patchInfo.flags |= 2;
                patchInfos.add(patchInfo);
            }
            if (patchInfos.isEmpty()) {
                AppLogger.getInstance().error("[Metrics] Ignore null or empty patchInfos.");
            } else {
                EuiccVersion euiccVersion = versionHelper.itemData.euiccVersion;
                if (euiccVersion != null) {
                    euiccVersion.patchInfos = patchInfos.toArray(new PatchInfo[0]);
                    for (PatchInfo patchInfo : euiccVersion.patchInfos) {
                        AppLogger.getInstance().info("[Metrics] Collect patch %s, patch result: %d",
                                patchInfo.getName(), patchInfo.getResult());
                    }
                }
            }
        }

        MetricsHelper voltageHelper = this.mMetricsHelper;
        if (voltageHelper.itemData == null) {
            AppLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
        } else {
            // This section and the two after it assign a list only when it is non-empty, so an
            // empty result never clears an array stored earlier.
            List<PsimVoltageSupportNotification> notifications = voltageHelper.getPsimVoltageSupportNotifications();
            if (!notifications.isEmpty()) {
                voltageHelper.itemData.psimVoltageSupportNotifications =
                        notifications.toArray(new PsimVoltageSupportNotification[0]);
            } else {
                AppLogger.getInstance().error("[Metrics] Ignore null or empty psimVoltageSupportNotifications.");
            }
        }

        MetricsHelper recoveryHelper = this.mMetricsHelper;
        if (recoveryHelper.itemData == null) {
            AppLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
        } else {
            List<RecoveryInfo> recoveryInfos = recoveryHelper.getEuiccRecoveryInfos();
            if (recoveryInfos.isEmpty()) {
                AppLogger.getInstance().info("[Metrics] Ignore null or empty euiccRecoveryInfos.");
            } else {
                recoveryHelper.itemData.euiccRecoveryInfos = recoveryInfos.toArray(new RecoveryInfo[0]);
            }
        }

        MetricsHelper updateHelper = this.mMetricsHelper;
        if (updateHelper.itemData == null) {
            AppLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
        } else {
            List<UpdateEvent> updateEvents = updateHelper.getEuiccUpdateEvents();
            if (updateEvents.isEmpty()) {
                AppLogger.getInstance().info("[Metrics] Ignore null or empty euiccUpdateEvents.");
            } else {
                updateHelper.itemData.euiccUpdateEvents = updateEvents.toArray(new UpdateEvent[0]);
            }
        }

        AppLogger.getInstance().info("[Metrics] onHandleCollectMetricsData with keepData: %b, uploadData: %b, dumpMetrics: %b",
                keepData, uploadData, dumpMetrics);
        byte[] data = i.a(mMetricsHelper.itemData);
        // Upload and dump run only for a non-empty byte array. With zero bytes both are skipped,
        // but the clear at the end still runs.
        if (data.length > 0) {
            AppLogger.getInstance().info(new StringBuilder("[Metrics] Collected ").append(data.length).append(" bytes").toString());
            if (uploadData) {
                c.b.a.b.n.e client = c.b.a.b.n.c_2.a(mContext);
                c.b.a.b.n.d_2 api = client.j;
                c.b.a.b.c.a.f apiClient = client.g_2;
                t task = o.a(((c.b.a.b.n.a.g) api).a(apiClient), new c.b.a.b.n.b_2());
                boolean optedIn;
                try {
                    // Waits at most getGmsTimeoutMillis for the opt-in answer. Execution failure,
                    // interruption and timeout are all treated as not opted in, so no upload
                    // follows any of them.
                    c.b.a.b.n.b_2 result = (c.b.a.b.n.b_2) h.a(task, mConfig.getGmsTimeoutMillis(), TimeUnit.MILLISECONDS);
                    optedIn = result.a();
                } catch (ExecutionException e) {
                    AppLogger.getInstance().error(new StringBuilder().append("Cannot connect to GMS API client: ")
                            .append(task.a()).toString());
                    optedIn = false;
                } catch (InterruptedException e) {
                    AppLogger.getInstance().error(new StringBuilder().append("Connection to GMS API client interrupted: ")
                            .append(task.a()).toString());
                    optedIn = false;
                } catch (TimeoutException e) {
                    AppLogger.getInstance().error(new StringBuilder().append("Connection to GMS API client timeout: ")
                            .append(task.a()).toString());
                    optedIn = false;
                }
                if (!optedIn) {
                    AppLogger.getInstance().info("[Metrics] Skip data upload for non-optin user.");
                } else {
                    long currentTimeMillis = System.currentTimeMillis();
                    long lastUpload = mStorage.getTimestamp("metrics_timer");
                    // Uploads when no timestamp is stored (0 or less), when the clock is at or
                    // before the last upload, or when the cool time has elapsed. For example, with
                    // a cool time of 3,600,000 ms, a last upload at 10,000,000 and now at
                    // 12,000,000, only 2,000,000 ms have passed, so the upload is skipped.
                    if (lastUpload <= 0L || currentTimeMillis <= lastUpload
                            || currentTimeMillis - lastUpload >= mConfig.getUploadCoolTimeMillis()) {
                        AppLogger.getInstance().info("[Metrics] Log upload is triggered.");
                        c.b.a.b.b.a_2.LogEventBuilder builder = this.mClearcutClient.a(data);
                        // The builder's q field is checked and then set before the builder is
                        // passed on, so dispatching the same builder twice throws
                        // IllegalStateException.
                        if (builder.q) {
                            throw new IllegalStateException("do not reuse LogEventBuilder");
                        }
                        builder.q = true;
                        ((c.b.a.b.b.a.b_2) builder.a.r).a(builder);
                        // The timestamp is written only after the dispatch call returns, so a
                        // throw there keeps the previous timestamp and the next call can upload
                        // again. apply() saves it asynchronously.
                        SharedPreferences.Editor editor = mStorage.preferences.edit();
                        editor.putLong("metrics_timer", currentTimeMillis);
                        editor.apply();
                    } else {
                        AppLogger.getInstance().info("[Metrics] Skip log upload in less than cool time %d milliseconds",
                                mConfig.getUploadCoolTimeMillis());
                    }
                }
            }
            if (dumpMetrics) {
                AppLogger.getInstance().info(mMetricsHelper.formatMetrics(data));
            }
        }
        // Clearing runs whatever the upload outcome was. With keepData false, data skipped for
        // opt-in or cool time is not carried to the next call.
        if (!keepData) {
            mMetricsHelper.clearData();
        }
    }
}
