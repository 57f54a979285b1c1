/*
 * Gathers the OTA settings as config values, each keyed with an "Ota__" prefix and carrying a
 * built-in default, and exposes typed getters that unbox them. getAppLocation combines the
 * DeviceChecks lookups with the watch system feature to choose the directory that holds the
 * installer's script files.
 */
package unnamed;

import android.os.Build;

import com.google.android.flib.phenotype.ExperimentFlag;
import com.google.euiccpixel.OtaApplication;

import java.util.Arrays;
import java.util.List;

public final class OtaConfig {
    private static final ExperimentFlag pixelAppLocation = stringFlag("euicc_support_pixel_app_location", "/system_ext/priv-app/EuiccSupportPixel/");
    private static final ExperimentFlag wearAppLocation = stringFlag("euicc_support_wear_app_location", "/system_ext/priv-app/EuiccSupportWear/");
    /**
     * Reads the same key as wearAppLocation and differs only in its default; pixelP23AppLocation
     * likewise shares its key with pixelAppLocation.
     */
    private static final ExperimentFlag wearSn300AppLocation = stringFlag("euicc_support_wear_app_location", "/system_ext/priv-app/EuiccSupportWear-SN300/");
    private static final ExperimentFlag pixelP23AppLocation = stringFlag("euicc_support_pixel_app_location", "/system_ext/priv-app/EuiccSupportPixel-P23/");
    private static final ExperimentFlag derFilesFolderName = stringFlag("der_files_folder_name", "DER_FILES");
    public static final ExperimentFlag euiccTilAid = stringFlag("euicc_til_aid", "D2760001180002FF34100089C0026E01");
    /**
     * The key is already the full prefixed key, unlike the stringFlag values, which have the
     * prefix added for them. The defaults are those of the same keys in config.OtaFlags.
     */
    private static final ExperimentFlag maxRetryCount = ExperimentFlag.value("Ota__ota_max_retry_count", 3);
    public static final ExperimentFlag seServiceTimeoutMillis = ExperimentFlag.value("Ota__wait_for_seservice_connection_timeout_millis", 30 * 1000L);
    /**
     * Comma-separated pairs in the form name:code.
     */
    public static final ExperimentFlag japanDeviceSkus = stringFlag("japan_device_sku", "flame:G020N,coral:G020Q,needlefish:G025B,sunfish:G025M,redfin:G5NZ6,bramble:G025H,barbet:G4S1M,oriole:GR1YH,raven:GF5KQ,passport:GPQ72");
    public static final ExperimentFlag progressLogPath = stringFlag("ota_progress_log_path", "/data/com.google.euiccpixel/ota_progress.txt");
    public static final ExperimentFlag isSn220OsUpdateNeeded = booleanFlag("is_sn220_os_update_needed", true);
    public static final ExperimentFlag isSn300OsUpdateNeeded = booleanFlag("is_sn300_os_update_needed", false);
    private static final ExperimentFlag wearDkaVersion = stringFlag("wear_dka_version", "040A01");
    private static final ExperimentFlag wearKeymintVersion = stringFlag("wear_keymint_version", "03000E01");
    private static final ExperimentFlag scheduleAppletUpdates = booleanFlag("schedule_applet_updates", true);

    public static final String getDerFilesFolderName() {
        return (String) derFilesFolderName.get();
    }

    public static final int getMaxRetryCount() {
        // MiniAppletInstaller compares attempt numbers against this with <=, so a value of 3
        // allows attempts 1 through 3.
        return ((Integer) maxRetryCount.get()).intValue();
    }

    private static ExperimentFlag stringFlag(String name, String defaultValue) {
        // For example, stringFlag("der_files_folder_name", ...) reads the key
        // "Ota__der_files_folder_name".
        return ExperimentFlag.value("Ota__".concat(name), defaultValue);
    }

    private static ExperimentFlag booleanFlag(String name, boolean defaultValue) {
        return ExperimentFlag.value("Ota__" + name, defaultValue);
    }

    /**
     * The checks run in a fixed order and the first hit wins. A device in the st54l list gets the
     * P23 path even if it is also an sn220 early build. Otherwise an sn220 early build gets the
     * wear path. Any other device gets the SN300 wear path when it reports the watch feature, and
     * the Pixel path when it does not. Every default ends in a slash because callers append a file
     * name directly.
     */
    public final String getAppLocation() {
        List asList = Arrays.asList(((String) DeviceChecks.st54lDevices.get()).split(","));
        if (asList.contains(DeviceChecks.hashDeviceName(Build.DEVICE))) {
            return (String) pixelP23AppLocation.get();
        }
        if (!DeviceChecks.isSn220EarlyBuild()) {
            if (OtaApplication.instance.getPackageManager().hasSystemFeature("android.hardware.type.watch")) return (String) wearSn300AppLocation.get();
            return (String) pixelAppLocation.get();
        }
        return (String) wearAppLocation.get();
    }

    public final String getWearDkaVersion() {
        return (String) wearDkaVersion.get();
    }

    public final String getWearKeymintVersion() {
        return (String) wearKeymintVersion.get();
    }

    public final boolean getScheduleAppletUpdates() {
        return ((Boolean) scheduleAppletUpdates.get()).booleanValue();
    }
}
