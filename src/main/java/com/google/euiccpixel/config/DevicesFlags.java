/*
 * Answers device-capability questions for the rest of the app by matching the running device
 * against ExperimentFlag lists, and exposes build type and hardware revision read from system
 * properties. Most lists hold hash(Build.DEVICE) values rather than device names, so each check
 * hashes the current device name and looks it up in the comma-split flag string. The extended
 * APDU, OMAPI and P API lists hold plain names and compare Build.DEVICE directly.
 * isExtendedApduSupported also asks TelephonyManager for the UICC slots. Every method is static
 * and keeps no state beyond constants captured at class load, so flags are re-read and re-hashed
 * on each call.
 */
package com.google.euiccpixel.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.telephony.UiccSlotInfo;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.flib.phenotype.ExperimentFlag;
import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.reflect.SystemPropertiesReflector;
import com.google.euiccpixel.telephony.UiccSlotsManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Feature Flags related to device specific behaviors.
 */
public class DevicesFlags {
    /**
     * Read once when the class initializes and cached for the process. An unset property becomes
     * "", and then isEvtOrOlder, isDvtOrNewer and isPvtOrNewer all return false.
     */
    private static final String HARDWARE_REVISION = SystemProperties
            .get("ro.boot.hardware.revision", "");
    /**
     * Captured at class load with "" as the default. The mmWave checks read the characters at
     * indexes 18 and 19, so on a device in the matching gen list a value shorter than 20
     * characters makes them return false through the caught IndexOutOfBoundsException.
     */
    private static final String CDT = SystemProperties.get("ro.boot.cdt_hwid", "");
    /**
     * Build.TYPE is compared exactly, so only "eng" and "userdebug" count; "user" and any other
     * type leave both flags false.
     */
    private static final boolean IS_ENG = "eng".equals(Build.TYPE);
    private static final boolean IS_USERDEBUG = "userdebug".equals(Build.TYPE);

    /*
     * Experiment flags
     */
    private static final ExperimentFlag<String> P_API_UNSUPPORTED_DEVICES =
            ExperimentFlag.value("p_api_unsupported_devices", "walleye,taimen");

    /**
     * Holds plain Build.DEVICE names, not hashes. An empty value makes isExtendedApduSupported
     * return true without checking slots.
     */
    private static final ExperimentFlag<String> EXTENDED_APDU_UNSUPPORTED_DEVICES =
            ExperimentFlag.value("extended_apdu_unsupported_devices", "walleye,taimen");

    /**
     * Also plain device names. isOmapiSupportedDevice splits it with String.split, so an empty
     * value yields one empty entry, which Build.DEVICE matches only if it is itself empty.
     */
    private static final ExperimentFlag<String> OMAPI_UNSUPPORTED_DEVICES =
            ExperimentFlag.value("omapi_unsupported_devices",
                    "walleye,taimen,blueline,crosshatch,bonito,sargo,coral,flame,sunfish");

    /**
     * Entries here and in the other hashed lists are outputs of hash(Build.DEVICE): 27-character
     * Base64 strings. To add a device, run its name through hash and append the result with a
     * comma and no spaces, because the split does not trim.
     */
    private static final ExperimentFlag<String> GD_SUPPORTED_DEVICES =
            ExperimentFlag.value("gd_supported_devices",
                    "ODyfE761c72hnDFPnnKWiePOaOc,"
                            + "zQ3vcmMAEoROJYTQHUZ65UI3q/s,"
                            + "EyvStX6hZDfx6tqr9tsBXStuqNw,"
                            + "c0HVIkGMQ1wP12x+RkIlyvP7tL8,"
                            + "vsazVLMehxcei9uUS68S2bx35Hg,"
                            + "3qC5+kxZXlfl+wFB4WmAarxjerk,"
                            + "dQK5a/hw65DaKgsC//VHAFUOn7k,"
                            + "opBJLfWPZZPTete9l9osmdYUiGs,"
                            + "SaWOj5W7jALymWDTBe26w5tE3zE,"
                            + "mHLQ5O6Isw4fQjTRn3a3RnicJ2E,"
                            + "4FeuR+elT3k4f/HIMD6HQqngETs,"
                            + "7/EJDV+h+94cf7pp5bvyd/sY21Q"
                            );

