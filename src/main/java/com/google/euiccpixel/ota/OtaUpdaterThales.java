/*
 * Reads versions from the Thales secure element chips and drives their firmware, applet and
 * configuration updates. Version data is fetched over OMAPI logical channels with GET DATA APDUs,
 * cached per chip in ChipContext or in the applet-version fields, mirrored to system properties,
 * and turned into readable labels through the static lookup maps. startOtaIfNecessary is the
 * boot-time entry: it refreshes each chip's OS version, then either posts a redirect notification
 * or runs the firmware update, followed on the default chip by the Felica SD, applet, access-rule
 * and wipe-list steps. startUpgrade performs a full image upgrade in debug or eng builds and then
 * reruns the same follow-up steps. Cached version reads are guarded by a shared lock and refreshed
 * only after their cache flag is cleared.
 */
package com.google.euiccpixel.ota;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.asn1.Asn1Converter;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.LogHelper;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.model.ImageParameters;
import com.google.euiccpixel.model.OsVersion;
import com.google.euiccpixel.ota.thales.UpdateManager;
import com.google.euiccpixel.ota.thales.UpgradeManager;
import com.google.euiccpixel.ota.thales.UpgradeParameters;
import com.google.euiccpixel.reflect.SystemPropertiesReflector;
import com.google.euiccpixel.storage.OtaPrefs;
import com.google.euiccpixel.telephony.OmapiUiccChannelApi;
import com.google.euiccpixel.telephony.PhysicalUiccSlotStatus;
import com.google.euiccpixel.telephony.UiccChannelApi;
import com.google.euiccpixel.telephony.UiccChannelException;
import com.google.euiccpixel.telephony.UiccLogicalChannel;
import com.google.euiccpixel.telephony.UiccSlotsException;
import com.google.euiccpixel.ui.OtaUpdateFragment.ExecuteResult;
import com.google.euiccpixel.ui.OtaUpdateSidecar.OtaProgressUpdater;
import com.google.euiccpixel.util.LogUtil;
import com.google.euiccpixel.util.NfcHelper;
import com.valravel.device.cosupgrademanager.media.SEMediaException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** OS updater specific to Thales. */
public class OtaUpdaterThales extends OtaUpdater {

  /**
   * Per-chip state, stored in mChipContext at index chip ID minus one; the version fields hold the
   * hex strings from readEuiccVersionNumber after extractVersion has stripped their first four
   * characters.
   */
  public class ChipContext {
    /**
     * Value read with GET DATA tag 0xFE; it is also the key looked up in versionMap and the first
     * part of the exported osversion system property.
     */
    private String mOsVersion;
    /**
     * Value of tag 0xFD; setOflImageType derives mRunningOflImage from it, and
     * startUpdateIfNecessary passes it to UpdateManager to decide whether a secondary-chip update
     * needs a reset.
     */
    private String mPatchabilityStatus;
    /**
     * Value of tag 0xFC, the key looked up in configMap.
     */
    private String mConfigurationVersion;
    /**
     * Cache flag for updateOsVersion: while true the chip is not queried again. It is cleared on a
     * read failure and after a firmware update or upgrade, so the next call reads fresh values.
     */
    private boolean mOsVersionUpdated;
    /**
     * Set once a firmware update on this chip reports success; on the default chip it makes
     * startAppletUpdateIfNecessary run the wipe-list clean.
     */
    private boolean mEosUpdateDone = false;
    /**
     * True when the patchability tag marks an OFL image; passed to
     * UpdateManager.checkAndPerformUpdate.
     */
    private boolean mRunningOflImage = false;
  }

  /**
   * Context captured by the first get call; later get calls ignore their argument because the
   * singleton already exists.
   */
  private Context mContext;
  /**
   * Last value passed to updateOtaStatus; getOtaStatus returns the copy stored through OtaPrefs
   * instead.
   */
  private int mStatus;
  private OtaFlags mOtaFlag;
  protected TelephonyManager mTm;
  private static volatile OtaUpdaterThales sInstance;
  private static volatile AppletUpdaterThales sAppletUpdater;
  private static volatile FelicaSdUpdater sFelicaSdUpdater;
  private static volatile AccessRuleUpdaterThales sAccessRuleUpdater;
  /**
   * Always has two slots, but the constructor fills only the first mSupportedChipCount. On
   * single-chip devices index 1 stays null, so isValidChipId must pass before any index is used.
   */
  private ChipContext[] mChipContext = new ChipContext[2];
  /**
   * Number of chips handled, 1 or 2, set from DevicesFlags.hasTwoChips in the constructor; it
   * bounds every chip loop and isValidChipId.
   */
  private static int mSupportedChipCount = 1;
  /**
   * Serializes the cached OS-version and applet-version refreshes, so two threads cannot issue the
   * read APDUs for the same cache at the same time.
   */
  private static final Object sLock = new Object();
  /**
   * Hex applet versions from readAppletVersion (tag 0x80 minus its first four characters). Each
   * stays null until its applet has been read, and each is the key into its matching version map.
   */
  String mDkAppletVersion, mSrAppletVersion, mSusAppletVersion;
  /**
   * Cache flag for updateAppletVersions, set after the first readAppletVersions that does not
   * throw and cleared when that read throws.
   */
  private boolean mAppletVersionsUpdated = false;
  /**
   * Result of the last setIsDckDevice call. Until one runs it is false, so sendUpdateNotification
   * and cleanup do nothing.
   */
  private boolean isDckDevice = false; // Flag to control DCK code

  /**
   * Set when an applet upgrade path has run in this instance. Together with mEosUpdateDone these
   * flags trigger applyWipeListClean, and nothing in this class resets them.
   */
  private boolean dkAppletUpgradeDone = false;
  private boolean srAppletUpgradeDone = false;
  private boolean susAppletUpgradeDone = false;

  /**
   * Maps the tag 0xFE OS version hex string to a readable label; a missing key yields null. The
   * labels are logged and also passed to the applet updater and OtaUtilsThales, which choose
   * images, certificate type and commands from them.
   */
  public static Map<String, String> versionMap = new HashMap<String, String>();
  static {
    versionMap.put("060A2B060104012A026E01030607D0023F14FC0108", "P21_ST54_PRE_PROTO1.0");
    versionMap.put("060A2B060104012A026E01030607D0023415120200", "P21_ST33_PROTO1.0");
    versionMap.put("060A2B060104012A026E01030607D0023F14FC0117", "P21_ST54_PROTO1.0");
    versionMap.put("060A2B060104012A026E01030607D0023415120200", "P21_ST33_EVT1.0");
    versionMap.put("060A2B060104012A026E01030607D0023F15240108", "P21_ST54_EVT1.0");
    versionMap.put("060104012A026E01030607D0023F15240111", "P21_ST54_PRE_DVT1.0");
    versionMap.put("060104012A026E01030607D0023F15240112", "P21_ST54_DVT1.0");
    versionMap.put("060A2B060104012A026E01030607D0023F15240112", "P21_ST54_DVT2.0");
    versionMap.put("060A2B060104012A026E01030607D0023F15460106", "P22_ST54_EVT1.1");
    versionMap.put("060A2B060104012A026E01030607D0023F15460110", "P22_ST54_DVT1.0");
    versionMap.put("060B2B060104012A026E0103010607D0023415610004", "P22_ST33_EVT1.0");
    versionMap.put("060B2B060104012A026E0103010607D0023415690100", "P22_ST33_DVT1.0");

    versionMap.put("060A2B060104012A026E01030607D0026A159B0100", "P23_ST54L_PROTO1.0");
    versionMap.put("060A2B060104012A026E01030607D0026A159B0101", "P23_ST54L_PROTO1.1");
    versionMap.put("060A2B060104012A026E01030607D0026A159B0102", "P23_ST54L_M3_EVT1.0");

    versionMap.put("060C2B060104012A026E010301000607D0026A159B0103", "P23_ST54L_M3.1_EVT1.0");
    versionMap.put("060C2B060104012A026E010301000607D0026A159B0106", "P23_ST54L_M3.5_EVT1.0");

    versionMap.put("060C2B060104012A026E010301000607D0026A159B0108", "P23_ST54L_M4.1_DVT1.0");
    versionMap.put("060C2B060104012A026E010301000607D0026A159B0109", "P23_ST54L_M5_PVT1.0");

    versionMap.put("060C2B060104012A026E010301000607D0026A15E00102", "GEN24_ST54L_EVT1.1_DVT");
    versionMap.put("060C2B060104012A026E010301000607D0026A15FA0108", "GEN25_ST54L_EVT");
  }

