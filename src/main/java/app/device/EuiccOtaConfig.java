/*
 * Holds the OTA settings as named experiment flags, each with a compiled-in default, and exposes
 * them through getters that the update code calls for firmware image names, file paths, reader
 * names, retry limits, timeouts and feature switches. Every flag is built by one of four static
 * factories that add the same "Ota__" prefix, so all keys share one namespace. Most getters read
 * one flag. Several instead walk device-detection checks in a fixed order, and the first match
 * decides which flag is read. Chip-2 reader choices also depend on the live multi-SIM state. Each
 * getter calls get() when it is invoked, and this class caches nothing.
 */
package app.device;

import android.os.Build;
import android.text.TextUtils;
import android.util.ArrayMap;

import euicc.metrics.EuiccPixelLogger;
import com.google.android.flib.phenotype.ExperimentFlag;
import com.google.euiccpixel.config.DevicesFlags;
import app.telephony.SimReflector;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Configuration data and flags used for managing OTA updates.
 */
public class EuiccOtaConfig {

  /**
   * Picks the directory that firmware file names are appended to. The checks run in order, so a
   * device matching several tests takes the first branch. Every default for these directory flags
   * ends in a slash, so callers can append a bare file name.
   */
  public String getDeviceFirmwareDirectory() {
    ExperimentFlag<String> appPrefixFlag;
    // The chip-type check comes before both watch checks, so it wins on any device that also
    // passes them.
    if (DeviceSupport.isSt54lDevice()) {
      appPrefixFlag = euiccSupportPixelP23AppLocation;
    } else if (isWearDevice()) {
      appPrefixFlag = euiccSupportWearAppLocation;
    } else if (DeviceSupport.isWatch()) {
      // Watches that fail isWearDevice, because their hash is not listed or the build check fails,
      // land here.
      appPrefixFlag = euiccSupportWearSn300AppLocation;
    } else {
      appPrefixFlag = euiccSupportPixelAppLocation;
    }
    return appPrefixFlag.get();
  }

  /**
   * True only when the hash of Build.DEVICE is one of the comma-separated entries in sn220Devices
   * and isEvtBuild also holds. The split does no trimming, so an entry with spaces around it never
   * matches. Example: if the flag is "a,b", the hash is "b" and the build passes isEvtBuild, the
   * result is true.
   */
  private static boolean isWearDevice() {
    return Arrays.asList(DeviceSupport.sn220Devices.get().split(","))
        .contains(DeviceSupport.hashDeviceId(Build.DEVICE))
        && DeviceSupport.isEvtBuild();
  }

  /**
   * When fromApex is true the apex prefix is used. Otherwise the directory comes from
   * getDeviceFirmwareDirectory. Under defaults, esim-full-v0.img is appended to whichever prefix
   * is chosen.
   */
  public String getFullFlashImageV0Path(boolean fromApex) {
    if (fromApex) {
      return euiccSupportPixelApexLocation.get() + fullFlashImageV0Location.get();
    }
    return getDeviceFirmwareDirectory() + fullFlashImageV0Location.get();
  }

  /**
   * Same prefix choice as getFullFlashImageV0Path, but joined to the v1 file name flag.
   */
  public String getFullFlashImageV1Path(boolean fromApex) {
    if (fromApex) {
      return euiccSupportPixelApexLocation.get() + fullFlashImageV1Location.get();
    }
    return getDeviceFirmwareDirectory() + fullFlashImageV1Location.get();
  }

  /**
   * The tag-patch file is always looked up in the device directory and never under the apex
   * prefix.
   */
  public String getFelicaSdTagPatchPath() {
    return getDeviceFirmwareDirectory() + felicaSdTagPatchLocation.get();
  }

  /**
   * Only index 2 is special. Any other value, including 0, 1 or a negative, gets the chip-1
   * reader. Under defaults, 2 gives eSE2 and anything else gives eSE1.
   */
  public String getReaderForUpgrade(int chipIndex) {
    switch (chipIndex) {
      case 2:
        return getReaderForUpgradeChip2();
      default:
        return defaultReaderChip1.get();
    }
  }

  /**
   * Chooses the live image name by testing device checks in a fixed order, where the first match
   * decides. Generation-24 devices defer to getDefaultFirmwareImageByChipGeneration. Compared with
   * getDefaultFirmwareImageForUpgrade, generation-26 devices here are split into mmwave and sub6
   * variants, and both generation 22 and the fallback read chip-2 images. Example: a generation-22
   * device returns the default of default_image_p22_chip2.
   */
  public String getDefaultFirmwareImage() {
    ExperimentFlag<String> firmwareFlag;
    // The sixth-model check precedes the general generation-26 check, so that model reads the cfn
    // flag even though isGen26Device may also hold.
    if (DeviceSupport.isSixthGen26Model()) {
      firmwareFlag = default26Chip1Cfn;
    } else if (DeviceSupport.isGen26Device()) {
      firmwareFlag = DeviceSupport.isGen26Variant00() ? default26Chip1Mmwave : default26Chip1Sub6;
    } else if (DevicesFlags.is25TKIDevice()) {
      firmwareFlag = default25Chip1Tki;
    } else if (DeviceSupport.isGen25Device()) {
      firmwareFlag = DeviceSupport.isGen25Variant00() ? default25Chip1Mmwave : default25Chip1Sub6;
    } else if (DeviceSupport.isGen24Device()) {
      // Returns directly because the helper already reads its own flag.
      return getDefaultFirmwareImageByChipGeneration();
    } else if (DeviceSupport.isGen23Device()) {
      firmwareFlag = defaultP23Chip1Image;
    } else if (DeviceSupport.isGen22Device()) {
      firmwareFlag = defaultImageP22Chip2;
    } else if (DevicesFlags.isB3Device()) {
      firmwareFlag = defaultImageB3Chip1;
    } else {
      // Reached by any device that matches none of the checks above.
      firmwareFlag = defaultImageP21Chip2;
    }
    return firmwareFlag.get();
  }

  /**
   * Decided at each call from the current multi-SIM state. Under defaults the result is SIM2 when
   * multi-SIM is enabled and SIM1 otherwise.
   */
  public String getSimReader() {
    return SimReflector.getInstance().isMultiSimEnabled()
        ? multiSimReader.get()
        : singleSimReader.get();
  }