    /**
     * Read by both isThalesDevice and isAccessRuleWriteAllowed, so editing it changes both
     * answers. isSusaSupportedDevice also depends on it.
     */
    private static final ExperimentFlag<String> THALES_SUPPORTED_DEVICES =
            ExperimentFlag.value("thales_supported_devices",
                    "HlIQEDe7KQMAGqHqJNgYmsTwQNM,"
                            + "xvFwP5tnJ2FD+7sQJfbGWkvK0xU,"
                            + "xPiZabAD02zIGqmGdfkGhLYHUpM,"
                            + "oDj3whM777ZYTMw3wYUwOzhRF2Y,"
                            + "dAucRLAuVfbttr7LbrP4XCBbkdo,"
                            + "5NVPNS1ixb5UXt0/Qn2EZIsp4Mk,"
                            + "uY28cm55OgD+JN8Mz4uVlBskGa4,"
                            + "6fkpraY5Pstb2ib5HgdMUiu7YRE,"
                            + "xYWgKdt2KlHRGoR1TgluMyomWUI,"
                            + "obfTQp5hHd65IuGPO1AytXgd/P8,"
                            + "eMbYP7j0cr1lwnZn2ZF9uIu/y6I,"
                            + "K5Ko1nCyVHoX3bz4CeiS9Nlxx78,"
                            + "6TPXPmqy/U8XzKUAOAZcSngT2P0,"
                            + "cFw2aGoSQE1ZJIfDTEiSDetJSiM,"
                            + "NTmfkGaSofKRn6b5g+tPcmELTOM,"
                            + "gYmjhWyqMOS6IvjmYoF/9HIRZi4,"
                            + "TJJTUfQVBWaBUqm4GyomcsMCsuI,"
                            + "53PVHeFfrmTRJaOj38pF87Eardc,"
                            + "KSjSHeaGMnjyPAB4ObvV5zAPJV4,"
                            + "PrYIjxMtrnoBSXfD85OQ8fQVBvk,"
                            + "uFRb+xYg7i9vce8zEECWJNIo170,"
                            + "b6+IwAWOpBRIQsdtylmXb4YaCsc,"
                            + "pGYjuSh05F9yHxBpPebFvUDSsFo,"
                            + "L4KP9yVvnv/iLMYd/rs8FD5QmQs"
                            );

    /**
     * Every entry here also appears in THALES_SUPPORTED_DEVICES. isSusaSupportedDevice
     * additionally requires absence from GEN21_DEVICES, so the two GEN21 hashes listed here never
     * pass that check.
     */
    private static final ExperimentFlag<String> SECURE_RANGING_SUPPORTED_DEVICES =
            ExperimentFlag.value("secure_ranging_supported_devices",
                    "HlIQEDe7KQMAGqHqJNgYmsTwQNM,"
                            + "xPiZabAD02zIGqmGdfkGhLYHUpM,"
                            + "dAucRLAuVfbttr7LbrP4XCBbkdo,"
                            + "uY28cm55OgD+JN8Mz4uVlBskGa4,"
                            + "obfTQp5hHd65IuGPO1AytXgd/P8,"
                            + "6TPXPmqy/U8XzKUAOAZcSngT2P0,"
                            + "cFw2aGoSQE1ZJIfDTEiSDetJSiM,"
                            + "gYmjhWyqMOS6IvjmYoF/9HIRZi4,"
                            + "NTmfkGaSofKRn6b5g+tPcmELTOM,"
                            + "PrYIjxMtrnoBSXfD85OQ8fQVBvk,"
                            + "uFRb+xYg7i9vce8zEECWJNIo170,"
                            + "b6+IwAWOpBRIQsdtylmXb4YaCsc,"
                            + "L4KP9yVvnv/iLMYd/rs8FD5QmQs"
                            );