  /**
   * Maps the tag 0xFC configuration hex string to a readable label, used for logging and, together
   * with the versionMap label, for choosing applet images and wipe-list commands.
   */
  public static Map<String, String> configMap = new HashMap<String, String>();
  static {
    configMap.put("43303030303030303741", "ST33_CONFIG_1");
    configMap.put("443135313835343941", "ST54_CONFIG_1");
    configMap.put("443135333933343641", "ST54_CONFIG_2");
    configMap.put("443135343035373641", "ST33_CONFIG_3");
    configMap.put("443135343038393441", "ST54_CONFIG_2");
    configMap.put("7072652D4454563031", "ST54_CONFIG_3.0");
    configMap.put("443135343439373641", "ST54_CONFIG_3.1");
    configMap.put("443135343633343641", "ST54_CONFIG_3.2");
    configMap.put("443135353032393441", "ST54_CONFIG_3.3/EVT Cert");
    configMap.put("443135353431323541", "ST54_CONFIG_3.4/CCC 1.0.1");
    configMap.put("443135353633353041", "ST54_CONFIG_3.5/CCC 1.0.1 USRA2.1");
    configMap.put("443135353633353042", "ST54_CONFIG_3.6/CCC 1.0.1 USRA2.2");
    configMap.put("443135343734303441", "ST54_CONFIG_4.0/B3_PROTO_1.1");
    configMap.put("443135353439333241", "ST54_CONFIG_4.1/B3_EVT_1.1");
    configMap.put("443135353439343141", "ST54_CONFIG_4.2/B3_EVT_1.1");
    configMap.put("443135353439343143", "ST54_CONFIG_4.3/B3_EVT_1.1_V2");
    configMap.put("443135353439343144", "ST54_CONFIG_4.4/B3_EVT_1.1_V2");
    configMap.put("443135353439343142", "ST54_CONFIG_4.5/B3_EVT_1.1_GSMA_TEST");
    configMap.put("443135363337323241", "ST54_CONFIG_5.0/P22_EVT_1.1");
    configMap.put("443135363431383441", "ST54_CONFIG_5.1/P22_EVT_1.1");
    configMap.put("443135363431383442", "ST54_CONFIG_5.2/P22_EVT_1.1_GSMA_TEST");
    configMap.put("443135363737303441", "ST54_CONFIG_5.3/P22_DVT_1.0");
    configMap.put("443135363737313041", "ST54_CONFIG_5.4/P22_DVT_1.0");
    configMap.put("443135363737313042", "ST54_CONFIG_5.5/P22_DVT_1.0_GSMA_TEST");
    configMap.put("443135363031383541", "ST33_CONFIG_4/P22_EVT_1.0");
    configMap.put("443135363032373741", "ST33_CONFIG_4/P22_EVT_1.0_GSMA_TEST");
    configMap.put("443135363739373441", "ST33_CONFIG_5/P22_DVT_1.0");
    configMap.put("443135363739373541", "ST33_CONFIG_5/P22_DVT_1.0_GSMA_LIVE");
    configMap.put("443135363739373542", "ST33_CONFIG_5/P22_DVT_1.0_GSMA_TEST");
    configMap.put("443135383133333942", "ST54_CONFIG_6.1/P23_PROTO_1.1_GSMA_LIVE");
    configMap.put("443135383133333943", "ST54_CONFIG_6.2/P23_PROTO_1.1_GSMA_TEST");
    configMap.put("443135383831363542", "ST54_CONFIG_6.3/P23_M3_EVT_1.0_GSMA_LIVE");
    configMap.put("443135383831363543", "ST54_CONFIG_6.4/P23_M3_EVT_1.0_GSMA_TEST");
    configMap.put("443135383831363544", "ST54_CONFIG_6.5/P23_M3.1_EVT_1.0_GSMA_LIVE");
    configMap.put("443135383831363545", "ST54_CONFIG_6.6/P23_M3.1_EVT_1.0_GSMA_TEST");
    configMap.put("443135393438353041", "ST54_CONFIG_6.6/P23_M4.0_DVT_1.0");

    configMap.put("443135313835343941", "ST54_CONFIG_6.7/P23_M4.0_DVT_1.0_FIXDATA");

    configMap.put("443135393534343342", "ST54_CONFIG_6.8/P23_M4.1_DVT_1.0_GSMA_LIVE");
    configMap.put("443135393535343741", "ST54_CONFIG_6.9/P23_M4.1_DVT_1.0_GSMA_TEST");
    configMap.put("443135393632303141", "ST54_CONFIG_6.10/P23_M5_PVT_1.0_GSMA_LIVE");
    configMap.put("443135393632373341", "ST54_CONFIG_6.11/P23_M5_PVT_1.0_GSMA_LIVE");

    configMap.put("443135393632373342", "ST54_CONFIG_6.12/P23_M5_PVT_1.0_GSMA_TEST");
    configMap.put("443135393736313841", "ST54_CONFIG_6.13/P23_M5_PVT_1.0_GSMA_LIVE_ppVersion_Fixed");
    configMap.put("443135393933333741", "ST54_CONFIG_6.14/P23_M5_PVT_1.0_GSMA_LIVE_ppVersion_Fixed");

    configMap.put("443135393730303941", "ST54_CONFIG_7.0/GEN24_PROTO_1.0_TOKEN");
    configMap.put("443136303733353641", "ST54_CONFIG_7.1/GEN24_EVT_1.1_TOKEN");

    configMap.put("443136303833393941", "ST54_CONFIG_7.2/GEN24_EVT_1.1_GSMA_LIVE");
    configMap.put("443136303833393942", "ST54_CONFIG_7.3/GEN24_EVT_1.1_GSMA_TEST");

    configMap.put("443136303938353741", "ST54_CONFIG_7.4/GEN24_DVT_CC9_GSMA_LIVE_TOKEN");
    configMap.put("44313630393835375A", "ST54_CONFIG_7.4/GEN24_DVT_CC9_GSMA_LIVE_TOKEN_PATCH");
    configMap.put("443136303938353742", "ST54_CONFIG_7.4/GEN24_DVT_CC9_GSMA_LIVE_TOKEN_v2");

    configMap.put("443136313035303641", "ST54_CONFIG_7.5/GEN24_DVT_CC9_GSMA_LIVE");
    configMap.put("44313631303530365A", "ST54_CONFIG_7.5/GEN24_DVT_CC9CG7_GSMA_LIVE_PATCH");
    configMap.put("443136313035303643", "ST54_CONFIG_7.5/GEN24_DVT_CC9_GSMA_LIVE_v2");

    configMap.put("443136303938353941", "ST54_CONFIG_7.6/GEN24_DVT_CG7_GSMA_LIVE_TOKEN");
    configMap.put("44313630393835395A", "ST54_CONFIG_7.6/GEN24_DVT_CG7_GSMA_LIVE_TOKEN_PATCH");
    configMap.put("443136303938353942", "ST54_CONFIG_7.6/GEN24_DVT_CG7_GSMA_LIVE_TOKEN_v2");

    configMap.put("443136313035303642", "ST54_CONFIG_7.7/GEN24_DVT_CG7_GSMA_LIVE");
    configMap.put("443136313035303644", "ST54_CONFIG_7.7/GEN24_DVT_CG7_GSMA_LIVE_v2");

    configMap.put("443136313038383641", "ST54_CONFIG_7.8/GEN24_DVT_CG7_GSMA_LIVE");
    configMap.put("443136313038383642", "ST54_CONFIG_7.9/GEN24_DVT_CG7_GSMA_TEST");

    configMap.put("443136313138303241", "ST54_CONFIG_7.10/GEN24_DVT_CG7_GSMA_LIVE");
    configMap.put("443136313138303242", "ST54_CONFIG_7.11/GEN24_DVT_CG7_GSMA_TEST");

    configMap.put("443136313339363041", "ST54_CONFIG_7.12/GEN24_EVT1.0_CI6_GSMA_LIVE_TOKEN");
    configMap.put("44313631333936305A", "ST54_CONFIG_7.12/GEN24_EVT1.0_CI6_GSMA_LIVE_TOKEN_PATCH");
    configMap.put("443136313339363042", "ST54_CONFIG_7.12/GEN24_EVT1.0_CI6_GSMA_LIVE_TOKEN_v2");

    configMap.put("443136313339363141", "ST54_CONFIG_7.13/GEN24_EVT1.0_CI7_GSMA_LIVE_TOKEN");

    configMap.put("443136313536303941", "ST54_CONFIG_7.14/GEN24_EVT1.0_CI6_GSMA_LIVE");
    configMap.put("44313631353630395A", "ST54_CONFIG_7.14/GEN24_EVT1.0_CI6_GSMA_LIVE_PATCH");
    configMap.put("443136313536303942", "ST54_CONFIG_7.14/GEN24_EVT1.0_CI6_GSMA_LIVE_v2");
    configMap.put("443136313536303943", "ST54_CONFIG_7.14/GEN24_EVT1.0_CI6_GSMA_TEST_v2");

    configMap.put("443136313635303441", "ST33_CONFIG_8.0/GEN25_PROTO_JP3_GSMA_LIVE_v1");

    configMap.put("443136313831353241", "ST54_CONFIG_9.0/GEN25_PROTO_CI9_GSMA_LIVE_v1");
    configMap.put("443136313831373841", "ST54_CONFIG_9.1/GEN25_PROTO_CI9_GSMA_LIVE_v1");
    configMap.put("443136313831373842", "ST54_CONFIG_9.2/GEN25_PROTO_CI9_GSMA_TEST_v1");

    configMap.put("443136323331393241", "ST54_CONFIG_9.3/GEN25_EVT_CJ4_GSMA_LIVE_v1");
    configMap.put("443136323331393141", "ST54_CONFIG_9.4/GEN25_EVT_CJ6_GSMA_LIVE_v1");

    configMap.put("443136323434383241", "ST54_CONFIG_9.5/GEN25_EVT_CJ4_GSMA_LIVE_v1");
    configMap.put("443136323434383242", "ST54_CONFIG_9.6/GEN25_EVT_CJ4_GSMA_TEST_v1");

    configMap.put("443136323434383141", "ST54_CONFIG_9.7/GEN25_EVT_CJ6_GSMA_LIVE_v1");
    configMap.put("443136323434383142", "ST54_CONFIG_9.8/GEN25_EVT_CJ6_GSMA_TEST_v1");
  }

  /**
   * Maps a DKA version hex to a build name. startAppletUpdateIfNecessary reads the RC number from
   * characters 20 to 21 of that name, so new entries must keep the same layout:
   * DKA_1_0_BUILD_040_RC02_DEBUG gives substring(20, 22) = 02.
   */
  public static Map<String, String> dkVersionMap = new HashMap<String, String>();
  static {
    dkVersionMap.put("01000015FF", "DKA_1_0_BUILD_021_BETA4_DEBUG");
    dkVersionMap.put("0100001500", "DKA_1_0_BUILD_021_BETA4_DEFAULT");
    dkVersionMap.put("0100001DFF", "DKA_1_0_BUILD_029_RC01_DEBUG");
    dkVersionMap.put("0100001D00", "DKA_1_0_BUILD_029_RC01_DEFAULT");
    dkVersionMap.put("01000028FF", "DKA_1_0_BUILD_040_RC02_DEBUG");
    dkVersionMap.put("0100002800", "DKA_1_0_BUILD_040_RC02_DEFAULT");
    dkVersionMap.put("01010003FF", "DKA_1_1_BUILD_003_RC03_DEBUG");
    dkVersionMap.put("0101000300", "DKA_1_1_BUILD_003_RC03_DEFAULT");
    dkVersionMap.put("01020001FF", "DKA_1_2_BUILD_001_RC04_DEBUG");
    dkVersionMap.put("0102000100", "DKA_1_2_BUILD_001_RC04_DEFAULT");
    dkVersionMap.put("01020002FF", "DKA_1_2_BUILD_002_RC04_DEBUG");
    dkVersionMap.put("0102000200", "DKA_1_2_BUILD_002_RC04_DEFAULT");
    dkVersionMap.put("01030006FF", "DKA_1_3_BUILD_006_RC05_DEBUG");
    dkVersionMap.put("0103000600", "DKA_1_3_BUILD_006_RC05_DEFAULT");
    dkVersionMap.put("01040001FF", "DKA_1_4_BUILD_001_RC06_DEBUG");
    dkVersionMap.put("0104000100", "DKA_1_4_BUILD_001_RC06_DEFAULT");
    dkVersionMap.put("01050002FF", "DKA_1_5_BUILD_002_RC07_DEBUG");
    dkVersionMap.put("0105000200", "DKA_1_5_BUILD_002_RC07_DEFAULT");
    dkVersionMap.put("0202000500", "DKA_2_2_BUILD_005_RC03_DEFAULT");
    dkVersionMap.put("0203000300", "DKA_2_3_BUILD_003_RC04_DEFAULT");
  }

