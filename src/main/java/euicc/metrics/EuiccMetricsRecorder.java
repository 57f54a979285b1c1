/*
 * Keeps eSIM metrics in two places: an in-memory EuiccMetrics message that recordChipMode fills,
 * and text lists in SharedPreferences for update events, recovery attempts and pSIM voltage
 * status. Each add method reads its whole list back, appends one entry and rewrites the full
 * string, so the matching get method parses exactly the delimited format written here. resetData
 * clears parts of the in-memory message and removes or blanks the stored lists, while dumpMetrics
 * turns a serialized EuiccMetrics byte array into readable text. A single shared instance is
 * obtained through getInstance.
 */
package euicc.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.EuiccOtaConfig;
import app.settings.EuiccMetrics;
import app.settings.Item;
import app.settings.NameRecord;
import app.settings.Playback;
import app.settings.ProfileConfig;
import app.settings.TrackInfo;

import com.google.common.logging.nano.Euiccpixel$PsimVoltageSupportNotification;
import com.google.euiccpixel.OtaApplication;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;

import java.util.ArrayList;
import java.util.List;

public class EuiccMetricsRecorder {
    /**
     * Chip modes are kept in this file, apart from the event and recovery lists, which live in the
     * file named by EUICC_METRIC_FILE; resetData does not touch this one.
     */
    private static final String LOG_PREF_FILE             = "LogPreferences";
    private static final String CHIP1_MODE_KEY            = "chip1_mode";
    private static final String CHIP2_MODE_KEY            = "chip2_mode";
    private static final String EUICC_METRIC_FILE         = "ota";
    /**
     * Update events and recovery infos use the same delimiters: ';' ends an entry and ','
     * separates fields inside it.
     */
    static final String EUICC_UPDATE_EVENT_DELIMITER      = ";";
    static final String EUICC_UPDATE_EVENT_DATA_DELIMITER = ",";
    private static final String EUICC_UPDATE_EVENT_KEY    = "euicc_update_events";
    private static final String PSIM_SUPPORT_STATUS_KEY   = "psim_support_status";
    private static final String EUICC_RECOVERY_INFO_KEY   = "euicc_recovery_infos";
    static final String EUICC_RECOVERY_DELIMITER          = ";";
    static final String EUICC_RECOVERY_DATA_DELIMITER     = ",";

    public static EuiccMetricsRecorder instance;
    public final Context               context;
    public final EuiccOtaConfig        pixelComponent;

    /**
     * In-memory message that recordChipMode writes and resetData partly clears; the get methods
     * read SharedPreferences, not this object.
     */
    public EuiccMetrics     metrics;
    public SharedPreferences preferences;