    /**
     * Made of the GEN21_DEVICES and GEN22_DEVICES entries plus the hash that isB3Device tests.
     * These overlapping lists are kept in step by hand.
     */
    private static final ExperimentFlag<String> SRA_SUPPORTED_DEVICES =
            ExperimentFlag.value("sra_supported_devices",
                    "HlIQEDe7KQMAGqHqJNgYmsTwQNM,"
                            + "xvFwP5tnJ2FD+7sQJfbGWkvK0xU,"
                            + "xPiZabAD02zIGqmGdfkGhLYHUpM,"
                            + "oDj3whM777ZYTMw3wYUwOzhRF2Y,"
                            + "dAucRLAuVfbttr7LbrP4XCBbkdo,"
                            + "5NVPNS1ixb5UXt0/Qn2EZIsp4Mk,"
                            + "uY28cm55OgD+JN8Mz4uVlBskGa4,"
                            + "6fkpraY5Pstb2ib5HgdMUiu7YRE"
                            );

    /**
     * Its single entry is the same hash literal that isB3Device compares against. An override here
     * does not change isB3Device, which uses its own constant.
     */
    private static final ExperimentFlag<String> PRE_UPGRADE_RESET_NEEDED_DEVICES =
            ExperimentFlag.value("pre_upgrade_reset_needed_devices",
                    "oDj3whM777ZYTMw3wYUwOzhRF2Y"  /*B3*/
                            );

    /**
     * Holds the same three entries as GEN21_DEVICES.
     */
    private static final ExperimentFlag<String> DEVICES_REQUIRING_UPGRADE_FOR_BATTERY_LIFE =
            ExperimentFlag.value("devices_requiring_upgrade_for_battery_life",
                    "HlIQEDe7KQMAGqHqJNgYmsTwQNM,"
                            + "xvFwP5tnJ2FD+7sQJfbGWkvK0xU,"
                            + "xPiZabAD02zIGqmGdfkGhLYHUpM"
                            );

    /**
     * Its three entries are also the last three of GD_SUPPORTED_DEVICES.
     */
    private static final ExperimentFlag<String> GEN20_DEVICES =
            ExperimentFlag.value("gen20_devices",
                    "mHLQ5O6Isw4fQjTRn3a3RnicJ2E,"
                            + "4FeuR+elT3k4f/HIMD6HQqngETs,"
                            + "7/EJDV+h+94cf7pp5bvyd/sY21Q"
                            );
    
    private static final ExperimentFlag<String> GEN21_DEVICES =
            ExperimentFlag.value("gen21_devices",
                    "HlIQEDe7KQMAGqHqJNgYmsTwQNM,"
                            + "xvFwP5tnJ2FD+7sQJfbGWkvK0xU,"
                            + "xPiZabAD02zIGqmGdfkGhLYHUpM"
                            );

    private static final ExperimentFlag<String> GEN22_DEVICES =
            ExperimentFlag.value("gen22_devices",
                    "dAucRLAuVfbttr7LbrP4XCBbkdo,"
                            + "5NVPNS1ixb5UXt0/Qn2EZIsp4Mk,"
                            + "uY28cm55OgD+JN8Mz4uVlBskGa4,"
                            + "6fkpraY5Pstb2ib5HgdMUiu7YRE"
                            );

    private static final ExperimentFlag<String> GEN23_DEVICES =
            ExperimentFlag.value("gen23_devices",
                    "xYWgKdt2KlHRGoR1TgluMyomWUI,"
                            + "obfTQp5hHd65IuGPO1AytXgd/P8,"
                            + "eMbYP7j0cr1lwnZn2ZF9uIu/y6I,"
                            + "K5Ko1nCyVHoX3bz4CeiS9Nlxx78"
                            );

    /**
     * The separators for the last two entries sit at the start of their lines. When editing, keep
     * a comma between each pair: a missing one merges two hashes into an entry that no
     * 27-character hash can equal.
     */
    private static final ExperimentFlag<String> GEN24_DEVICES =
            ExperimentFlag.value("gen24_devices",
                    "6TPXPmqy/U8XzKUAOAZcSngT2P0,"
                            + "NTmfkGaSofKRn6b5g+tPcmELTOM,"
                            + "gYmjhWyqMOS6IvjmYoF/9HIRZi4,"
                            + "TJJTUfQVBWaBUqm4GyomcsMCsuI"
                    + ",cFw2aGoSQE1ZJIfDTEiSDetJSiM"
                    + ",53PVHeFfrmTRJaOj38pF87Eardc");