  /**
   * Uses the same order of checks as getDefaultFirmwareImage, with three differences.
   * Generation-26 devices read one flag with no variant split. Generation 22 and the fallback read
   * chip-1 images instead of chip-2 images. Generation 24 again goes to the chip-generation
   * helper.
   */
  public String getDefaultFirmwareImageForUpgrade() {
    ExperimentFlag<String> firmwareFlag;
    if (DeviceSupport.isSixthGen26Model()) {
      firmwareFlag = default26Chip1Cfn;
    } else if (DeviceSupport.isGen26Device()) {
      firmwareFlag = default26Chip1;
    } else if (DevicesFlags.is25TKIDevice()) {
      firmwareFlag = default25Chip1Tki;
    } else if (DeviceSupport.isGen25Device()) {
      firmwareFlag = DeviceSupport.isGen25Variant00() ? default25Chip1Mmwave : default25Chip1Sub6;
    } else if (DeviceSupport.isGen24Device()) {
      return getDefaultFirmwareImageByChipGeneration();
    } else if (DeviceSupport.isGen23Device()) {
      firmwareFlag = defaultP23Chip1Image;
    } else if (DeviceSupport.isGen22Device()) {
      firmwareFlag = defaultImageP22Chip1;
    } else if (DevicesFlags.isB3Device()) {
      firmwareFlag = defaultImageB3Chip1;
    } else {
      firmwareFlag = defaultImageP21Chip1;
    }
    return firmwareFlag.get();
  }

  /**
   * Resolves the generation-24 image in three tiers: first the sixth model, then builds that are
   * DVT or later, then a catch-all. Within the first two tiers a variant check picks one of two
   * flags. Example: a fifth model on a DVT-or-later build reads default_image_24_chip1_cg7. Both
   * firmware getters rely on this method, and final keeps subclasses from overriding it.
   */
  public final String getDefaultFirmwareImageByChipGeneration() {
    ExperimentFlag<String> firmwareFlag;
    if (DeviceSupport.isSixthGen24Model()) {
      // Either the generation-24 variant-00 test or the sixth-model variant-01 test selects ci7,
      // and every other sixth model gets ci6.
      if (DeviceSupport.isGen24Variant00() || DeviceSupport.isSixthGen24ModelVariant01()) {
        firmwareFlag = default24Chip1Ci7;
      } else {
        firmwareFlag = default24Chip1Ci6;
      }
    } else if (DeviceSupport.isDvtOrLater()) {
      if (DeviceSupport.isFifthGen24Model() || DeviceSupport.isGen24Variant00()) {
        firmwareFlag = default24Chip1Cg7;
      } else {
        firmwareFlag = default24Chip1Cc9;
      }
    } else {
      // Earlier builds read the generic flag, whose default text matches the cc9 flag's default.
      firmwareFlag = default24Chip1;
    }
    return firmwareFlag.get();
  }

  /**
   * Index 2 returns the multi-SIM-dependent reader from getSimReader, and every other index
   * returns the chip-1 reader. In contrast, getReaderForUpgrade uses a fixed chip-2 reader flag.
   */
  public String getReaderForChip(int chipIndex) {
    switch (chipIndex) {
      case 2:
        return getSimReader();
      default:
        return defaultReaderChip1.get();
    }
  }

  /**
   * For chip 2 the multi-SIM state chooses between two flags. Under defaults that gives SIM2 with
   * multi-SIM enabled and SIM1 without it, the same as getSimReader, but from different flags, so
   * the two can diverge once flags are overridden.
   */
  public String getReaderForUpdate(int chip) {
    switch (chip) {
      case 2:
        return SimReflector.getInstance().isMultiSimEnabled()
            ? defaultReaderForUpdateChip2.get()
            : defaultReaderChip2.get();
      default:
        return defaultReaderChip1.get();
    }
  }

  /**
   * Factory for every integer flag. Example: the name ota_max_retry_count is registered as
   * Ota__ota_max_retry_count with default 3.
   */
  public static ExperimentFlag<Integer> newIntFlag(String name, int defaultVal) {
    return ExperimentFlag.value("Ota__" + name, defaultVal);
  }

  /**
   * Long counterpart of newIntFlag, using the same prefix.
   */
  public static ExperimentFlag<Long> newLongFlag(String name, long defaultVal) {
    return ExperimentFlag.value("Ota__" + name, defaultVal);
  }

  /**
   * String counterpart. The defaults passed here are what get() returns when nothing overrides the
   * flag.
   */
  public static ExperimentFlag<String> newStringFlag(String name, String defaultVal) {
    return ExperimentFlag.value("Ota__" + name, defaultVal);
  }

  /**
   * Boolean counterpart, using the same prefix rule.
   */
  public static ExperimentFlag<Boolean> newBooleanFlag(String name, boolean defaultVal) {
    return ExperimentFlag.value("Ota__" + name, defaultVal);
  }

  public String getDefaultNameChip1() {
    return defaultNameChip1.get();
  }

  public String getDefaultNameChip2() {
    return defaultNameChip2.get();
  }

  /**
   * Always 1, whatever the device or flags.
   */
  public int getChipIndex() {
    return 1;
  }

  /**
   * getReaderForUpgrade calls this for index 2. It is not affected by multi-SIM state.
   */
  public String getReaderForUpgradeChip2() {
    return defaultReaderForUpgradeChip2.get();
  }

  public boolean isMockSimFixNeeded() {
    return isMockSimFixNeeded.get();
  }

  public String getDefaultReaderP23Chip1() {
    return defaultReaderP23Chip1.get();
  }

  public boolean isSendSeStateIntents() {
    return sendSeStateIntents.get();
  }

  public String getDefaultSpiChip1() {
    return defaultSpiChip1.get();
  }

  public boolean isSraUpgradeEnabled() {
    return doSraUpgrade.get();
  }

  public String getDefaultSpiChip2() {
    return defaultSpiChip2.get();
  }

  /**
   * All three conditions must hold: the flag is on, DevicesFlags lists the device as supported,
   * and the device is generation 23 or 24. Because && short-circuits, with the flag off the device
   * checks never run.
   */
  public boolean isSusaUpgradeEnabled() {
    return doSusaUpgrade.get()
        && DevicesFlags.isSusaSupportedDevice()
        && (DeviceSupport.isGen23Device() || DeviceSupport.isGen24Device());
  }

  public String getDefaultSpiP23Chip1() {
    return defaultSpiP23Chip1.get();
  }

  public boolean isSchedulingAppletUpdates() {
    return scheduleAppletUpdates.get();
  }

  public int getEsimGcRecoveryMaxCount() {
    return esimGcRecoveryMaxCount.get();
  }

  public boolean isAppletUpdateAfterUpgrade() {
    return shouldAppletUpdateAfterUpgrade.get();
  }

  public String getEuiccImageV0Location() {
    return euiccImageV0Location.get();
  }

  public boolean isFelicaSdEnabled() {
    return shouldCheckFelicaSd.get();
  }

  public String getEuiccImageV1Location() {
    return euiccImageV1Location.get();
  }

  /**
   * Returns an int millisecond value, whereas most other timing getters return long.
   */
  public int getEuiccOverrideDeadlineMs() {
    return euiccOverrideDeadlineMs.get();
  }

