/*
 * Holds the configuration for chip upgrades and updates, such as fixed applet AID strings and many
 * experiment flags, each registered through ExperimentFlag.value under a key that gets the "Ota__"
 * prefix. Public getters read the flag's current value on each call and cache nothing. Several
 * getters combine a flag with DevicesFlags device checks or with TelMan multi-SIM state to pick
 * one value per device or chip. Path getters join a base-directory flag to a file-name flag.
 * List-valued flags are stored as delimited strings and parsed into a map or set on each call. The
 * class has no instance fields, so instances share all state through the static flags.
 */
package com.google.euiccpixel.config;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.google.android.flib.phenotype.ExperimentFlag;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.reflect.TelMan;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Flags for OTA chip upgrade. */
@SuppressWarnings("WeakerAccess")
public class OtaFlags {
    /**
     * Unlike the flag-backed getters below, the AID getters from here through getFelicaSdAid
     * return hex strings fixed in the class, so no flag override can change them, and every call
     * returns the same constant.
     */
    public String getSdAid() {
        return "A000000844A0434C464442534401";
    }

    public String getSdPatchAid() {
        return "A000000030FF555001";
    }

    /** The AID of the CaSD instance. */
    public String getCasdAid() {
        return "A00000015153504341534400";
    }

    /** The AID of the ARAM-M instance. */
    public String getAramAid() {
        return "A00000015141434C00";
    }

    public String getWipeInstanceAid() {
        return "A00000001800000047544F5749504500";
    }

    public String getDckaInstanceAid() {
        return "A000000809434343444B417631";
    }

    public String getSraAid() {
        return "A000000018434343555742410101";
    }

    public String getSusaAid() {
        return "A00000086753555300";
    }

    public String getOneShotAid() {
        return "D2760001180001FF34108389C002D201";
    }

    /** The AID of Global Platform ISD-R. */
    public String getIsdrAid() {
        return "A0000005591010FFFFFFFF8900000100";
    }

    /**
     * The three FeliCa AIDs share the same leading characters and differ only in later bytes. Each
     * has a matching getExpected* getter below whose flag holds a comparison value.
     */
    public String getFelicaAmsdAid() {
        return "A0000006800200007F00000000000000";
    }

    public String getFelicaSdClfdbAid() {
        return "A0000006800200007F01000000000000";
    }

    public String getFelicaSdAid() {
        return "A0000006800200007F00000000010000";
    }

    /**
     * Hex-string flag read by getExpectedFelicaAmsd(). The string passed here is registered as the
     * flag's value under Ota__felica_amsd and is returned as-is, with no parsing or case
     * normalisation.
     */
    private static final ExperimentFlag<String> EXPECTED_FN_AMSD =
            value(
                    "felica_amsd",
                    "668181737F06072A864886FC6B01600B06092A864886FC6B020203630906072A864886FC6B03640B06092A864886FC6B040370640B06092A864886FC6B041130650E060C2A864886FC6B050602000001660E060C2B060104012A026E010301008004C000000381040602010382040000001B831001010002020003000101000000000000");

    /**
     * Has its own key, separate from the SD flag below, so the two values can be changed
     * independently even though both are read the same way.
     */
    private static final ExperimentFlag<String> EXPECTED_FN_SD_CLFDB =
            value(
                    "felica_sd_clifdb",
                    "6674737206072A864886FC6B01600B06092A864886FC6B020203630906072A864886FC6B03640B06092A864886FC6B040370650E060C2A864886FC6B050602000001660E060C2B060104012A026E010301008004C000000381040602010382040000001B831001010002020003000101000000000000");

    private static final ExperimentFlag<String> EXPECTED_FN_SD =
            value(
                    "felica_sd",
                    "6674737206072A864886FC6B01600B06092A864886FC6B020203630906072A864886FC6B03640B06092A864886FC6B040370650E060C2A864886FC6B050602000001660E060C2B060104012A026E010301008004C000000381040602010382040000001B831001010002020003000101000000000000");

    /**
     * Reads the flag on every call, so a changed flag value is returned by the next call.
     */
    public String getExpectedFelicaAmsd() {
        return EXPECTED_FN_AMSD.get();
    }

    public String getExpectedFelicaSdClfdb() {
        return EXPECTED_FN_SD_CLFDB.get();
    }

    public String getExpectedFelicaSd() {
        return EXPECTED_FN_SD.get();
    }

    /**
     * These flags hold only file names. The getEuiccFullFlashImage*Location getters append them to
     * a base directory, so a value meant for them should be a bare name and not a path.
     */
    private static final ExperimentFlag<String> euiccFullFlashImageV0Location =
            value(
                    "euicc_full_flash_image_v0_location",
                    "esim-full-v0.img");

    private static final ExperimentFlag<String> euiccFullFlashImageV1Location =
            value(
                    "euicc_full_flash_image_v1_location",
                    "esim-full-v1.img");

    private static final ExperimentFlag<String> euiccFullFlashImageV1St54lM40Location =
            value(
                    "euicc_full_flash_image_v1_m40_location",
                    "esim-full-v1-m40.img");

    private static final ExperimentFlag<String> euiccFullFlashImageV1St54lM41Location =
            value(
                    "euicc_full_flash_image_v1_m41_location",
                    "esim-full-v1-m41.img");

    private static final ExperimentFlag<String> euiccFullOflFlashImageV1Location =
            value(
                    "euicc_full_ofl_flash_image_v1_location",
                    "esim-full-ofl-v1.img");

    private static final ExperimentFlag<String> felicaSdTagPatchLocation =
            value(
                    "felica_sd_tag_patch_location",
                    "Felica_Tag_66_Changer.apdu");

    /**
     * Unlike the full-flash names above, these hold complete paths. getEuiccImageV0Location and
     * getEuiccImageV1Location return them without joining them to any directory.
     */
    private static final ExperimentFlag<String> euiccImagV0Location =
            value("euicc_image_v0_location", "/product/priv-app/EuiccSupportPixel/esim-v0.img");