    private static final ExperimentFlag<String> GEN25_DEVICES =
            ExperimentFlag.value("gen25_devices",
                    "PrYIjxMtrnoBSXfD85OQ8fQVBvk,"
                            + "uFRb+xYg7i9vce8zEECWJNIo170,"
                            + "b6+IwAWOpBRIQsdtylmXb4YaCsc,"
                            + "pGYjuSh05F9yHxBpPebFvUDSsFo,"
                            + "L4KP9yVvnv/iLMYd/rs8FD5QmQs"
                            );

    /**
     * Equals the union of GEN23_DEVICES, GEN24_DEVICES and GEN25_DEVICES, 15 entries in all. A
     * device added to one of those lists must be added here too for isSt54lDevice to report it.
     */
    private static final ExperimentFlag<String> ST54L_DEVICES =
            ExperimentFlag.value("st54l_devices",
                    "xYWgKdt2KlHRGoR1TgluMyomWUI,"
                            + "obfTQp5hHd65IuGPO1AytXgd/P8,"
                            + "eMbYP7j0cr1lwnZn2ZF9uIu/y6I,"
                            + "K5Ko1nCyVHoX3bz4CeiS9Nlxx78,"
                            + "6TPXPmqy/U8XzKUAOAZcSngT2P0,"
                            + "NTmfkGaSofKRn6b5g+tPcmELTOM,"
                            + "gYmjhWyqMOS6IvjmYoF/9HIRZi4,"
                            + "TJJTUfQVBWaBUqm4GyomcsMCsuI"
                    + ",cFw2aGoSQE1ZJIfDTEiSDetJSiM"
                    + ",53PVHeFfrmTRJaOj38pF87Eardc"
                    + ",PrYIjxMtrnoBSXfD85OQ8fQVBvk"
                    + ",uFRb+xYg7i9vce8zEECWJNIo170"
                    + ",b6+IwAWOpBRIQsdtylmXb4YaCsc"
                    + ",pGYjuSh05F9yHxBpPebFvUDSsFo"
                    + ",L4KP9yVvnv/iLMYd/rs8FD5QmQs"
                            );

    /**
     * Holds all four GEN22_DEVICES entries, two of the three GEN21_DEVICES entries, and the hash
     * tested by is25TKIDevice.
     */
    private static final ExperimentFlag<String> TWO_CHIPS_DEVICES =
            ExperimentFlag.value("two_chips_devices",
                    "HlIQEDe7KQMAGqHqJNgYmsTwQNM,"
                            + "xvFwP5tnJ2FD+7sQJfbGWkvK0xU,"
                            + "dAucRLAuVfbttr7LbrP4XCBbkdo,"
                            + "5NVPNS1ixb5UXt0/Qn2EZIsp4Mk,"
                            + "uY28cm55OgD+JN8Mz4uVlBskGa4,"
                            + "6fkpraY5Pstb2ib5HgdMUiu7YRE,"
                            + "KSjSHeaGMnjyPAB4ObvV5zAPJV4"
                             );

    /**
     * Unlike the other lists, this one holds an uppercase hex string, not a device hash.
     * getIsJapanSkuWhitelist uppercases whatever value it reads.
     */
    private static final ExperimentFlag<String> IS_JAPAN_SKU_WHITELIST =
            ExperimentFlag.value("is_japan_sku_whitelist",
                    "BE51DBF4FEC89BD32846457B13B7300876AF5594D2874DEE026904965AE4A6CB" /*Japan*/);

    /**
     * Boolean flag with no device filtering; isUpgradeIsoOffNeeded returns it unchanged.
     */
    private static final ExperimentFlag<Boolean> IS_UPGRADE_ISO_OFF_NEEDED =
            ExperimentFlag.value("is_upgrade_iso_off_needed", true);

