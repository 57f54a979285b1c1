/*
 * Defines the OTA configuration as experiment flags, each created in a fixed order by the static
 * initializer with a default value and a key that the helper factories prefix with "Ota__". A
 * dozen flags are kept in static final fields, and the instance getters call get() on them at each
 * call rather than caching a value; the other flags are created and their objects discarded.
 * getAppLocation chooses one of four location flags from DeviceSupport checks.
 * getJapanDeviceSkuMap parses a comma-and-colon string flag into a map, and uses a built-in copy
 * of the default when reading the flag throws IllegalStateException.
 */
package app.device;

import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.android.flib.phenotype.ExperimentFlag;
import app.log.Logger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** For different devices, provide the location of files or relative content. */
public class OtaConfig {

  /** Location of EuiccSupportPixel.apk in device. */
  public static final ExperimentFlag<String> pixelAppLocation;
  /** Location of EuiccSupportWear.apk in device. */
  public static final ExperimentFlag<String> wearAppLocation;
  /** Location of EuiccSupportWear-SN300 in device. */
  public static final ExperimentFlag<String> wearSn300AppLocation;
  /** Location of EuiccSupportPixel-P23 in device. */
  public static final ExperimentFlag<String> pixelP23AppLocation;
  /**
   * Folder name for DER files, returned by getDerFilesFolderName; defaults to DER_FILES.
   */
  public static final ExperimentFlag<String> derFilesFolderName;
  /**
   * Applet identifier returned by getEuiccTilAid; its default hex string is built from two
   * concatenated literals.
   */
  public static final ExperimentFlag<String> euiccTilAid;
  /** Maximum retry counts when requesting OTA. */
  public static final ExperimentFlag<Integer> otaMaxRetryCount;
  /** Timeout to wait for connection of the secure element service. */
  public static final ExperimentFlag<Long> waitSeserviceConnectionTimeoutMillis;
  /** Device to SKU list for Japan devices, in the form "device:sku|sku,device:sku". */
  public static final ExperimentFlag<String> japanDeviceSku;
  /**
   * Path of the OTA progress log, returned by getOtaProgressLogPath.
   */
  public static final ExperimentFlag<String> otaProgressLogPath;
  /**
   * DKA version string returned by getWearDkaVersion, six hex digits by default.
   */
  public static final ExperimentFlag<String> wearDkaVersion;
  /**
   * Read by shouldScheduleAppletUpdates; defaults to true.
   */
  public static final ExperimentFlag<Boolean> sScheduleAppletUpdates;