    private static final ExperimentFlag<String> euiccImagV1Location =
            value("euicc_image_v1_location", "/product/priv-app/EuiccSupportPixel/esim-v1.img");

    /**
     * The base directories end with a slash because the getters append file names by plain string
     * concatenation. A value without the trailing slash would fuse the directory name and the file
     * name into one path segment.
     */
    private static final ExperimentFlag<String> euiccSupportPixelAppLocation =
            value(
                    "euicc_support_pixel_app_location",
                    "/system_ext/priv-app/EuiccSupportPixel/");

    private static final ExperimentFlag<String> euiccSupportWearAppLocation =
            value(
                    "euicc_support_wear_app_location",
                    "/system_ext/priv-app/EuiccSupportWear/");

    private static final ExperimentFlag<String> euiccSupportPixelApexLocation =
            value(
                    "euicc_support_pixel_apex_location",
                    "/apex/com.google.pixel.euicc.update/etc/");

    /**
     * getEuiccSupportPixelAppLocation returns this directory instead of the generic app directory
     * when DevicesFlags.isSt54lDevice() is true.
     */
    private static final ExperimentFlag<String> euiccSupportPixelSt54lPlusAppLocation =
            value(
                    "euicc_support_pixel_app_location",
                    "/system_ext/priv-app/EuiccSupportPixel-P23/");

    private static final ExperimentFlag<String> derFilesFolderName =
            value(
                    "der_files_folder_name",
                    "DER_FILES");

    /**
     * Flag-backed AID returned by getAid(). Unlike the fixed AID getters at the top of the class,
     * this value can be changed through its flag.
     */
    private static final ExperimentFlag<String> aid =
            value(
                    "euicc_til_aid", "D2760001180002FF34100089C0026E01");

    private static final ExperimentFlag<Boolean> isMockSimFixNeeded =
            value("is_mock_sim_fix_needed", true);

    /**
     * Holds two comma-separated eight-character fields. getMockSimIssueOsVersion returns the
     * string unsplit, with the comma.
     */
    private static final ExperimentFlag<String> mockSimIssueOsVersion =
            value("mock_sim_issue_os_version", "00010000,00000000");

    private static final ExperimentFlag<String> mockSimIssueItlVersion =
            value("mock_sim_issue_itl_version", "00000001");

    /**
     * Default image names per device generation, radio variant and chip. getDefaultNfcImage,
     * getDefaultEsimProdImage and getDefaultEsimTestImage pick one of them from DevicesFlags
     * checks.
     */
    private static final ExperimentFlag<String> defaultOtaImage25Chip1Mmwave =
            value("default_image_25_chip1_mmwave", "GGL_25_ST54L_CJ4_EVT_GSMALIVE_v1");

    private static final ExperimentFlag<String> defaultOtaImage25Chip1Sub6 =
            value("default_image_25_chip1_sub6", "GGL_25_ST54L_CJ6_EVT_GSMALIVE_v1");

    private static final ExperimentFlag<String> defaultOtaImage25Chip1TestMmwave =
            value(
                    "default_image_25_chip1_test_mmwave",
                    "GGL_25_ST54L_CJ4_EVT_GSMATEST_UWBTEST_v1");

    private static final ExperimentFlag<String> defaultOtaImage25Chip1TestSub6 =
            value(
                    "default_image_25_chip1_test_sub6",
                    "GGL_25_ST54L_CJ6_EVT_GSMATEST_UWBTEST_v1");

    private static final ExperimentFlag<String> defaultOtaImage24Chip1 =
            value("default_image_24_chip1", "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.1_QrvTEST");