  /**
   * Two-chip devices always get false. The flag is read only on other devices, because &&
   * short-circuits.
   */
  public boolean isIsoSignalCheckEnabled() {
    return !DeviceSupport.isTwoChipsDevice() && shouldCheckIsoSignalBeforeOta.get();
  }

  public int getEuiccRecoveryMaxCount() {
    return euiccRecoveryMaxCount.get();
  }

  public boolean isPsimVoltageCheckEnabled() {
    return shouldCheckPsimVoltage.get();
  }

  public boolean isEsimGcRecoveryEnabled() {
    return shouldEnableEsimGcRecovery.get();
  }

  public String getFelicaAmsd() {
    return felicaAmsd.get();
  }

  public boolean isSetupWizardFirmwareUpdateEnabled() {
    return shouldFirmwareUpdateAfterSetupWizard.get();
  }

  public String getFelicaSd() {
    return felicaSd.get();
  }

  public boolean isFirmwareUpdateAfterUpgradeEnabled() {
    return shouldFirmwareUpdateAfterUpgrade.get();
  }

  public String getFelicaSdClifdb() {
    return felicaSdClifdb.get();
  }

  public boolean isRecoverCardStateAbsentEnabled() {
    return shouldRecoverCardStateAbsent.get();
  }

  /**
   * A fixed literal not backed by any flag, so it cannot be changed through the flag store. The
   * other getAid methods follow the same pattern.
   */
  public String getAidOne() {
    return "A0000006800200007F00000000000000";
  }

  public boolean isRecoverCardStateErrorEnabled() {
    return shouldRecoverCardStateError.get();
  }

  /**
   * Builds a new mutable set on each call from the comma-separated flag. Repeated entries collapse
   * into one, and entries are not trimmed. Under defaults the set holds four entries.
   */
  public Set<String> getFelicaKeyPatchSkuSet() {
    String value = felicaKeyPatchSkuList.get();
    Set<String> output = new HashSet<>();
    // A null or empty flag value leaves the set empty instead of splitting.
    if (value != null && !value.isEmpty()) {
      output.addAll(Arrays.asList(TextUtils.split(value, ",")));
    }
    return output;
  }

  public boolean isDataRetentionUpgradeEnabled() {
    return shouldTryDataRetentionUpgrade.get();
  }

  public String getAidTwo() {
    return "A0000006800200007F00000000010000";
  }

  public boolean isMetricsUploadEnabled() {
    return supportMetricsUpload.get();
  }

  public String getAidThree() {
    return "A0000006800200007F01000000000000";
  }

  public boolean isSeRecoveryEnabled() {
    return supportSeRecovery.get();
  }

  /** Returns the map parsed from the japan_device_sku flag. */
  public Map<String, List<String>> getDeviceSkuMap() {
    String value;
    // Reading the flag can throw IllegalStateException, and the catch below handles it.
    try {
      value = japanDeviceSku.get();
    } catch (IllegalStateException e) {
      // Fall back to the built-in default list.
      EuiccPixelLogger.getInstance().error(e, "ClientExperimentManager is not initialized.");
      // This literal equals japanDeviceSku's default, so parsing gives the same map whether or not
      // the flag store could be read.
      value =
          "flame:G020N,coral:G020Q,needlefish:G025B,sunfish:G025M,redfin:G5NZ6,bramble:G025H,"
              + "barbet:G4S1M,oriole:GR1YH,raven:GF5KQ,passport:GPQ72";
    }
    // Null or empty text returns an empty map without parsing.
    if (TextUtils.isEmpty(value)) {
      return new ArrayMap<>();
    }
    Map<String, List<String>> map = new ArrayMap<>();
    // Parses comma-separated "key:value1|value2" entries; values of repeated keys are merged.
    String[] skuModels = TextUtils.split(value, ",");
    for (String skuModel : skuModels) {
      // Entries that do not split into exactly two parts are logged with wtf and skipped, so one
      // bad entry does not drop the rest. Example: "a:b:c" gives three parts and "a" gives one,
      // and both are skipped.
      String[] keyValue = TextUtils.split(skuModel, ":");
      if (keyValue.length != 2) {
        EuiccPixelLogger.getInstance().wtf("Device SKU map string format is not correct.");
        continue;
      }
      String sku = keyValue[0];
      // The pipe is escaped because a bare | is alternation in a Java regex and would not split on
      // the literal character. Example: "x:A|B" gives key x with values A and B.
      String[] devices = keyValue[1].split("\\|");
      // getOrDefault followed by put appends to any existing list. Example: "x:A,x:B|C" ends with
      // x mapped to [A, B, C]. Repeated values are kept in the list.
      List<String> deviceList = map.getOrDefault(sku, new ArrayList<>());
      deviceList.addAll(Arrays.asList(devices));
      map.put(sku, deviceList);
    }
    return map;
  }

  public long getMetricsUploadIntervalMillis() {
    return metricsUploadIntervalMillis.get();
  }

  public long getMetricsUploadMinimalIntervalMillis() {
    return metricsUploadMinimalIntervalMillis.get();
  }

  /**
   * Test-image counterpart of getDefaultFirmwareImage, with the generation-24 choice written
   * inline. The sixth-model check runs before the general generation-24 check and picks the ci7 or
   * ci6 test flag. Other generation-24 devices read one test flag, with no DVT-or-later split.
   */
  public String getDefaultTestFirmwareImage() {
    ExperimentFlag<String> firmwareFlag;
    if (DeviceSupport.isSixthGen26Model()) {
      firmwareFlag = default26Chip1TestCfn;
    } else if (DeviceSupport.isGen26Device()) {
      firmwareFlag =
          DeviceSupport.isGen26Variant00() ? default26Chip1TestMmwave : default26Chip1TestSub6;
    } else if (DevicesFlags.is25TKIDevice()) {
      firmwareFlag = default25Chip1TestTki;
    } else if (DeviceSupport.isGen25Device()) {
      firmwareFlag =
          DeviceSupport.isGen25Variant00() ? default25Chip1TestMmwave : default25Chip1TestSub6;
    } else if (DeviceSupport.isSixthGen24Model()) {
      firmwareFlag =
          DeviceSupport.isGen24Variant00() || DeviceSupport.isSixthGen24ModelVariant01()
              ? default24Chip1Ci7Test
              : default24Chip1Ci6Test;
    } else if (DeviceSupport.isGen24Device()) {
      firmwareFlag = default24Chip1Test;
    } else if (DeviceSupport.isGen23Device()) {
      firmwareFlag = defaultP23Chip1TestImage;
    } else if (DeviceSupport.isGen22Device()) {
      firmwareFlag = defaultImageP22Chip2Test;
    } else if (DevicesFlags.isB3Device()) {
      firmwareFlag = defaultImageB3Chip1Test;
    } else {
      firmwareFlag = defaultImageP21Chip2Test;
    }
    return firmwareFlag.get();
  }