  /**
   * Same role for SRA. The RC digits also sit at characters 20 to 21, so
   * SRA_2_3_BUILD_002_RC04_DEFAULT_TME parses as RC 4.
   */
  public static Map<String, String> srVersionMap = new HashMap<String, String>();
  static {
    srVersionMap.put("020100028001", "SRA_2_1_BUILD_002_RC02_DEBUG_TME");
    srVersionMap.put("020100020001", "SRA_2_1_BUILD_002_RC02_DEFAULT_TME");
    srVersionMap.put("020100028000", "SRA_2_1_BUILD_002_RC02_DEBUG_TMD");
    srVersionMap.put("020100020000", "SRA_2_1_BUILD_002_RC02_DEFAULT_TMD");
    srVersionMap.put("020200018001", "SRA_2_2_BUILD_001_RC03_DEBUG_TME");
    srVersionMap.put("020200010001", "SRA_2_2_BUILD_001_RC03_DEFAULT_TME");
    srVersionMap.put("020200018000", "SRA_2_2_BUILD_001_RC03_DEBUG_TMD");
    srVersionMap.put("020200010000", "SRA_2_2_BUILD_001_RC03_DEFAULT_TMD");
    srVersionMap.put("020300028001", "SRA_2_3_BUILD_002_RC04_DEBUG_TME");
    srVersionMap.put("020300020001", "SRA_2_3_BUILD_002_RC04_DEFAULT_TME");
    srVersionMap.put("020300028000", "SRA_2_3_BUILD_002_RC04_DEBUG_TMD");
    srVersionMap.put("020300020000", "SRA_2_3_BUILD_002_RC04_DEFAULT_TMD");
  }

  /**
   * Same role for SUSA, whose four-letter prefix moves the RC digits to characters 21 to 22:
   * SUSA_1_3_BUILD_005_RC02_DEFAULT parses as RC 2.
   */
  public static Map<String, String> susVersionMap = new HashMap<String, String>();
  static {
    susVersionMap.put("0100001E80", "SUSA_1_0_BUILD_030_RC01_DEBUG");
    susVersionMap.put("0100001E00", "SUSA_1_0_BUILD_030_RC01_DEFAULT");
    susVersionMap.put("0103000500", "SUSA_1_3_BUILD_005_RC02_DEFAULT");
  }

  /** The constructor. */
  protected OtaUpdaterThales(Context context) {
    // Creates one ChipContext per supported chip; the chip count is decided here from
    // DevicesFlags, before any version read.
    mContext = context;
    mTm = mContext.getSystemService(TelephonyManager.class);

    mOtaFlag = OtaApplication.get().getOtaFlags();
    mSupportedChipCount = DevicesFlags.hasTwoChips() ? 2 : 1;
    for (int i = 0; i < mSupportedChipCount; i++) {
      mChipContext[i] = new ChipContext();
    }
  }

  /** Gets the instance. */
  public static OtaUpdaterThales get(Context context) {
    // Double-checked locking on the volatile field creates the single instance once; only the
    // context of the first caller is kept.
    if (sInstance == null) {
      synchronized (OtaUpdaterThales.class) {
        if (sInstance == null) {
          sInstance = new OtaUpdaterThales(context);
        }
      }
    }
    // Initialize AppletUpdater and UpdateNotificationManager as well.
    getAppletUpdater(context);
    UpdateNotificationManager.get();
    return sInstance;
  }

  /** Gets AppletUpdater instance. */
  public static AppletUpdaterThales getAppletUpdater(Context context) {
    // Same lazy singleton pattern. Every OtaUpdaterThales.get call passes through here, so
    // sAppletUpdater exists whenever the instance was obtained through get, and the applet upgrade
    // methods use the field directly.
    if (sAppletUpdater == null) {
      synchronized (AppletUpdaterThales.class) {
        if (sAppletUpdater == null) {
          sAppletUpdater = new AppletUpdaterThales(context);
        }
      }
    }
    return sAppletUpdater;
  }

  /** Gets AccessRuleUpdater instance. */
  public static AccessRuleUpdaterThales getAccessRuleUpdater(Context context) {
    // Created lazily on first use by checkAndUpdateAccessRules, with the same double-checked
    // locking.
    if (sAccessRuleUpdater == null) {
      synchronized (AccessRuleUpdaterThales.class) {
        if (sAccessRuleUpdater == null) {
          sAccessRuleUpdater = new AccessRuleUpdaterThales(context);
        }
      }
    }
    return sAccessRuleUpdater;
  }

  /** Gets FelicaSdUpdater instance. */
  public static FelicaSdUpdater getFelicaSdUpdater(Context context) {
    // Created lazily when checkAndUpdateFelicaSd first finds an impacted device.
    if (sFelicaSdUpdater == null) {
      synchronized (FelicaSdUpdater.class) {
        if (sFelicaSdUpdater == null) {
          sFelicaSdUpdater = new FelicaSdUpdater(context);
        }
      }
    }
    return sFelicaSdUpdater;
  }

  /**
   * Concatenates each chip's combined version behind a bracketed chip number and skips chips whose
   * read failed. With two readable chips the result looks like [1]A-B-C[2]D-E-F; an empty string
   * means no chip could be read.
   */
  @Override
  public String getOsVersions() {
    String version = "";
    String versionString = null;
    for (int chipId = 1; chipId <= mSupportedChipCount; chipId++) {
      versionString = getOsVersion(chipId).getVersionNumber();
      if (versionString != null && !versionString.isEmpty()) {
        version += "[" + chipId + "]" + versionString;
      }
    }
    return version;
  }

  /** Gets OS version for a specified chip. */
  @Override
  public OsVersion getOsVersion(int chipId) {
    // Refreshes the cached tags if needed and fills the OsVersion only when tag 0xFE was read. On
    // failure the error is logged and an empty OsVersion is returned instead of an exception.
    OsVersion version = new OsVersion();
    try {
      updateOsVersion(chipId);
      if (mChipContext[chipId - 1].mOsVersion != null) {
        // The version number joins the three tags with dashes: an FE value 0102, FD value 03 and
        // FC value 04 give 0102-03-04.
        version.setVersionNumber(
            mChipContext[chipId - 1].mOsVersion
                + "-"
                + mChipContext[chipId - 1].mPatchabilityStatus
                + "-"
                + mChipContext[chipId - 1].mConfigurationVersion);
        version.setVersionTagFE(mChipContext[chipId - 1].mOsVersion);
        version.setVersionTagFD(mChipContext[chipId - 1].mPatchabilityStatus);
        version.setVersionTagFC(mChipContext[chipId - 1].mConfigurationVersion);
      }
    } catch (OtaException e) {
      OtaLog.get().e(e, "Cannot get OS version for chip:" + chipId);
    }

    return version;
  }

  /**
   * Looks up the cached tag 0xFE value without reading the chip, so it returns null until
   * updateOsVersion has run, for an invalid chip, or for a version missing from versionMap.
   */
  public String getEosVersionRaw(int chipId) {
    return isValidChipId(chipId)
            && mChipContext[chipId - 1].mOsVersion != null
            && !mChipContext[chipId - 1].mOsVersion.isEmpty()
        ? versionMap.get(mChipContext[chipId - 1].mOsVersion)
        : null;
  }

  /**
   * Same as getEosVersionRaw, but for the configuration tag and configMap.
   */
  public String getEosConfigRaw(int chipId) {
    return isValidChipId(chipId)
            && mChipContext[chipId - 1].mConfigurationVersion != null
            && !mChipContext[chipId - 1].mConfigurationVersion.isEmpty()
        ? configMap.get(mChipContext[chipId - 1].mConfigurationVersion)
        : null;
  }

  /**
   * Returns the DKA and SRA versions joined by a dash, reading them on first use. An applet that
   * was never read shows as the text null, and a failed read makes the whole result null.
   */
  @Override
  public String getAppletVersions() {
    try {
      updateAppletVersions();
      return mDkAppletVersion + "-" + mSrAppletVersion;
    } catch (OtaException e) {
      OtaLog.get().e(e, "Cannot get applet versions");
      return null;
    }
  }

  /**
   * Logs a chip's mode and, when chipModeRecoveryAtBootup is set, tries to bring a chip found in
   * bootloader mode back to OS mode. Mode values: 1 for bootloader, 2 for OS, 0 when the mode
   * could not be read.
   */
  @Override
  public void updateChipModes() {
    OtaLog.get().i("Chip modes update started.");
    // Single-chip devices check the default chip; dual-chip devices check only the secondary chip.
    // Both branches read the ATR through getSimReader.
    if (!DevicesFlags.hasTwoChips()) {
      OtaLog.get().i("Get chip1 mode in single-chip device.");
      int mode = 0;
      int chipId = mOtaFlag.getDefaultChipId();
      String reader = mOtaFlag.getSimReader();
      // The first reading comes from the ATR prefix. After a recovery attempt the mode is read
      // again through UpgradeManager in getChipMode.
      mode = getChipModeByATR(reader);

      if (mode == 1 && mOtaFlag.chipModeRecoveryAtBootup()) {
        OtaLog.get().e("Chip1 is in bootloader mode, trying to switch back to OS mode.");

        switchToNormalMode(mContext, chipId);
        mode = getChipMode(chipId);
        if (mode == 2) {
          OtaLog.get().i("Successfully recover back to OS mode.");
        } else {
          OtaLog.get().e("Failed to recover back to OS mode.");
        }
      }
      LogHelper.get(mContext).addChipMode(chipId, mode);
    } else {
      OtaLog.get().i("Get chip2 mode in dual-chip device.");
      int mode = 0;
      int chipId = mOtaFlag.getSecondaryChipId();
      String reader = mOtaFlag.getSimReader();
      mode = getChipModeByATR(reader);

      if (mode == 1 && mOtaFlag.chipModeRecoveryAtBootup()) {
        OtaLog.get().i("Chip2 is in bootloader mode, trying to switch back to OS mode.");
        switchToNormalMode(mContext, chipId);
        mode = getChipMode(chipId);
        if (mode == 2) {
          OtaLog.get().i("Successfully recover back to OS mode.");
        } else {
          OtaLog.get().e("Failed to recover back to OS mode.");
        }
      }
      LogHelper.get(mContext).addChipMode(chipId, mode);
    }
  }

