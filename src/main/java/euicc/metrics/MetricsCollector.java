/*
 * Fills the metrics object held by EuiccMetricsRecorder with device, hardware and build details,
 * adds the lists read from that recorder, then turns the object into bytes that may be uploaded,
 * written to the log, or both. collectMetrics drives the whole path: it runs the three private
 * collect steps first, so their fields are set before the bytes are produced. An upload happens
 * only when the caller asks for one, the opt-in check returns true, and enough time has passed
 * since the stored last upload time. Unless the caller asks to keep data, the recorder is reset at
 * the end.
 */
package euicc.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import app.settings.Item;
import app.settings.NameRecord;
import app.settings.Playback;
import app.settings.ProfileConfig;
import app.settings.PsimVoltageSupport;
import app.settings.TrackInfo;

import c.b.a.b.b.a_2;
import c.b.a.b.c.c.o;
import c.b.a.b.m.h;
import c.b.a.b.m.t;
import c.b.d.a.i;

import com.google.euiccpixel.OtaApplication;

import app.device.DeviceSupport;
import app.device.EuiccOtaConfig;
import app.nfc.SettingsStore;
import app.telephony.SystemPropertiesReflector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MetricsCollector {
     /**
      * Single shared collector, created lazily by getInstance.
      */
     public static MetricsCollector instance = null;
     public a_2 clearcutLogger;
     public final Context context;
     /**
      * Recorder whose metrics object every collect step writes into and collectMetrics reads back.
      */
     public EuiccMetricsRecorder store;
     /**
      * Preference store that holds the last upload time under the key "metrics_timer".
      */
     public SettingsStore prefs;
     public final EuiccOtaConfig config;

     public MetricsCollector(Context context) {
        this.context = context;
        // Needs OtaApplication.instance to be set before the first collector is built.
        this.config = OtaApplication.instance.getConfig();
        clearcutLogger =
                new a_2(
                    context, "PIXEL_EUICCSUPPORT_ANDROID", /* accountName= */ null, /* odaClient= */ null
                    );
        this.store = EuiccMetricsRecorder.getInstance(context);
        this.prefs = SettingsStore.getInstance(context);
        EuiccPixelLogger.getInstance().info("[Metrics] ClearcutLogManager is initialized..");
    }
     /**
      * Synchronized so concurrent first callers share one collector; the context from the first
      * call is kept and any later context is ignored.
      */
     public static synchronized MetricsCollector getInstance(Context context) {
        if (instance == null) {
            instance = new MetricsCollector(context);
        }
        return instance;
    }
     /**
      * The log line below labels populate as keepData, isHuman as uploadData and isSlow as
      * dumpMetrics.
      */
     public void collectMetrics(boolean populate, boolean isHuman, boolean isSlow) {
        EuiccPixelLogger.getInstance().info("[Metrics] Get the latest data status before metrics collection.");
        store.metrics.setMetricsVersion("20225");
        // These three steps fill metrics fields in place and must run before the bytes are
        // produced at the i.a call.
        collectDeviceState();
        collectHardwareInfo();
        collectBuildInfo();
        if (this.store.metrics == null) {
            EuiccPixelLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
        } else {
            List<PsimVoltageSupport> psimVoltageSupportNotifications =
                    this.store.getPsimSupportStatus();
            if (!psimVoltageSupportNotifications.isEmpty()) {
                // The array is sized to the list so toArray fills it instead of allocating a new
                // one; an empty list leaves any earlier array on the metrics object untouched.
                this.store.metrics.psimVoltageSupports = new PsimVoltageSupport[psimVoltageSupportNotifications.size()];
                this.store.metrics.psimVoltageSupports = psimVoltageSupportNotifications.toArray(this.store.metrics.psimVoltageSupports);
            } else {
                EuiccPixelLogger.getInstance().error("[Metrics] Ignore null or empty psimVoltageSupportNotifications.");
            }
        }
        if (this.store.metrics == null) {
            EuiccPixelLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
        } else {
            List<Playback> euiccRecoverInfos =
                    this.store.getRecoveryInfos();
            if (!euiccRecoverInfos.isEmpty()) {
                // Same pattern as the voltage-support lists: the array is replaced only when the
                // list has entries.
                this.store.metrics.recoveryInfos = new Playback[euiccRecoverInfos.size()];
                this.store.metrics.recoveryInfos = euiccRecoverInfos.toArray(this.store.metrics.recoveryInfos);
            } else {
                EuiccPixelLogger.getInstance().info("[Metrics] Ignore null or empty euiccRecoveryInfos.");
            }
        }
        if (this.store.metrics == null) {
            EuiccPixelLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
        } else {
            List<TrackInfo> euiccUpdateEvents =
                    this.store.getUpdateEvents();
            if (!euiccUpdateEvents.isEmpty()) {
                // Same pattern again for update events.
                this.store.metrics.updateEvents = new TrackInfo[euiccUpdateEvents.size()];
                this.store.metrics.updateEvents = euiccUpdateEvents.toArray(this.store.metrics.updateEvents);
            } else {
                EuiccPixelLogger.getInstance().info("[Metrics] Ignore null or empty euiccUpdateEvents.");
            }
        }
        EuiccPixelLogger.getInstance()
                .info("[Metrics] onHandleCollectMetricsData with keepData: %b, uploadData: %b, dumpMetrics: %b", populate, isHuman, isSlow);
        byte[] data = i.a(this.store.metrics);
        // With zero bytes, both the upload and the dump are skipped, but the reset below still
        // follows the populate flag.
        if (data.length > 0) {
            EuiccPixelLogger.getInstance().info("[Metrics] Collected " + data.length + " bytes");
            if (isHuman) {
                boolean hasOptIn;
                // Ask GMS whether the user opted in to uploads.
                c.b.a.b.n.e clientBuilder = c.b.a.b.n.c_2.a(context);
                t task = o.a(((c.b.a.b.n.a.g) clientBuilder.j).a(clientBuilder.g_2), new c.b.a.b.n.b_2());
                try {
                    // Each of the three failures below sets hasOptIn to false, so an unreachable,
                    // interrupted or late answer never leads to an upload.
                    c.b.a.b.n.b_2 result = (c.b.a.b.n.b_2) h.a(task, config.getWaitForGmsApiTimeoutMillis(), TimeUnit.MILLISECONDS);
                    hasOptIn = result.a();
                } catch (ExecutionException e) {
                    EuiccPixelLogger.getInstance().error("Cannot connect to GMS API client: " + task.a());
                    hasOptIn = false;
                } catch (InterruptedException e) {
                    EuiccPixelLogger.getInstance().error("Connection to GMS API client interrupted: " + task.a());
                    hasOptIn = false;
                } catch (TimeoutException e) {
                    EuiccPixelLogger.getInstance().error("Connection to GMS API client timeout: " + task.a());
                    hasOptIn = false;
                }
                if (!hasOptIn) {
                    EuiccPixelLogger.getInstance().info("[Metrics] Skip data upload for non-optin user.");
                } else {
                    // The current time is read once, so the same value is compared against the
                    // interval and then stored as the new last upload time.
                    long curTime = System.currentTimeMillis();
                    long lastUploadTimerValue = this.prefs.getTimerValue("metrics_timer");
                    // Uploads when no positive time is stored, when the stored time is not earlier
                    // than now (for example, after the clock moved back), or when the interval has
                    // passed. For example, with a stored 1000, a current 5000 and an interval of
                    // 3600000, the difference of 4000 is too small and the upload is skipped.
                    if (lastUploadTimerValue <= 0 || curTime <= lastUploadTimerValue || curTime - lastUploadTimerValue >= config.getMetricsUploadMinimalIntervalMillis()) {
                        EuiccPixelLogger.getInstance().info("[Metrics] Log upload is triggered.");
                        a_2.LogEventBuilder logEventBuilder = this.clearcutLogger.a(data);
                        // A builder may be logged only once.
                        if (logEventBuilder.q) {
                            throw new IllegalStateException("do not reuse LogEventBuilder");
                        }
                        // The flag is set before the builder is handed on, so any later attempt
                        // with the same builder throws.
                        logEventBuilder.q = true;
                        ((c.b.a.b.b.a.b_2) logEventBuilder.a.r).a(logEventBuilder);
                        // The new time is stored only on the upload path, so skipped runs do not
                        // restart the cool-down; apply writes asynchronously.
                        SharedPreferences.Editor editor = this.prefs.sharedPreferences.edit();
                        editor.putLong("metrics_timer", curTime);
                        editor.apply();
                    } else {
                        EuiccPixelLogger.getInstance().info(
                                "[Metrics] Skip log upload in less than cool time %d milliseconds", config.getMetricsUploadMinimalIntervalMillis());
                    }
                }
            }
            if (isSlow) {
                // The dump runs whether or not an upload was tried, as long as bytes were
                // produced.
                EuiccPixelLogger.getInstance().info(this.store.dumpMetrics(data));
            }
        }
        if (!populate) {
            // Runs even when no bytes were produced, so collected data is dropped unless the
            // caller asked to keep it.
            this.store.resetData();
        }
    }
     private void collectDeviceState() {
        if (this.store.metrics == null) {
            EuiccPixelLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
        } else {
            boolean provisioned = false;
            try {
                // Provisioned is true only when the setting equals 1; a missing setting is logged
                // and leaves it false.
                provisioned =
                Settings.Global.getInt(
                                        this.store.context.getContentResolver(), Settings.Global.DEVICE_PROVISIONED)
                            == 1;
            } catch (Settings.SettingNotFoundException e) {
                EuiccPixelLogger.getInstance().error(e, "Cannot get DEVICE_PROVISIONED from the device.");
            }
            store.metrics.provisioned = provisioned;
            store.metrics.bitField |= 2;
            EuiccPixelLogger.getInstance().info("[Metrics] Setup wizard status: " + store.metrics.getSetupWizardStatus());
        }
    }
     private void collectHardwareInfo() {
        if (this.store.metrics == null) {
            EuiccPixelLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
        } else {
            // The NameRecord is created once and reused on later calls, so the three values below
            // update the existing record.
            if (store.metrics.hardware == null) {
                EuiccPixelLogger.getInstance().info("[Metrics] Instantiate HWStage member");
                store.metrics.hardware = new NameRecord();
            }
            // Each of the three properties is set only when non-empty; an empty or null value is
            // logged and skipped, leaving the earlier value in the record.
            String hwProd = SystemPropertiesReflector.getSystemProperty("ro.boot.hardware", "");
            if (hwProd == null || hwProd.isEmpty()) {
                EuiccPixelLogger.getInstance().error("[Metrics] Ignore null or empty HW Prod.");
            } else {
                if (store.metrics.hardware != null) {
                    EuiccPixelLogger.getInstance().info("[Metrics] Collect HW Prod:%s", hwProd);
                    store.metrics.hardware.setName(hwProd);
                }
            }
            String hwRev = SystemPropertiesReflector.getSystemProperty("ro.boot.hardware.revision", "");
            if (hwRev == null || hwRev.isEmpty()) {
                EuiccPixelLogger.getInstance().error("[Metrics] Ignore null or empty HW Rev.");
            } else {
                if (this.store.metrics.hardware != null) {
                    EuiccPixelLogger.getInstance().info("[Metrics] Collect HW Rev:%s", hwRev);
                    store.metrics.hardware.setValue(hwRev);
                }
            }
            String hwSku = SystemPropertiesReflector.getSystemProperty("ro.boot.hardware.sku", "");
            if (hwSku == null || hwSku.isEmpty()) {
                EuiccPixelLogger.getInstance().error("[Metrics] Ignore null or empty HW Sku.");
            } else {
                if (store.metrics.hardware != null) {
                    EuiccPixelLogger.getInstance().info("[Metrics] Collect HW Sku:%s", hwSku);
                    store.metrics.hardware.setLabel(hwSku);
                }
            }
        }
    }
     private void collectBuildInfo() {
        if (this.store.metrics == null) {
            EuiccPixelLogger.getInstance().error("[Metrics] mMetrics in not initialized properly.");
            return;
        }
        // Created once and reused, so the versions, tags and items below overwrite fields of the
        // same object on later runs.
        if (this.store.metrics.euiccVersion == null) {
            EuiccPixelLogger.getInstance().info("[Metrics] Instantiate EuiccVersion member");
            this.store.metrics.euiccVersion = new ProfileConfig();
        }
        // The chip1 mode is refilled when none is recorded. Two-chip devices also refill chip2 when
        // no priority is recorded. A missing stored mode defaults to 0.
        if (!this.store.metrics.euiccVersion.hasMode()) {
            int chipMode = this.store.prefs.getInt("chip1_mode", 0);
            EuiccPixelLogger.getInstance().info("[Metrics] Refill chip1 mode %d from persistent storage.", chipMode);
            this.store.pixelComponent.getDefaultSlotId();
            this.store.recordChipMode(1, chipMode);
        }
        if (DeviceSupport.isTwoChipsDevice() && !this.store.metrics.euiccVersion.hasPriority()) {
            int chipMode = this.store.prefs.getInt("chip2_mode", 0);
            EuiccPixelLogger.getInstance().info("[Metrics] Refill chip2 mode %d from persistent storage.", chipMode);
            this.store.pixelComponent.getChipIndex();
            this.store.recordChipMode(2, chipMode);
        }
        // A DKA version that is empty or null is skipped, keeping any earlier title.
        String dkaVer = SystemPropertiesReflector.getSystemProperty("persist.vendor.se.dkaversion", "");
        if (dkaVer == null || dkaVer.isEmpty()) {
            EuiccPixelLogger.getInstance().error("[Metrics] Ignore null or empty DKA ver.");
        } else {
            if (this.store.metrics.euiccVersion != null) {
                EuiccPixelLogger.getInstance().info("[Metrics] Collect DKA ver:%s", dkaVer);
                this.store.metrics.euiccVersion.setTitle(dkaVer);
            }
        }
        // Same rule for the SUSA version, which fills the subtitle.
        String susaVer = SystemPropertiesReflector.getSystemProperty("persist.vendor.se.susaversion", "");
        if (susaVer == null || susaVer.isEmpty()) {
            EuiccPixelLogger.getInstance().error("[Metrics] Ignore null or empty SUSA ver.");
        } else {
            if (this.store.metrics.euiccVersion != null) {
                EuiccPixelLogger.getInstance().info("[Metrics] Collect SUSA ver:%s", susaVer);
                this.store.metrics.euiccVersion.setSubtitle(susaVer);
            }
        }
        // Chip1's version is always listed before chip2's. If only chip2 reports a version, tags
        // holds that single entry. If neither does, the earlier tags stay.
        List<String> eos_versions = new ArrayList<>();
        String eosVer = SystemPropertiesReflector.getSystemProperty("persist.vendor.se.osversion", "");
        String eosVer2 = SystemPropertiesReflector.getSystemProperty("persist.vendor.se.chip2.osversion", "");
        if (eosVer != null && !eosVer.isEmpty()) {
            eos_versions.add(eosVer);
        }
        if (eosVer2 != null && !eosVer2.isEmpty()) {
            eos_versions.add(eosVer2);
        }
        if (eos_versions.isEmpty()) {
            EuiccPixelLogger.getInstance().error("[Metrics] Ignore null or empty eOS ver.");
        } else {
            if (this.store.metrics.euiccVersion != null) {
                this.store.metrics.euiccVersion.tags = eos_versions.toArray(new String[0]);
                for (String i : this.store.metrics.euiccVersion.tags) {
                    EuiccPixelLogger.getInstance().info("[Metrics] Collect eOS version: %s", i);
                }
            }
        }
        List<Item> patchInfos = new ArrayList<>();
        // Only Gen24 devices get the patch entry. The type is 1 for "true", 2 for any other
        // non-empty value such as "false", and 0 when the value is empty or null.
        if (DeviceSupport.isGen24Device()) {
            Item idTag = new Item();
            idTag.label = "FELICA_SD_TAG_PATCH";
            // The bits 1 and 2 are set together with the label and the type fields.
            idTag.bitField |= 1;
            String idTagEnableStatus = SystemPropertiesReflector.getSystemProperty("persist.vendor.se.felica_sd_patched", "");
            if (idTagEnableStatus != null && idTagEnableStatus.length() > 0) {
                if (idTagEnableStatus.equals("true")) {
                    idTag.type = 1;
                } else {
                    idTag.type = 2;
                }
            } else {
                idTag.type = 0;
            }
            idTag.bitField |= 2;
            patchInfos.add(idTag);
        }
        // On devices other than Gen24 the list is always empty, so items keep any earlier value
        // and only an error is logged.
        if (patchInfos.isEmpty()) {
            EuiccPixelLogger.getInstance().error("[Metrics] Ignore null or empty patchInfos.");
        } else {
            if (this.store.metrics.euiccVersion != null) {
                this.store.metrics.euiccVersion.items = patchInfos.toArray(new Item[0]);
                for (Item i : this.store.metrics.euiccVersion.items) {
                    EuiccPixelLogger.getInstance().info("[Metrics] Collect patch %s, patch result: %d", i.getLabel(), i.getType());
                }
            }
        }
    }
}