    private static final ExperimentFlag<String> NXP_SUPPORTED_DEVICES =
            ExperimentFlag.value("nxp_supported_devices",
                    "E+NCN82sx0P2urvzqnl53i2WTjQ,"
                            + "0SG6ro8StLLBiUEXN51TXer8/Xw,"
                            + "SAVJrBENzHEXG6nABOHPeQF4nbs");

    /**
     * Holds the same entries as ST54L_DEVICES plus the hash tested by is25TKIDevice.
     */
    private static final ExperimentFlag<String> NOTIFICATION_ENABLED_DEVICES =
            ExperimentFlag.value("notification_enabled_devices",
                    "xYWgKdt2KlHRGoR1TgluMyomWUI,"
                            + "obfTQp5hHd65IuGPO1AytXgd/P8,"
                            + "eMbYP7j0cr1lwnZn2ZF9uIu/y6I,"
                            + "K5Ko1nCyVHoX3bz4CeiS9Nlxx78,"
                            + "cFw2aGoSQE1ZJIfDTEiSDetJSiM,"
                            + "6TPXPmqy/U8XzKUAOAZcSngT2P0,"
                            + "NTmfkGaSofKRn6b5g+tPcmELTOM,"
                            + "gYmjhWyqMOS6IvjmYoF/9HIRZi4,"
                            + "TJJTUfQVBWaBUqm4GyomcsMCsuI,"
                            + "53PVHeFfrmTRJaOj38pF87Eardc,"
                            + "KSjSHeaGMnjyPAB4ObvV5zAPJV4,"
                            + "PrYIjxMtrnoBSXfD85OQ8fQVBvk,"
                            + "uFRb+xYg7i9vce8zEECWJNIo170,"
                            + "b6+IwAWOpBRIQsdtylmXb4YaCsc,"
                            + "pGYjuSh05F9yHxBpPebFvUDSsFo,"
                            + "L4KP9yVvnv/iLMYd/rs8FD5QmQs");

    /**
     * The checks run in this order. An empty flag means supported on every device, and a listed
     * device name means unsupported. Otherwise the slot report decides. For example, with the
     * default list, a Build.DEVICE equal to its first name returns false without touching
     * TelephonyManager.
     */
    public static boolean isExtendedApduSupported() {
        String unsupportedDevices = EXTENDED_APDU_UNSUPPORTED_DEVICES.get();
        if (TextUtils.isEmpty(unsupportedDevices)) {
            return true;
        }
        // TextUtils.split keeps entries exactly as written, so a name must match Build.DEVICE in
        // case and without surrounding spaces.
        if (Arrays.asList(TextUtils.split(unsupportedDevices, ",")).contains(Build.DEVICE)) {
            return false;
        }

        // Supported if any active, non-removable slot reports extended APDU support.
        TelephonyManager telMan =
                (TelephonyManager) OtaApplication.get().getSystemService(Context.TELEPHONY_SERVICE);
        // A null array falls through to false, just like an empty one.
        UiccSlotInfo[] infos = telMan.getUiccSlotsInfo();
        if (infos != null) {
            for (UiccSlotInfo info : infos) {
                // All three conditions must hold on the same slot. A removable slot that supports
                // extended APDUs does not count, and neither does an inactive non-removable one.
                if (UiccSlotsManager.isSlotActive(info) && !info.isRemovable()
                        && info.getIsExtendedApduSupported()) {
                    return true;
                }
            }
        }

        // Reached when no slot qualified, so an unlisted device still reports unsupported unless a
        // slot says otherwise.
        return false;
    }