  /**
   * Reads the three version tags for a chip unless they are cached, holding sLock throughout. An
   * invalid chip ID and an IllegalArgumentException from the read both become OtaException code 6,
   * and any failure clears the cache flag so the next call retries.
   */
  void updateOsVersion(int chipId) throws OtaException {
    synchronized (sLock) {
      if (!isValidChipId(chipId)) {
        throw new OtaException(
            false,
            6,
            "Unable to get OS Version, invalid chip: " + chipId);
      }
      try {
        if (!mChipContext[chipId - 1].mOsVersionUpdated) {
          readEuiccVersionNumber(chipId);
        }
        mChipContext[chipId - 1].mOsVersionUpdated = true;
      } catch (IllegalArgumentException | OtaException e) {
        mChipContext[chipId - 1].mOsVersionUpdated = false;
        if (e instanceof IllegalArgumentException) {
          throw new OtaException(
              false,
              6,
              "Unable to get OS Version for chip: " + chipId,
              e);
        } else {
          throw e;
        }
      }
      return;
    }
  }

  /**
   * Opens a logical channel to the SD patch AID on the chip's reader and sends three GET DATA
   * commands (CLA 0x80, INS 0xCA) for tags 0xFE, 0xFD and 0xFC, storing each result in the chip's
   * context. The combined values are then exported as a comma-separated system property.
   */
  void readEuiccVersionNumber(int chipId) throws OtaException {
    String reader;
    if (isValidChipId(chipId)) {
      reader = mOtaFlag.getReaderByChipId(chipId);
    } else {
      throw new OtaException(
          false,
          6,
          "Error reading Euicc version, invalid chip:" + chipId);
    }

    // A secondary chip reached through an eSE reader needs its SPI state switched on before OMAPI
    // access; the finally block switches it off again whether the read succeeds or fails.
    if (chipId == mOtaFlag.getSecondaryChipId() && reader.startsWith("eSE")) {
      ChipHelperST33.specialSpiConfig(mContext, mOtaFlag.getChip2SpiStateOn(), reader);
    }

    UiccChannelApi channelApi = new OmapiUiccChannelApi(mContext, reader);
    // try-with-resources closes the channel before the finally block turns SPI off.
    try (UiccLogicalChannel ch = UiccLogicalChannel.open(channelApi, mOtaFlag.getSdPatchAid())) {
      String responseApdu;

      // Extract the OS version (FE)
      responseApdu = ch.execApdu(0x80, 0xCA, 0x00, 0xFE, "");
      mChipContext[chipId - 1].mOsVersion = extractVersion(responseApdu);

      // Extract the patchability status tag(FD)
      responseApdu = ch.execApdu(0x80, 0xCA, 0x00, 0xFD, "");
      mChipContext[chipId - 1].mPatchabilityStatus = extractVersion(responseApdu);
      // Derived right after the FD tag is read, so mRunningOflImage always matches the stored
      // patchability status.
      setOflImageType(chipId, mChipContext[chipId - 1].mPatchabilityStatus);

      // Extract the configuration version (FC)
      responseApdu = ch.execApdu(0x80, 0xCA, 0x00, 0xFC, "");
      mChipContext[chipId - 1].mConfigurationVersion = extractVersion(responseApdu);

      OtaLog.get()
          .i(
              "[%d] OsVersion = %s -> %s, Patchability Status = %s, Configuration Version = %s -> %s",
              chipId,
              mChipContext[chipId - 1].mOsVersion,
              versionMap.get(mChipContext[chipId - 1].mOsVersion),
              mChipContext[chipId - 1].mPatchabilityStatus,
              mChipContext[chipId - 1].mConfigurationVersion,
              configMap.get(mChipContext[chipId - 1].mConfigurationVersion));

      // The default chip writes persist.vendor.se.osversion and any other chip writes the chip2
      // property; the value has the form FE,FD,FC.
      String propertyName = "";
      if (chipId == mOtaFlag.getDefaultChipId()) {
        propertyName = "persist.vendor.se.osversion";
      } else {
        propertyName = "persist.vendor.se.chip2.osversion";
      }
      SystemPropertiesReflector.set(
          propertyName,
          mChipContext[chipId - 1].mOsVersion
              + ","
              + mChipContext[chipId - 1].mPatchabilityStatus
              + ","
              + mChipContext[chipId - 1].mConfigurationVersion);

    } catch (UiccChannelException e) {
      // Channel errors become OtaException code 6, the same code updateOsVersion uses, so callers
      // see one error code for every version-read failure.
      throw new OtaException(
          false,
          6,
          "Error reading Euicc version number.",
          e);
    } finally {
      if (chipId == mOtaFlag.getSecondaryChipId() && reader.startsWith("eSE")) {
        ChipHelperST33.specialSpiConfig(mContext, mOtaFlag.getChip2SpiStateOff(), reader);
      }
    }
  }

  /**
   * Applet-version counterpart of updateOsVersion: it reads once under sLock, clears the flag on
   * failure, and wraps an IllegalArgumentException as OtaException code 13.
   */
  void updateAppletVersions() throws OtaException {
    synchronized (sLock) {
      try {
        if (!mAppletVersionsUpdated) {
          readAppletVersions();
        }
        mAppletVersionsUpdated = true;
      } catch (IllegalArgumentException | OtaException e) {
        mAppletVersionsUpdated = false;
        if (e instanceof IllegalArgumentException) {
          throw new OtaException(
              false, 13, "Unable to get applet versions", e);
        } else {
          throw e;
        }
      }
      return;
    }
  }

  /**
   * Reads DKA always, and SRA and SUSA only on secure-ranging devices that support them, all
   * through one eSE1 channel API that is disposed afterwards. A missing applet does not throw;
   * readAppletVersion logs it and sets its property to notset.
   */
  void readAppletVersions() throws OtaException {

    // Get DKA, SRA, and SUSA versions

    UiccChannelApi channelApi = new OmapiUiccChannelApi(mContext, "eSE1");

    readAppletVersion(channelApi, "DKA", "init");

    if (DevicesFlags.isSecureRangingCapableDevice()) {

      if (DevicesFlags.isSraSupportedDevice()) {
        readAppletVersion(channelApi, "SRA", "init");
      } else {
        OtaLog.get().i("SRA Not Supported, skip SRA version reading");
      }

      if (DevicesFlags.isSusaSupportedDevice()) {
        readAppletVersion(channelApi, "SUSA", "init");
      } else {
        OtaLog.get().i("SUSA Not Supported, skip SUSA version reading");
      }
    }
    channelApi.dispose();

    // setIsDckDevice is evaluated here too, so the READY state is announced on DCK devices even
    // when startOtaIfNecessary has not run.
    if (setIsDckDevice()) {
      sendUpdateNotification(UpdateNotificationManager.SeState.SE_STATE_READY);
    }
  }

  @Override
  public void startOtaIfNecessary() {

    // Set device to be DCK compatible or not
    setIsDckDevice();
    // Chip IDs are 1-based and run from 1 to mSupportedChipCount. A failed version read is logged
    // and the loop goes on. On debug or eng builds that need an upgrade, only a redirect
    // notification is posted; otherwise the firmware update runs, and a failure there does not
    // stop the applet steps.
    for (int chipId = 1; chipId <= mSupportedChipCount; chipId++) {
      try {
        updateOsVersion(chipId);
      } catch (OtaException e) {
        int e_code = e.getErrorCode();
        OtaLog.get().e(e, "Error code: %d, chip: %d", e_code, chipId);
      }
      if (DevicesFlags.isDebugOrEngBuild() && isUpgradeNeeded(chipId)) {
        OtaLog.get().i("Firmware upgrade needed");
        sendRedirectNotification(chipId);
      } else {
        OtaLog.get().d("Checking firmware update on chip[" + chipId + "]...");
        try {
          startUpdateIfNecessary(mContext, chipId);
        } catch (OtaException e) {
          OtaLog.get().e("Fail to update chip %d", chipId);
        }

        startAppletUpdateIfNecessary(chipId);
      }
    }
  }

  /**
   * Runs only for the default chip: Felica SD, then applets, then access rules, and finally the
   * wipe-list clean if the eOS or any applet was upgraded in this instance. The clean comes last
   * so that every step able to set those flags has already run.
   */
  private void startAppletUpdateIfNecessary(int chipId) {
    if (chipId == mOtaFlag.getDefaultChipId()) {
      // Update Felica SD
      checkAndUpdateFelicaSd(mContext);

      // Update Applets
      startAppletUpdateIfNecessary(mContext);

      // Update Access Rule
      checkAndUpdateAccessRules(mContext);

      // Wipe List Clean
      if (mChipContext[chipId - 1].mEosUpdateDone
          || dkAppletUpgradeDone
          || srAppletUpgradeDone
          || susAppletUpgradeDone) {
        applyWipeListClean();
      }
    }
  }

  /**
   * Reads ro.gms.dck.eligible_wcc and treats the device as DCK-capable when the value contains the
   * character 2 or 3 anywhere: [2,3] gives true, while an empty or missing property gives false.
   * The result is stored and returned.
   */
  private boolean setIsDckDevice() {
    // Check if device is DCK Compatible
    // RO system property  is ro.gms.dck.eligible_wcc= [2,3]
    String deviceDckEligibleWccProp = SystemPropertiesReflector.get("ro.gms.dck.eligible_wcc", "");
    OtaLog.get().i("DCK Prop: " + deviceDckEligibleWccProp);
    isDckDevice =
        (deviceDckEligibleWccProp.contains("2") || deviceDckEligibleWccProp.contains("3"))
            ? true
            : false;
    return isDckDevice;
  }