  /**
   * Chooses by chip type only. Under defaults the result is 0302 when isSt54lDevice holds and 0109
   * otherwise.
   */
  public String getMinMdkVersion() {
    return DeviceSupport.isSt54lDevice() ? minMdkVersionSt54l.get() : minMdkVersionSt54k.get();
  }

  public String getMinOsVersionNotRequireFullFlash() {
    return minOsVerNotRequireFullFlash.get();
  }

  public int getMinSraRcNum() {
    return minSraRcNum.get();
  }

  /**
   * Joins the prefix and number with no separator, so the defaults give RC3.
   */
  public String getRcVersionString() {
    return String.format("%s%d", rcVersionName.get(), getMinSraRcNum());
  }

  /**
   * Only when isSt54lDevice holds and the switch is on does the minimum version get a suffix,
   * chosen by the applet version's leading characters. Example with defaults and the switch on:
   * 0201 gives 0302_02x, 0301 gives 0302_03x, and 0401 falls through to plain 0302. On other chips
   * appletVersion is ignored.
   */
  public String getMdkVersionForApplet(String appletVersion) {
    if (DeviceSupport.isSt54lDevice()) {
      if (enableSt54lAppletVersionSpecificMdk.get()) {
        if (appletVersion != null) {
          if (appletVersion.startsWith("02")) {
            return getMinMdkVersion() + minMdkVersionSt54l02x.get();
          } else if (appletVersion.startsWith("03")) {
            return getMinMdkVersion() + minMdkVersionSt54l03x.get();
          }
        } else {
          // A null version is logged, and then falls through to the plain value.
          EuiccPixelLogger.getInstance()
              .error("enableSt54lAppletVersionSpecificMdk is active but appletVersion is null.");
        }
      }
      // Reached when the switch is off, the version is null, or the prefix is neither 02 nor 03.
      return minMdkVersionSt54l.get();
    } else {
      return minMdkVersionSt54k.get();
    }
  }

  public boolean isChipModeQueryAtBootup() {
    return chipModeQueryAtBootup.get();
  }

  public int getMinSusaRcNum() {
    return minSusaRcNum.get();
  }

  /**
   * Uses the same joining as getRcVersionString, but with the SUSA number, so the defaults give
   * RC2.
   */
  public String getMinSusaRcVersion() {
    return String.format("%s%d", rcVersionName.get(), getMinSusaRcNum());
  }

  public String getEuiccTilAid() {
    return euiccTilAid.get();
  }

  public boolean isChipModeRecoveryAtBootup() {
    return chipModeRecoveryAtBootup.get();
  }

  public String getAidFour() {
    return "A00000015141434C00";
  }

  public String getAidFive() {
    return "A00000015153504341534400";
  }

  public String getMockSimItlVersion() {
    return mockSimIssueItlVersion.get();
  }

  public String getMockSimOsVersion() {
    return mockSimIssueOsVersion.get();
  }

  public String getOflAtrPrefix() {
    return oflAtrPrefix.get();
  }

  public boolean isChip2ForceUpdateOverIso() {
    return chip2ForceUpdateOverIso.get();
  }

  public String getAidSix() {
    return "D2760001180001FF34108389C002D201";
  }

  public String getChip2SpiStateOff() {
    return chip2SpiStateOff.get();
  }

  public long getOtaAppletBackoffMillis() {
    return otaAppletBackoffMillis.get();
  }

  public String getChip2SpiStateOn() {
    return chip2SpiStateOn.get();
  }

  public int getOtaAppletMaxRescheduleCount() {
    return otaAppletMaxRescheduleCount.get();
  }

  public String getChip2SpiStateSysfs() {
    return chip2SpiStateSysfs.get();
  }

  public long getOtaBackoffMillis() {
    return otaBackoffMillis.get();
  }

  public String getAidSeven() {
    return "A000000809434343444B417631";
  }

  public int getOtaMaxRetryCount() {
    return otaMaxRetryCount.get();
  }

  /**
   * The B3 check comes first, so a device matching both B3 and generation 22 uses the B3 count.
   * Under defaults this returns 3 for either special case and 1 for every other device.
   */
  public int getOtaRescheduleCountForChip() {
    return DevicesFlags.isB3Device()
        ? b3OtaMaxRescheduleCount.get()
        : (DeviceSupport.isGen22Device()
            ? p22OtaMaxRescheduleCount.get()
            : otaMaxRescheduleCount.get());
  }

  /**
   * Constant 2, independent of flags and device.
   */
  public int getDefaultSlotId() {
    return 2;
  }

  public String getOtaProgressLogPath() {
    return otaProgressLogPath.get();
  }

  public long getPowerOffNfcTimeoutMillis() {
    return powerOffNfcTimeoutMillis.get();
  }

  public String getPsimVoltageHelpUrl() {
    return psimVoltageNotSupportedHelpCenterUrl.get();
  }

  public int getSeRecoveryMaxCount() {
    return seRecoveryMaxCount.get();
  }

  public String getAidEight() {
    return "A000000844A0434C464442534401";
  }

  public String getAidNine() {
    return "A000000030FF555001";
  }

  public String getDefaultNameP23Chip1Value() {
    return defaultNameP23Chip1.get();
  }

  /**
   * Reads the same flag that getDefaultFirmwareImageForUpgrade uses as its fallback, without any
   * device checks.
   */
  public String getDefaultImageP21Chip1() {
    return defaultImageP21Chip1.get();
  }

  /**
   * Reads the fallback flag of getDefaultFirmwareImage directly, skipping the device checks.
   */
  public String getDefaultImageP21Chip2() {
    return defaultImageP21Chip2.get();
  }

  /**
   * Reads the flag that both firmware getters pick for generation-23 devices, without the device
   * checks.
   */
  public String getDefaultP23Chip1Image() {
    return defaultP23Chip1Image.get();
  }

  public String getDefaultOwnerId() {
    return defaultOwnerId.get();
  }

  public String getDefaultPartChip1() {
    return defaultPartChip1.get();
  }

  public String getDefaultPartChip2() {
    return defaultPartChip2.get();
  }

  public String getDefaultPartP23Chip1() {
    return defaultPartP23Chip1.get();
  }

  public long getSetSimPowerStateDeadlineMillis() {
    return setSimPowerStateDeadlineMillis.get();
  }

  public String getAidTen() {
    return "A000000018434343555742410101";
  }

  public String getAidEleven() {
    return "A00000086753555300";
  }

  public long getWaitForGmsApiTimeoutMillis() {
    return waitForGmsApiTimeoutMillis.get();
  }

  public long getWaitForSeserviceTimeoutMillis() {
    return waitForSeserviceConnectionTimeoutMillis.get();
  }

  public String getAidTwelve() {
    return "A00000001800000047544F5749504500";
  }