    private static final ExperimentFlag<String> defaultOtaImage24Chip1CG7 =
            value("default_image_24_chip1_cg7", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7_v2");

    private static final ExperimentFlag<String> defaultOtaImage24Chip1CC9 =
            value("default_image_24_chip1_cc9", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CC9_v2");

    private static final ExperimentFlag<String> defaultOtaImage24Chip1CI6 =
            value("default_image_24_chip1_ci6", "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI6_v2");

    private static final ExperimentFlag<String> defaultOtaImage24Chip1CI6Test =
            value(
                    "default_image_24_chip1_ci6_test",
                    "GGL_P24_ST54L_GSMATEST_534-1.1_EVT1.0_CI6_v2");

    private static final ExperimentFlag<String> defaultOtaImage24Chip1Test =
            value(
                    "default_image_24_chip1_test",
                    "GGL_P24_ST54L_GSMATEST_534-1.1_DVT_CG7_QrTST_FMCT2");

    private static final ExperimentFlag<String> defaultOtaImageP23Chip1 =
            value("default_image_p23_chip1", "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0");

    private static final ExperimentFlag<String> defaultOtaImageP23Chip1Test =
            value("default_image_p23_chip1_test", "GGL_P23_ST54L_GSMATEST_M5.0_PVT1.0_QorvoTEST");

    /**
     * Descriptors for the newer first chip: name, part, SPI device node and reader name. Each has
     * its own getter, and none of those getters makes a device check.
     */
    private static final ExperimentFlag<String> defaultNameP23Chip1 =
            value("default_name_p23_chip1", "ST54L");

    private static final ExperimentFlag<String> defaultPartP23Chip1 =
            value("default_part_p23_chip1", "STM085");

    private static final ExperimentFlag<String> defaultSpiP23Chip1 =
            value("default_spi_p23_chip1", "/dev/st54spi");

    private static final ExperimentFlag<String> defaultReaderP23Chip1 =
            value("default_reader_p23_chip1", "eSE1");

    private static final ExperimentFlag<String> defaultOtaImageP21Chip1 =
            value("default_image_p21_chip1", "GGL_ST54K_DVT_2.0");

    private static final ExperimentFlag<String> defaultOtaImageB3Chip1 =
            value("default_image_b3_chip1", "GGL_B3_ST54K_EVT1.1_V2");

    private static final ExperimentFlag<String> defaultOtaImageP22Chip1 =
            value("default_image_p22_chip1", "GGL_P22_ST54K_GSMALIVE_DVT");

    private static final ExperimentFlag<String> defaultOtaImageB3Chip1Test =
            value("default_image_b3_chip1_test", "GGL_B3_ST54K_EVT1.1_TEST");

    /**
     * Descriptors for chip 1. getDefaultReaderChip1 is also the fallback reader for any chip id
     * other than 2 in the getReader*ByChipId methods.
     */
    private static final ExperimentFlag<String> defaultNameChip1 =
            value("default_name_chip1", "ST54");

    private static final ExperimentFlag<String> defaultPartChip1 =
            value("default_part_chip1", "STM074");

    private static final ExperimentFlag<String> defaultSpiChip1 =
            value("default_spi_chip1", "/dev/st54spi");

    private static final ExperimentFlag<String> defaultReaderChip1 =
            value("default_reader_chip1", "eSE1");

    private static final ExperimentFlag<String> defaultOtaImageP21Chip2 =
            value("default_image_p21_chip2", "GGL_ST33J_GSMALIVE_EVT_1.0");

    private static final ExperimentFlag<String> defaultOtaImageP22Chip2 =
            value("default_image_p22_chip2", "GGLP22_ST33J_GSMALIVE_DVT1.0");

    private static final ExperimentFlag<String> defaultOtaImageP21Chip2Test =
            value("default_image_p21_chip2_test", "GGL_ST33J_GSMATEST_EVT_1.0");

    private static final ExperimentFlag<String> defaultOtaImageP22Chip2Test =
            value("default_image_p22_chip2_test", "GGLP22_ST33J_GSMATEST_DVT1.0");

    private static final ExperimentFlag<String> defaultNameChip2 =
            value("default_name_chip2", "ST33");

    private static final ExperimentFlag<String> defaultPartChip2 =
            value("default_part_chip2", "STM068");

    private static final ExperimentFlag<String> defaultSpiChip2 =
            value("default_spi_chip2", "/dev/st33spi");

    /**
     * Chip 2 has separate reader flags for updates and for upgrades. getReaderForUpdateByChipId
     * and getReaderForUpgradeByChipId choose between them.
     */
    private static final ExperimentFlag<String> defaultReaderForUpdateChip2 =
            value("default_reader_for_update_chip2", "SIM2");

    private static final ExperimentFlag<String> defaultReaderForUpgradeChip2 =
            value("default_reader_for_upgrade_chip2", "eSE2");

    private static final ExperimentFlag<String> defaultOwnerId =
            value("default_owner_id", "GGL");

    /**
     * getUpgradeImageUrl returns this value verbatim; nothing in this class checks its scheme or
     * format.
     */
    private static final ExperimentFlag<String> upgradeImageUrl =
            value(
                    "upgrade_image_url",
                    "https://ota-lab.example:38901/ids/pbl/int12/v1.0/getPreSeriesImage");

    /**
     * getSimReader picks between these two readers based on whether multi-SIM is enabled.
     */
    private static final ExperimentFlag<String> singleSimReader =
            value("single_sim_reader", "SIM1");

    private static final ExperimentFlag<String> multiSimReader =
            value("multi_sim_reader", "SIM2");

    /**
     * Reader that getReaderForUpdateByChipId uses for chip 2 when multi-SIM is off; its built-in
     * value is SIM1.
     */
    private static final ExperimentFlag<String> singleSimReaderForUpdateChip2 =
            value("default_reader_chip2", "SIM1");

    /**
     * The sysfs path and the on and off values are kept as text. Their getters return "33" and "0"
     * as strings, so any comparison with them is a string comparison.
     */
    private static final ExperimentFlag<String> chip2SpiStateSysfs =
            value(
                    "chip2_spi_state_sysfs",
                    "/sys/class/st33spi/st33spi/st33spi_state");

    private static final ExperimentFlag<String> chip2SpiStateOn = value("chip2_spi_state_on", "33");

    private static final ExperimentFlag<String> chip2SpiStateOff =
            value("chip2_spi_state_off", "0");

    private static final ExperimentFlag<Boolean> chip2ForceUpdateOverIso =
            value("chip2_force_update_over_iso", true);

    /**
     * An int literal selects the Integer overload of value(...), which matches the
     * ExperimentFlag<Integer> field type.
     */
    private static final ExperimentFlag<Integer> otaMaxRetryCount =
            value("ota_max_retry_count", 3);

    /**
     * Fallback try count. getOtaMaxTryCount returns one of the two device-specific flags below
     * instead when the device is B3 or Gen22.
     */
    private static final ExperimentFlag<Integer> otaMaxTryCount =
            value("ota_max_reschedule_count", 1);

    private static final ExperimentFlag<Integer> b3otaMaxTryCount =
            value("b3_ota_max_reschedule_count", 3);

    private static final ExperimentFlag<Integer> p22otaMaxTryCount =
            value("p22_ota_max_reschedule_count", 3);

    /**
     * The L suffix makes 45 * 1000L a long, so the long overload of value(...) is chosen: 45 *
     * 1000L = 45000 ms. With 45 * 1000 the int overload would return ExperimentFlag<Integer>,
     * which does not fit this field's type.
     */
    private static final ExperimentFlag<Long> setSimPowerStateDeadlineMillis =
            value(
                    "set_sim_power_state_deadline_millis",
                    /* 45s */ 45 * 1000L);

    private static final ExperimentFlag<Long> waitForSEServiceConnectionTimeoutMillis =
            value(
                    "wait_for_seservice_connection_timeout_millis",
                    /* 30s */ 30 * 1000L);

    private static final ExperimentFlag<Long> waitForGmsApiTimeoutMillis =
            value(
                    "wait_for_gms_api_timeout_millis",
                    /* 5s */ 5 * 1000L);

    private static final ExperimentFlag<Long> startOtaOnPsimServiceTimeoutMillis =
            value(
                    "start_ota_on_psim_service_timeout_millis",
                    /* 45s */ 45 * 1000L);

    /**
     * 60 * 1000L = 60000 ms; the long literal selects the Long overload.
     */
    private static final ExperimentFlag<Long> otaBackoffMillis =
            value("ota_backoff_millis", /* 1min */ 60 * 1000L);

    private static final ExperimentFlag<String> minOSVerNotRequireFullFlash =
            value("min_os_ver_not_require_full_flash", "00010000");

    /**
     * Comma-separated device:SKU pairs that getJapanDeviceSkuMap parses. A pair may list several
     * SKUs separated by '|', and the parser splits them, though the value given here has one SKU
     * per device.
     */
    private static final ExperimentFlag<String> japanDeviceSku =
            value(
                    "japan_device_sku",
                    "flame:G020N,"
                            + "coral:G020Q,"
                            + "needlefish:G025B,"
                            + "sunfish:G025M,"
                            + "redfin:G5NZ6,"
                            + "bramble:G025H,"
                            + "barbet:G4S1M,"
                            + "oriole:GR1YH,"
                            + "raven:GF5KQ,"
                            + "passport:GPQ72");

    private static final ExperimentFlag<String> otaProgressLogPath =
            value("ota_progress_log_path", "/data/com.google.euiccpixel/ota_progress.txt");

    /**
     * Feature switches. Each is read through its own getter; three of those getters are static and
     * the rest are instance methods.
     */
    private static final ExperimentFlag<Boolean> shouldRecoverCardStateError =
            value("should_recover_card_state_error", false);

    private static final ExperimentFlag<Boolean> shouldCheckPsimVoltage =
            value("should_check_psim_voltage", true);

    private static final ExperimentFlag<Boolean> shouldCheckImageTypeBeforeUpgrade =
            value("should_check_image_type_before_upgrade", true);

    private static final ExperimentFlag<Boolean> shouldCheckBatteryStatusBeforeUpgrade =
            value("should_check_battery_status_before_upgrade", true);

    private static final ExperimentFlag<Boolean> shouldSearchPatchFromApexPath =
            value("should_search_patch_from_apex_path", true);

    private static final ExperimentFlag<Boolean> shouldCheckFelicaSd =
            value("should_check_felica_sd", true);

    private static final ExperimentFlag<Boolean> shouldFirmwareUpdateAfterUpgrade =
            value("should_firmware_update_after_upgrade", true);

    private static final ExperimentFlag<Boolean> shouldAppletUpdateAfterUpgrade =
            value("should_applet_update_after_upgrade", true);

    private static final ExperimentFlag<Boolean> shouldFirmwareUpdateAfterSetupWizard =
            value("should_firmware_update_after_setup_wizard", true);

    /**
     * Comma-separated hex entries that getFelicaSdTagPatchFcSet turns into a set. The parser does
     * not trim, so a space after a comma becomes part of the next entry.
     */
    private static final ExperimentFlag<String> felicaSdTagPatchFcList =
            value(
                    "felica_sd_tag_patch_fc_list",
                    "443136303938353741,"
                            + "443136313035303641,"
                            + "443136303938353941,"
                            + "443136313035303642,"
                            + "443136313339363041,"
                            + "443136313536303941,"
                            + "44313631303530365A,"
                            + "44313630393835375A,"
                            + "44313630393835395A,"
                            + "44313631353630395A,"
                            + "44313631333936305A");

    private static final ExperimentFlag<String> felicaKeyPatchSkuList =
            value(
                    "felica_key_patch_sku_list",
                    "GQ57S,"
                            + "GWVK6,"
                            + "G1B60,"
                            + "GC15S");

    /**
     * 3000 ms, returned by getPowerOffNfcMillis.
     */
    private static final ExperimentFlag<Long> powerOffNfcTimeoutMills =
            value(
                    "power_off_nfc_timeout_millis",
                    /* 3s */ 3000L);

    private static final ExperimentFlag<Integer> euiccRecoveryMaxCount =
            value(
                    "euicc_recovery_max_count",
                    3);

    /**
     * An int flag returned unchanged by getEuiccOverrideDeadline; its value given here is 1.
     */
    private static final ExperimentFlag<Integer> euiccOverrideDeadline =
            value(
                    "euicc_override_deadline_ms",
                    1);

    /**
     * Prefix joined to the RC numbers below by the getMin*Version getters: "RC" with 7 gives
     * "RC7".
     */
    private static final ExperimentFlag<String> rcVersionName =
            value("rc_version_name", "RC");

    private static final ExperimentFlag<Integer> minMdkRcNum =
            value("min_mdk_rc_num", 7);

    /**
     * Minimum MDK RC number for Gen23 and Gen24 devices; getMinMdkRcNumber uses minMdkRcNum for
     * all other devices.
     */
    private static final ExperimentFlag<Integer> minMdkRcNumGen2324 =
            value("min_mdk_rc_num_gen2324", 4);

    private static final ExperimentFlag<Integer> minSraRcNum =
            value("min_sra_rc_num", 3);

    private static final ExperimentFlag<Integer> minSusaRcNum =
            value("min_susa_rc_num", 2);

    /**
     * Applet upgrade switches. isSusAppletUpgradeEnabled also requires device checks, while the
     * other two getters return their flag alone.
     */
    private static final ExperimentFlag<Boolean> doDkAppletUpgrade =
            value("do_dka_upgrade", true);

    private static final ExperimentFlag<Boolean> doSrAppletUpgrade =
            value("do_sra_upgrade", false);

    private static final ExperimentFlag<Boolean> doSusAppletUpgrade =
            value("do_susa_upgrade", true);

    private static final ExperimentFlag<Boolean> sendSeStateIntents =
            value("send_se_state_intents", true);

    private static final ExperimentFlag<Boolean> SCHEDULE_APPLET_UPDATES =
            value("schedule_applet_updates", true);

    /**
     * 5 * 1000L = 5000 ms, returned by getST33UpgradeColdResetDelayMillis.
     */
    private static final ExperimentFlag<Long> st33UpgradeColdResetDelayMillis =
            value(
                    "st33_upgrade_cold_reset_delay_millis",
                    /* 5s */ 5 * 1000L);

    private static final ExperimentFlag<Boolean> CHIP_MODE_QUERY_AT_BOOTUP =
            value("chip_mode_query_at_bootup", true);

    private static final ExperimentFlag<Boolean> CHIP_MODE_RECOVERY_AT_BOOTUP =
            value("chip_mode_recovery_at_bootup", true);

    private static final ExperimentFlag<Boolean> SUPPORT_METRICS_UPLOAD =
            value("support_metrics_upload", false);

    /**
     * Duration.ofHours(24).toMillis() = 86,400,000 ms. The minimal interval below is
     * Duration.ofMinutes(10).toMillis() = 600,000 ms. Both return long, which selects the Long
     * overload.
     */
    private static final ExperimentFlag<Long> METRICS_UPLOAD_INTERVAL_MILLIS =
            value(
                    "metrics_upload_interval_millis",
                    Duration.ofHours(24).toMillis());

    private static final ExperimentFlag<Long> METRICS_UPLOAD_MINIMAL_INTERVAL_MILLIS =
            value(
                    "metrics_upload_minimal_interval_millis",
                    Duration.ofMinutes(10).toMillis());

    /**
     * Hex prefix returned verbatim by getOflAtrPrefix.
     */
    private static final ExperimentFlag<String> OFL_ATR_PREFIX =
            value("ofl_atr_prefix", "3B9497C00A3F");

    private static final ExperimentFlag<String> psimVoltageNotSupportedHelpCenterUrl =
            value(
                    "psim_voltage_not_supported_help_center_url",
                    "https://support.google.com/pixelphone?p=insert_sim");

    /**
     * Picks the base directory from isApexPath and appends the file-name flag with no separator.
     * With isApexPath false, the base also depends on the device through
     * getEuiccSupportPixelAppLocation. With the values given here, the apex case yields the apex
     * etc directory followed by esim-full-v0.img.
     */
    public String getEuiccFullFlashImageV0Location(boolean isApexPath) {
        if (isApexPath) {
            return getEuiccSupportPixelApexLocation() + euiccFullFlashImageV0Location.get();
        } else {
            return getEuiccSupportPixelAppLocation() + euiccFullFlashImageV0Location.get();
        }
    }

    public String getEuiccFullFlashImageV1Location(boolean isApexPath) {
        if (isApexPath) {
            return getEuiccSupportPixelApexLocation() + euiccFullFlashImageV1Location.get();
        } else {
            return getEuiccSupportPixelAppLocation() + euiccFullFlashImageV1Location.get();
        }
    }

    /**
     * The M40 and M41 getters differ only in their file-name flag, so the caller's choice of
     * getter decides which image file it gets.
     */
    public String getEuiccFullFlashImageV1St54lM40Location(boolean isApexPath) {
        if (isApexPath) {
            return getEuiccSupportPixelApexLocation() + euiccFullFlashImageV1St54lM40Location.get();
        } else {
            return getEuiccSupportPixelAppLocation() + euiccFullFlashImageV1St54lM40Location.get();
        }
    }

    public String getEuiccFullFlashImageV1St54lM41Location(boolean isApexPath) {
        if (isApexPath) {
            return getEuiccSupportPixelApexLocation() + euiccFullFlashImageV1St54lM41Location.get();
        } else {
            return getEuiccSupportPixelAppLocation() + euiccFullFlashImageV1St54lM41Location.get();
        }
    }

    public String getEuiccFullOflFlashImageV1Location(boolean isApexPath) {
        if (isApexPath) {
            return getEuiccSupportPixelApexLocation() + euiccFullOflFlashImageV1Location.get();
        } else {
            return getEuiccSupportPixelAppLocation() + euiccFullOflFlashImageV1Location.get();
        }
    }

    /**
     * Always joins to the app directory; unlike the full-flash getters, it takes no isApexPath
     * argument.
     */
    public String getFelicaSdTagPatchLocation() {
        return getEuiccSupportPixelAppLocation() + felicaSdTagPatchLocation.get();
    }

    public String getEuiccImageV0Location() {
        return euiccImagV0Location.get();
    }

    public String getEuiccImageV1Location() {
        return euiccImagV1Location.get();
    }

    /**
     * The order of checks matters: a device for which isSt54lDevice() is true gets the ST54L
     * directory even if it is also a wearable. The wearable check runs only after that, and every
     * other device gets the generic directory.
     */
    public String getEuiccSupportPixelAppLocation() {
        if (DevicesFlags.isSt54lDevice()) {
            return euiccSupportPixelSt54lPlusAppLocation.get();
        } else if (DevicesFlags.isWearableDevice()) {
            return euiccSupportWearAppLocation.get();
        } else {
            return euiccSupportPixelAppLocation.get();
        }
    }

    public String getEuiccSupportPixelApexLocation() {
        return euiccSupportPixelApexLocation.get();
    }

    public String getAid() {
        return aid.get();
    }

    public boolean isMockSimFixNeeded() {
        return isMockSimFixNeeded.get();
    }

    public String getMockSimIssueOsVersion() {
        return mockSimIssueOsVersion.get();
    }

    public String getMockSimIssueItlVersion() {
        return mockSimIssueItlVersion.get();
    }

    public int getOtaMaxRetryCount() {
        return otaMaxRetryCount.get();
    }

    /**
     * B3 is checked before Gen22, so a device that matches both gets the B3 count. With the values
     * given here, B3 and Gen22 devices get 3 and all others get 1.
     */
    public int getOtaMaxTryCount() {
        if (DevicesFlags.isB3Device()) {
            return b3otaMaxTryCount.get();
        } else if (DevicesFlags.isGen22Device()) {
            return p22otaMaxTryCount.get();
        } else {
            return otaMaxTryCount.get();
        }
    }

    public long getSetSimPowerStateDeadlineMillis() {
        return setSimPowerStateDeadlineMillis.get();
    }

    public long getWaitForSEServiceConnectionTimeoutMillis() {
        return waitForSEServiceConnectionTimeoutMillis.get();
    }

    public long getWaitForGmsApiTimeoutMillis() {
        return waitForGmsApiTimeoutMillis.get();
    }

    /** If current OS version is lower than the version, full flash will be required. */
    public String getMinOSVerNotRequireFullFlash() {
        return minOSVerNotRequireFullFlash.get();
    }

    /**
     * Builds a map from each device name to its SKU list by parsing the japanDeviceSku flag. A
     * parsed example: "a:X|Y,b:Z" gives a -> [X, Y] and b -> [Z].
     */
    public Map<String, List<String>> getJapanDeviceSkuMap() {
        String value = "";
        // The flag read can throw IllegalStateException. The catch logs the exception and
        // substitutes a literal copy of the built-in pairs, so callers still get a filled map.
        try {
            value = japanDeviceSku.get();
        } catch (IllegalStateException e) {
            OtaLog.get().e(e, "ClientExperimentManager is not initialized.");
            value = "flame:G020N,coral:G020Q,needlefish:G025B,sunfish:G025M,redfin:G5NZ6,bramble:G025H,barbet:G4S1M,oriole:GR1YH,raven:GF5KQ,passport:GPQ72";
        }
        // An empty flag value gives an empty ArrayMap rather than null, so callers can look up
        // keys without a null check.
        if (TextUtils.isEmpty(value)) {
            return new ArrayMap<>();
        }
        Map<String, List<String>> map = new ArrayMap<>();
        String[] deviceSkuPairStringArray = TextUtils.split(value, ",");
        for (String deviceSkuPairString : deviceSkuPairStringArray) {
            String[] deviceSkuPairArray = TextUtils.split(deviceSkuPairString, ":");
            // A pair without exactly two parts, such as "a" or "a:b:c", is logged through wtf and
            // skipped. Parsing then continues with the next pair, so one malformed entry does not
            // drop the others.
            if (deviceSkuPairArray.length != 2) {
                OtaLog.get().wtf("Device SKU map string format is not correct.");
                continue;
            }
            String device = deviceSkuPairArray[0];
            // String.split takes a regex, so '|' must be escaped: "X|Y" gives [X, Y], while an
            // unescaped "|" would split between every character.
            String[] skuArray = deviceSkuPairArray[1].split("\\|");
            // getOrDefault returns a fresh list for a device not yet in the map; that list is
            // stored only by the put below. When a device repeats, its SKUs are appended to the
            // existing list: "a:X,a:Y" gives a -> [X, Y]. Duplicate SKUs are kept because the
            // value is a List.
            List<String> skuList = map.getOrDefault(device, new ArrayList<>());
            skuList.addAll(Arrays.asList(skuArray));
            map.put(device, skuList);
        }
        return map;
    }

    /**
     * Splits the comma-separated flag into a HashSet, so duplicate entries collapse into one and
     * order is lost. Entries are not trimmed or case-normalised, so a lookup must match the flag
     * text exactly.
     */
    public Set<String> getFelicaSdTagPatchFcSet() {
        String valueString = felicaSdTagPatchFcList.get();
        Set<String> valueSet = new HashSet<>();
        // A null or empty flag value returns an empty, mutable set instead of a set holding one
        // empty string.
        if (valueString == null || valueString.isEmpty()) {
            return valueSet;
        }
        valueSet.addAll(Arrays.asList(TextUtils.split(valueString, ",")));
        return valueSet;
    }

    /**
     * Same parsing as getFelicaSdTagPatchFcSet, applied to the SKU list: "A,B,A" gives the set {A,
     * B}.
     */
    public Set<String> getFelicaKeyPatchSkuSet() {
        String valueString = felicaKeyPatchSkuList.get();
        Set<String> valueSet = new HashSet<>();
        if (valueString == null || valueString.isEmpty()) {
            return valueSet;
        }
        valueSet.addAll(Arrays.asList(TextUtils.split(valueString, ",")));
        return valueSet;
    }

    public String getOtaProgressLogPath() {
        return otaProgressLogPath.get();
    }

    public boolean shouldRecoverCardErrorState() {
        return shouldRecoverCardStateError.get();
    }

    public boolean shouldCheckPsimVoltage() {
        return shouldCheckPsimVoltage.get();
    }

    /**
     * This getter and the next two are static, so they can be called without an OtaFlags instance;
     * they read the same static flags as the instance getters.
     */
    public static boolean shouldCheckImageTypeBeforeUpgrade() {
        return shouldCheckImageTypeBeforeUpgrade.get();
    }

    public static boolean shouldCheckBatteryStatusBeforeUpgrade() {
        return shouldCheckBatteryStatusBeforeUpgrade.get();
    }

    public static boolean shouldSearchPatchFromApexPath() {
        return shouldSearchPatchFromApexPath.get();
    }

    public boolean shouldCheckFelicaSd() {
        return shouldCheckFelicaSd.get();
    }

    public boolean shouldFirmwareUpdateAfterUpgrade() {
        return shouldFirmwareUpdateAfterUpgrade.get();
    }

    public boolean shouldAppletUpdateAfterUpgrade() {
        return shouldAppletUpdateAfterUpgrade.get();
    }

    public boolean shouldFirmwareUpdateAfterSetupWizard() {
        return shouldFirmwareUpdateAfterSetupWizard.get();
    }

    public int getEuiccRecoveryMaxCount() {
        return euiccRecoveryMaxCount.get();
    }

    public int getEuiccOverrideDeadline() {
        return euiccOverrideDeadline.get();
    }

    /**
     * Joins the RC prefix and the device-dependent number: with the values given here, Gen23 and
     * Gen24 devices get "RC4" and all others get "RC7".
     */
    public String getMinMdkVersion() {
        return String.format("%s%d", rcVersionName.get(), getMinMdkRcNumber());
    }

    public int getMinMdkRcNumber() {
        // Either generation check is enough to select the Gen23/24 flag; any other device falls
        // through to minMdkRcNum.
        if (DevicesFlags.isGen24Device() || DevicesFlags.isGen23Device()) {
            return minMdkRcNumGen2324.get();
        }
        return minMdkRcNum.get();
    }

    /**
     * Uses the same prefix and format as getMinMdkVersion. The SRA and SUSA numbers do not depend
     * on the device, so the values given here give "RC3" and "RC2".
     */
    public String getMinSraVersion() {
        return String.format("%s%d", rcVersionName.get(), getMinSraRcNumber());
    }

    public String getMinSusaVersion() {
        return String.format("%s%d", rcVersionName.get(), getMinSusaRcNumber());
    }

    public int getMinSraRcNumber() {
        return minSraRcNum.get();
    }

    public int getMinSusaRcNumber() {
        return minSusaRcNum.get();
    }

    public boolean isDkAppletUpgradeEnabled() {
        return doDkAppletUpgrade.get();
    }

    public boolean isSrAppletUpgradeEnabled() {
        return doSrAppletUpgrade.get();
    }

    /**
     * All three conditions must hold. The flag is checked first, so when it is false the
     * DevicesFlags checks are skipped. A device that is secure-ranging capable but not Gen23 or
     * Gen24 gets false even with the flag on.
     */
    public boolean isSusAppletUpgradeEnabled() {
        return doSusAppletUpgrade.get()
                && DevicesFlags.isSecureRangingCapableDevice()
                && (DevicesFlags.isGen23Device() || DevicesFlags.isGen24Device());
    }

    public boolean isSendSeStateIntentsEnabled() {
        return sendSeStateIntents.get();
    }

    public boolean scheduleAppletUpdates() {
        return SCHEDULE_APPLET_UPDATES.get();
    }

    public boolean chipModeQueryAtBootup() {
        return CHIP_MODE_QUERY_AT_BOOTUP.get();
    }

    public boolean chipModeRecoveryAtBootup() {
        return CHIP_MODE_RECOVERY_AT_BOOTUP.get();
    }

    public boolean supportMetricsUpload() {
        return SUPPORT_METRICS_UPLOAD.get();
    }

    public long getMetricsUploadIntervalMillis() {
        return METRICS_UPLOAD_INTERVAL_MILLIS.get();
    }

    public long getMetricsUploadMinimalIntervalMillis() {
        return METRICS_UPLOAD_MINIMAL_INTERVAL_MILLIS.get();
    }

    public String getOflAtrPrefix() {
        return OFL_ATR_PREFIX.get();
    }

    public long getST33UpgradeColdResetDelayMillis() {
        return st33UpgradeColdResetDelayMillis.get();
    }

    public long getPowerOffNfcMillis() {
        return powerOffNfcTimeoutMills.get();
    }

    /**
     * The checks run from most to least specific. is25TKIDevice comes before isGen25Device, so a
     * device matching both gets the P22 chip 2 image. Any device matching none of the checks gets
     * the P21 chip 1 image.
     */
    public String getDefaultNfcImage() {
        if (DevicesFlags.is25TKIDevice()) {
            return defaultOtaImageP22Chip2.get();
        } else if (DevicesFlags.isGen25Device()) {
            return getDefault25ProdImage();
        } else if (DevicesFlags.isGen24Device()) {
            return getDefault24ProdImage();
        } else if (DevicesFlags.isGen23Device()) {
            return defaultOtaImageP23Chip1.get();
        } else if (DevicesFlags.isGen22Device()) {
            // This differs from getDefaultEsimProdImage only here and in the final fallback, where
            // this method uses the chip 1 images and that one uses the chip 2 images.
            return defaultOtaImageP22Chip1.get();
        } else if (DevicesFlags.isB3Device()) {
            return defaultOtaImageB3Chip1.get();
        } else {
            return defaultOtaImageP21Chip1.get();
        }
    }

    /**
     * Follows the same order of checks as getDefaultNfcImage. Gen22 and unmatched devices get the
     * chip 2 images here.
     */
    public String getDefaultEsimProdImage() {
        if (DevicesFlags.is25TKIDevice()) {
            return defaultOtaImageP22Chip2.get();
        } else if (DevicesFlags.isGen25Device()) {
            return getDefault25ProdImage();
        } else if (DevicesFlags.isGen24Device()) {
            return getDefault24ProdImage();
        } else if (DevicesFlags.isGen23Device()) {
            return defaultOtaImageP23Chip1.get();
        } else if (DevicesFlags.isGen22Device()) {
            return defaultOtaImageP22Chip2.get();
        } else if (DevicesFlags.isB3Device()) {
            return defaultOtaImageB3Chip1.get();
        } else {
            return defaultOtaImageP21Chip2.get();
        }
    }

    /**
     * A 24TG device gets the CI6 image before the DVT check is made. A DVT-or-newer device gets
     * CG7 if it is 24CT or mmWave, otherwise CC9. Older devices get the EVT image.
     */
    private String getDefault24ProdImage() {
        if (DevicesFlags.is24TGDevice()) {
            return defaultOtaImage24Chip1CI6.get();
        } else if (DevicesFlags.isDvtOrNewer()) {
            if (DevicesFlags.is24CTDevice() || DevicesFlags.isGen24MmWave()) {
                return defaultOtaImage24Chip1CG7.get();
            } else {
                return defaultOtaImage24Chip1CC9.get();
            }
        } else {
            return defaultOtaImage24Chip1.get();
        }
    }

    /**
     * Returns the mmWave image when isGen25MmWave() is true; every other Gen25 device gets the
     * sub-6 image.
     */
    private String getDefault25ProdImage() {
        if (DevicesFlags.isGen25MmWave()) {
            return defaultOtaImage25Chip1Mmwave.get();
        } else {
            return defaultOtaImage25Chip1Sub6.get();
        }
    }

    /**
     * Mirrors the production choice but uses the test flags. For Gen25 devices it splits on mmWave
     * versus sub-6 just as getDefault25ProdImage does.
     */
    public String getDefaultEsimTestImage() {
        if (DevicesFlags.is25TKIDevice()) {
            return defaultOtaImageP22Chip2Test.get();
        } else if (DevicesFlags.isGen25Device()) {
            if (DevicesFlags.isGen25MmWave()) {
                return defaultOtaImage25Chip1TestMmwave.get();
            } else {
                return defaultOtaImage25Chip1TestSub6.get();
            }
        } else if (DevicesFlags.is24TGDevice()) {
            return defaultOtaImage24Chip1CI6Test.get();
        } else if (DevicesFlags.isGen24Device()) {
            return defaultOtaImage24Chip1Test.get();
        } else if (DevicesFlags.isGen23Device()) {
            return defaultOtaImageP23Chip1Test.get();
        } else if (DevicesFlags.isGen22Device()) {
            return defaultOtaImageP22Chip2Test.get();
        } else if (DevicesFlags.isB3Device()) {
            return defaultOtaImageB3Chip1Test.get();
        } else {
            return defaultOtaImageP21Chip2Test.get();
        }
    }

    public String getDefaultImageP23Chip1() {
        return defaultOtaImageP23Chip1.get();
    }

    public String getDefaultNameP23Chip1() {
        return defaultNameP23Chip1.get();
    }

    public String getDefaultPartP23Chip1() {
        return defaultPartP23Chip1.get();
    }

    public String getDefaultSpiP23Chip1() {
        return defaultSpiP23Chip1.get();
    }

    public String getDefaultReaderP23Chip1() {
        return defaultReaderP23Chip1.get();
    }

    public long getOtaBackoffMillis() {
        return otaBackoffMillis.get();
    }

    public String getDefaultImageChip1() {
        return defaultOtaImageP21Chip1.get();
    }

    public String getDefaultNameChip1() {
        return defaultNameChip1.get();
    }

    public String getDefaultPartChip1() {
        return defaultPartChip1.get();
    }

    public String getDefaultSpiChip1() {
        return defaultSpiChip1.get();
    }

    public String getDefaultReaderChip1() {
        return defaultReaderChip1.get();
    }

    public String getDefaultImageChip2() {
        return defaultOtaImageP21Chip2.get();
    }

    public String getDefaultNameChip2() {
        return defaultNameChip2.get();
    }

    public String getDefaultPartChip2() {
        return defaultPartChip2.get();
    }

    public String getDefaultSpiChip2() {
        return defaultSpiChip2.get();
    }

    public String getDefaultReaderForUpdateChip2() {
        return defaultReaderForUpdateChip2.get();
    }

    public String getDefaultReaderForUpgradeChip2() {
        return defaultReaderForUpgradeChip2.get();
    }

    public String getDefaultOwnerId() {
        return defaultOwnerId.get();
    }

    public String getUpgradeImageUrl() {
        return upgradeImageUrl.get();
    }

    public String getSingleSimReader() {
        return singleSimReader.get();
    }

    public String getMultiSimReader() {
        return multiSimReader.get();
    }

    public String getSingleSimReaderForUpdateChip2() {
        return singleSimReaderForUpdateChip2.get();
    }

    /**
     * Chip ids 1 and 2 match the switch cases in the getReader*ByChipId methods, which treat only
     * 2 specially.
     */
    public int getDefaultChipId() {
        return 1;
    }

    public int getSecondaryChipId() {
        return 2;
    }

    /**
     * With multi-SIM enabled this returns the multi-SIM reader (built-in SIM2); otherwise it
     * returns the single-SIM reader (built-in SIM1). TelMan is consulted on each call, so a change
     * in SIM mode is reflected immediately.
     */
    public String getSimReader() {
        return TelMan.get().isMultiSimEnabled() ? getMultiSimReader() : getSingleSimReader();
    }

    /**
     * Only chip id 2 goes through getSimReader. Every other id, including 1 and unexpected values
     * such as 0 or 3, gets the chip 1 reader.
     */
    public String getReaderByChipId(int chipId) {
        switch (chipId) {
            case 2:
                return getSimReader();
            default:
                return getDefaultReaderChip1();
        }
    }

    /**
     * For chip 2 the update reader depends on multi-SIM: multi-SIM gives the chip 2 update reader,
     * and single SIM gives the single-SIM update reader. Every other id gets the chip 1 reader.
     */
    public String getReaderForUpdateByChipId(int chipId) {
        switch (chipId) {
            case 2:
                return TelMan.get().isMultiSimEnabled() ? getDefaultReaderForUpdateChip2()
                        : getSingleSimReaderForUpdateChip2();
            default:
                return getDefaultReaderChip1();
        }
    }

    /**
     * Unlike the update path, the chip 2 upgrade reader does not depend on multi-SIM state. Every
     * id other than 2 gets the chip 1 reader.
     */
    public String getReaderForUpgradeByChipId(int chipId) {
        switch (chipId) {
            case 2:
                return getDefaultReaderForUpgradeChip2();
            default:
                return getDefaultReaderChip1();
        }
    }

    public String getChip2SpiStateSysfs() {
        return chip2SpiStateSysfs.get();
    }

    public String getChip2SpiStateOn() {
        return chip2SpiStateOn.get();
    }

    public String getChip2SpiStateOff() {
        return chip2SpiStateOff.get();
    }

    public boolean getChip2ForceUpdateOverIso() {
        return chip2ForceUpdateOverIso.get();
    }

    public String getPsimVoltageNotSupportedHelpCenterUrl() {
        return psimVoltageNotSupportedHelpCenterUrl.get();
    }

    /**
     * Each overload prefixes the key, so "felica_amsd" is registered as "Ota__felica_amsd". The
     * Java type of the second argument picks the overload: a String gives a String flag, a boolean
     * a Boolean flag, an int an Integer flag, and a long a Long flag.
     */
    private static ExperimentFlag<String> value(String key, String value) {
        return ExperimentFlag.value("Ota__" + key, value);
    }

    private static ExperimentFlag<Boolean> value(String key, boolean value) {
        return ExperimentFlag.value("Ota__" + key, value);
    }

    private static ExperimentFlag<Integer> value(String key, int value) {
        return ExperimentFlag.value("Ota__" + key, value);
    }

    private static ExperimentFlag<Long> value(String key, long value) {
        return ExperimentFlag.value("Ota__" + key, value);
    }
}