  /** Starts update if necessary. */
  public boolean startUpdateIfNecessary(Context context, int chipId) throws OtaException {
    // Returns true when UpdateManager applied an update. An invalid chip ID, or an inactive eSIM
    // slot for the secondary chip, sets status 2 and returns false without touching the chip.
    boolean hasUpdated = false;
    boolean resetRequired = false;
    if (!isValidChipId(chipId)) {
      OtaLog.get().e("Update failed: invalid chip: %d", chipId);
      updateOtaStatus(2);
      return hasUpdated;
    }

    if (chipId == mOtaFlag.getSecondaryChipId()
        && !OtaApplication.get().getUiccSlotsManager().isEsimSlotActive()) {
      OtaLog.get().e("Update failed: eSIM slot is inactive");
      updateOtaStatus(2);
      return hasUpdated;
    }
    // Resolved before the try so the finally block can use it to switch SPI off.
    String reader = mOtaFlag.getReaderForUpdateByChipId(chipId);

    try {

      UpdateManager updater = new UpdateManager();

      // For the secondary chip, SPI is switched on unless updates are forced over ISO, and the
      // patchability status decides whether the update needs a reset; the finally block checks the
      // same condition when switching SPI off.
      if (chipId == mOtaFlag.getSecondaryChipId()) {
        if (!mOtaFlag.getChip2ForceUpdateOverIso()) {
          ChipHelperST33.specialSpiConfig(mContext, mOtaFlag.getChip2SpiStateOn(), reader);
        }
        /* Check patchability status to decide whether a reset is required */
        resetRequired =
            UpdateManager.isResetRequiredForChip2Updates(mChipContext[chipId - 1].mPatchabilityStatus);
      }
      // getOsVersion here refreshes the cached tags if needed and supplies the label passed to the
      // update decision.
      hasUpdated =
          updater.checkAndPerformUpdate(
              context,
              mChipContext[chipId - 1].mRunningOflImage,
              reader,
              chipId,
              resetRequired,
              getOsVersion(chipId).getLabel());

    } catch (OtaException e) {
      // Failures set status 2 and are rethrown; the finally block still restores the SPI state.
      OtaLog.get().e(e, "Error code: %d", e.getErrorCode());
      updateOtaStatus(2);
      throw e;
    } finally {
      if (chipId == mOtaFlag.getSecondaryChipId() && !mOtaFlag.getChip2ForceUpdateOverIso()) {
        ChipHelperST33.specialSpiConfig(mContext, mOtaFlag.getChip2SpiStateOff(), reader);
      }
    }

    // After a successful update the cached tags are stale, so the flag is cleared and the tags are
    // read again, after a wait for power-on when a reset was needed. A failed read is only logged,
    // and mEosUpdateDone is set either way.
    if (hasUpdated) {
      mChipContext[chipId - 1].mOsVersionUpdated = false;
      try {
        if (resetRequired) {
          ChipHelperST33.delayForPowerOn();
        }

        updateOsVersion(chipId);
      } catch (OtaException e) {
        OtaLog.get().e(e, "Cannot get OS version after eOS update");
      }
      mChipContext[chipId - 1].mEosUpdateDone = true;
    }

    return hasUpdated;
  }

  /** Starts applet update if necessary. */
  private void startAppletUpdateIfNecessary(Context context) {
    // Checks DKA, then SRA, then SUSA on eSE1 of the default chip. For each applet whose version
    // is in its map, the RC number parsed from the name is compared with the flag minimum: equal
    // means nothing to do, higher is left alone to avoid a downgrade, and lower triggers an
    // upgrade if that applet's flag allows it.
    boolean running_known_DK_applet = false;
    boolean running_known_SR_applet = false;
    boolean running_known_Sus_applet = false;

    // Upgrade permissions are read once, so every decision in this pass uses the same flag values.
    final boolean doDkAppletUpgrade = mOtaFlag.isDkAppletUpgradeEnabled();
    final boolean doSrAppletUpgrade = mOtaFlag.isSrAppletUpgradeEnabled();
    final boolean doSusAppletUpgrade = mOtaFlag.isSusAppletUpgradeEnabled();
    final int chipId = mOtaFlag.getDefaultChipId();
    int chipIndex = chipId - 1;
    UiccChannelApi channelApi = new OmapiUiccChannelApi(mContext, "eSE1");

    OtaLog.get()
        .i(
            "THALES: doDkAppletUpgrade %s, doSrAppletUpgrade %s,"
                + " doSusAppletUpgrade %s",
            (doDkAppletUpgrade ? "Enabled" : "Disabled"),
            (doSrAppletUpgrade ? "Enabled" : "Disabled"),
            (doSusAppletUpgrade ? "Enabled" : "Disabled"));

    // Read the running applet version (if installed)
    boolean dka_recovery_upgrade_needed = readAppletVersion(channelApi, "DKA", "init");

    // An unreadable DKA, whose recovery flag is true, still enters the branch below, while a
    // readable version missing from the map is left untouched.
    if (dkVersionMap.get(mDkAppletVersion) == null) {
      OtaLog.get().i("THALES: Running UNKNOWN DKA version, skipping upgrade check");
    } else running_known_DK_applet = true;

    // Check the version of applet(s) running
    if (running_known_DK_applet || dka_recovery_upgrade_needed) {

      /* If we are in recovery mode, go ahead an attempt to recover by installing the new applets */
      if (dka_recovery_upgrade_needed) {
        OtaLog.get().e("Attempting DKA recovery upgrade");

        // The method to recover the applet is exactly the same as the one updating it
        performDkAppletUpgrade(channelApi, /* recoveryMode= */ true);
      } else {
        /* Skip BETA build(s) */
        if (dkVersionMap.get(mDkAppletVersion).contains("BETA")) {
          OtaLog.get()
              .e(
                  "THALES: DKA version = %s, Please perform an OFL"
                      + " upgrade to eOS DVT2.0",
                  dkVersionMap.get(mDkAppletVersion));
        } else {
          // Characters 20 to 21 of the mapped name hold the RC digits:
          // DKA_1_5_BUILD_002_RC07_DEFAULT gives 07, so version 7. BETA names are excluded above
          // because the same positions hold TA there, which parseInt would reject.
          int version = Integer.parseInt(dkVersionMap.get(mDkAppletVersion).substring(20, 22));

          /* If the revision matches the expected RC, there is no need for an upgrade */
          if (version == mOtaFlag.getMinMdkRcNumber()) {
            OtaLog.get()
                .i(
                    "THALES: DKA version = %s, expected %s, no upgrade"
                        + " needed",
                    dkVersionMap.get(mDkAppletVersion), mOtaFlag.getMinMdkVersion());
          } else if (version > mOtaFlag.getMinMdkRcNumber()) {
            OtaLog.get()
                .i(
                    "THALES: DKA version = %s RC%d, expected %s,"
                        + " skipping downgrade",
                    dkVersionMap.get(mDkAppletVersion), version, mOtaFlag.getMinMdkVersion());
          } else {
            OtaLog.get()
                .i(
                    "THALES: DKA version = %s, expected %s, %s",
                    dkVersionMap.get(mDkAppletVersion),
                    mOtaFlag.getMinMdkVersion(),
                    (doDkAppletUpgrade ? "doing upgrade" : "upgrade needed but disabled"));
            if (doDkAppletUpgrade) {
              performDkAppletUpgrade(channelApi, /* recoveryMode= */ false);
            }
          }
        }
      }
    }

    /* Skip SRA/SUSA checks on devices without secure ranging capability */
    if (!DevicesFlags.isSecureRangingCapableDevice()) {
      // Devices without secure ranging get both the SRA and SUSA properties set to notset. The
      // channel API is disposed before the early return because the end of the method is not
      // reached.
      OtaLog.get().i("Skip SRA/SUSA check on %s", Build.DEVICE);
      SystemPropertiesReflector.set("persist.vendor.se.sraversion", "notset");
      SystemPropertiesReflector.set("persist.vendor.se.susaversion", "notset");
      channelApi.dispose();
      return;
    }

    // Check SRA first
    if (DevicesFlags.isSraSupportedDevice()) {

      // Read the running applet version (if installed)
      readAppletVersion(channelApi, "SRA", "init");

      // As for DKA, an SRA version missing from the map skips the check; unlike DKA, an unreadable
      // SRA gets no recovery here.
      if (srVersionMap.get(mSrAppletVersion) == null) {
        OtaLog.get().i("THALES: Running UNKNOWN SRA version, skipping upgrade check");
      } else running_known_SR_applet = true;
    } else {
      OtaLog.get().i("SRA Not Supported, skip SRA applet reading on %s", Build.DEVICE);
    }

    if (running_known_SR_applet) {
      // Same RC parse as for DKA: SRA_2_2_BUILD_001_RC03_DEBUG_TMD gives 03.
      int version = Integer.parseInt(srVersionMap.get(mSrAppletVersion).substring(20, 22));

      /* If the revision matches the expected RC, there is no need for an upgrade */
      if (version == mOtaFlag.getMinSraRcNumber()) {
        OtaLog.get()
            .i(
                "THALES: SRA version = %s, expected %s, no upgrade"
                    + " needed",
                srVersionMap.get(mSrAppletVersion), mOtaFlag.getMinSraVersion());
      } else if (version > mOtaFlag.getMinSraRcNumber()) {
        OtaLog.get()
            .i(
                "THALES: SRA version = %s RC%d, expected %s,"
                    + " skipping downgrade",
                srVersionMap.get(mSrAppletVersion), version, mOtaFlag.getMinSraVersion());
      } else {
        OtaLog.get()
            .i(
                "THALES: SRA version = %s, expected %s, %s",
                srVersionMap.get(mSrAppletVersion),
                mOtaFlag.getMinSraVersion(),
                (doSrAppletUpgrade ? "doing upgrade" : "upgrade needed but disabled"));
        if (doSrAppletUpgrade) {
          // The SE is announced as BUSY for the upgrade and as READY once the new version has been
          // read back.
          sendUpdateNotification(UpdateNotificationManager.SeState.SE_STATE_BUSY);

          // The updater receives the eOS and config labels, the current SRA build name and the
          // minimum SRA version wrapped in underscores.
          sAppletUpdater.upgradeApplet(
              "SRA",
              versionMap.get(mChipContext[chipIndex].mOsVersion),
              configMap.get(mChipContext[chipIndex].mConfigurationVersion),
              srVersionMap.get(mSrAppletVersion),
              "_" + mOtaFlag.getMinSraVersion() + "_");

          // Marked done before the version is read back, so a wipe-list clean follows even if the
          // new version cannot be read.
          srAppletUpgradeDone = true;
          // Read what the installed version is now
          readAppletVersion(channelApi, "SRA", "after upgrade");

          sendUpdateNotification(UpdateNotificationManager.SeState.SE_STATE_READY);
        }
      }
    }

    // SUSA is checked independently of SRA, so a device may support either one.
    if (DevicesFlags.isSusaSupportedDevice()) {

      // Read the running applet version (if installed)
      readAppletVersion(channelApi, "SUSA", "init");

      if (susVersionMap.get(mSusAppletVersion) == null) {
        OtaLog.get().i("THALES: Running UNKNOWN SUSA version, skipping upgrade check");
      } else running_known_Sus_applet = true;
    }
    if (running_known_Sus_applet) {
      // Check the version of applet(s) running

      /* If the revision matches the expected RC, there is no need for an upgrade */
      int version = Integer.parseInt(susVersionMap.get(mSusAppletVersion).substring(21, 23));
      // The SUSA prefix is one character longer, so the RC digits are read from 21 to 23:
      // SUSA_1_0_BUILD_030_RC01_DEBUG gives 01.
      int minSusaRcNumber = mOtaFlag.getMinSusaRcNumber();
      String minSusaVersion = mOtaFlag.getMinSusaVersion();

      if (version == minSusaRcNumber) {
        OtaLog.get()
            .i(
                "THALES: SUS version = %s, expected %s, no upgrade"
                    + " needed",
                susVersionMap.get(mSusAppletVersion), minSusaVersion);
      } else if (version > minSusaRcNumber) {
        OtaLog.get()
            .i(
                "THALES: SUS version = %s RC%d, expected %s,"
                    + " skipping downgrade",
                susVersionMap.get(mSusAppletVersion), version, minSusaVersion);
      } else {
        OtaLog.get()
            .i(
                "THALES: SUS version = %s, expected %s, %s",
                susVersionMap.get(mSusAppletVersion),
                minSusaVersion,
                (doSusAppletUpgrade ? "doing upgrade" : "upgrade needed but disabled"));
        if (doSusAppletUpgrade) {
          performSusAppletUpgrade(channelApi);
        }
      }
    }
    // Releases the eSE1 channel API shared by all three applet checks.
    channelApi.dispose();
  }