    /**
     * Reads OtaApplication.instance, so that application object must already be set before the
     * first instance is built, or this throws NullPointerException.
     */
    public EuiccMetricsRecorder(Context context) {
        this.context = context;
        this.pixelComponent = OtaApplication.instance.getConfig();
        this.metrics = new EuiccMetrics();
        this.preferences = context.getSharedPreferences(LOG_PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Maps input 3 to 1 and 2 to 17; every other value, including negatives, gives 0.
     */
    public static int mapStatusCode(int type) {
        switch (type) {
            case 3: return 1;
            case 2: return 17;
            default: return 0;
        }
    }

    /**
     * Values 2 through 23 pass through unchanged; 1 and anything outside 1..23 give 0, so for
     * example 24 and -1 both return 0.
     */
    public static int normalizeChipMode(int type) {
        switch (type) {
            case 1: return 0;
            case 2: return 2;
            case 3: return 3;
            case 4: return 4;
            case 5: return 5;
            case 6: return 6;
            case 7: return 7;
            case 8: return 8;
            case 9: return 9;
            case 10: return 10;
            case 11: return 11;
            case 12: return 12;
            case 13: return 13;
            case 14: return 14;
            case 15: return 15;
            case 16: return 16;
            case 17: return 17;
            case 18: return 18;
            case 19: return 19;
            case 20: return 20;
            case 21: return 21;
            case 22: return 22;
            case 23: return 23;
            default: return 0;
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the context from that first
     * call is kept and later context arguments are ignored.
     */
    public static synchronized EuiccMetricsRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new EuiccMetricsRecorder(context);
        }
        return instance;
    }

    /**
     * Any chipNumber other than 1 or 2 returns without storing anything, though euiccVersion may
     * already have been created by then.
     */
    public void recordChipMode(int chipNumber, int mode) {
        if (this.metrics.euiccVersion == null) {
            EuiccPixelLogger.getInstance().info("[Metrics] Instantiate EuiccVersion member", new Object[0]);
            this.metrics.euiccVersion = new ProfileConfig();
        }
        SharedPreferences.Editor edit = this.preferences.edit();
        this.pixelComponent.getDefaultSlotId();
        if (chipNumber == 1) {
            EuiccPixelLogger.getInstance().info("[Metrics] Collect chip1 mode:%d", Integer.valueOf(mode));
            this.metrics.euiccVersion.mode = mode;
            // Presence bit 1 marks chip1 mode; dumpMetrics checks this same bit before printing
            // it.
            this.metrics.euiccVersion.bits |= 1;
            edit.putInt(CHIP1_MODE_KEY, mode);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            edit.apply();
        } else {
            this.pixelComponent.getChipIndex();
            if (chipNumber != 2) {
                return;
            }
            EuiccPixelLogger.getInstance().info("[Metrics] Collect chip2 mode:%d", Integer.valueOf(mode));
            this.metrics.euiccVersion.priority = mode;
            // Chip2 uses presence bit 8, not 2, because bits 2 and 4 belong to the title and
            // subtitle fields that dumpMetrics reads.
            this.metrics.euiccVersion.bits |= 8;
            edit.putInt(CHIP2_MODE_KEY, mode);
            edit.apply();
        }
    }

    // Stored as "type,result,source,target,duration;" entries.
    public List<TrackInfo> getUpdateEvents() {
        // A missing key yields "", which returns an empty list.
        String events = this.context.getSharedPreferences(EUICC_METRIC_FILE, Context.MODE_PRIVATE).getString(EUICC_UPDATE_EVENT_KEY, "");
        ArrayList updateEvents = new ArrayList();
        if (!(events == null || events.isEmpty())) {
            // String.split drops trailing empty strings, so the final ';' adds no empty entry;
            // empty pieces from ";;" are skipped by the next check.
            for (String event : events.split(EUICC_UPDATE_EVENT_DELIMITER)) {
                if (!event.isEmpty()) {
                    // Limit -1 keeps empty fields, so "1,0,,,500" still splits into five fields
                    // and gives empty source and target versions.
                    String[] fields = event.split(EUICC_UPDATE_EVENT_DATA_DELIMITER, -1);
                    // Entries with any other field count are logged and skipped, and the rest of
                    // the list is still returned.
                    if (fields.length == 5) {
                        try {
                            TrackInfo euiccUpdateEvent = new TrackInfo();
                            euiccUpdateEvent.type = Integer.parseInt(fields[0]);
                            euiccUpdateEvent.bits |= 1;
                            euiccUpdateEvent.format = Integer.parseInt(fields[1]);
                            euiccUpdateEvent.bits |= 2;
                            String source = fields[2];
                            if (source != null) {
                                euiccUpdateEvent.name = source;
                                euiccUpdateEvent.bits |= 4;
                                String target = fields[3];
                                if (target != null) {
                                    euiccUpdateEvent.description = target;
                                    euiccUpdateEvent.bits |= 8;
                                    // Duration is parsed as long; a value beyond long range throws
                                    // NumberFormatException and drops only this entry.
                                    euiccUpdateEvent.timestamp = Long.parseLong(fields[4]);
                                    euiccUpdateEvent.bits |= 16;
                                    updateEvents.add(euiccUpdateEvent);
                                } else {
                                    throw new NullPointerException();
                                }
                            } else {
                                throw new NullPointerException();
                            }
                        } catch (NumberFormatException e) {
                            EuiccPixelLogger instance = EuiccPixelLogger.getInstance();
                            instance.error("[Metrics] Failed to parse EuiccUpdateEvent: " + event, e);
                        }
                    } else {
                        EuiccPixelLogger logger = EuiccPixelLogger.getInstance();
                        logger.warn("[Metrics] Malformed EuiccUpdateEvent found, skipping: " + event, new Object[0]);
                    }
                }
            }
        }
        return updateEvents;
    }

    // Each entry is two '0'/'1' characters: not-supported flag, then notification-sent flag.
    public List<Euiccpixel$PsimVoltageSupportNotification> getPsimSupportStatus() {
        // Each notification takes two characters, so "1001" gives (not supported, not sent) then
        // (supported, sent).
        String status = this.context.getSharedPreferences(EUICC_METRIC_FILE, Context.MODE_PRIVATE).getString(PSIM_SUPPORT_STATUS_KEY, "");
        ArrayList notifications = new ArrayList();
        int i = 0;
        while (i < status.length()) {
            Euiccpixel$PsimVoltageSupportNotification notification =
                    new Euiccpixel$PsimVoltageSupportNotification();
            boolean notSupported = status.charAt(i) == '1';
            int nextIndex = i + 1;
            // With an odd length the last entry has no second character and reads as not sent; for
            // example "1" gives (true, false).
            boolean notificationSent = nextIndex < status.length() && status.charAt(nextIndex) == '1';
            notification.setPsimPresentWithModemNotSupport(notSupported);
            notification.setNotSupportNotifyToUser(notificationSent);
            notifications.add(notification);
            // Steps two characters per entry; any character other than '1' counts as false.
            i += 2;
        }
        return notifications;
    }

    /**
     * Chip modes stored by recordChipMode stay: mode, priority and their presence bits are not
     * cleared here.
     */
    public void resetData() {
        EuiccPixelLogger.getInstance().info("[Metrics] Data reset is triggered.", new Object[0]);
        if (this.metrics != null) {
            NameRecord hwInformation = this.metrics.hwStage;
            if (hwInformation != null) {
                hwInformation.clear();
            }
            if (this.metrics.euiccVersion != null) {
                this.metrics.euiccVersion.clearTitle();
                this.metrics.euiccVersion.clearSubtitle();
                this.metrics.euiccVersion.tags = null;
                this.metrics.euiccVersion.items = null;
            }
            if (this.metrics.psimVoltageSupport != null) {
                this.metrics.psimVoltageSupport = null;
            }
            // pSIM status is blanked rather than removed; both give an empty list from
            // getPsimSupportStatus.
            this.context.getSharedPreferences(EUICC_METRIC_FILE, Context.MODE_PRIVATE).edit().putString(PSIM_SUPPORT_STATUS_KEY, "").apply();
            this.metrics.recoveryInfos = null;
            this.context.getSharedPreferences(EUICC_METRIC_FILE, Context.MODE_PRIVATE).edit().remove(EUICC_RECOVERY_INFO_KEY).apply();
            this.metrics.updateEvents = null;
            this.context.getSharedPreferences(EUICC_METRIC_FILE, Context.MODE_PRIVATE).edit().remove(EUICC_UPDATE_EVENT_KEY).apply();
        }
    }

    /**
     * Rebuilds the whole stored string from the parsed history plus the new entry; history
     * "1,0,5;" with (2, true, 3) becomes "1,0,5;2,1,3;".
     */
    public void addRecoveryInfo(int recoveryType, boolean isSuccess, int attempts) {
        // Entries that failed to parse are not in this list, so they are gone once the rebuilt
        // string is written.
        List<Playback> recoveryHistory = getRecoveryInfos();
        Playback euiccRecoveryEvent = new Playback();
        euiccRecoveryEvent.mode = recoveryType;
        euiccRecoveryEvent.bits |= 1;
        euiccRecoveryEvent.enabled = isSuccess;
        euiccRecoveryEvent.bits |= 2;
        euiccRecoveryEvent.level = attempts;
        euiccRecoveryEvent.bits |= 4;
        recoveryHistory.add(euiccRecoveryEvent);
        StringBuilder sb = new StringBuilder();
        for (Playback recoveryInfo : recoveryHistory) {
            sb.append(recoveryInfo.mode);
            sb.append(EUICC_RECOVERY_DATA_DELIMITER);
            // Success is stored as "1" or "0", matching the "1".equals check in getRecoveryInfos.
            sb.append(recoveryInfo.enabled ? "1" : "0");
            sb.append(EUICC_RECOVERY_DATA_DELIMITER);
            sb.append(recoveryInfo.level);
            sb.append(EUICC_RECOVERY_DELIMITER);
        }
        // The in-memory preferences change at once, so a following getRecoveryInfos already sees
        // the new entry.
        this.context.getSharedPreferences(EUICC_METRIC_FILE, Context.MODE_PRIVATE).edit().putString(EUICC_RECOVERY_INFO_KEY, sb.toString()).apply();
    }

    /**
     * A null sourceVersion or targetVersion throws NullPointerException before anything is
     * written. Versions must not contain ',' or ';', or the stored entry splits into the wrong
     * fields and is skipped later; (1, 0, "A", "B", 1200) is stored as "1,0,A,B,1200;".
     */
    public void addUpdateEvent(int updateType, int updateResult, String sourceVersion, String targetVersion, long duration) {
        List<TrackInfo> updateEvents = getUpdateEvents();
        TrackInfo euiccUpdateEvent = new TrackInfo();
        euiccUpdateEvent.type = updateType;
        euiccUpdateEvent.bits |= 1;
        euiccUpdateEvent.format = updateResult;
        euiccUpdateEvent.bits |= 2;
        if (sourceVersion != null) {
            euiccUpdateEvent.name = sourceVersion;
            euiccUpdateEvent.bits |= 4;
            if (targetVersion != null) {
                euiccUpdateEvent.description = targetVersion;
                euiccUpdateEvent.bits |= 8;
                euiccUpdateEvent.timestamp = duration;
                euiccUpdateEvent.bits |= 16;
                updateEvents.add(euiccUpdateEvent);
                StringBuilder sb = new StringBuilder();
                for (TrackInfo event : updateEvents) {
                    // Absent version fields are written as empty strings so every entry keeps five
                    // fields for the parser.
                    String srcVersion = (event.bits & 4) != 0 ? event.name : "";
                    String dstVersion = (event.bits & 8) != 0 ? event.description : "";
                    sb.append(event.type);
                    sb.append(EUICC_UPDATE_EVENT_DATA_DELIMITER);
                    sb.append(event.format);
                    sb.append(EUICC_UPDATE_EVENT_DATA_DELIMITER);
                    sb.append(srcVersion);
                    sb.append(EUICC_UPDATE_EVENT_DATA_DELIMITER);
                    sb.append(dstVersion);
                    sb.append(EUICC_UPDATE_EVENT_DATA_DELIMITER);
                    sb.append(event.timestamp);
                    sb.append(EUICC_UPDATE_EVENT_DELIMITER);
                }
                this.context.getSharedPreferences(EUICC_METRIC_FILE, Context.MODE_PRIVATE).edit().putString(EUICC_UPDATE_EVENT_KEY, sb.toString()).apply();
                return;
            }
            throw new NullPointerException();
        }
        throw new NullPointerException();
    }

    // Stored as "type,success(1/0),attempts;" entries.
    public List<Playback> getRecoveryInfos() {
        // Same storage file as the update events, under its own key.
        String recoveryData = this.context.getSharedPreferences(EUICC_METRIC_FILE, Context.MODE_PRIVATE).getString(EUICC_RECOVERY_INFO_KEY, "");
        ArrayList<Playback> recoveryInfos = new ArrayList<>();
        if (recoveryData != null && !recoveryData.isEmpty()) {
            for (String recoveryStr : recoveryData.split(EUICC_RECOVERY_DELIMITER)) {
                if (!recoveryStr.isEmpty()) {
                    // No limit is given, so trailing empty fields are dropped: "2,1," splits into
                    // two fields and is skipped as malformed.
                    String[] fields = recoveryStr.split(EUICC_RECOVERY_DATA_DELIMITER);
                    if (fields.length == 3) {
                        try {
                            Playback info = new Playback();
                            info.mode = Integer.parseInt(fields[0]);
                            info.bits |= 1;
                            // Any value other than "1" reads as false.
                            info.enabled = "1".equals(fields[1]);
                            info.bits |= 2;
                            info.level = Integer.parseInt(fields[2]);
                            info.bits |= 4;
                            recoveryInfos.add(info);
                        } catch (NumberFormatException exception) {
                            EuiccPixelLogger.getInstance().error("[Metrics] Failed to parse EuiccRecoveryInfo: " + recoveryStr, exception);
                        }
                    } else {
                        EuiccPixelLogger.getInstance().warn("[Metrics] Malformed EuiccRecoveryInfo found, skipping: " + recoveryStr, new Object[0]);
                    }
                }
            }
        }
        return recoveryInfos;
    }

    /**
     * Null or empty input returns "" without parsing.
     */
    public String dumpMetrics(byte[] metricsData) {
        StringBuilder metricsDump = new StringBuilder();
        if (metricsData == null || metricsData.length <= 0) {
            EuiccPixelLogger.getInstance().error("[Metrics] Null or empty data bytes, skipping dump...", new Object[0]);
            return metricsDump.toString();
        }
        try {
            EuiccMetrics data = new EuiccMetrics();
            // Fills the fresh message from the bytes; a parse failure goes to the catch and the
            // method returns whatever text was built so far.
            MessageNano.mergeFrom(data, metricsData);
            // Scalar fields print only when their presence bit is set, so an unset field is
            // omitted instead of shown as its default.
            if ((data.bits & 1) != 0) {
                metricsDump.append("App Version: ").append(data.appVersion).append("\n");
            }
            if ((data.bits & 2) != 0) {
                metricsDump.append("Setup Wizard Status: ").append(data.setupWizardStatus).append("\n");
            }
            // Section headers are always printed once parsing succeeds, even when the section has
            // no data.
            metricsDump.append("=== HW Stage ===").append("\n");
            NameRecord hwInfo = data.hwStage;
            if (hwInfo != null) {
                if ((hwInfo.bits & 1) != 0) {
                    metricsDump.append("HW Prod: ").append(hwInfo.name).append("\n");
                }
                if ((hwInfo.bits & 2) != 0) {
                    metricsDump.append("HW Revision: ").append(hwInfo.value).append("\n");
                }
                if ((hwInfo.bits & 4) != 0) {
                    metricsDump.append("HW Sku: ").append(hwInfo.label).append("\n");
                }
            }
            metricsDump.append("=== EuiccVersion ===").append("\n");
            ProfileConfig version = data.euiccVersion;
            if (version != null) {
                if ((version.bits & 1) != 0) {
                    metricsDump.append("chip1 mode: ").append(version.mode).append("\n");
                }
                // Bit 8 is chip2 mode, as set by recordChipMode.
                if ((version.bits & 8) != 0) {
                    metricsDump.append("chip2 mode: ").append(version.priority).append("\n");
                }
                if ((version.bits & 2) != 0) {
                    metricsDump.append("DKA version: ").append(version.title).append("\n");
                }
                if ((version.bits & 4) != 0) {
                    metricsDump.append("SUSA version: ").append(version.subtitle).append("\n");
                }
                // Null elements in the repeated fields are skipped.
                if (version.tags != null) {
                    for (String tag : version.tags) {
                        if (tag != null) {
                            metricsDump.append("OS version: ").append(tag).append("\n");
                        }
                    }
                }
                if (version.items != null) {
                    for (Item patch : version.items) {
                        if (patch != null) {
                            metricsDump.append("Patch: ").append(patch.label)
                                    .append(", patch result: ").append(patch.type).append("\n");
                        }
                    }
                }
            }
            metricsDump.append("=== PsimVoltageSupportNotification ===").append("\n");
            if (data.psimVoltageSupport != null) {
                for (Euiccpixel$PsimVoltageSupportNotification voltageNotification : data.psimVoltageSupport) {
                    if (voltageNotification != null) {
                        metricsDump.append("Psim Not Support Property: ")
                                .append(voltageNotification.getPsimPresentWithModemNotSupport())
                                .append(", notification sent: ").append(voltageNotification.getNotSupportNotifyToUser())
                                .append("\n");
                    }
                }
            }
            metricsDump.append("=== EuiccRecoveryInfo ===").append("\n");
            if (data.recoveryInfos != null) {
                for (Playback recoveryInfo : data.recoveryInfos) {
                    if (recoveryInfo != null) {
                        metricsDump.append("RecoveryType: ").append(recoveryInfo.mode)
                                .append(", isSuccess: ").append(recoveryInfo.enabled)
                                .append(", attempts: ").append(recoveryInfo.level)
                                .append("\n");
                    }
                }
            }
            metricsDump.append("=== EuiccUpdateEvent ===").append("\n");
            if (data.updateEvents != null) {
                for (TrackInfo updateEvent : data.updateEvents) {
                    if (updateEvent != null) {
                        metricsDump.append("UpdateType: ").append(updateEvent.type)
                                .append(", updateResult: ").append(updateEvent.format)
                                .append(", sourceVersion: ").append(updateEvent.name)
                                .append(", targetVersion: ").append(updateEvent.description)
                                .append(", duration(ms): ").append(updateEvent.timestamp)
                                .append("\n");
                    }
                }
            }
        } catch (InvalidProtocolBufferNanoException e) {
            EuiccPixelLogger.getInstance().error("InvalidProtocolBufferNanoException detected : " + e.getMessage());
        } catch (Exception e) {
            EuiccPixelLogger.getInstance().error("Exception detected : " + e.getMessage());
        }
        return metricsDump.toString();
    }
}