    public static List<String> getIsJapanSkuWhitelist() {
        String whitelist;
        // If the read throws IllegalStateException, the error is logged and the literal below is
        // used instead. That literal is identical to the flag's default, so callers see the same
        // list either way.
        try {
            whitelist = IS_JAPAN_SKU_WHITELIST.get();
        } catch (IllegalStateException e) {
            OtaLog.get().e(e, "ClientExperimentManager is not initialized.");
            whitelist = "BE51DBF4FEC89BD32846457B13B7300876AF5594D2874DEE026904965AE4A6CB";
        }
        // An override set to empty turns the list off: callers get an immutable empty list rather
        // than one holding "".
        if (TextUtils.isEmpty(whitelist)) {
            return Collections.emptyList();
        }
        // Uppercasing before the split makes lowercase overrides come back in the same case as the
        // default; toUpperCase() uses the default locale. Arrays.asList returns a fixed-size list.
        return Arrays.asList(TextUtils.split(whitelist.toUpperCase(), ","));
    }

    public static boolean isOmapiSupportedDevice() {
        // Uses String.split rather than TextUtils.split; see OMAPI_UNSUPPORTED_DEVICES for how an
        // empty value behaves.
        List<String> devices = Arrays.asList(OMAPI_UNSUPPORTED_DEVICES.get().split(","));
        return !devices.contains(Build.DEVICE);
    }

    /**
     * Returns the raw names without checking the current device. An empty flag gives an empty
     * list, because TextUtils.split returns no entries for empty input.
     */
    public static List<String> getPUnsupportedDevices() {
        return Arrays.asList(TextUtils.split(P_API_UNSUPPORTED_DEVICES.get(), ","));
    }