  /** Perform DK Applet Upgrade [and re-install]. */
  private void performDkAppletUpgrade(UiccChannelApi channelApi, boolean recoveryMode) {
    // Upgrades DKA, or reinstalls it in recovery mode when its version could not be read. Recovery
    // is skipped for some eOS and config combinations, including those for which OtaUtilsThales
    // returns no certificate type. The SE is then marked BUSY, optionally reset, upgraded and read
    // back; if the read still fails, a fresh install is attempted before READY is sent.
    final int chipId = mOtaFlag.getDefaultChipId();
    int chipIndex = chipId - 1;

    PhysicalUiccSlotStatus[] slots = null;
    boolean eSimSlotActive = false;

    int activeSlotNumber = 0;

    if (recoveryMode) {
      /* Check which eOS version and config we have */
      String my_eos_cert_type =
          OtaUtilsThales.getEosCertType(
              versionMap.get(mChipContext[chipIndex].mOsVersion),
              configMap.get(mChipContext[chipIndex].mConfigurationVersion));

      if ((my_eos_cert_type == null) || (my_eos_cert_type == "EVT")) {
        /* We do not want to perform a recovery on EVT or unsupported eOS / config combos */
        OtaLog.get().i("Skipping applet recovery on Unsupported or EVT eOS / config.");
        return;
      }
    }

    /* Setup will be performed the same way for Update and Recovery uses cases */
    sendUpdateNotification(UpdateNotificationManager.SeState.SE_STATE_BUSY);

    // When the device needs a reset before upgrading, the SE is reset unless a non-removable slot
    // is in state 1. A failed slot query leaves slots null, so the reset still happens.
    if (DevicesFlags.isPreUpgradeResetNeeded()) {
      /* Get the physical slot status */
      try {
        slots = OtaApplication.get().getUiccSlotsManager().getPhysicalSlotsStatus();
      } catch (UiccSlotsException e) {
        OtaLog.get().e(e, "Failed to get slot status");
      }

      /* Check to see if we have an active eSIM slot, if so: skip the reset */
      if (slots != null) {
        // If several slots match, the last matching index is the one logged.
        for (int slotIndex = 0; slotIndex < slots.length; slotIndex++) {
          if (!slots[slotIndex].isRemovable()
              && slots[slotIndex].getSlotState() == 1) {
            eSimSlotActive = true;
            activeSlotNumber = slotIndex;
          }
        }
        if (eSimSlotActive) {
          OtaLog.get().e("Found an active eSIM slot (%d)", activeSlotNumber);
        }
      }
      if (!eSimSlotActive) {
        OtaLog.get().i("No active eSIM slots found, Resetting SE on %s", Build.DEVICE);
        omapiResetCheckNfc(mContext);
      }
    }

    // In recovery the current version is passed as UNKNOWN because the installed DKA could not be
    // read.
    sAppletUpdater.upgradeApplet(
        "DKA",
        versionMap.get(mChipContext[chipIndex].mOsVersion),
        configMap.get(mChipContext[chipIndex].mConfigurationVersion),
        recoveryMode ? "UNKNOWN" : dkVersionMap.get(mDkAppletVersion),
        "_" + mOtaFlag.getMinMdkVersion() + "_");

    // Set before the version is read back, so the wipe-list clean runs even if the upgrade leaves
    // the applet unreadable.
    dkAppletUpgradeDone = true;
    // Read what the installed version is now
    if (readAppletVersion(channelApi, "DKA", "after upgrade")) {
      // readAppletVersion returns true when the applet cannot be selected, which here triggers a
      // full install with the same eOS, config and target version.
      OtaLog.get().e("Error reading DKA version number after upgrade");
      OtaLog.get().e("Attempting DKA recovery install");
      sAppletUpdater.installApplet(
          "DKA",
          versionMap.get(mChipContext[chipIndex].mOsVersion),
          configMap.get(mChipContext[chipIndex].mConfigurationVersion),
          "_" + mOtaFlag.getMinMdkVersion() + "_");
      // Read what the installed version is now.
      readAppletVersion(channelApi, "DKA", "after install");
    }

    sendUpdateNotification(UpdateNotificationManager.SeState.SE_STATE_READY);
  }

  /** Perform SUSA Applet Upgrade */
  private void performSusAppletUpgrade(UiccChannelApi channelApi) {

    // Unlike the DKA path, any exception from the upgrade or the read-back is caught and logged,
    // and the finally block makes READY always follow BUSY.
    final int chipId = mOtaFlag.getDefaultChipId();
    int chipIndex = chipId - 1;

    sendUpdateNotification(UpdateNotificationManager.SeState.SE_STATE_BUSY);

    try {
      sAppletUpdater.upgradeApplet(
          "SUSA",
          versionMap.get(mChipContext[chipIndex].mOsVersion),
          configMap.get(mChipContext[chipIndex].mConfigurationVersion),
          susVersionMap.get(mSusAppletVersion),
          "_" + mOtaFlag.getMinSusaVersion() + "_");
      // Set only once upgradeApplet returns without throwing.
      susAppletUpgradeDone = true;
      // Read what the installed version is now
      if (readAppletVersion(channelApi, "SUSA", "after upgrade")) {
        OtaLog.get().e("Error reading SUS version number after upgrade");
      }

    } catch (Exception exception) {
      OtaLog.get().e("Failed to perform Sus Applet Upgrade", exception);
    } finally {
      sendUpdateNotification(UpdateNotificationManager.SeState.SE_STATE_READY);
    }
  }

  /** Reads the applet version; returns true if the applet could not be read. */
  private boolean readAppletVersion(UiccChannelApi channelApi, String applet, String info) {

    // Selects the applet by the AID from the flags, sends GET DATA tag 0x80, stores the result in
    // the matching applet-version field and mirrors it to a persist.vendor.se property. A channel
    // failure sets that property to notset and returns true; null arguments or an unknown applet
    // name return false without any read.
    String responseApdu = null;
    String versionProp = null;
    String installedApplet = null;

    if ((applet == null) || (info == null)) {
      OtaLog.get().e("Missing applet name/stage");
      return false;
    }

    switch (applet) {
      case "DKA":
        installedApplet = mOtaFlag.getDckaInstanceAid();
        versionProp = "persist.vendor.se.dkaversion";
        break;
      case "SRA":
        installedApplet = mOtaFlag.getSraAid();
        versionProp = "persist.vendor.se.sraversion";
        break;
      case "SUSA":
        installedApplet = mOtaFlag.getSusaAid();
        versionProp = "persist.vendor.se.susaversion";
        break;
      default:
        OtaLog.get().e("Unsupported applet %s", applet);
        return false;
    }

    try {
      // The channel is closed in the inner finally. Close errors are logged and swallowed, so they
      // cannot turn a successful read into a recovery request.
      UiccLogicalChannel ch = UiccLogicalChannel.open(channelApi, installedApplet);
      try {
      // Extract the applet version tag (80)
      responseApdu = ch.execApdu(0x80, 0xCA, 0x00, 0x80, "");

      switch (applet) {
        case "DKA":
          mDkAppletVersion = extractVersion(responseApdu);
          OtaLog.get()
              .i(
                  "THALES: DKA instance version %s = %s -> %s",
                  info, mDkAppletVersion, dkVersionMap.get(mDkAppletVersion));
          SystemPropertiesReflector.set(versionProp, mDkAppletVersion);
          break;
        case "SRA":
          mSrAppletVersion = extractVersion(responseApdu);
          OtaLog.get()
              .i(
                  "THALES: SRA instance version %s = %s -> %s",
                  info, mSrAppletVersion, srVersionMap.get(mSrAppletVersion));
          SystemPropertiesReflector.set(versionProp, mSrAppletVersion);
          break;
        case "SUSA":
          mSusAppletVersion = extractVersion(responseApdu);
          OtaLog.get()
              .i(
                  "THALES: SUSA instance version %s = %s -> %s",
                  info, mSusAppletVersion, susVersionMap.get(mSusAppletVersion));
          SystemPropertiesReflector.set(versionProp, mSusAppletVersion);
          break;
      }
      } finally {
      try {
        ch.close();
      } catch (IllegalStateException ISE) {
        OtaLog.get().e("ch.close IllegalStateException");
      } catch (IllegalArgumentException IllegalArgE) {
        OtaLog.get().e("ch.close IllegalArgumentException");
      }
      }
    } catch (UiccChannelException e) {
      OtaLog.get().e("Error reading %s version number, applet missing or unreachable", applet);
      SystemPropertiesReflector.set(versionProp, "notset");
      return true;
    }

    return false; // no recovery needed
  }