  public boolean isDoDkaUpgradeEnabled() {
    return doDkaUpgrade.get();
  }

  /** Returns whether the image type check is enabled. */
  public static boolean isImageTypeCheckEnabled() {
    // Static, unlike the other getters, so it needs no instance. The flag field is already
    // initialized when the class loads.
    return shouldCheckImageTypeBeforeUpgrade.get();
  }

  public String getDefaultReaderChip1() {
    return defaultReaderChip1.get();
  }

  /**
   * All flag fields are static finals built while the class loads, so they exist before any getter
   * can run. Full-flash entries hold bare file names that the path getters join to a directory.
   */
  public static final ExperimentFlag<String> fullFlashImageV0Location =
      newStringFlag("euicc_full_flash_image_v0_location", "esim-full-v0.img");

  public static final ExperimentFlag<String> fullFlashImageV1Location =
      newStringFlag("euicc_full_flash_image_v1_location", "esim-full-v1.img");

  static {
    newStringFlag("euicc_full_flash_image_v1_security_location", "esim-full-v1.img");
  }

  public static final ExperimentFlag<String> fullFlashImageV1M40Location =
      newStringFlag("euicc_full_flash_image_v1_m40_location", "esim-full-v1-m40.img");

  public static final ExperimentFlag<String> fullFlashImageV1M41Location =
      newStringFlag("euicc_full_flash_image_v1_m41_location", "esim-full-v1-m41.img");

  public static final ExperimentFlag<String> fullOflFlashImageV1Location =
      newStringFlag("euicc_full_ofl_flash_image_v1_location", "esim-full-ofl-v1.img");

  public static final ExperimentFlag<String> felicaSdTagPatchLocation =
      newStringFlag("felica_sd_tag_patch_location", "Felica_Tag_66_Changer.apdu");

  /**
   * Holds an absolute path by default, unlike the full-flash names, and its getter returns it
   * without a prefix.
   */
  public static final ExperimentFlag<String> euiccImageV0Location =
      newStringFlag("euicc_image_v0_location", "/product/priv-app/EuiccSupportPixel/esim-v0.img");

  public static final ExperimentFlag<String> euiccImageV1Location =
      newStringFlag("euicc_image_v1_location", "/product/priv-app/EuiccSupportPixel/esim-v1.img");

  /**
   * Fallback directory in getDeviceFirmwareDirectory for devices that match none of its three
   * checks.
   */
  public static final ExperimentFlag<String> euiccSupportPixelAppLocation =
      newStringFlag("euicc_support_pixel_app_location", "/system_ext/priv-app/EuiccSupportPixel/");

  public static final ExperimentFlag<String> euiccSupportWearAppLocation =
      newStringFlag("euicc_support_wear_app_location", "/system_ext/priv-app/EuiccSupportWear/");

  public static final ExperimentFlag<String> euiccSupportWearSn300AppLocation =
      newStringFlag(
          "euicc_support_wear_app_location", "/system_ext/priv-app/EuiccSupportWear-SN300/");

  /**
   * Prefix used only when a full-flash path getter is called with fromApex set to true.
   */
  public static final ExperimentFlag<String> euiccSupportPixelApexLocation =
      newStringFlag(
          "euicc_support_pixel_apex_location", "/apex/com.google.pixel.euicc.update/etc/");

  /**
   * Chosen first by getDeviceFirmwareDirectory whenever isSt54lDevice holds.
   */
  public static final ExperimentFlag<String> euiccSupportPixelP23AppLocation =
      newStringFlag("euicc_support_pixel_app_location", "/system_ext/priv-app/EuiccSupportPixel-P23/");