  // Every option is registered in this order, also those whose flag is not kept.
  static {
    // EuiccSupport full flash images.
    newStringOption("euicc_full_flash_image_v0_location", "esim-full-v0.img");
    newStringOption("euicc_full_flash_image_v1_location", "esim-full-v1.img");
    // Has the same default file name as the plain v1 option, so the two differ only when one of
    // the flags is overridden.
    newStringOption("euicc_full_flash_image_v1_security_location", "esim-full-v1.img");
    newStringOption("euicc_full_flash_image_v1_m40_location", "esim-full-v1-m40.img");
    newStringOption("euicc_full_flash_image_v1_m41_location", "esim-full-v1-m41.img");
    newStringOption("euicc_full_ofl_flash_image_v1_location", "esim-full-ofl-v1.img");
    /* Location of the patch to change felica sd tag. */
    newStringOption("felica_sd_tag_patch_location", "Felica_Tag_66_Changer.apdu");
    // Unlike the bare file names above, the per-version image defaults are absolute paths.
    newStringOption(
        "euicc_image_v0_location", "/product/priv-app/EuiccSupportPixel/esim-v0.img");
    newStringOption(
        "euicc_image_v1_location", "/product/priv-app/EuiccSupportPixel/esim-v1.img");
    // Kept in a field because getAppLocation chooses between it and the three other app-location
    // flags; each of their defaults ends in a slash.
    pixelAppLocation =
        newStringOption(
            "euicc_support_pixel_app_location",
            "/system_ext/priv-app/EuiccSupportPixel/");
    wearAppLocation =
        newStringOption(
            "euicc_support_wear_app_location", "/system_ext/priv-app/EuiccSupportWear/");
    // Returned by getAppLocation for watch devices that are neither in the ST54L list nor SN220
    // devices.
    wearSn300AppLocation =
        newStringOption(
            "euicc_support_wear_app_location", "/system_ext/priv-app/EuiccSupportWear-SN300/");
    newStringOption(
        "euicc_support_pixel_apex_location",
        "/apex/com.google.pixel.euicc.update/etc/");
    // Chosen first by getAppLocation, whenever the hashed device id is in the ST54L device list.
    pixelP23AppLocation =
        newStringOption(
            "euicc_support_pixel_app_location",
            "/system_ext/priv-app/EuiccSupportPixel-P23/");
    derFilesFolderName = newStringOption("der_files_folder_name", "DER_FILES");
    euiccTilAid =
        newStringOption(
            "euicc_til_aid",
            "D2760001180002FF34100089"
                + "C0026E01");

    // Whether it is needed to perform mock sim fix when OTA chip1.
    newBooleanOption("is_mock_sim_fix_needed", true);
    // The os versions that have mock sim issue.
    newStringOption("mock_sim_issue_os_version", "00010000,00000000");
    // The image version that has mock sim issue.
    newStringOption("mock_sim_issue_itl_version", "00000001");

    // Image id list for OTA.
    newStringOption("default_image_26_chip1_cfn", "GGL_26_ST54L_CM8_EVT1.1_GSMALIVE_v1");
    newStringOption("default_image_26_chip1_test_cfn", "GGL_26_ST54L_CM8_EVT1.1_GSMATEST_v1");
    newStringOption("default_image_26_chip1", "GGL_26_ST54L_PROTO_GSMALIVE_v1");
    newStringOption("default_image_26_chip1_test", "GGL_26_ST54L_PROTO_GSMATEST_v1");
    newStringOption(
        "default_image_25_chip1_tki", "GGL_25_ST33J_JP3_EVT_GSMALIVE_v1");
    newStringOption(
        "default_image_25_chip1_test_tki",
        "GGL_25_ST33J_JP3_EVT_GSMATEST_v1");
    newStringOption("default_image_26_chip1_mmwave", "GGL_26_ST54L_CM8_EVT1.1_GSMALIVE_v1");
    // The mmwave and sub6 defaults differ only in the CM8 and CM0 tags, and the chip1 mmwave
    // default equals the chip1_cfn default.
    newStringOption("default_image_26_chip1_sub6", "GGL_26_ST54L_CM0_EVT1.0_GSMALIVE_v1");
    newStringOption(
        "default_image_26_chip1_test_mmwave", "GGL_26_ST54L_CM8_EVT1.1_GSMATEST_v1");
    newStringOption("default_image_26_chip1_test_sub6", "GGL_26_ST54L_CM0_EVT1.0_GSMATEST_v1");
    newStringOption("default_image_25_chip1_mmwave", "GGL_25_ST54L_CJ4_EVT_GSMALIVE_v2");
    newStringOption("default_image_25_chip1_sub6", "GGL_25_ST54L_CJ6_EVT_GSMALIVE_v2");
    newStringOption("default_image_25_chip1_test_mmwave", "GGL_25_ST54L_CJ4_EVT_GSMATEST_v2");
    newStringOption("default_image_25_chip1_test_sub6", "GGL_25_ST54L_CJ6_EVT_GSMATEST_v2");
    newStringOption(
        "default_image_24_chip1",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CC9_v2");
    newStringOption(
        "default_image_24_chip1_cg7",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7_v2");
    newStringOption(
        "default_image_24_chip1_cc9",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CC9_v2");
    newStringOption(
        "default_image_24_chip1_ci6",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI6_v2");
    newStringOption(
        "default_image_24_chip1_ci6_test",
        "GGL_P24_ST54L_GSMATEST_534-1.1_EVT1.0_CI6_v2");
    newStringOption(
        "default_image_24_chip1_ci7",
        "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI7_v1");
    newStringOption(
        "default_image_24_chip1_ci7_test",
        "GGL_P24_ST54L_GSMATEST_534-1.1_EVT1.0_CI7_v1");
    newStringOption(
        "default_image_24_chip1_test",
        "GGL_P24_ST54L_GSMATEST_534-1.1_DVT_CG7_QrTST_FMCT2");
    newStringOption(
        "default_image_p23_chip1",
        "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0");
    newStringOption(
        "default_image_p23_chip1_test",
        "GGL_P23_ST54L_GSMATEST_M5.0_PVT1.0_QorvoTEST");
    // Name, part, SPI node and reader for P23 chip1; the SPI node and reader have the same
    // defaults as the first-generation chip below.
    newStringOption("default_name_p23_chip1", "ST54L");
    newStringOption("default_part_p23_chip1", "STM085");
    newStringOption("default_spi_p23_chip1", "/dev/st54spi");
    newStringOption("default_reader_p23_chip1", "eSE1");
    newStringOption(
        "default_image_p21_chip1",
        "GGL_ST54K_DVT_2.0");
    newStringOption(
        "default_image_b3_chip1",
        "GGL_B3_ST54K_EVT1.1_V2");
    newStringOption(
        "default_image_p22_chip1",
        "GGL_P22_ST54K_GSMALIVE_DVT");
    newStringOption(
        "default_image_b3_chip1_test",
        "GGL_B3_ST54K_EVT1.1_TEST");

    // First generation chip.
    newStringOption("default_name_chip1", "ST54");
    newStringOption("default_part_chip1", "STM074");
    newStringOption("default_spi_chip1", "/dev/st54spi");
    newStringOption("default_reader_chip1", "eSE1");

    // Second generation chip, ST33 with image version p21/p22.
    newStringOption("default_image_p21_chip2", "GGL_ST33J_GSMALIVE_EVT_1.0");
    newStringOption("default_image_p22_chip2", "GGLP22_ST33J_GSMALIVE_DVT1.0");
    newStringOption("default_image_p21_chip2_test", "GGL_ST33J_GSMATEST_EVT_1.0");
    newStringOption("default_image_p22_chip2_test", "GGLP22_ST33J_GSMATEST_DVT1.0");
    newStringOption("default_name_chip2", "ST33");
    newStringOption("default_part_chip2", "STM068");
    newStringOption("default_spi_chip2", "/dev/st33spi");
    // Chip2 has separate reader defaults for update (SIM2) and for upgrade (eSE2).
    newStringOption("default_reader_for_update_chip2", "SIM2");
    newStringOption("default_reader_for_upgrade_chip2", "eSE2");
    newStringOption(
        "default_owner_id",
        "GGL");

    // Reader id of SIM on single SIM devices.
    newStringOption("single_sim_reader", "SIM1");

    // Reader id of SIM on multi SIM devices.
    newStringOption("multi_sim_reader", "SIM2");

    // Has the default SIM1, the same as single_sim_reader and not multi_sim_reader.
    newStringOption("default_reader_chip2", "SIM1");

    // Sysfs that states the current power state of the st33
    newStringOption("chip2_spi_state_sysfs",
        "/sys/class/st33spi/st33spi/st33spi_state");

    // String that states the sysfs value of the ON state of eSIM2 SPI
    newStringOption("chip2_spi_state_on", "33");

    // String that states the sysfs value of the OFF state of eSIM2 SPI
    newStringOption("chip2_spi_state_off", "0");

    // Flag to determine if we should force update over iso
    newBooleanOption("chip2_force_update_over_iso", true);

    // Kept so getOtaMaxRetryCount can read it; the default is 3 retries.
    otaMaxRetryCount = newIntOption("ota_max_retry_count", 3);
    // Maximum number of rescheduling an upgrade job.
    newIntOption("ota_max_reschedule_count", 1);
    // By default, general and applet jobs are rescheduled at most once, while the b3 and p22
    // options allow 3.
    newIntOption("ota_applet_max_reschedule_count", 1);
    // Maximum number of rescheduling an upgrade job for b3.
    newIntOption("b3_ota_max_reschedule_count", 3);
    newIntOption("p22_ota_max_reschedule_count", 3);

    // Deadline to check if SIM is powered up, 45 seconds.
    newLongOption(
        "set_sim_power_state_deadline_millis",
        TimeUnit.SECONDS.toMillis(45));

    // 30 seconds converts to 30000 ms; read by getSeServiceConnectionTimeoutMillis.
    waitSeserviceConnectionTimeoutMillis =
        newLongOption(
            "wait_for_seservice_connection_timeout_millis", TimeUnit.SECONDS.toMillis(30));

    // Timeout in ms to wait for apiclient connection.
    newLongOption("wait_for_gms_api_timeout_millis", TimeUnit.SECONDS.toMillis(5));

    // Timeout to check if SIM is powered up using PsimService, 45 seconds.
    newLongOption(
        "start_ota_on_psim_service_timeout_millis", TimeUnit.SECONDS.toMillis(45));

    // Backoff of 2 minutes before OTA update.
    newLongOption(
        "ota_backoff_millis",
        TimeUnit.SECONDS.toMillis(120));

    // Has the same default as the OTA backoff: 120 seconds gives 120000 ms.
    newLongOption(
        "ota_applet_backoff_millis",
        TimeUnit.SECONDS.toMillis(120));

    // Minimum latency (in milliseconds) before the OTA job runs.
    newLongOption(
        "ota_minimum_latency_millis", /*default to 0 */ TimeUnit.SECONDS.toMillis(0));

    // TimeUnit converts 0 seconds to 0 ms, so the applet job's default latency is zero, like the
    // OTA job's.
    newLongOption(
        "ota_applet_minimum_latency_millis",
        /*default to 0 */ TimeUnit.SECONDS.toMillis(0));

    // Lowest OS version that doesn't require full flash.
    newStringOption(
        "min_os_ver_not_require_full_flash", "00010000");

    // The default must follow the format parsed by getJapanDeviceSkuMap: comma-separated
    // device:sku entries, with several SKUs for one device joined by a pipe. getJapanDeviceSkuMap
    // hardcodes the same string as its fallback, so a change to one should be mirrored in the
    // other.
    japanDeviceSku =
        newStringOption(
            "japan_device_sku",
            "flame:G020N,coral:G020Q,needlefish:G025B,"
                + "sunfish:G025M,redfin:G5NZ6,bramble:G025H,"
                + "barbet:G4S1M,oriole:GR1YH,raven:GF5KQ,passport:GPQ72");

    otaProgressLogPath =
        newStringOption(
            "ota_progress_log_path", "/data/com.google.euiccpixel/ota_progress.txt");

    // Both card-state recovery options default to false, unlike most of the check options here.
    newBooleanOption("should_recover_card_state_error", false);

    newBooleanOption("should_recover_card_state_absent", false);

    newBooleanOption("should_check_psim_voltage", true);

    newBooleanOption("should_check_image_type_before_upgrade", true);

    // Enable checking battery status before upgrade.
    newBooleanOption("should_check_battery_status_before_upgrade", true);

    // Search patch from APEX path.
    newBooleanOption("should_search_patch_from_apex_path", true);

    newBooleanOption("should_check_felica_sd", true);

    // Run firmware update after upgrade.
    newBooleanOption("should_firmware_update_after_upgrade", true);

    // Run applet update after upgrade.
    newBooleanOption("should_applet_update_after_upgrade", true);

    // Perform firmware update after setup wizard is completed.
    newBooleanOption("should_firmware_update_after_setup_wizard", true);

    // Switch to enable/disable data retention upgrade.
    newBooleanOption("should_try_data_retention_upgrade", true);

    // Switch to enable/disable checking iso signal before ota.
    newBooleanOption("should_check_iso_signal_before_ota", true);

    // Applet updates during idle are off by default, while applet updates after upgrade are on.
    newBooleanOption("should_applet_update_during_idle", false);

    // One comma-separated list split across several literals; each entry is an 18-character hex
    // string.
    newStringOption(
        "felica_sd_tag_patch_fc_list",
        "443136303938353741,443136313035303641,443136303938353941,"
            + "443136313035303642,443136313339363041,443136313536303941,"
            + "44313631303530365A,44313630393835375A,44313630393835395A,"
            + "44313631353630395A,44313631333936305A");

    // A comma-separated SKU list, using the same separator as the Japan SKU string.
    newStringOption(
        "felica_key_patch_sku_list", "GQ57S,GWVK6,G1B60,GC15S");

    newStringOption("b3_blocking_patch_sku_list", "GB17L");

    // The time we force power off the nfc driver.
    newLongOption(
        "power_off_nfc_timeout_millis", TimeUnit.SECONDS.toMillis(3));

    // The eUICC and SE recovery limits both default to 3.
    newIntOption("euicc_recovery_max_count", 3);

    newIntOption("se_recovery_max_count", 3);

    newIntOption("euicc_override_deadline_ms", 1);

    // RC version build prefix.
    newStringOption("rc_version_name", "RC");

    // ST54K MDK version.
    newStringOption("min_mdk_version_st54k", "0109");
    // ST54L MDK version.
    newStringOption("min_mdk_version_st54l", "0302");
    // These two defaults are suffixes, not four-digit versions like the ST54K and ST54L minimums
    // above.
    newStringOption("min_mdk_version_st54l_02x", "_02x");
    newStringOption("min_mdk_version_st54l_03x", "_03x");
    newBooleanOption(
        "enable_st54l_applet_version_specific_mdk", false);

    // Default DKA version.
    wearDkaVersion = newStringOption("wear_dka_version", "040A01");

    // Minimum number to run sra update.
    newIntOption("min_sra_rc_num", 3);

    // Minimum number to run susa update.
    newIntOption("min_susa_rc_num", 2);

    // Run dka upgrade job.
    newBooleanOption("do_dka_upgrade",
        true);

    // Run sra upgrade job.
    newBooleanOption("do_sra_upgrade",
        false);

    // Run SUSA upgrade job.
    newBooleanOption("do_susa_upgrade",
        true);

    newBooleanOption("send_se_state_intents", true);

    // Kept in a field for shouldScheduleAppletUpdates.
    sScheduleAppletUpdates = newBooleanOption("schedule_applet_updates", true);

    // ST33 chip upgrade wait time after cold reset.
    newLongOption("st33_upgrade_cold_reset_delay_millis", TimeUnit.SECONDS.toMillis(5));

    // Query chip mode at bootup.
    newBooleanOption("chip_mode_query_at_bootup", true);

    // Recovery at bootup is on by default, along with the chip-mode query above it.
    newBooleanOption("chip_mode_recovery_at_bootup", true);

    // Whether it is needed to upload metrics
    newBooleanOption("support_metrics_upload", false);

    // Duration converts 24 hours to 86400000 ms.
    newLongOption("metrics_upload_interval_millis", Duration.ofHours(24).toMillis());

    // Duration converts 10 minutes to 600000 ms.
    newLongOption("metrics_upload_minimal_interval_millis", Duration.ofMinutes(10).toMillis());

    // Feature flag controlling the SE recovery functionality.
    newBooleanOption("support_se_recovery", false);

    newStringOption("ofl_atr_prefix", "3B9497C00A3F");

    // URL of help center to insert SIM cards
    newStringOption(
        "psim_voltage_not_supported_help_center_url",
        "https://support.google.com/pixelphone?p=insert_sim");

    newStringOption(
        "felica_amsd",
        "668181737F06072A864886FC6B01600B06092A864886FC6B020203630906072A864886FC6B03640B06092A864886FC6B040370640B06092A864886FC6B041130650E060C2A864886FC6B050602000001660E060C2B060104012A026E010301008004C000000381040602010382040000001B831001010002020003000101000000000000");

    // felica_sd_clifdb and felica_sd have the same default hex string; felica_amsd differs in its
    // leading bytes.
    newStringOption(
        "felica_sd_clifdb",
        "6674737206072A864886FC6B01600B06092A864886FC6B020203630906072A864886FC6B03640B06092A864886FC6B040370650E060C2A864886FC6B050602000001660E060C2B060104012A026E010301008004C000000381040602010382040000001B831001010002020003000101000000000000");

    newStringOption(
        "felica_sd",
        "6674737206072A864886FC6B01600B06092A864886FC6B020203630906072A864886FC6B03640B06092A864886FC6B040370650E060C2A864886FC6B050602000001660E060C2B060104012A026E010301008004C000000381040602010382040000001B831001010002020003000101000000000000");
  }

  /** Location of the EuiccSupport app for this device. */
  public String getAppLocation() {
    // The ST54L list is a comma-separated flag of hashed ids, so Build.DEVICE goes through
    // DeviceSupport.hashDeviceId before the contains check. The flag is read and split again on
    // every call.
    List<String> devicesListForSt54L = Arrays
        .asList(DeviceSupport.st54lDevices.get().split(","));
    // The order of checks decides ties: a device in the ST54L list gets the P23 location even if
    // it is also an SN220 or watch device, and SN220 is checked before watch. Every other device
    // gets the Pixel location.
    ExperimentFlag<String> path =
        devicesListForSt54L.contains(DeviceSupport.hashDeviceId(Build.DEVICE))
            ? pixelP23AppLocation
            : DeviceSupport.isSn220Device() ? wearAppLocation
                : DeviceSupport.isWatch() ? wearSn300AppLocation : pixelAppLocation;
    // The chosen flag is read at call time, so the returned path follows that flag's current
    // value.
    return path.get();
  }
  /**
   * A constant rather than a flag, unlike the TIL AID, so it can only change by editing this
   * literal.
   */
  private static final String APPLET_AID = "A000000809434343444B417631";
  public String getAppletAid() {
    return APPLET_AID;
  }
  /** AID of the eUICC TIL applet. */
  public String getEuiccTilAid() {
    return euiccTilAid.get();
  }

  public String getDerFilesFolderName() {
    return derFilesFolderName.get();
  }

  /**
   * A constant like APPLET_AID, with no flag behind it.
   */
  private static final String ISDR_AID = "A0000005591010FFFFFFFF8900000100";
  public String getIsdrAid() {
    return ISDR_AID;
  }

  /** Map of Japan devices to their SKU list. */
  public Map<String, List<String>> getJapanDeviceSkuMap() {
    String japanDeviceSkuString;
    // If get() throws IllegalStateException, the catch treats this as the experiment manager not
    // being initialized, logs it, and parses a copy of the flag's default, so the map matches the
    // default flag value.
    try {
      japanDeviceSkuString = japanDeviceSku.get();
    } catch (IllegalStateException e) {
      Logger.getInstance()
          .errorWithThrowable(e, "ClientExperimentManager is not initialized.");
      japanDeviceSkuString =
          "flame:G020N,coral:G020Q,needlefish:G025B,"
              + "sunfish:G025M,redfin:G5NZ6,bramble:G025H,"
              + "barbet:G4S1M,oriole:GR1YH,raven:GF5KQ,passport:GPQ72";
    }
    // TextUtils.isEmpty also covers null, so a missing or empty value gives an empty map.
    if (TextUtils.isEmpty(japanDeviceSkuString)) {
      return new ArrayMap<>();
    }

    // Example: "a:X|Y,b:Z,a:W" yields a mapped to [X, Y, W] and b mapped to [Z]; repeated entries
    // for one device are merged in input order.
    Map<String, List<String>> skuMap = new ArrayMap<>();
    String[] deviceAndSkuList = TextUtils.split(japanDeviceSkuString, ",");

    for (String deviceAndSku : deviceAndSkuList) {
      String[] parts = TextUtils.split(deviceAndSku, ":");
      // An entry without exactly one colon, such as "a" or "a:b:c", is logged as wtf and skipped;
      // the remaining entries are still parsed.
      if (parts.length != 2) {
        Logger.getInstance().wtf("Device SKU map string format is not correct.");
        continue;
      }
      String device = parts[0];
      // String.split takes a regex, so the pipe must be escaped; an unescaped pipe would split
      // between every character.
      String[] skus = parts[1].split("\\|");
      // getOrDefault returns the device's existing list or a new ArrayList, which is growable,
      // unlike the Arrays.asList view. The put that follows only matters for the new list.
      List<String> deviceSkus = skuMap.getOrDefault(device, new ArrayList<>());
      deviceSkus.addAll(Arrays.asList(skus));
      skuMap.put(device, deviceSkus);
    }

    return skuMap;
  }

  /** Secondary AID. */
  public String getSecondaryAid() {
    // A literal returned on every call, with no flag behind it.
    return "D2760001180001FF34108389C002D201";
  }

  /**
   * This getter and the ones below unbox their stored flag on each call instead of keeping a value
   * from construction.
   */
  public int getOtaMaxRetryCount() {
    return otaMaxRetryCount.get().intValue();
  }

  public String getOtaProgressLogPath() {
    return otaProgressLogPath.get();
  }

  public long getSeServiceConnectionTimeoutMillis() {
    return waitSeserviceConnectionTimeoutMillis.get().longValue();
  }

  public String getWearDkaVersion() {
    return wearDkaVersion.get();
  }

  public boolean shouldScheduleAppletUpdates() {
    return sScheduleAppletUpdates.get().booleanValue();
  }

  /**
   * Every factory prefixes the key with "Ota__", so the keys above leave the prefix out; for
   * example, ota_max_retry_count becomes Ota__ota_max_retry_count.
   */
  public static ExperimentFlag<Long> newLongOption(String key, long defaultValue) {
    return ExperimentFlag.value("Ota__" + key, defaultValue);
  }

  /**
   * Same prefix rule as newLongOption, for string defaults.
   */
  public static ExperimentFlag<String> newStringOption(
      String key, String defaultValue) {
    return ExperimentFlag.value("Ota__" + key, defaultValue);
  }

  /**
   * Same prefix rule, for boolean defaults.
   */
  public static ExperimentFlag<Boolean> newBooleanOption(
      String key, boolean defaultValue) {
    return ExperimentFlag.value("Ota__" + key, defaultValue);
  }

  /**
   * Same prefix rule, for int defaults.
   */
  public static ExperimentFlag<Integer> newIntOption(String key, int defaultValue) {
    return ExperimentFlag.value("Ota__" + key, defaultValue);
  }
}