  /** Check and update Felica SD if conditions are met. */
  public void checkAndUpdateFelicaSd(Context context) {
    // Runs only when the flag enables the check and FelicaSdUpdater reports the default chip's OS
    // version as impacted; getOsVersion may read the chip here. Any exception from the update is
    // logged rather than propagated, so the applet steps still run.
    if (mOtaFlag.shouldCheckFelicaSd()
        && FelicaSdUpdater.isDeviceImpacted(getOsVersion(mOtaFlag.getDefaultChipId()))) {
      FelicaSdUpdater updater;
      OtaLog.get().d("Start checking Felica SD Update...");
      updater = getFelicaSdUpdater(context);
      if (updater != null) {
        try {
          if (updater.isUpdateNeeded()) {
            OtaLog.get().i("Calling startUpdate() for Felica SD patch");
            updater.startUpdate(1, mOtaFlag.getOtaMaxRetryCount());
          }
        } catch (Exception e) {
          OtaLog.get().e(e, "Felica SD Update failed");
        }
      } else {
        OtaLog.get().e("Felica SD Updater is empty");
      }
    } else {
      OtaLog.get().i("Felica SD Update is not needed");
    }
  }

  /** Check and update access rules. */
  private void checkAndUpdateAccessRules(Context context) {
    // Access-rule failures are only logged, so the wipe-list clean that follows still runs.
    AccessRuleUpdater accessRuleUpdater;
    accessRuleUpdater = getAccessRuleUpdater(context);
    if (accessRuleUpdater != null) {
      try {
        OtaLog.get().i("Calling updateAccessRules()");
        accessRuleUpdater.updateAccessRules();
      } catch (OtaException e) {
        OtaLog.get().e(e, "AR Update failed");
      }
    } else {
      OtaLog.get().e("Access Rule Updater is empty");
    }
  }

  /** Apply wipe-list clean. */
  private void applyWipeListClean() {

    /*
     * Called after eOS or one of the applets was updated,
     * sends the wipe list clean commands for the running eOS / config.
     */
    OtaLog.get().i("Clean wipe list");

    // The commands depend on the default chip's eOS and config labels; when OtaUtilsThales returns
    // null for that combination, nothing is sent. Each raw APDU goes over a channel to the wipe
    // instance AID, and a failing command is logged without stopping the rest.
    final int chipId = mOtaFlag.getDefaultChipId();
    int chipIndex = chipId - 1;

    String[] clear_wipe_cmds =
        OtaUtilsThales.getWipeListCleanCommands(
            versionMap.get(mChipContext[chipIndex].mOsVersion),
            configMap.get(mChipContext[chipIndex].mConfigurationVersion));
    if (clear_wipe_cmds == null) {
      return;
    }
    try {
      UiccChannelApi channelApi = new OmapiUiccChannelApi(mContext, "eSE1");

      UiccLogicalChannel ch = UiccLogicalChannel.open(channelApi, mOtaFlag.getWipeInstanceAid());

      for (String val : clear_wipe_cmds) {
        try {
          ch.writeRawApdu(val, ch);
        } catch (UiccChannelException e) {
          OtaLog.get().e("ch.writeRawApdu Error %s", e.getMessage());
        }
      }
      try {
        ch.close();
      } catch (IllegalStateException ISE) {
        OtaLog.get().e("ch.close IllegalStateException");
      } catch (IllegalArgumentException IllegalArgE) {
        OtaLog.get().e("ch.close IllegalArgumentException");
      }
    } catch (UiccChannelException e) {
      OtaLog.get().e("Error applying wipe list clean: %s", e.getMessage());
    }
  }

  @Override
  public ExecuteResult startUpgrade(
      OtaProgressUpdater updater, Context context, ImageParameters imageParams) {

    // Full image upgrade, allowed only in debug or eng builds. Status goes to 1 before doUpgrade
    // and 3 after it. An OtaException sets 2 and maps error code 21 to FAILED_NEED_REBOOT, 22 to
    // FAILED_NEED_REBOOT_RETRY and any other code to FAILED.
    if (!DevicesFlags.isDebugOrEngBuild()) {
      OtaLog.get().e("Upgrade is only allowed in user-debug or eng build");
      return ExecuteResult.FAILED;
    }
    String imageType = imageParams.getImageType();
    ChipHelper chipHelper = OtaApplication.get().getChipHelper(imageType);
    UpgradeParameters upgradeParams = new UpgradeParameters(imageParams);
    // A null helper or a failed preUpgrade returns before the try, so postUpgrade is never called
    // for a setup that never started.
    if (chipHelper == null || !chipHelper.preUpgrade(upgradeParams.getReaderName())) {
      OtaLog.get().e("Fail to execute pre-upgrade setup");
      return ExecuteResult.FAILED;
    }

    try {
      OtaLog.get().i("Creating upgradeManager and initializing! imageType: " + imageType);
      UpgradeManager upgradeManager = new UpgradeManager();

      upgradeManager.initialize(context, upgradeParams.getSpiDevNode(), upgradeParams.getReaderName());
      upgradeManager.setProgressUpdater(updater);

      // Update OTA status
      updateOtaStatus(1);

      upgradeManager.doUpgrade(upgradeParams, chipHelper);

      // Update OTA status
      updateOtaStatus(3);

      // The cache flag is cleared first; otherwise updateOsVersion would return the tags from
      // before the upgrade.
      mChipContext[chipHelper.getChipId() - 1].mOsVersionUpdated = false;
      updateOsVersion(chipHelper.getChipId());
    } catch (OtaException e) {
      OtaLog.get().e("Upgrade Exception: " + e.getMessage());
      // Update OTA status
      updateOtaStatus(2);
      if (e.getErrorCode() == 21) {
        return ExecuteResult.FAILED_NEED_REBOOT;
      }
      if (e.getErrorCode() == 22) {
        return ExecuteResult.FAILED_NEED_REBOOT_RETRY;
      }
      return ExecuteResult.FAILED;
    } finally {
      chipHelper.postUpgrade(upgradeParams.getReaderName());
    }

    // Optional follow-ups: a firmware update, a fresh version read, clearing the Felica SD patched
    // state and the applet steps. A failed firmware or applet step turns the result into FAILED
    // with status 2.
    if (mOtaFlag.shouldFirmwareUpdateAfterUpgrade()) {
      try {
        startUpdateIfNecessary(mContext, chipHelper.getChipId());
      } catch (OtaException e) {
        OtaLog.get().e("Update Exception: " + e.getMessage());
        // Update OTA status
        updateOtaStatus(2);
        return ExecuteResult.FAILED;
      }
    }

    try {
      // Runs after the optional firmware update so the cached tags reflect its result;
      // startUpdateIfNecessary reads them again only when it applied something.
      updateOsVersion(chipHelper.getChipId());
    } catch (OtaException e) {
      OtaLog.get().e(e, "Cannot get OS version after eOS update");
    }

    FelicaSdUpdater.resetFelicaSdPatched();

    if (mOtaFlag.shouldAppletUpdateAfterUpgrade()) {
      try {
        startAppletUpdateIfNecessary(chipHelper.getChipId());
      } catch (Exception e) {
        OtaLog.get().e(e, "Failed to update applets.");
        // Update OTA status
        updateOtaStatus(2);
        return ExecuteResult.FAILED;
      }
    }
    return ExecuteResult.SUCCESS;
  }

  /**
   * Refreshes and checks the chip's OS version. It returns false whenever notifications are
   * disabled, so no redirect notification is posted in that case.
   */
  private boolean isUpgradeNeeded(int chipId) {
    int chipIndex = chipId - 1;
    OsVersion currentVersion = getOsVersion(chipId);
    if (currentVersion != null && DevicesFlags.isNotificationEnabled()) {
      return currentVersion.isUpgradeNeeded();
    }
    OtaLog.get().e("OS version not fetched: mOsVersionUpdated = " + mChipContext[chipIndex].mOsVersionUpdated);
    return false;
  }

  /**
   * Drops the first four characters of the hex response and keeps the rest, so ABCD0102 gives
   * 0102. A response of four characters or fewer is returned unchanged with an error logged, and
   * null becomes an empty string, so the result is never null.
   */
  private String extractVersion(String responseVersion) {
    String extractedVersion;

    if (responseVersion != null) {
      if (responseVersion.length() > 4) {
        extractedVersion = responseVersion.substring(4);
      } else {
        extractedVersion = responseVersion;
        OtaLog.get().e("Cannot extract version string!" + extractedVersion);
      }

    } else {
      extractedVersion = "";
      OtaLog.get().e("Version string is null!");
    }
    return extractedVersion;
  }

  /** Sets OFL image type. */
  private void setOflImageType(int chipId, String runningImageTag) {
    // A null or invalid patchability tag counts as non-OFL, so mRunningOflImage is false unless
    // OtaUtilsThales identifies the tag as OFL.
    int chipIndex = chipId - 1;
    if (!OtaUtilsThales.isPatchabilityTagValid(runningImageTag)) {
      OtaLog.get().e("Patchability Tag is null or invalid!");
      mChipContext[chipIndex].mRunningOflImage = false;
    } else if (OtaUtilsThales.isPatchabilityTagTypeOfl(runningImageTag)) {
      mChipContext[chipIndex].mRunningOflImage = true;
      OtaLog.get().i("Running an OFL image");
    } else {
      OtaLog.get().i("Running a Non-OFL Image");
      mChipContext[chipIndex].mRunningOflImage = false;
    }
  }

  /** Sends redirect notification. */
  private void sendRedirectNotification(int chipId) {
    // Builds one action: on a dual-chip device the default chip gets the NFC image, and every
    // other case, single-chip devices included, gets the eSIM production image.
    OtaNotificationManager notificationManager = OtaNotificationManager.get();
    List<NotificationCompat.Action> actions = new ArrayList<NotificationCompat.Action>();
    if (DevicesFlags.hasTwoChips() && chipId == mOtaFlag.getDefaultChipId()) {
      actions.add(notificationManager.getOtaActivityAction("Upgrade NFC",
            mOtaFlag.getDefaultNfcImage()));
    } else {
      actions.add(notificationManager.getOtaActivityAction("Upgrade eSIM",
            mOtaFlag.getDefaultEsimProdImage()));
    }
    notificationManager.showOtaRedirectNotification(actions);
  }

  /** Sends update notification. */
  public void sendUpdateNotification(UpdateNotificationManager.SeState newState) {
    // Forwards the SE state only when the flag allows SE-state intents and the last setIsDckDevice
    // call found the device DCK-capable.
    if (!mOtaFlag.isSendSeStateIntentsEnabled()) {
      OtaLog.get().i("SE state notifications disabled");
      return;
    }
    if (isDckDevice) {
      UpdateNotificationManager notificationManager = UpdateNotificationManager.get();
      notificationManager.updateSeState(newState);
    } else {
      OtaLog.get().i("Skip updating SE state, DCK not supported");
    }
  }