  static {
    newStringFlag("der_files_folder_name", "DER_FILES");
  }
  /**
   * Flag-backed, unlike the fixed getAid literals, so this identifier can be overridden.
   */
  public static final ExperimentFlag<String> euiccTilAid =
      newStringFlag("euicc_til_aid", "D2760001180002FF34100089C0026E01");
  public static final ExperimentFlag<Boolean> isMockSimFixNeeded = newBooleanFlag("is_mock_sim_fix_needed", true);
  /**
   * Its default holds two comma-separated values. This class returns the text as is and does not
   * split it.
   */
  public static final ExperimentFlag<String> mockSimIssueOsVersion = newStringFlag("mock_sim_issue_os_version", "00010000,00000000");
  public static final ExperimentFlag<String> mockSimIssueItlVersion = newStringFlag("mock_sim_issue_itl_version", "00000001");
  /**
   * Chosen by all three image getters when isSixthGen26Model holds. Its default text equals the
   * mmwave default, and the two test flags also match each other, but each stays a separate flag
   * that can be overridden on its own.
   */
  public static final ExperimentFlag<String> default26Chip1Cfn =
      newStringFlag("default_image_26_chip1_cfn", "GGL_26_ST54L_CM8_EVT1.1_GSMALIVE_v1");
  public static final ExperimentFlag<String> default26Chip1TestCfn =
      newStringFlag("default_image_26_chip1_test_cfn", "GGL_26_ST54L_CM8_EVT1.1_GSMATEST_v1");
  /**
   * Only getDefaultFirmwareImageForUpgrade reads this flag, for generation-26 devices outside the
   * sixth model.
   */
  public static final ExperimentFlag<String> default26Chip1 =
      newStringFlag("default_image_26_chip1", "GGL_26_ST54L_PROTO_GSMALIVE_v1");
  static {
    newStringFlag("default_image_26_chip1_test", "GGL_26_ST54L_PROTO_GSMATEST_v1");
  }
  /**
   * Selected ahead of the generation-25 variant flags whenever is25TKIDevice holds.
   */
  public static final ExperimentFlag<String> default25Chip1Tki =
      newStringFlag("default_image_25_chip1_tki", "GGL_25_ST33J_JP3_EVT_GSMALIVE_v1");
  public static final ExperimentFlag<String> default25Chip1TestTki =
      newStringFlag("default_image_25_chip1_test_tki", "GGL_25_ST33J_JP3_EVT_GSMATEST_v1");
  public static final ExperimentFlag<String> default26Chip1Mmwave =
      newStringFlag("default_image_26_chip1_mmwave", "GGL_26_ST54L_CM8_EVT1.1_GSMALIVE_v1");
  public static final ExperimentFlag<String> default26Chip1Sub6 =
      newStringFlag("default_image_26_chip1_sub6", "GGL_26_ST54L_CM0_EVT1.0_GSMALIVE_v1");
  public static final ExperimentFlag<String> default26Chip1TestMmwave =
      newStringFlag("default_image_26_chip1_test_mmwave", "GGL_26_ST54L_CM8_EVT1.1_GSMATEST_v1");
  public static final ExperimentFlag<String> default26Chip1TestSub6 =
      newStringFlag("default_image_26_chip1_test_sub6", "GGL_26_ST54L_CM0_EVT1.0_GSMATEST_v1");
  public static final ExperimentFlag<String> default25Chip1Mmwave =
      newStringFlag("default_image_25_chip1_mmwave", "GGL_25_ST54L_CJ4_EVT_GSMALIVE_v2");
  public static final ExperimentFlag<String> default25Chip1Sub6 =
      newStringFlag("default_image_25_chip1_sub6", "GGL_25_ST54L_CJ6_EVT_GSMALIVE_v2");
  public static final ExperimentFlag<String> default25Chip1TestMmwave =
      newStringFlag("default_image_25_chip1_test_mmwave", "GGL_25_ST54L_CJ4_EVT_GSMATEST_v2");
  public static final ExperimentFlag<String> default25Chip1TestSub6 =
      newStringFlag("default_image_25_chip1_test_sub6", "GGL_25_ST54L_CJ6_EVT_GSMATEST_v2");
  /**
   * Catch-all for generation-24 builds that are neither the sixth model nor DVT or later.
   */
  public static final ExperimentFlag<String> default24Chip1 =
      newStringFlag("default_image_24_chip1", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CC9_v2");
  public static final ExperimentFlag<String> default24Chip1Cg7 =
      newStringFlag("default_image_24_chip1_cg7", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CG7_v2");
  public static final ExperimentFlag<String> default24Chip1Cc9 =
      newStringFlag("default_image_24_chip1_cc9", "GGL_P24_ST54L_GSMALIVE_534-1.1_DVT_CC9_v2");
  public static final ExperimentFlag<String> default24Chip1Ci6 =
      newStringFlag("default_image_24_chip1_ci6", "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI6_v2");
  public static final ExperimentFlag<String> default24Chip1Ci6Test =
      newStringFlag("default_image_24_chip1_ci6_test", "GGL_P24_ST54L_GSMATEST_534-1.1_EVT1.0_CI6_v2");
  public static final ExperimentFlag<String> default24Chip1Ci7 =
      newStringFlag("default_image_24_chip1_ci7", "GGL_P24_ST54L_GSMALIVE_534-1.1_EVT1.0_CI7_v1");
  public static final ExperimentFlag<String> default24Chip1Ci7Test =
      newStringFlag("default_image_24_chip1_ci7_test", "GGL_P24_ST54L_GSMATEST_534-1.1_EVT1.0_CI7_v1");
  public static final ExperimentFlag<String> default24Chip1Test =
      newStringFlag("default_image_24_chip1_test", "GGL_P24_ST54L_GSMATEST_534-1.1_DVT_CG7_QrTST_FMCT2");
  public static final ExperimentFlag<String> defaultP23Chip1Image =
      newStringFlag("default_image_p23_chip1", "GGL_P23_ST54L_GSMALIVE_M5.0_PVT1.0");
  public static final ExperimentFlag<String> defaultP23Chip1TestImage =
      newStringFlag("default_image_p23_chip1_test", "GGL_P23_ST54L_GSMATEST_M5.0_PVT1.0_QorvoTEST");
  public static final ExperimentFlag<String> defaultNameP23Chip1 = newStringFlag("default_name_p23_chip1", "ST54L");
  public static final ExperimentFlag<String> defaultPartP23Chip1 = newStringFlag("default_part_p23_chip1", "STM085");
  public static final ExperimentFlag<String> defaultSpiP23Chip1 = newStringFlag("default_spi_p23_chip1", "/dev/st54spi");
  public static final ExperimentFlag<String> defaultReaderP23Chip1 = newStringFlag("default_reader_p23_chip1", "eSE1");
  public static final ExperimentFlag<String> defaultImageP21Chip1 = newStringFlag("default_image_p21_chip1", "GGL_ST54K_DVT_2.0");
  public static final ExperimentFlag<String> defaultImageB3Chip1 = newStringFlag("default_image_b3_chip1", "GGL_B3_ST54K_EVT1.1_V2");
  public static final ExperimentFlag<String> defaultImageP22Chip1 = newStringFlag("default_image_p22_chip1", "GGL_P22_ST54K_GSMALIVE_DVT");
  public static final ExperimentFlag<String> defaultImageB3Chip1Test = newStringFlag("default_image_b3_chip1_test", "GGL_B3_ST54K_EVT1.1_TEST");
  public static final ExperimentFlag<String> defaultNameChip1 = newStringFlag("default_name_chip1", "ST54");
  public static final ExperimentFlag<String> defaultPartChip1 = newStringFlag("default_part_chip1", "STM074");
  public static final ExperimentFlag<String> defaultSpiChip1 = newStringFlag("default_spi_chip1", "/dev/st54spi");
  /**
   * Shared reader for every index other than 2 in getReaderForUpgrade, getReaderForChip and
   * getReaderForUpdate, and returned directly by getDefaultReaderChip1.
   */
  public static final ExperimentFlag<String> defaultReaderChip1 = newStringFlag("default_reader_chip1", "eSE1");
  public static final ExperimentFlag<String> defaultImageP21Chip2 = newStringFlag("default_image_p21_chip2", "GGL_ST33J_GSMALIVE_EVT_1.0");
  public static final ExperimentFlag<String> defaultImageP22Chip2 = newStringFlag("default_image_p22_chip2", "GGLP22_ST33J_GSMALIVE_DVT1.0");
  public static final ExperimentFlag<String> defaultImageP21Chip2Test = newStringFlag("default_image_p21_chip2_test", "GGL_ST33J_GSMATEST_EVT_1.0");
  public static final ExperimentFlag<String> defaultImageP22Chip2Test = newStringFlag("default_image_p22_chip2_test", "GGLP22_ST33J_GSMATEST_DVT1.0");
  public static final ExperimentFlag<String> defaultNameChip2 = newStringFlag("default_name_chip2", "ST33");
  public static final ExperimentFlag<String> defaultPartChip2 = newStringFlag("default_part_chip2", "STM068");
  public static final ExperimentFlag<String> defaultSpiChip2 = newStringFlag("default_spi_chip2", "/dev/st33spi");
  /**
   * Used by getReaderForUpdate for chip 2 only while multi-SIM is enabled.
   */
  public static final ExperimentFlag<String> defaultReaderForUpdateChip2 = newStringFlag("default_reader_for_update_chip2", "SIM2");
  /**
   * Used by getReaderForUpgrade for chip 2 whatever the multi-SIM state.
   */
  public static final ExperimentFlag<String> defaultReaderForUpgradeChip2 = newStringFlag("default_reader_for_upgrade_chip2", "eSE2");
  public static final ExperimentFlag<String> defaultOwnerId = newStringFlag("default_owner_id", "GGL");
  /**
   * getSimReader returns this when multi-SIM is disabled, and multiSimReader when it is enabled.
   */
  public static final ExperimentFlag<String> singleSimReader = newStringFlag("single_sim_reader", "SIM1");
  public static final ExperimentFlag<String> multiSimReader = newStringFlag("multi_sim_reader", "SIM2");
  /**
   * Used by getReaderForUpdate for chip 2 when multi-SIM is disabled.
   */
  public static final ExperimentFlag<String> defaultReaderChip2 = newStringFlag("default_reader_chip2", "SIM1");

  /**
   * Path and state strings are returned as plain text. This class neither reads the sysfs file nor
   * compares against these values.
   */
  public static final ExperimentFlag<String> chip2SpiStateSysfs = newStringFlag("chip2_spi_state_sysfs", "/sys/class/st33spi/st33spi/st33spi_state");
  public static final ExperimentFlag<String> chip2SpiStateOn = newStringFlag("chip2_spi_state_on", "33");
  public static final ExperimentFlag<String> chip2SpiStateOff = newStringFlag("chip2_spi_state_off", "0");
  public static final ExperimentFlag<Boolean> chip2ForceUpdateOverIso = newBooleanFlag("chip2_force_update_over_iso", true);

  // Failure tolerance flags
  public static final ExperimentFlag<Integer> otaMaxRetryCount = newIntFlag("ota_max_retry_count", 3);
  /**
   * Generic reschedule limit. getOtaRescheduleCountForChip replaces it with the B3 or p22 count on
   * those devices.
   */
  public static final ExperimentFlag<Integer> otaMaxRescheduleCount = newIntFlag("ota_max_reschedule_count", 1);
  public static final ExperimentFlag<Integer> otaAppletMaxRescheduleCount = newIntFlag("ota_applet_max_reschedule_count", 1);
  public static final ExperimentFlag<Integer> b3OtaMaxRescheduleCount = newIntFlag("b3_ota_max_reschedule_count", 3);
  public static final ExperimentFlag<Integer> p22OtaMaxRescheduleCount = newIntFlag("p22_ota_max_reschedule_count", 3);
  /**
   * Defaults are in milliseconds, so 45000 is 45 seconds. The next two are 30 and 5 seconds.
   */
  public static final ExperimentFlag<Long> setSimPowerStateDeadlineMillis = newLongFlag("set_sim_power_state_deadline_millis", 45000L);
  public static final ExperimentFlag<Long> waitForSeserviceConnectionTimeoutMillis = newLongFlag("wait_for_seservice_connection_timeout_millis", 30000L);
  public static final ExperimentFlag<Long> waitForGmsApiTimeoutMillis = newLongFlag("wait_for_gms_api_timeout_millis", 5000L);
  static {
    newLongFlag("start_ota_on_psim_service_timeout_millis", 45000L);
  }
  /**
   * 120000 ms is a two-minute default, and the applet backoff below uses the same value.
   */
  public static final ExperimentFlag<Long> otaBackoffMillis = newLongFlag("ota_backoff_millis", 120000L);
  public static final ExperimentFlag<Long> otaAppletBackoffMillis = newLongFlag("ota_applet_backoff_millis", 120000L);
  public static final ExperimentFlag<Long> otaMinimumLatencyMillis = newLongFlag("ota_minimum_latency_millis", 0L);
  public static final ExperimentFlag<Long> otaAppletMinimumLatencyMillis = newLongFlag("ota_applet_minimum_latency_millis", 0L);
  public static final ExperimentFlag<String> minOsVerNotRequireFullFlash = newStringFlag("min_os_ver_not_require_full_flash", "00010000");
  /**
   * Parsed by getDeviceSkuMap as comma-separated key:value entries, where a value may list several
   * items separated by a pipe.
   */
  public static final ExperimentFlag<String> japanDeviceSku =
      newStringFlag(
          "japan_device_sku",
          "flame:G020N,coral:G020Q,needlefish:G025B,sunfish:G025M,redfin:G5NZ6,bramble:G025H,"
              + "barbet:G4S1M,oriole:GR1YH,raven:GF5KQ,passport:GPQ72");
  public static final ExperimentFlag<String> otaProgressLogPath =
      newStringFlag("ota_progress_log_path", "/data/com.google.euiccpixel/ota_progress.txt");

  /**
   * Recovery switches that start disabled, each read directly by its getter with no device checks.
   */
  public static final ExperimentFlag<Boolean> shouldRecoverCardStateError = newBooleanFlag("should_recover_card_state_error", false);
  public static final ExperimentFlag<Boolean> shouldRecoverCardStateAbsent = newBooleanFlag("should_recover_card_state_absent", false);
  public static final ExperimentFlag<Boolean> shouldEnableEsimGcRecovery = newBooleanFlag("should_enable_esim_gc_recovery", false);
  public static final ExperimentFlag<Integer> esimGcRecoveryMaxCount = newIntFlag("esim_gc_recovery_max_count", 3);
  /**
   * Boolean switches that start enabled. Each one reached by a getter is returned unchanged,
   * except shouldCheckIsoSignalBeforeOta, which isIsoSignalCheckEnabled also gates on chip count.
   */
  public static final ExperimentFlag<Boolean> shouldCheckPsimVoltage = newBooleanFlag("should_check_psim_voltage", true);
  public static final ExperimentFlag<Boolean> shouldCheckImageTypeBeforeUpgrade = newBooleanFlag("should_check_image_type_before_upgrade", true);
  public static final ExperimentFlag<Boolean> shouldCheckBatteryStatusBeforeUpgrade = newBooleanFlag("should_check_battery_status_before_upgrade", true);
  public static final ExperimentFlag<Boolean> shouldSearchPatchFromApexPath = newBooleanFlag("should_search_patch_from_apex_path", true);
  public static final ExperimentFlag<Boolean> shouldCheckFelicaSd = newBooleanFlag("should_check_felica_sd", true);
  public static final ExperimentFlag<Boolean> shouldFirmwareUpdateAfterUpgrade = newBooleanFlag("should_firmware_update_after_upgrade", true);
  public static final ExperimentFlag<Boolean> shouldAppletUpdateAfterUpgrade = newBooleanFlag("should_applet_update_after_upgrade", true);
  public static final ExperimentFlag<Boolean> shouldFirmwareUpdateAfterSetupWizard = newBooleanFlag("should_firmware_update_after_setup_wizard", true);
  public static final ExperimentFlag<Boolean> shouldTryDataRetentionUpgrade = newBooleanFlag("should_try_data_retention_upgrade", true);
  public static final ExperimentFlag<Boolean> shouldCheckIsoSignalBeforeOta = newBooleanFlag("should_check_iso_signal_before_ota", true);
  public static final ExperimentFlag<Boolean> shouldAppletUpdateDuringIdle = newBooleanFlag("should_applet_update_during_idle", false);
  /**
   * A comma-separated list of eleven hex strings, spread across the three concatenated literals.
   */
  public static final ExperimentFlag<String> felicaSdTagPatchFcList = newStringFlag(
          "felica_sd_tag_patch_fc_list",
          "443136303938353741,443136313035303641,443136303938353941,443136313035303642,"
                  + "443136313339363041,443136313536303941,44313631303530365A,44313630393835375A,"
                  + "44313630393835395A,44313631353630395A,44313631333936305A");
  /**
   * Turned into a set by getFelicaKeyPatchSkuSet. The default yields four entries.
   */
  public static final ExperimentFlag<String> felicaKeyPatchSkuList = newStringFlag("felica_key_patch_sku_list", "GQ57S,GWVK6,G1B60,GC15S");
  static {
    newStringFlag("b3_blocking_patch_sku_list", "GB17L");
  }
  /**
   * 3000 ms, or three seconds, by default.
   */
  public static final ExperimentFlag<Long> powerOffNfcTimeoutMillis = newLongFlag("power_off_nfc_timeout_millis", 3000L);
  public static final ExperimentFlag<Integer> euiccRecoveryMaxCount = newIntFlag("euicc_recovery_max_count", 3);
  public static final ExperimentFlag<Integer> seRecoveryMaxCount = newIntFlag("se_recovery_max_count", 3);
  /**
   * An int rather than a long like the other millisecond settings, with a default of 1.
   */
  public static final ExperimentFlag<Integer> euiccOverrideDeadlineMs = newIntFlag("euicc_override_deadline_ms", 1);
  /**
   * Prefix shared by getRcVersionString and getMinSusaRcVersion, each of which appends its own
   * number.
   */
  public static final ExperimentFlag<String> rcVersionName = newStringFlag("rc_version_name", "RC");
  /**
   * Returned by getMinMdkVersion and getMdkVersionForApplet when isSt54lDevice is false.
   */
  public static final ExperimentFlag<String> minMdkVersionSt54k = newStringFlag("min_mdk_version_st54k", "0109");
  public static final ExperimentFlag<String> minMdkVersionSt54l = newStringFlag("min_mdk_version_st54l", "0302");
  /**
   * Suffixes appended to the st54l minimum only when enableSt54lAppletVersionSpecificMdk is on,
   * which it is not by default.
   */
  public static final ExperimentFlag<String> minMdkVersionSt54l02x = newStringFlag("min_mdk_version_st54l_02x", "_02x");
  public static final ExperimentFlag<String> minMdkVersionSt54l03x = newStringFlag("min_mdk_version_st54l_03x", "_03x");
  public static final ExperimentFlag<Boolean> enableSt54lAppletVersionSpecificMdk = newBooleanFlag("enable_st54l_applet_version_specific_mdk", false);
  static {
    newStringFlag("wear_dka_version", "040A01");
  }
  /**
   * Formatted after rcVersionName by getRcVersionString, so the default 3 gives RC3.
   */
  public static final ExperimentFlag<Integer> minSraRcNum = newIntFlag("min_sra_rc_num", 3);
  public static final ExperimentFlag<Integer> minSusaRcNum = newIntFlag("min_susa_rc_num", 2);
  public static final ExperimentFlag<Boolean> doDkaUpgrade = newBooleanFlag("do_dka_upgrade", true);
  /**
   * Read by isSraUpgradeEnabled with no device checks, unlike doSusaUpgrade, which
   * isSusaUpgradeEnabled also gates on device support and generation.
   */
  public static final ExperimentFlag<Boolean> doSraUpgrade = newBooleanFlag("do_sra_upgrade", false);
  public static final ExperimentFlag<Boolean> doSusaUpgrade = newBooleanFlag("do_susa_upgrade", true);
  public static final ExperimentFlag<Boolean> sendSeStateIntents = newBooleanFlag("send_se_state_intents", true);
  public static final ExperimentFlag<Boolean> scheduleAppletUpdates = newBooleanFlag("schedule_applet_updates", true);
  public static final ExperimentFlag<Long> st33UpgradeColdResetDelayMillis = newLongFlag("st33_upgrade_cold_reset_delay_millis", 5000L);
  public static final ExperimentFlag<Boolean> chipModeQueryAtBootup = newBooleanFlag("chip_mode_query_at_bootup", true);
  public static final ExperimentFlag<Boolean> chipModeRecoveryAtBootup = newBooleanFlag("chip_mode_recovery_at_bootup", true);
  public static final ExperimentFlag<Boolean> supportMetricsUpload = newBooleanFlag("support_metrics_upload", false);
  /**
   * Duration conversions give 86400000 ms here, which is 24 hours, and 600000 ms for the
   * ten-minute minimum below.
   */
  public static final ExperimentFlag<Long> metricsUploadIntervalMillis = newLongFlag("metrics_upload_interval_millis", Duration.ofHours(24).toMillis());
  public static final ExperimentFlag<Long> metricsUploadMinimalIntervalMillis = newLongFlag("metrics_upload_minimal_interval_millis", Duration.ofMinutes(10).toMillis());
  public static final ExperimentFlag<Boolean> supportSeRecovery = newBooleanFlag("support_se_recovery", false);
  /**
   * Hex text returned unchanged by getOflAtrPrefix.
   */
  public static final ExperimentFlag<String> oflAtrPrefix = newStringFlag("ofl_atr_prefix", "3B9497C00A3F");
  public static final ExperimentFlag<String> psimVoltageNotSupportedHelpCenterUrl = newStringFlag( "psim_voltage_not_supported_help_center_url", "https://support.google.com/pixelphone?p=insert_sim");
  /**
   * Long hex strings returned verbatim by getFelicaAmsd, getFelicaSdClifdb and getFelicaSd. This
   * class does not parse them.
   */
  public static final ExperimentFlag<String> felicaAmsd = newStringFlag("felica_amsd", "668181737F06072A864886FC6B01600B06092A864886FC6B020203630906072A864886FC6B03640B06092A864886FC6B040370640B06092A864886FC6B041130650E060C2A864886FC6B050602000001660E060C2B060104012A026E010301008004C000000381040602010382040000001B831001010002020003000101000000000000");
  public static final ExperimentFlag<String> felicaSdClifdb = newStringFlag("felica_sd_clifdb", "6674737206072A864886FC6B01600B06092A864886FC6B020203630906072A864886FC6B03640B06092A864886FC6B040370650E060C2A864886FC6B050602000001660E060C2B060104012A026E010301008004C000000381040602010382040000001B831001010002020003000101000000000000");
  public static final ExperimentFlag<String> felicaSd = newStringFlag("felica_sd", "6674737206072A864886FC6B01600B06092A864886FC6B020203630906072A864886FC6B03640B06092A864886FC6B040370650E060C2A864886FC6B050602000001660E060C2B060104012A026E010301008004C000000381040602010382040000001B831001010002020003000101000000000000");
}