    public static boolean isThalesDevice() {
        List<String> devices = Arrays.asList(THALES_SUPPORTED_DEVICES.get().split(","));
        // This is the lookup shared by the hashed checks. For example, Build.DEVICE "abc" is
        // digested as "abc-lpahash", and the resulting Base64 string must appear verbatim among
        // the comma-split entries.
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isGDDevice() {
        List<String> devices = Arrays.asList(GD_SUPPORTED_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    /**
     * Reads THALES_SUPPORTED_DEVICES rather than a list of its own, so it returns the same value
     * as isThalesDevice.
     */
    public static boolean isAccessRuleWriteAllowed() {
        List<String> devices = Arrays.asList(THALES_SUPPORTED_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isSecureRangingCapableDevice() {
        List<String> devices = Arrays.asList(SECURE_RANGING_SUPPORTED_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    /**
     * @return True if device in flag supports SecureRangingAdjunct
     */
    public static boolean isSraSupportedDevice() {
        List<String> devices = Arrays.asList(SRA_SUPPORTED_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    /**
     * @return True if device is a non-Gen21 Thales device that supports Secure Ranging
     */
    public static boolean isSusaSupportedDevice() {
        // Costs up to three flag reads and three SHA-1 hashes. The && chain stops at the first
        // false term, so a device missing from THALES_SUPPORTED_DEVICES skips the other two
        // lookups.
        return isThalesDevice() && !isGen21Device() && isSecureRangingCapableDevice();
    }

    public static boolean isPreUpgradeResetNeeded() {
        List<String> devices = Arrays.asList(PRE_UPGRADE_RESET_NEEDED_DEVICES.get().split(","));
        // The flag can add or remove devices independently of isB3Device, which tests a fixed
        // literal.
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isUpgradeRequiredForBatteryLife() {
        List<String> devices =
                Arrays.asList(DEVICES_REQUIRING_UPGRADE_FOR_BATTERY_LIFE.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isUpgradeIsoOffNeeded() {
        // The answer is the same on every device and comes only from the flag.
        return IS_UPGRADE_ISO_OFF_NEEDED.get();
    }

    public static boolean isNotificationEnabled() {
        List<String> devices =
                Arrays.asList(NOTIFICATION_ENABLED_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isGen20Device() {
        List<String> devices = Arrays.asList(GEN20_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isGen21Device() {
        List<String> devices = Arrays.asList(GEN21_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isGen22Device() {
        List<String> devices = Arrays.asList(GEN22_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isGen23Device() {
        List<String> devices = Arrays.asList(GEN23_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isGen24Device() {
        List<String> devices = Arrays.asList(GEN24_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isGen25Device() {
        List<String> devices = Arrays.asList(GEN25_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isSt54lDevice() {
        List<String> devices = Arrays.asList(ST54L_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean hasTwoChips() {
        List<String> devices = Arrays.asList(TWO_CHIPS_DEVICES.get().split(","));
        return devices.contains(hash(Build.DEVICE));
    }

    public static boolean isWearableDevice() {
        // Reads the platform watch feature from PackageManager rather than any flag list, so no
        // flag value changes it.
        return OtaApplication.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
    }

    public static boolean isB3Device() {
        // Compares against a fixed literal, not a flag. The same hash appears in several flag
        // lists above.
        return "oDj3whM777ZYTMw3wYUwOzhRF2Y" /*B3*/
                .equals(hash(Build.DEVICE));
    }

    public static boolean is24CTDevice() {
        // Fixed literal; the same hash is listed in GEN24_DEVICES, ST54L_DEVICES and
        // NOTIFICATION_ENABLED_DEVICES.
        return "cFw2aGoSQE1ZJIfDTEiSDetJSiM".equals(hash(Build.DEVICE));
    }

    public static boolean is24TGDevice() {
        return "53PVHeFfrmTRJaOj38pF87Eardc".equals(hash(Build.DEVICE));
    }

    public static boolean is25TKIDevice() {
        // Fixed literal; this hash is in TWO_CHIPS_DEVICES and NOTIFICATION_ENABLED_DEVICES but in
        // no GEN list.
        return "KSjSHeaGMnjyPAB4ObvV5zAPJV4".equals(hash(Build.DEVICE));
    }

    public static boolean isDebugOrEngBuild() {
        // Uses the constants fixed at class load, so the answer cannot change during the process.
        return IS_USERDEBUG || IS_ENG;
    }

    public static String getHWRevision() {
        return HARDWARE_REVISION;
    }

    public static String getSku() {
        // Read through SystemPropertiesReflector on every call rather than cached like
        // HARDWARE_REVISION; returns "" when unset.
        return SystemPropertiesReflector.get("ro.boot.hardware.sku", "");
    }

    public static boolean isEvtOrOlder() {
        // Matches by substring, so "EVT1.1" or "PROTO2" counts. These checks do not parse a stage
        // order; they only look for the tokens.
        return HARDWARE_REVISION.contains("EVT") || HARDWARE_REVISION.contains("PROTO");
    }

    public static boolean isDvtOrNewer() {
        // Falls back to isPvtOrNewer, so a revision such as "MP1.0" counts as DVT or newer.
        return HARDWARE_REVISION.contains("DVT") || isPvtOrNewer();
    }

    public static boolean isPvtOrNewer() {
        return HARDWARE_REVISION.contains("PVT") || HARDWARE_REVISION.contains("MP");
    }

    public static boolean isGen24MmWave() {
        try{
        // substring(18,20) takes the two characters at indexes 18 and 19. The gen check runs
        // first, so CDT is read only on devices in GEN24_DEVICES.
        return isGen24Device() && CDT != null && CDT.substring(18,20).equals("00");
        } catch(IndexOutOfBoundsException e){
            OtaLog.get().e("Failed to substring cdt...",e);
            return false;
        }
    }

    public static boolean isGen25MmWave() {
        try{
        // Same test as isGen24MmWave, but gated on GEN25_DEVICES; a short CDT again yields false.
        return isGen25Device() && CDT != null && CDT.substring(18,20).equals("00");
        } catch(IndexOutOfBoundsException e){
            OtaLog.get().e("Failed to substring cdt...",e);
            return false;
        }
    }

    /**
     * Appends "-lpahash" to the input, takes the SHA-1 digest of its UTF-8 bytes, and
     * Base64-encodes the 20 digest bytes with no padding or line breaks. That gives 27 characters,
     * since 160 bits divided by 6 rounds up to 27. The same input always yields the same string,
     * which is what lets the flag lists store hashes instead of names.
     */
    private static String hash(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 is unavailable, the input comes back unchanged, and the hashed lists are
            // then compared against the raw device name.
            return s;
        }
        return Base64.encodeToString(
                digest.digest((s + "-lpahash").getBytes(StandardCharsets.UTF_8)),
                Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