  @Override
  public void rebootSimCard(int mode) throws OtaException {
    // Always throws OtaException code 1, so callers cannot reboot the SIM through this class.
    throw new OtaException(false, 1, "rebootSimCard not implemented yet!");
  }

  @Override
  public int getChipMode(int chipId) {
    // Reads the mode through UpgradeManager: 2 when isSEOnOSMode is true, 1 when it is false, 0 on
    // any exception. The default chip uses the default NFC image parameters, and the secondary
    // chip on a dual-chip device uses the eSIM production image, with SPI switched on first and
    // off in finally.
    int mode = 0;
    int value = 0;
    UpgradeManager upgradeManager = new UpgradeManager();
    ImageParameters imageParams = null;

    if (chipId == mOtaFlag.getDefaultChipId()) {
      OtaLog.get().i("getChipMode for chip1");
      imageParams =
          new ImageParameters(
              mOtaFlag.getDefaultNfcImage(), /* imagePath= */ null, /* fotaUuid= */ null);
    } else if (chipId == mOtaFlag.getSecondaryChipId() && DevicesFlags.hasTwoChips()) {
      OtaLog.get().i("getChipMode for chip2");
      // Turn on SPI for chip2
      ChipHelperST33.specialSpiConfig(
          mContext, mOtaFlag.getChip2SpiStateOn(), mOtaFlag.getReaderForUpgradeByChipId(chipId));
      imageParams =
          new ImageParameters(
              mOtaFlag.getDefaultEsimProdImage(), /* imagePath= */ null, /* fotaUuid= */ null);
    }

    OtaLog.get().i("Chip mode read started.");
    try {
      UpgradeParameters upgradeParams = new UpgradeParameters(imageParams);
      upgradeManager.initialize(
          mContext, upgradeParams.getSpiDevNode(), upgradeParams.getReaderName());
      // value is an intermediate 1 or 0, which the next line maps to mode 2 or 1.
      value = upgradeManager.isSEOnOSMode()?1:0;
      mode = value == 1 ? 2 : 1;
    } catch (SEMediaException semediaException) {
      OtaLog.get()
          .e("SEMediaException when getting SE operating mode: " + semediaException.getMessage());
      mode = 0;
    } catch (Exception exception) {
      OtaLog.get().e("Exception when getting SE operating mode: " + exception.getMessage());
      mode = 0;
    } finally {
      if (chipId == mOtaFlag.getSecondaryChipId()) {
        ChipHelperST33.specialSpiConfig(
            mContext, mOtaFlag.getChip2SpiStateOff(), mOtaFlag.getReaderForUpgradeByChipId(chipId));
      }
    }

    return mode;
  }

  @Override
  public boolean switchToBootloaderMode(Context context, int chipId) {
    // Builds other than debug or eng report success without touching the chip. Otherwise the
    // default chip uses the ST54 helper and the chip1 SPI node, and any other ID uses the ST33
    // helper and the chip2 node; any exception yields false.
    boolean isSuccess = false;

    OtaLog.get().i("switchToBootloaderMode()...");

    if (!DevicesFlags.isDebugOrEngBuild()) {
      OtaLog.get().i("Skip mode switch to bootloader mode in non-eng build.");
      return true;
    }

    String reader = mOtaFlag.getReaderForUpgradeByChipId(chipId);
    ChipHelper chipHelper = null;
    if (chipId == mOtaFlag.getDefaultChipId()) {
      chipHelper = ChipHelperST54.get(context);
    } else {
      chipHelper = ChipHelperST33.get(context);
    }
    String spiDevNode = "";
    if (chipId == mOtaFlag.getDefaultChipId()) {
      spiDevNode = mOtaFlag.getDefaultSpiChip1();
    } else {
      spiDevNode = mOtaFlag.getDefaultSpiChip2();
    }
    try {
      UpgradeManager upgradeManager = new UpgradeManager();
      upgradeManager.initialize(context, spiDevNode, reader);
      isSuccess = upgradeManager.doSwitchSEToTRCMode(chipHelper, reader);
    } catch (Exception e) {
      OtaLog.get().e("switchToBootloaderMode failed!");
      isSuccess = false;
    }
    return isSuccess;
  }

  @Override
  public boolean switchToNormalMode(Context context, int chipId) {
    // Same helper and SPI-node choice as switchToBootloaderMode, but without the build-type gate.
    // SPI for a secondary chip on an eSE reader is switched off afterwards, though this method
    // never switches it on.
    boolean isSuccess = false;

    OtaLog.get().i("switchToNormalMode()...");

    String reader = mOtaFlag.getReaderForUpgradeByChipId(chipId);

    ChipHelper chipHelper = null;
    if (chipId == mOtaFlag.getDefaultChipId()) {
      chipHelper = ChipHelperST54.get(context);
    } else {
      chipHelper = ChipHelperST33.get(context);
    }
    String spiDevNode = "";
    if (chipId == mOtaFlag.getDefaultChipId()) {
      spiDevNode = mOtaFlag.getDefaultSpiChip1();
    } else {
      spiDevNode = mOtaFlag.getDefaultSpiChip2();
    }
    try {
      UpgradeManager upgradeManager = new UpgradeManager();
      upgradeManager.initialize(context, spiDevNode, reader);
      isSuccess = upgradeManager.doSwitchSEToOSMode(chipHelper, reader);
    } catch (Exception e) {
      OtaLog.get().e("switchToNormalMode failed!");
      isSuccess = false;
    } finally {
      if (chipId == mOtaFlag.getSecondaryChipId() && reader.startsWith("eSE")) {
        ChipHelperST33.specialSpiConfig(mContext, mOtaFlag.getChip2SpiStateOff(), reader);
      }
    }
    return isSuccess;
  }

  @Override
  public void updateOtaStatus(int status) {
    // Publishes a status in four places: the field, OtaPrefs, the progress log file and a
    // broadcast carrying it as the ota_status extra. In this class, 1 is sent before an upgrade, 3
    // after success and 2 on failure.
    OtaLog.get().i("Updating status to: " + status);
    mStatus = status;
    OtaPrefs.setOtaUpdateProgress(mContext, mStatus);
    LogUtil.log(OtaApplication.get().getOtaFlags().getOtaProgressLogPath(), "status: " + mStatus);
    Intent i = new Intent("com.google.euiccpixel.telephony.ACTION_EUICC_SUPPORT_APP_OTA_STATUS_CHANGED");
    i.putExtra("ota_status", mStatus);
    mContext.sendBroadcast(i);
  }

  @Override
  public int getOtaStatus() {
    // Returns the value stored through OtaPrefs rather than mStatus.
    return OtaPrefs.getOtaUpdateProgress(mContext);
  }

  @Override
  public void cleanup() {
    // UpdateNotificationManager states are only sent when isDckDevice is true, so cleanup is
    // limited to that case.
    if (isDckDevice) {
      UpdateNotificationManager notificationManager = UpdateNotificationManager.get();
      notificationManager.cleanup();
    }
  }

  private static boolean omapiResetCheckNfc(Context context) {
    // Resets the eSE1 secure element with NFC turned off: always-on mode is disabled first, then
    // NFC itself, and both are restored afterwards in reverse order. If disabling NFC fails,
    // always-on is restored before returning false. Restore failures after the reset are only
    // logged, and the reset result is returned.
    boolean retVal = false;
    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
    boolean nfcEnable = false;
    boolean nfcAlwaysOnEnable = false;

    // Check NFC always on status and disable it temporarily
    if (nfcAdapter != null && NfcHelper.getNfcAlwaysOn(context)) {
      nfcAlwaysOnEnable = true;
      if (!NfcHelper.setNfcAlwaysOn(context, false)) {
        OtaLog.get().e("Failed to disable NFC alwaysOn.");
        return false;
      }
    }

    if (nfcAdapter != null && nfcAdapter.isEnabled()) {
      nfcEnable = true;
      if (!NfcHelper.setNfcState(context, false)) {
        OtaLog.get().e("Failed to disable NFC.");
        if (nfcAlwaysOnEnable) {
          NfcHelper.setNfcAlwaysOn(context, true);
        }
        return false;
      }
    }
    // The channel API exists only for the reset and is disposed at once.
    final OmapiUiccChannelApi channelApi = new OmapiUiccChannelApi(context, "eSE1");
    retVal = channelApi.reset();
    channelApi.dispose();

    if (nfcEnable) {
      if (!NfcHelper.setNfcState(context, true)) {
        OtaLog.get().e("Failed to re-enable NFC.");
      }
    }

    if (nfcAlwaysOnEnable) {
      if (!NfcHelper.setNfcAlwaysOn(context, true)) {
        OtaLog.get().e("Failed to re-enable NFC always-on");
      }
    }
    return retVal;
  }

  private boolean isValidChipId(int chipId) {
    // Valid IDs run from 1 to mSupportedChipCount, so on a single-chip device chip 2 is rejected
    // and the mChipContext slot never created there is never read.
    return (chipId <= mSupportedChipCount && chipId >= 1);
  }

  private int getChipModeByATR(String reader) {

    // Infers the mode from the ATR alone: a hex form starting with the configured OFL prefix gives
    // 1, any other ATR gives 2, and a null ATR or any exception gives 0. The channel API is
    // disposed as soon as the ATR has been read.
    OtaLog.get().i("Chip mode read started with reader: %s.", reader);

    int chip_mode = 0;

    try {
      OmapiUiccChannelApi channelApi = new OmapiUiccChannelApi(mContext, reader);
      channelApi.maybeInit();
      byte[] atrInBytes = channelApi.getATR();
      channelApi.dispose();

      if (atrInBytes != null) {
        String ATR = Asn1Converter.bytesToHex(atrInBytes);

        boolean isOFLATR = false;
        isOFLATR = ATR.startsWith(mOtaFlag.getOflAtrPrefix());

        OtaLog.get().i("Chip ATR:%s, isOFLATR=%b", ATR, isOFLATR);
        chip_mode = isOFLATR ? 1 : 2;
      } else {
        OtaLog.get().e("Null ATR byte string, cannot infer the operating mode.");
        chip_mode = 0;
      }
    } catch (Exception exception) {
      OtaLog.get().e("Exception: Exception when getting operating mode: " + exception.getMessage());
      chip_mode = 0;
    }

    return chip_mode;
  }
}
