/*
 * Gathers the OTA settings as config values, each keyed with an "Ota__" prefix and carrying a
 * built-in default, and exposes typed getters that unbox them. getAppLocation combines the
 * DeviceChecks lookups with the watch system feature to choose the directory that holds the
 * installer's script files.
 */
package unnamed;

import android.os.Build;

import com.google.euiccpixel.OtaApplication;

import java.util.Arrays;
import java.util.List;

public final class OtaConfig {
    private static final ConfigValue pixelAppLocation = stringFlag("euicc_support_pixel_app_location", "/system_ext/priv-app/EuiccSupportPixel/");
    private static final ConfigValue wearAppLocation = stringFlag("euicc_support_wear_app_location", "/system_ext/priv-app/EuiccSupportWear/");
    /**
     * Reads the same key as wearAppLocation and differs only in its default; pixelP23AppLocation
     * likewise shares its key with pixelAppLocation.
     */
    private static final ConfigValue wearSn300AppLocation = stringFlag("euicc_support_wear_app_location", "/system_ext/priv-app/EuiccSupportWear-SN300/");
    private static final ConfigValue pixelP23AppLocation = stringFlag("euicc_support_pixel_app_location", "/system_ext/priv-app/EuiccSupportPixel-P23/");
    private static final ConfigValue derFilesFolderName = stringFlag("der_files_folder_name", "DER_FILES");
    public static final ConfigValue euiccTilAid = stringFlag("euicc_til_aid", "D2760001180002FF34100089C0026E01");
    /**
     * Both constructor arguments are already the full prefixed key, unlike the stringFlag values,
     * which have the prefix added for them.
     */
    private static final ConfigValue maxRetryCount = new IntConfigValue("Ota__ota_max_retry_count", "Ota__ota_max_retry_count");
    public static final ConfigValue seServiceTimeoutMillis = new LongConfigValue("Ota__wait_for_seservice_connection_timeout_millis", "Ota__wait_for_seservice_connection_timeout_millis");
    /**
     * Comma-separated pairs in the form name:code.
     */
    public static final ConfigValue japanDeviceSkus = stringFlag("japan_device_sku", "flame:G020N,coral:G020Q,needlefish:G025B,sunfish:G025M,redfin:G5NZ6,bramble:G025H,barbet:G4S1M,oriole:GR1YH,raven:GF5KQ,passport:GPQ72");
    public static final ConfigValue progressLogPath = stringFlag("ota_progress_log_path", "/data/com.google.euiccpixel/ota_progress.txt");
    public static final ConfigValue isSn220OsUpdateNeeded = booleanFlag("is_sn220_os_update_needed", true);
    public static final ConfigValue isSn300OsUpdateNeeded = booleanFlag("is_sn300_os_update_needed", false);
    private static final ConfigValue wearDkaVersion = stringFlag("wear_dka_version", "040A01");
    private static final ConfigValue wearKeymintVersion = stringFlag("wear_keymint_version", "03000E01");
    private static final ConfigValue scheduleAppletUpdates = booleanFlag("schedule_applet_updates", true);

    public static final String getDerFilesFolderName() {
        return (String) derFilesFolderName.get();
    }

    public static final int getMaxRetryCount() {
        // MiniAppletInstaller compares attempt numbers against this with <=, so a value of 3
        // allows attempts 1 through 3.
        return ((Integer) maxRetryCount.get()).intValue();
    }

    private static ConfigValue stringFlag(String str, String str2) {
        // For example, stringFlag("der_files_folder_name", ...) reads the key
        // "Ota__der_files_folder_name".
        return new StringConfigValue("Ota__".concat(str), str2);
    }

    private static ConfigValue booleanFlag(String str, boolean z) {
        String str2 = "Ota__" + str;
        // Passes the prefixed key twice, in the same way the Int and Long values are built,
        // followed by the default.
        return new BooleanConfigValue(str2, str2, z);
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
