/*
 * Decides which hardware and software features apply to the running device by matching
 * Build.DEVICE, boot properties and the build type against lists held in experiment flags. Most
 * list flags store hashDeviceId outputs rather than device names, so each membership check hashes
 * Build.DEVICE and searches the comma-split flag value; the extended-APDU and OMAPI lists hold
 * plain names instead. The hardware revision and CDT hardware id are read once at class load and
 * drive the EVT/DVT/PVT staging checks and the per-generation variant checks. Flag values are
 * fetched through get() on every call, and extended-APDU support also inspects the UICC slots.
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.telephony.UiccSlotInfo;
import android.text.TextUtils;
import android.util.Base64;

import euicc.metrics.EuiccPixelLogger;
import com.google.android.flib.phenotype.ExperimentFlag;
import app.telephony.SystemPropertiesReflector;
import app.uicc.EuiccSlotManager;

import com.google.euiccpixel.OtaApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class DeviceSupport {
  /**
   * Read once when the class loads and empty when the property is unset; every staging check then
   * returns false.
   */
  public static final String hardwareRevision = SystemProperties.get("ro.boot.hardware.revision", "");

  /**
   * Read once at class load; the variant checks slice characters 18 and 19 out of it, so they need
   * at least 20 characters.
   */
  public static final String cdtHwid = SystemProperties.get("ro.boot.cdt_hwid", "");
  /**
   * Both build-type flags come from Build.TYPE and feed isDebugBuild; a user build sets neither.
   */
  public static final boolean isEngBuild = "eng".equals(Build.TYPE);
  public static final boolean isUserdebugBuild = "userdebug".equals(Build.TYPE);

  public static final ExperimentFlag<String> extendedApduUnsupportedDevices;
  public static final ExperimentFlag<String> omapiUnsupportedDevices;
  public static final ExperimentFlag<String> gdSupportedDevices;
  public static final ExperimentFlag<String> thalesSupportedDevices;
  public static final ExperimentFlag<String> secureRangingSupportedDevices;
  public static final ExperimentFlag<String> sraSupportedDevices;
  public static final ExperimentFlag<String> preUpgradeResetNeededDevices;
  public static final ExperimentFlag<String> devicesRequiringUpgradeForBatteryLife;
  public static final ExperimentFlag<String> gen20Devices;
  public static final ExperimentFlag<String> gen21Devices;
  public static final ExperimentFlag<String> gen22Devices;
  public static final ExperimentFlag<String> gen23Devices;
  public static final ExperimentFlag<String> gen24Devices;
  public static final ExperimentFlag<String> gen25Devices;
  public static final ExperimentFlag<String> gen26Devices;
  public static final ExperimentFlag<String> st54lDevices;
  public static final ExperimentFlag<String> st33jOnlyDevices;
  public static final ExperimentFlag<String> sn220Devices;
  public static final ExperimentFlag<String> twoChipsDevices;
  public static final ExperimentFlag<String> japanSkuWhitelist;
  /**
   * Boolean flag with a default of true, unlike the comma-separated string lists around it.
   */
  public static final ExperimentFlag<Boolean> isUpgradeIsoOffNeeded;
  public static final ExperimentFlag<String> notificationEnabledDevices;

  static {
    // Each flag pairs a key with a default value. Apart from the extended-APDU, OMAPI and p_api
    // lists, which hold plain device names, the device lists hold hashDeviceId outputs, so adding
    // a device means adding its hash, not its name.
    ExperimentFlag.value("p_api_unsupported_devices", "walleye,taimen");
    extendedApduUnsupportedDevices = ExperimentFlag.value("extended_apdu_unsupported_devices", "walleye,taimen");
    omapiUnsupportedDevices =
        ExperimentFlag.value(
            "omapi_unsupported_devices", "walleye,taimen,blueline,crosshatch,bonito,sargo,coral,flame,"
                + "sunfish");
    gdSupportedDevices = ExperimentFlag.value(
        "gd_supported_devices", "ODyfE761c72hnDFPnnKWiePOaOc,zQ3vcmMAEoROJYTQHUZ65UI3q/s,EyvStX6hZDfx" +
        "6tqr9tsBXStuqNw,c0HVIkGMQ1wP12x+RkIlyvP7tL8,vsazVLMehxcei9uUS68S2bx35Hg,3qC5+kxZXlfl+wFB4WmA" +
        "arxjerk,dQK5a/hw65DaKgsC//VHAFUOn7k,opBJLfWPZZPTete9l9osmdYUiGs,SaWOj5W7jALymWDTBe26w5tE3zE,mH" +
        "LQ5O6Isw4fQjTRn3a3RnicJ2E,4FeuR+elT3k4f/HIMD6HQqngETs,7/EJDV+h+94cf7pp5bvyd/sY21Q");
    thalesSupportedDevices = ExperimentFlag.value(
        "thales_supported_devices", "HlIQEDe7KQMAGqHqJNgYmsTwQNM,xvFwP5tnJ2FD+7sQJfbGWkvK0xU,xPiZabAD02zIGqmGdf" +
        "kGhLYHUpM,oDj3whM777ZYTMw3wYUwOzhRF2Y,dAucRLAuVfbttr7LbrP4XCBbkdo,5NVPNS1ixb5UXt0/Qn2EZIsp4Mk,u" +
        "Y28cm55OgD+JN8Mz4uVlBskGa4,6fkpraY5Pstb2ib5HgdMUiu7YRE,xYWgKdt2KlHRGoR1TgluMyomWUI,obfTQp5hHd65I" +
        "uGPO1AytXgd/P8,eMbYP7j0cr1lwnZn2ZF9uIu/y6I,K5Ko1nCyVHoX3bz4CeiS9Nlxx78,6TPXPmqy/U8XzKUAOAZcSngT2" +
        "P0,cFw2aGoSQE1ZJIfDTEiSDetJSiM,NTmfkGaSofKRn6b5g+tPcmELTOM,gYmjhWyqMOS6IvjmYoF/9HIRZi4,TJJTUfQ" +
        "VBWaBUqm4GyomcsMCsuI,53PVHeFfrmTRJaOj38pF87Eardc,KSjSHeaGMnjyPAB4ObvV5zAPJV4,PrYIjxMtrnoBSXfD85" +
        "OQ8fQVBvk,uFRb+xYg7i9vce8zEECWJNIo170,b6+IwAWOpBRIQsdtylmXb4YaCsc,pGYjuSh05F9yHxBpPebFvUDSsFo,L" +
        "4KP9yVvnv/iLMYd/rs8FD5QmQs,ZRF7DVRj7YHuk/4TTZmWT5w3TuI,Kgi8PoBDP/sTII2lEq55AR8S7D8,3dsnwQ3o97" +
        "CnxEKKU2//TSIWw4M,67MJHlwGqCyHGjSpfVr2sZgdAOs,A/BQybGBvSP7WELh5wnjdltqJCs,8QJQAKEOCKRcKivmwHGv" +
        "p+/RlOA,agu08/i/RTsABmKefcCdiD31azo");
    secureRangingSupportedDevices = ExperimentFlag.value(
        "secure_ranging_supported_devices", "HlIQEDe7KQMAGqHqJNgYmsTwQNM,xPiZabAD02zIGqmGdfkGhLYHUpM,dAucRLAu" +
        "Vfbttr7LbrP4XCBbkdo,uY28cm55OgD+JN8Mz4uVlBskGa4,obfTQp5hHd65IuGPO1AytXgd/P8,6TPXPmqy/U8XzKUAOAZc" +
        "SngT2P0,cFw2aGoSQE1ZJIfDTEiSDetJSiM,gYmjhWyqMOS6IvjmYoF/9HIRZi4,NTmfkGaSofKRn6b5g+tPcmELTOM,PrYI" +
        "jxMtrnoBSXfD85OQ8fQVBvk,uFRb+xYg7i9vce8zEECWJNIo170,b6+IwAWOpBRIQsdtylmXb4YaCsc,L4KP9yVvnv/iLMYd" +
        "/rs8FD5QmQs,Kgi8PoBDP/sTII2lEq55AR8S7D8,3dsnwQ3o97CnxEKKU2//TSIWw4M,67MJHlwGqCyHGjSpfVr2sZgdAOs," +
        "8QJQAKEOCKRcKivmwHGvp+/RlOA");
    sraSupportedDevices = ExperimentFlag.value(
        "sra_supported_devices", "HlIQEDe7KQMAGqHqJNgYmsTwQNM,xvFwP5tnJ2FD+7sQJfbGWkvK0xU,xPiZabAD02zIGqmGdfkG" +
        "hLYHUpM,oDj3whM777ZYTMw3wYUwOzhRF2Y,dAucRLAuVfbttr7LbrP4XCBbkdo,5NVPNS1ixb5UXt0/Qn2EZIsp4Mk,uY2" +
        "8cm55OgD+JN8Mz4uVlBskGa4,6fkpraY5Pstb2ib5HgdMUiu7YRE");
    preUpgradeResetNeededDevices =
        ExperimentFlag.value("pre_upgrade_reset_needed_devices", "oDj3whM777ZYTMw3wYUwOzhRF2Y");
    devicesRequiringUpgradeForBatteryLife = ExperimentFlag.value(
        "devices_requiring_upgrade_for_battery_life", "HlIQEDe7KQMAGqHqJNgYmsTwQNM,xvFwP5tnJ2FD" +
        "+7sQJfbGWkvK0xU,xPiZabAD02zIGqmGdfkGhLYHUpM");
    gen20Devices = ExperimentFlag.value(
        "gen20_devices", "mHLQ5O6Isw4fQjTRn3a3RnicJ2E,4FeuR+elT3k4f/HIMD6HQqngETs,7/" +
        "EJDV+h+94cf7pp5bvyd/sY21Q");
    gen21Devices = ExperimentFlag.value(
        "gen21_devices", "HlIQEDe7KQMAGqHqJNgYmsTwQNM,xvFwP5tnJ2FD+7sQJfbGWkvK0xU,xPiZabAD02zIGqmGdf" +
        "kGhLYHUpM");
    gen22Devices = ExperimentFlag.value(
        "gen22_devices", "dAucRLAuVfbttr7LbrP4XCBbkdo,5NVPNS1ixb5UXt0/Qn2EZIsp4Mk,uY28cm55Og" +
        "D+JN8Mz4uVlBskGa4,6fkpraY5Pstb2ib5HgdMUiu7YRE");
    gen23Devices = ExperimentFlag.value(
        "gen23_devices", "xYWgKdt2KlHRGoR1TgluMyomWUI,obfTQp5hHd65IuGPO1AytXgd/P8,eMbYP7j0cr1lwn" +
        "Zn2ZF9uIu/y6I,K5Ko1nCyVHoX3bz4CeiS9Nlxx78");
    gen24Devices = ExperimentFlag.value(
        "gen24_devices", "6TPXPmqy/U8XzKUAOAZcSngT2P0,NTmfkGaSofKRn6b5g+tPcmELTOM,gYmjhWyqMOS6" +
        "IvjmYoF/9HIRZi4,TJJTUfQVBWaBUqm4GyomcsMCsuI,cFw2aGoSQE1ZJIfDTEiSDetJSiM,53PVHeFfrmTRJa" +
        "Oj38pF87Eardc");
    gen25Devices = ExperimentFlag.value(
        "gen25_devices", "PrYIjxMtrnoBSXfD85OQ8fQVBvk,uFRb+xYg7i9vce8zEECWJNIo170,b6+IwAWOpBR" +
        "IQsdtylmXb4YaCsc,pGYjuSh05F9yHxBpPebFvUDSsFo,L4KP9yVvnv/iLMYd/rs8FD5QmQs,ZRF7DVRj7YHuk" +
        "/4TTZmWT5w3TuI");
    gen26Devices = ExperimentFlag.value(
        "gen26_devices", "Kgi8PoBDP/sTII2lEq55AR8S7D8,3dsnwQ3o97CnxEKKU2//TSIWw4M,67MJHlwGqCyHGjSp" +
        "fVr2sZgdAOs,A/BQybGBvSP7WELh5wnjdltqJCs,8QJQAKEOCKRcKivmwHGvp+/RlOA,agu08/i/RTsABmK" +
        "efcCdiD31azo");
    st54lDevices = ExperimentFlag.value(
        "st54l_devices", "xYWgKdt2KlHRGoR1TgluMyomWUI,obfTQp5hHd65IuGPO1AytXgd/P8,eMbYP7j0cr1lwn" +
        "Zn2ZF9uIu/y6I,K5Ko1nCyVHoX3bz4CeiS9Nlxx78,6TPXPmqy/U8XzKUAOAZcSngT2P0,cFw2aGoSQE1ZJIfDTE" +
        "iSDetJSiM,NTmfkGaSofKRn6b5g+tPcmELTOM,gYmjhWyqMOS6IvjmYoF/9HIRZi4,TJJTUfQVBWaBUqm4GyomcsMCsu" +
        "I,53PVHeFfrmTRJaOj38pF87Eardc,PrYIjxMtrnoBSXfD85OQ8fQVBvk,uFRb+xYg7i9vce8zEECWJNIo170,b6+" +
        "IwAWOpBRIQsdtylmXb4YaCsc,pGYjuSh05F9yHxBpPebFvUDSsFo,L4KP9yVvnv/iLMYd/rs8FD5QmQs,ZRF7DVRj7Y" +
        "Huk/4TTZmWT5w3TuI,Kgi8PoBDP/sTII2lEq55AR8S7D8,3dsnwQ3o97CnxEKKU2//TSIWw4M,67MJHlwGqCyHGjSp" +
        "fVr2sZgdAOs,A/BQybGBvSP7WELh5wnjdltqJCs,8QJQAKEOCKRcKivmwHGvp+/RlOA,agu08/i/RTsABmKefcCdiD31azo");
    st33jOnlyDevices = ExperimentFlag.value("st33j_only_devices", "KSjSHeaGMnjyPAB4ObvV5zAPJV4");
    sn220Devices = ExperimentFlag.value(
        "sn220_devices", "E+NCN82sx0P2urvzqnl53i2WTjQ,0SG6ro8StLLBiUEXN51TXer8/Xw,SAVJrBENzHEXG6nABOH" +
        "PeQF4nbs,Kpmg5O14A0SdlJzT6KiF6u1oJUg,3aW2E0Ujplw18kAGPK9I1uVc8Bw,w3hz6SquL0YlLpoZq42A6zpZ+RE,IX" +
        "ZCc7Upo9XNith2dCr9i1ejnoc");
    twoChipsDevices = ExperimentFlag.value(
        "two_chips_devices", "HlIQEDe7KQMAGqHqJNgYmsTwQNM,xvFwP5tnJ2FD+7sQJfbGWkvK0xU,dAucRLAuVfbttr7" +
        "LbrP4XCBbkdo,5NVPNS1ixb5UXt0/Qn2EZIsp4Mk,uY28cm55OgD+JN8Mz4uVlBskGa4,6fkpraY5Pstb2ib5HgdMUiu7YRE," +
        "KSjSHeaGMnjyPAB4ObvV5zAPJV4");
    // Upper-case hexadecimal entries, in a different form from the 27-character Base64 hashes used
    // by the other lists.
    japanSkuWhitelist = ExperimentFlag.value(
        "is_japan_sku_whitelist", "BE51DBF4FEC89BD32846457B13B7300876AF5594D2874DEE026904965AE4A6CB");
    isUpgradeIsoOffNeeded = ExperimentFlag.value("is_upgrade_iso_off_needed", true);
    ExperimentFlag.value(
        "nxp_supported_devices", "E+NCN82sx0P2urvzqnl53i2WTjQ,0SG6ro8StLLBiUEXN51TXer8/Xw,SAVJrBENzHEXG6nA" +
        "BOHPeQF4nbs,Kpmg5O14A0SdlJzT6KiF6u1oJUg,w3hz6SquL0YlLpoZq42A6zpZ+RE,3aW2E0Ujplw18kAGPK9I1uVc8B" +
        "w,IXZCc7Upo9XNith2dCr9i1ejnoc,w+Ao1WMbPBn7KBt2Nqqun1V605w,yL7mDbkcoSOu5uuINQBS1lv6+OM,t6CbvsGJ" +
        "VLgOHrOtji7VrRGDeTY,xU2xZyI+/zELTYa851WQzMJP0b0,U6H7FmelTjPBRdXC7wtuugDDBX4,Q7qLWLSm8yg/SaJBn" +
        "lO886HghIg,6Ku4vJA8uERZhA2wF8d2xbe2NSk,xLwIBtW1WhPyPFXKEsigWgdNebQ");
    notificationEnabledDevices = ExperimentFlag.value(
        "notification_enabled_devices", "xYWgKdt2KlHRGoR1TgluMyomWUI,obfTQp5hHd65IuGPO1AytXgd/P" +
        "8,eMbYP7j0cr1lwnZn2ZF9uIu/y6I,K5Ko1nCyVHoX3bz4CeiS9Nlxx78,cFw2aGoSQE1ZJIfDTEiSDetJSiM,6TPXPmqy/U8XzKUAOAZc" +
        "SngT2P0,NTmfkGaSofKRn6b5g+tPcmELTOM,gYmjhWyqMOS6IvjmYoF/9HIRZi4,TJJTUfQVBWaBUqm4GyomcsMCsuI,53PVHeFfrmTRJ" +
        "aOj38pF87Eardc,KSjSHeaGMnjyPAB4ObvV5zAPJV4,PrYIjxMtrnoBSXfD85OQ8fQVBvk,uFRb+xYg7i9vce8zEECWJNIo170,b6+" +
        "IwAWOpBRIQsdtylmXb4YaCsc,pGYjuSh05F9yHxBpPebFvUDSsFo,L4KP9yVvnv/iLMYd/rs8FD5QmQs,ZRF7DVRj7YHuk/4TTZmWT" +
        "5w3TuI,Kgi8PoBDP/sTII2lEq55AR8S7D8,3dsnwQ3o97CnxEKKU2//TSIWw4M,67MJHlwGqCyHGjSpfVr2sZgdAOs,A/BQybGBvSP7WE" +
        "Lh5wnjdltqJCs,8QJQAKEOCKRcKivmwHGvp+/RlOA,agu08/i/RTsABmKefcCdiD31azo");
  }

  /**
   * Asks the application's PackageManager for the watch system feature.
   */
  public static boolean isWatch() {
    PackageManager packageManager = OtaApplication.get().getPackageManager();
    return packageManager.hasSystemFeature(PackageManager.FEATURE_WATCH);
  }

  public static boolean isExtendedApduSupported() {
    String extendedApduUnsupportedDevices = DeviceSupport.extendedApduUnsupportedDevices.get();
    // An empty flag value returns true before any device or slot is inspected, so clearing the
    // flag enables extended APDUs on every device.
    if (TextUtils.isEmpty(extendedApduUnsupportedDevices)) {
      return true;
    }
    // This list holds plain device names and is compared directly with Build.DEVICE, not with its
    // hash.
    List<String> unsupportedDevices =
        Arrays.asList(TextUtils.split(extendedApduUnsupportedDevices, ","));
    // Devices on the unsupported list never use extended APDUs.
    if (unsupportedDevices.contains(Build.DEVICE)) {
      return false;
    }

    // Enable it if at least one active, non-removable slot supports extended APDUs.
    TelephonyManager telManager = (TelephonyManager) OtaApplication.get().getSystemService(
        Context.TELEPHONY_SERVICE);
    // A null slot array, like an array where no active non-removable slot reports support, ends in
    // false.
    UiccSlotInfo[] slots = telManager.getUiccSlotsInfo();
    if (slots != null) {
      for (UiccSlotInfo slot : slots) {
        if (EuiccSlotManager.isSlotActive(slot) && !slot.isRemovable()) {
          if (slot.getIsExtendedApduSupported()) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Example: a revision of PROTO1.0 contains none of the substrings and returns false, while DVT2
   * passes through isDvtOrLater.
   */
  public static boolean isEvtBuild() {
    // True when hardwareRevision names PROTO1.1, EVT or a later stage (DVT, PVT, MP).
    return hardwareRevision.contains("PROTO1.1") || (hardwareRevision.contains("EVT") ||
        isDvtOrLater());
  }

  /**
   * These are substring tests, so any revision containing PVT or MP anywhere counts.
   */
  public static boolean isPvtOrMp() {
    return hardwareRevision.contains("PVT") || hardwareRevision.contains("MP");
  }

  /**
   * Hashes Build.DEVICE and looks for it among the comma-split flag entries; an empty flag splits
   * into a single empty entry, which a hashed name does not equal.
   */
  public static boolean isSecureRangingSupported() {
    return Arrays.asList(secureRangingSupportedDevices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  /**
   * Same hashed lookup as isSecureRangingSupported, against the SRA list.
   */
  public static boolean isSraSupported() {
    return Arrays.asList(sraSupportedDevices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  /**
   * Returns true if the device is on the ST33J-only list and its hardware revision is EVT or
   * later.
   */
  public static boolean isSt33jOnlyDevice() {
    // The list check comes first, so the revision is examined only for listed devices. Compare
    // isSt33jOnlyModel, which tests one fixed hash and ignores both the flag and the revision.
    return Arrays.asList(st33jOnlyDevices.get().split(","))
        .contains(hashDeviceId(Build.DEVICE))
        && DeviceSupport.isEvtBuild();
  }

  public static boolean isSt54lDevice() {
    return Arrays.asList(st54lDevices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  /**
   * All three lists must agree: on the Thales and secure-ranging lists but not on gen21. With the
   * defaults, the first Thales hash is also a gen21 entry, so that device gets false.
   */
  public static boolean isThalesSecureRangingOnly() {
    return isThalesSupported() && !isGen21Device() && isSecureRangingSupported();
  }

  public static boolean isThalesSupported() {
    return Arrays.asList(thalesSupportedDevices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  /**
   * Appends -lpahash, takes the SHA-1 of the UTF-8 bytes and Base64-encodes the 20-byte digest
   * without padding or line breaks. That gives 27 characters, the form stored in the flag lists.
   */
  public static String hashDeviceId(String id) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-1");
      return Base64.encodeToString(
          digest.digest((id + "-lpahash").getBytes(StandardCharsets.UTF_8)),
          Base64.NO_PADDING | Base64.NO_WRAP);
    } catch (NoSuchAlgorithmException e) {
      // Without SHA-1 the name comes back unhashed, so later list lookups compare the raw name.
      return id;
    }
  }

  /**
   * Returns the whitelist upper-cased and split on commas, or an empty list for an empty value;
   * callers must compare upper-case values to get a match.
   */
  public static List<String> getJapanSkuWhitelist() {
    String whitelist;
    try {
      whitelist = japanSkuWhitelist.get();
    } catch (IllegalStateException e) {
      // When get() throws, the error is logged and the same literal as the flag's default is used,
      // so this path yields a non-empty list.
      EuiccPixelLogger.getInstance().error(e, "ClientExperimentManager is not initialized.");
      whitelist = "BE51DBF4FEC89BD32846457B13B7300876AF5594D2874DEE026904965AE4A6CB";
    }
    if (TextUtils.isEmpty(whitelist)) {
      return Collections.emptyList();
    }
    return Arrays.asList(TextUtils.split(whitelist.toUpperCase(), ","));
  }

  /**
   * Splits a fixed string of plain device names without consulting any flag; the names are not
   * hashed.
   */
  public static List<String> getPApiUnsupportedDevices() {
    String pApiUnsupportedDevices = "walleye,taimen";
    if (TextUtils.isEmpty(pApiUnsupportedDevices)) {
      return Collections.emptyList();
    }
    return Arrays.asList(TextUtils.split(pApiUnsupportedDevices, ","));
  }

  /**
   * Read at each call through SystemPropertiesReflector with an empty default, unlike the
   * class-load reads above.
   */
  public static String getHardwareSku() {
    return SystemPropertiesReflector.getSystemProperty("ro.boot.hardware.sku", "");
  }

  public static boolean isSn220Device() {
    return Arrays.asList(sn220Devices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  /**
   * Hashed lookup against the two-chip list; with the defaults, its last entry is also the
   * ST33J-only hash.
   */
  public static boolean isTwoChipsDevice() {
    return Arrays.asList(twoChipsDevices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  /**
   * The single-model checks compare against one fixed hash rather than a flag, so changes to the
   * flag lists do not affect them. This hash is one of the gen24 entries.
   */
  public static boolean isFifthGen24Model() {
    return "cFw2aGoSQE1ZJIfDTEiSDetJSiM".equals(hashDeviceId(Build.DEVICE));
  }

  /**
   * Also a gen24 hash; isSixthGen24ModelVariant01 builds on it.
   */
  public static boolean isSixthGen24Model() {
    return "53PVHeFfrmTRJaOj38pF87Eardc".equals(hashDeviceId(Build.DEVICE));
  }
  /**
   * Same hash as the st33jOnlyDevices default, but without the revision check that
   * isSt33jOnlyDevice adds.
   */
  public static boolean isSt33jOnlyModel() {
    return "KSjSHeaGMnjyPAB4ObvV5zAPJV4".equals(hashDeviceId(Build.DEVICE));
  }

  /**
   * Matches the last entry of the default gen26 list.
   */
  public static boolean isSixthGen26Model() {
    return "agu08/i/RTsABmKefcCdiD31azo".equals(hashDeviceId(Build.DEVICE));
  }

  /**
   * Matches the only default entry of preUpgradeResetNeededDevices, but reads this fixed value
   * rather than that flag.
   */
  public static boolean isPreUpgradeResetModel() {
    return "oDj3whM777ZYTMw3wYUwOzhRF2Y".equals(hashDeviceId(Build.DEVICE));
  }

  /**
   * True on userdebug or eng builds, from the two class-load fields.
   */
  public static boolean isDebugBuild() {
    return isUserdebugBuild || isEngBuild;
  }

  /**
   * The DVT substring, or PVT/MP through isPvtOrMp; isEvtBuild widens this further.
   */
  public static boolean isDvtOrLater() {
    return hardwareRevision.contains("DVT") || isPvtOrMp();
  }

  public static boolean isGdSupported() {
    return Arrays.asList(gdSupportedDevices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  public static boolean isGen20Device() {
    // Each generation check uses the same hashed lookup against its own list; a device may appear
    // in several generation lists only if the flags are set that way.
    return Arrays.asList(gen20Devices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  public static boolean isGen21Device() {
    return Arrays.asList(gen21Devices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  public static boolean isGen22Device() {
    return Arrays.asList(gen22Devices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  public static boolean isGen23Device() {
    return Arrays.asList(gen23Devices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  public static boolean isGen24Device() {
    return Arrays.asList(gen24Devices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  public static boolean isGen24Variant00() {
    try {
      // The && runs the gen24 check first, so the substring is taken only on gen24 devices.
      // Characters 18 and 19 must read 00. A cdtHwid shorter than 20 characters, including the
      // empty default, throws, and the exception is logged and turned into false.
      return isGen24Device() && (cdtHwid != null && cdtHwid.substring(18, 20).equals("00"));
    } catch (IndexOutOfBoundsException e) {
      EuiccPixelLogger.getInstance().error("Failed to substring cdt...", e);
      return false;
    }
  }

  public static boolean isSixthGen24ModelVariant01() {
    try {
      // Same cdtHwid slice as isGen24Variant00, but it requires 01 and the single sixth gen24
      // hash.
      return isSixthGen24Model() && (cdtHwid != null && cdtHwid.substring(18, 20).equals("01"));
    } catch (IndexOutOfBoundsException e) {
      EuiccPixelLogger.getInstance().error("Failed to substring cdt...", e);
      return false;
    }
  }

  public static boolean isGen25Device() {
    return Arrays.asList(gen25Devices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  public static boolean isGen25Variant00() {
    try {
      // Same slice rule and exception handling as isGen24Variant00, applied to gen25 devices.
      return isGen25Device() && (cdtHwid != null && cdtHwid.substring(18, 20).equals("00"));
    } catch (IndexOutOfBoundsException e) {
      EuiccPixelLogger.getInstance().error("Failed to substring cdt...", e);
      return false;
    }
  }

  public static boolean isGen26Device() {
    return Arrays.asList(gen26Devices.get().split(",")).contains(hashDeviceId(Build.DEVICE));
  }

  public static boolean isGen26Variant00() {
    try {
      // Same slice rule and exception handling as isGen24Variant00, applied to gen26 devices.
      return isGen26Device() && (cdtHwid != null && cdtHwid.substring(18, 20).equals("00"));
    } catch (IndexOutOfBoundsException e) {
      EuiccPixelLogger.getInstance().error("Failed to substring cdt...", e);
      return false;
    }
  }

  public static boolean isOmapiSupported() {
    // Negated membership on plain device names. An empty flag splits into one empty entry, so
    // every device with a non-empty Build.DEVICE counts as supported.
    return !Arrays.asList(omapiUnsupportedDevices.get().split(",")).contains(Build.DEVICE);
  }

}
