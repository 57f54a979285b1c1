/*
 * Keeps one or two secure-element chips up to date. It reads each chip's OS, patch and config
 * versions over OMAPI logical channels and caches them, decides whether firmware or applets need
 * upgrading, and runs the firmware, applet, access-rule and wipe-list steps. One shared instance
 * from getInstance holds a ChipContext cache per chip plus the applet version fields.
 * ensureOsVersion and ensureApplets fill these lazily under a static lock, and getStepInfo,
 * setStep and the upgrade paths read them. runUpdate flashes an image, re-reads versions and then,
 * as settings allow, calls updateFirmware and setStep. Progress is sent out through preferences,
 * log lines, broadcasts, vendor system properties and metrics events.
 */
package app.ese.apdu;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.codec.HexCodec;
import app.device.DeviceSupport;
import app.device.EuiccOtaConfig;
import app.ese.model.FirmwareImage;
import app.ese.model.Triplet;
import app.flash.update.ImageInfo;
import app.flash.update.ImageUpdater;
import com.google.euiccpixel.util.LogUtil;
import com.google.euiccpixel.util.NfcHelper;
import app.ota.OtaPreferences;
import app.telephony.SystemPropertiesReflector;
import app.uicc.ApduException;
import app.uicc.ApduTransport;
import app.uicc.ChannelException;
import app.uicc.OmapiTransport;
import app.uicc.PhysicalUiccSlotStatus;
import app.uicc.UiccLogicalChannel;
import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.R;
import com.google.euiccpixel.service.SERecoveryService;
import euicc.metrics.EuiccMetricsRecorder;
import euicc.metrics.EuiccPixelLogger;
import ota.ui.OtaUpdateFragment;
import ota.ui.OtaUpdateSidecar;
import se.media.sdk.api.exception.SEMediaException;
import text.MessageBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared through getInstance, so its per-chip caches, applet version fields and upgrade flags are
 * seen by every caller. Only ensureOsVersion and ensureApplets hold the static lock; the other
 * methods read and write these fields without it.
 */
public class SeUpdater extends OtaHandler {
   /**
    * Guards the check-then-read sequences in ensureOsVersion and ensureApplets, so two threads
    * cannot both see a cleared cache flag and send the same APDU reads at once.
    */
   public static final Object lock = new Object();

   /**
    * Maps the hex strings that extractVersion returns to readable labels. The labels feed logging,
    * image and applet names handed to the upgraders and SpiStateUtils, and the version checks in
    * updateAppletAfterUpgrade. A value with no entry maps to null, which callers treat as unknown.
    */
   public static Map<String, String> osVersionNames = new HashMap<>();
   public static Map<String, String> configNames;
   public static Map<String, String> dkaVersionNames;
   public static Map<String, String> sraVersionNames;
   public static Map<String, String> susaVersionNames;
   /**
    * Helper singletons created lazily by double-checked locking. volatile makes sure a thread that
    * skips the synchronized block sees a fully built object.
    */
   public static volatile AppletUpgrader appletUpdater;
   public static volatile AccessRuleWriter accessRuleUpdater;
   public static volatile FelicaSdUpdater felicaUpdater;
   public static volatile SeUpdater instance;
   /**
    * Static, and rewritten by every constructor call: 2 on dual-chip devices, otherwise 1. It
    * bounds isValidChip and every per-chip loop.
    */
   public static int chipCount = 1;
   public EuiccOtaConfig settings;
   public Context context;
   /**
    * Cache flag for ensureApplets. Once true, applet versions are not read again through that
    * method; only a failure inside ensureApplets sets it back to false.
    */
   public boolean appletsInitialized;
   /**
    * Set by isDckEligible. It gates both SE state notifications and the SeStateManager teardown in
    * prepare.
    */
   public boolean dckSupported;
   /**
    * Each of these flags is raised as soon as the matching applet upgrade has been attempted,
    * whatever its result. setStep uses any of them to trigger the wipe-list cleanup.
    */
   public boolean dkaUpgraded;
   public boolean sraUpgraded;
   public boolean susaUpgraded;
   /**
    * Always two slots, indexed by chip number minus one. Only the first chipCount slots are
    * filled, so on a single-chip device chip 2 has a null slot and must be rejected by isValidChip
    * before the array is indexed.
    */
   public ChipContext[] chips = new ChipContext[2];
   /**
    * Applet version hex strings as last read by checkAppletVersion; null until the first read.
    */
   public String sraVersion;
   public String dkaVersion;
   public String susaVersion;
   /**
    * Last value passed to setState. getState does not read this field; it reads the copy persisted
    * in OtaPreferences.
    */
   public int status;

   static {
      // Keys are matched as exact strings against the output of extractVersion, so length and
      // letter case must agree for a label to be found.
      osVersionNames.put("060A2B060104012A026E01030607D0023F14FC0108", "P21_ST54_PRE_PROTO1.0");
      osVersionNames.put("060A2B060104012A026E01030607D0023415120200", "P21_ST33_PROTO1.0");
      osVersionNames.put("060A2B060104012A026E01030607D0023F14FC0117", "P21_ST54_PROTO1.0");
      osVersionNames.put("060A2B060104012A026E01030607D0023415120200", "P21_ST33_EVT1.0");
      osVersionNames.put("060A2B060104012A026E01030607D0023F15240108", "P21_ST54_EVT1.0");
      osVersionNames.put("060104012A026E01030607D0023F15240111", "P21_ST54_PRE_DVT1.0");
      osVersionNames.put("060104012A026E01030607D0023F15240112", "P21_ST54_DVT1.0");
      osVersionNames.put("060A2B060104012A026E01030607D0023F15240112", "P21_ST54_DVT2.0");
      osVersionNames.put("060A2B060104012A026E01030607D0023F15460106", "P22_ST54_EVT1.1");
      osVersionNames.put("060A2B060104012A026E01030607D0023F15460110", "P22_ST54_DVT1.0");
      osVersionNames.put("060B2B060104012A026E0103010607D0023415610004", "P22_ST33_EVT1.0");
      osVersionNames.put("060B2B060104012A026E0103010607D0023415690100", "P22_ST33_DVT1.0");
      osVersionNames.put("060A2B060104012A026E01030607D0026A159B0100", "P23_ST54L_PROTO1.0");
      osVersionNames.put("060A2B060104012A026E01030607D0026A159B0101", "P23_ST54L_PROTO1.1");
      osVersionNames.put("060A2B060104012A026E01030607D0026A159B0102", "P23_ST54L_M3_EVT1.0");
      osVersionNames.put("060C2B060104012A026E010301000607D0026A159B0103", "P23_ST54L_M3.1_EVT1.0");
      osVersionNames.put("060C2B060104012A026E010301000607D0026A159B0106", "P23_ST54L_M3.5_EVT1.0");
      osVersionNames.put("060C2B060104012A026E010301000607D0026A159B0108", "P23_ST54L_M4.1_DVT1.0");
      osVersionNames.put("060C2B060104012A026E010301000607D0026A159B0109", "P23_ST54L_M5_PVT1.0");
      osVersionNames.put("060C2B060104012A026E010301000607D0026A15E00102", "GEN24_ST54L_EVT1.1_DVT");
      osVersionNames.put("060C2B060104012A026E010301000607D0026A15FA0108", "GEN25_ST54L_EVT_v1");
      osVersionNames.put("060C2B060104012A026E010301000607D0026A15FA0109", "GEN25_ST54L_EVT_v2");
      osVersionNames.put("060B2B060104012A026E0103010607D0023415690107", "GEN25_ST33J_PROTO_EVT");
      // Config labels, keyed by the configuration data object that readEuiccVersion reads last.
      configNames = new HashMap<>();
      configNames.put("43303030303030303741", "ST33_CONFIG_1");
      configNames.put("443135313835343941", "ST54_CONFIG_1");
      configNames.put("443135333933343641", "ST54_CONFIG_2");
      configNames.put("443135343035373641", "ST33_CONFIG_3");
      configNames.put("443135343038393441", "ST54_CONFIG_2");
      configNames.put("7072652D4454563031", "ST54_CONFIG_3.0");
      configNames.put("443135343439373641", "ST54_CONFIG_3.1");
      configNames.put("443135343633343641", "ST54_CONFIG_3.2");
      configNames.put("443135353032393441", "ST54_CONFIG_3.3/EVT Cert");
      configNames.put("443135353431323541", "ST54_CONFIG_3.4/CCC 1.0.1");
      configNames.put("443135353633353041", "ST54_CONFIG_3.5/CCC 1.0.1 USRA2.1");
      configNames.put("443135353633353042", "ST54_CONFIG_3.6/CCC 1.0.1 USRA2.2");
      configNames.put("443135343734303441", "ST54_CONFIG_4.0/B3_PROTO_1.1");
      configNames.put("443135353439333241", "ST54_CONFIG_4.1/B3_EVT_1.1");
      configNames.put("443135353439343141", "ST54_CONFIG_4.2/B3_EVT_1.1");
      configNames.put("443135353439343143", "ST54_CONFIG_4.3/B3_EVT_1.1_V2");
      configNames.put("443135353439343144", "ST54_CONFIG_4.4/B3_EVT_1.1_V2");
      configNames.put("443135353439343142", "ST54_CONFIG_4.5/B3_EVT_1.1_GSMA_TEST");
      configNames.put("443135363337323241", "ST54_CONFIG_5.0/P22_EVT_1.1");
      configNames.put("443135363431383441", "ST54_CONFIG_5.1/P22_EVT_1.1");
      configNames.put("443135363431383442", "ST54_CONFIG_5.2/P22_EVT_1.1_GSMA_TEST");
      configNames.put("443135363737303441", "ST54_CONFIG_5.3/P22_DVT_1.0");
      configNames.put("443135363737313041", "ST54_CONFIG_5.4/P22_DVT_1.0");
      configNames.put("443135363737313042", "ST54_CONFIG_5.5/P22_DVT_1.0_GSMA_TEST");
      configNames.put("443135363031383541", "ST33_CONFIG_4/P22_EVT_1.0");
      configNames.put("443135363032373741", "ST33_CONFIG_4/P22_EVT_1.0_GSMA_TEST");
      configNames.put("443135363739373441", "ST33_CONFIG_5/P22_DVT_1.0");
      configNames.put("443135363739373541", "ST33_CONFIG_5/P22_DVT_1.0_GSMA_LIVE");
      configNames.put("443135363739373542", "ST33_CONFIG_5/P22_DVT_1.0_GSMA_TEST");
      configNames.put("443135383133333942", "ST54_CONFIG_6.1/P23_PROTO_1.1_GSMA_LIVE");
      configNames.put("443135383133333943", "ST54_CONFIG_6.2/P23_PROTO_1.1_GSMA_TEST");
      configNames.put("443135383831363542", "ST54_CONFIG_6.3/P23_M3_EVT_1.0_GSMA_LIVE");
      configNames.put("443135383831363543", "ST54_CONFIG_6.4/P23_M3_EVT_1.0_GSMA_TEST");
      configNames.put("443135383831363544", "ST54_CONFIG_6.5/P23_M3.1_EVT_1.0_GSMA_LIVE");
      configNames.put("443135383831363545", "ST54_CONFIG_6.6/P23_M3.1_EVT_1.0_GSMA_TEST");
      configNames.put("443135393438353041", "ST54_CONFIG_6.6/P23_M4.0_DVT_1.0");
      configNames.put("443135313835343941", "ST54_CONFIG_6.7/P23_M4.0_DVT_1.0_FIXDATA");
      configNames.put("443135393534343342", "ST54_CONFIG_6.8/P23_M4.1_DVT_1.0_GSMA_LIVE");
      configNames.put("443135393535343741", "ST54_CONFIG_6.9/P23_M4.1_DVT_1.0_GSMA_TEST");
      configNames.put("443135393632373241", "ST54_CONFIG_6.10/P23_M5_PVT_1.0_GSMA_LIVE_TOKEN");
      configNames.put("443135393632303141", "ST54_CONFIG_6.10/P23_M5_PVT_1.0_GSMA_LIVE");
      configNames.put("443135393632373341", "ST54_CONFIG_6.11/P23_M5_PVT_1.0_GSMA_LIVE");
      configNames.put("443135393632373342", "ST54_CONFIG_6.12/P23_M5_PVT_1.0_GSMA_TEST");
      configNames.put("443135393736313841", "ST54_CONFIG_6.13/P23_M5_PVT_1.0_GSMA_LIVE_ppVersion_Fixed");
      configNames.put("443135393933333741", "ST54_CONFIG_6.14/P23_M5_PVT_1.0_GSMA_LIVE_ppVersion_Fixed");
      configNames.put("443135393730303941", "ST54_CONFIG_7.0/GEN24_PROTO_1.0_TOKEN");
      configNames.put("443136303733353641", "ST54_CONFIG_7.1/GEN24_EVT_1.1_TOKEN");
      configNames.put("443136303833393941", "ST54_CONFIG_7.2/GEN24_EVT_1.1_GSMA_LIVE");
      configNames.put("443136303833393942", "ST54_CONFIG_7.3/GEN24_EVT_1.1_GSMA_TEST");
      configNames.put("443136303938353741", "ST54_CONFIG_7.4/GEN24_DVT_CC9_GSMA_LIVE_TOKEN");
      configNames.put("44313630393835375A", "ST54_CONFIG_7.4/GEN24_DVT_CC9_GSMA_LIVE_TOKEN_PATCH");
      configNames.put("443136303938353742", "ST54_CONFIG_7.4/GEN24_DVT_CC9_GSMA_LIVE_TOKEN_v2");
      configNames.put("443136313035303641", "ST54_CONFIG_7.5/GEN24_DVT_CC9_GSMA_LIVE");
      configNames.put("44313631303530365A", "ST54_CONFIG_7.5/GEN24_DVT_CC9CG7_GSMA_LIVE_PATCH");
      configNames.put("443136313035303643", "ST54_CONFIG_7.5/GEN24_DVT_CC9_GSMA_LIVE_v2");
      configNames.put("443136303938353941", "ST54_CONFIG_7.6/GEN24_DVT_CG7_GSMA_LIVE_TOKEN");
      configNames.put("44313630393835395A", "ST54_CONFIG_7.6/GEN24_DVT_CG7_GSMA_LIVE_TOKEN_PATCH");
      configNames.put("443136303938353942", "ST54_CONFIG_7.6/GEN24_DVT_CG7_GSMA_LIVE_TOKEN_v2");
      configNames.put("443136313035303642", "ST54_CONFIG_7.7/GEN24_DVT_CG7_GSMA_LIVE");
      configNames.put("443136313035303644", "ST54_CONFIG_7.7/GEN24_DVT_CG7_GSMA_LIVE_v2");
      configNames.put("443136313038383641", "ST54_CONFIG_7.8/GEN24_DVT_CG7_GSMA_LIVE");
      configNames.put("443136313038383642", "ST54_CONFIG_7.9/GEN24_DVT_CG7_GSMA_TEST");
      configNames.put("443136313138303241", "ST54_CONFIG_7.10/GEN24_DVT_CG7_GSMA_LIVE");
      configNames.put("443136313138303242", "ST54_CONFIG_7.11/GEN24_DVT_CG7_GSMA_TEST");
      configNames.put("443136313339363041", "ST54_CONFIG_7.12/GEN24_EVT1.0_CI6_GSMA_LIVE_TOKEN");
      configNames.put("44313631333936305A", "ST54_CONFIG_7.12/GEN24_EVT1.0_CI6_GSMA_LIVE_TOKEN_PATCH");
      configNames.put("443136313339363042", "ST54_CONFIG_7.12/GEN24_EVT1.0_CI6_GSMA_LIVE_TOKEN_v2");
      configNames.put("443136313339363141", "ST54_CONFIG_7.13/GEN24_EVT1.0_CI7_GSMA_LIVE_TOKEN");
      configNames.put("443136313536303941", "ST54_CONFIG_7.14/GEN24_EVT1.0_CI6_GSMA_LIVE");
      configNames.put("44313631353630395A", "ST54_CONFIG_7.14/GEN24_EVT1.0_CI6_GSMA_LIVE_PATCH");
      configNames.put("443136313536303942", "ST54_CONFIG_7.14/GEN24_EVT1.0_CI6_GSMA_LIVE_v2");
      configNames.put("443136313536303943", "ST54_CONFIG_7.14/GEN24_EVT1.0_CI6_GSMA_TEST_v2");
      configNames.put("443136323737343741", "ST54_CONFIG_7.15/GEN24_EVT1.0_CI7_GSMA_LIVE_v1");
      configNames.put("443136323737343742", "ST54_CONFIG_7.15/GEN24_EVT1.0_CI7_GSMA_TEST_v1");
      configNames.put("443136313635303441", "ST33_CONFIG_8.0/GEN25_PROTO_JP3_GSMA_LIVE_v1");
      configNames.put("443136313635303442", "ST33_CONFIG_8.1/GEN25_EVT_JP3_GSMA_LIVE_v1");
      configNames.put("443136313635303443", "ST33_CONFIG_8.2/GEN25_EVT_JP3_GSMA_TEST_v1");
      configNames.put("443136313831353241", "ST54_CONFIG_9.0/GEN25_PROTO_CI9_GSMA_LIVE_v1");
      configNames.put("443136313831373841", "ST54_CONFIG_9.1/GEN25_PROTO_CI9_GSMA_LIVE_v1");
      configNames.put("443136313831373842", "ST54_CONFIG_9.2/GEN25_PROTO_CI9_GSMA_TEST_v1");
      configNames.put("443136323331393241", "ST54_CONFIG_9.3/GEN25_EVT_CJ4_GSMA_LIVE_v1");
      configNames.put("443136323331393141", "ST54_CONFIG_9.4/GEN25_EVT_CJ6_GSMA_LIVE_v1");
      configNames.put("443136323434383241", "ST54_CONFIG_9.5/GEN25_EVT_CJ4_GSMA_LIVE_v1");
      configNames.put("443136323434383243", "ST54_CONFIG_9.5/GEN25_EVT_CJ4_GSMA_LIVE_v2");
      configNames.put("443136323434383242", "ST54_CONFIG_9.6/GEN25_EVT_CJ4_GSMA_TEST_v1");
      configNames.put("443136323434383244", "ST54_CONFIG_9.6/GEN25_EVT_CJ4_GSMA_TEST_v2");
      configNames.put("443136323434383141", "ST54_CONFIG_9.7/GEN25_EVT_CJ6_GSMA_LIVE_v1");
      configNames.put("443136323434383143", "ST54_CONFIG_9.7/GEN25_EVT_CJ6_GSMA_LIVE_v2");
      configNames.put("443136323434383142", "ST54_CONFIG_9.8/GEN25_EVT_CJ6_GSMA_TEST_v1");
      configNames.put("443136323434383144", "ST54_CONFIG_9.8/GEN25_EVT_CJ6_GSMA_TEST_v2");
      configNames.put("443136323730323541", "ST54_CONFIG_9.9/GEN25_EVT_CJ4_GSMALIVE_FMCT_TEST_v1");
      configNames.put("443136333930313341", "ST54_CONFIG_10.0/GEN26_PROTO_GSMA_LIVE_v1");
      configNames.put("443136333930313342", "ST54_CONFIG_10.0/GEN26_PROTO_GSMA_TEST_v1");
      configNames.put("443136343338343841", "ST54_CONFIG_10.1/GEN26_EVT1.0_CM0_GSMA_LIVE_v1_TOKEN");
      configNames.put("443136343532373341", "ST54_CONFIG_10.1/GEN26_EVT1.0_CM0_GSMA_LIVE_v1");
      configNames.put("443136343532373342", "ST54_CONFIG_10.1/GEN26_EVT1.0_CM0_GSMA_TEST_v1");
      configNames.put("443136343338343741", "ST54_CONFIG_10.2/GEN26_EVT1.0_CM3_GSMA_LIVE_v1_TOKEN");
      configNames.put("443136343532373441", "ST54_CONFIG_10.2/GEN26_EVT1.0_CM3_GSMA_LIVE_v1");
      configNames.put("443136343532373442", "ST54_CONFIG_10.2/GEN26_EVT1.0_CM3_GSMA_TEST_v1");
      configNames.put("443136343630383441", "ST54_CONFIG_10.3/GEN26_EVT1.1_CM8_GSMA_LIVE_v1_TOKEN");
      configNames.put("443136343835383141", "ST54_CONFIG_10.4/GEN26_EVT1.1_CM8_GSMA_LIVE_v1");
      configNames.put("443136343835383142", "ST54_CONFIG_10.5/GEN26_EVT1.1_CM8_GSMA_TEST_v1");
      // updateAppletAfterUpgrade treats a DKA label containing BETA as needing an OFL upgrade, not
      // an applet upgrade, and compares the other versions by their first four characters.
      dkaVersionNames = new HashMap<>();
      dkaVersionNames.put("01000015FF", "DKA_1_0_BUILD_021_BETA4_DEBUG");
      dkaVersionNames.put("0100001500", "DKA_1_0_BUILD_021_BETA4_DEFAULT");
      dkaVersionNames.put("0100001DFF", "DKA_1_0_BUILD_029_RC01_DEBUG");
      dkaVersionNames.put("0100001D00", "DKA_1_0_BUILD_029_RC01_DEFAULT");
      dkaVersionNames.put("01000028FF", "DKA_1_0_BUILD_040_RC02_DEBUG");
      dkaVersionNames.put("0100002800", "DKA_1_0_BUILD_040_RC02_DEFAULT");
      dkaVersionNames.put("01010003FF", "DKA_1_1_BUILD_003_RC03_DEBUG");
      dkaVersionNames.put("0101000300", "DKA_1_1_BUILD_003_RC03_DEFAULT");
      dkaVersionNames.put("01020001FF", "DKA_1_2_BUILD_001_RC04_DEBUG");
      dkaVersionNames.put("0102000100", "DKA_1_2_BUILD_001_RC04_DEFAULT");
      dkaVersionNames.put("01020002FF", "DKA_1_2_BUILD_002_RC04_DEBUG");
      dkaVersionNames.put("0102000200", "DKA_1_2_BUILD_002_RC04_DEFAULT");
      dkaVersionNames.put("01030006FF", "DKA_1_3_BUILD_006_RC05_DEBUG");
      dkaVersionNames.put("0103000600", "DKA_1_3_BUILD_006_RC05_DEFAULT");
      dkaVersionNames.put("01040001FF", "DKA_1_4_BUILD_001_RC06_DEBUG");
      dkaVersionNames.put("0104000100", "DKA_1_4_BUILD_001_RC06_DEFAULT");
      dkaVersionNames.put("01050002FF", "DKA_1_5_BUILD_002_RC07_DEBUG");
      dkaVersionNames.put("0105000200", "DKA_1_5_BUILD_002_RC07_DEFAULT");
      dkaVersionNames.put("010A000700", "DKA_1_10_BUILD_007_RC1_DEFAULT");
      dkaVersionNames.put("0202000500", "DKA_2_2_BUILD_005_RC03_DEFAULT");
      dkaVersionNames.put("0203000300", "DKA_2_3_BUILD_003_RC04_DEFAULT");
      dkaVersionNames.put("0204000300", "DKA_2_4_BUILD_003_RC1_DEFAULT");
      dkaVersionNames.put("0302000600", "DKA_3_2_BUILD_006_RC1_DEFAULT");
      dkaVersionNames.put("0303000E00", "DKA_3_3_BUILD_014_RC1_DEFAULT");
      // SRA labels must keep their RC digits at character positions 20 and 21, because
      // updateAppletAfterUpgrade parses the release-candidate number from that fixed substring. An
      // entry laid out differently would parse the wrong characters or throw
      // NumberFormatException.
      sraVersionNames = new HashMap<>();
      sraVersionNames.put("020100028001", "SRA_2_1_BUILD_002_RC02_DEBUG_TME");
      sraVersionNames.put("020100020001", "SRA_2_1_BUILD_002_RC02_DEFAULT_TME");
      sraVersionNames.put("020100028000", "SRA_2_1_BUILD_002_RC02_DEBUG_TMD");
      sraVersionNames.put("020100020000", "SRA_2_1_BUILD_002_RC02_DEFAULT_TMD");
      sraVersionNames.put("020200018001", "SRA_2_2_BUILD_001_RC03_DEBUG_TME");
      sraVersionNames.put("020200010001", "SRA_2_2_BUILD_001_RC03_DEFAULT_TME");
      sraVersionNames.put("020200018000", "SRA_2_2_BUILD_001_RC03_DEBUG_TMD");
      sraVersionNames.put("020200010000", "SRA_2_2_BUILD_001_RC03_DEFAULT_TMD");
      sraVersionNames.put("020300028001", "SRA_2_3_BUILD_002_RC04_DEBUG_TME");
      sraVersionNames.put("020300020001", "SRA_2_3_BUILD_002_RC04_DEFAULT_TME");
      sraVersionNames.put("020300028000", "SRA_2_3_BUILD_002_RC04_DEBUG_TMD");
      sraVersionNames.put("020300020000", "SRA_2_3_BUILD_002_RC04_DEFAULT_TMD");
      // SUSA labels carry their RC digits at positions 21 and 22 for the same fixed-offset parse.
      // For example, SUSA_1_3_BUILD_005_RC02_DEFAULT yields 2.
      susaVersionNames = new HashMap<>();
      susaVersionNames.put("0100001E80", "SUSA_1_0_BUILD_030_RC01_DEBUG");
      susaVersionNames.put("0100001E00", "SUSA_1_0_BUILD_030_RC01_DEFAULT");
      susaVersionNames.put("0103000500", "SUSA_1_3_BUILD_005_RC02_DEFAULT");
   }

   /**
    * Takes the config from the application singleton and creates one ChipContext per present chip
    * for the version reads to fill. All cache and upgrade flags start false, so the first
    * ensureOsVersion or ensureApplets call does a real read.
    */
   public SeUpdater(Context context) {
      int chipIndex = 0;
      this.appletsInitialized = false;
      this.dckSupported = false;
      this.dkaUpgraded = false;
      this.sraUpgraded = false;
      this.susaUpgraded = false;
      this.context = context;
      TelephonyManager telephonyManager = this.context.getSystemService(TelephonyManager.class);
      this.settings = OtaApplication.instance.getConfig();
      // Because chipCount is static, each construction overwrites the value that every instance
      // sees.
      chipCount = !DeviceSupport.isTwoChipsDevice() ? 1 : 2;

      for(; chipIndex < chipCount; ++chipIndex) {
         this.chips[chipIndex] = new ChipContext();
      }

   }

   /**
    * Creates the shared instance with double-checked locking; the context is used only by the call
    * that creates it, and later calls ignore it. Every call, even when the instance already
    * exists, also creates the applet upgrader and the SeStateManager singleton. The DKA, SRA and
    * SUSA upgrade paths read appletUpdater straight from the field, not through its getter.
    */
   public static SeUpdater getInstance(Context context) {
      if (instance == null) {
         synchronized(SeUpdater.class) {
            if (instance == null) {
               instance = new SeUpdater(context);
            }
         }
      }

      getAppletUpdater(context);
      SeStateManager.getInstance();
      return instance;
   }

   /**
    * Same double-checked pattern, but it locks on the class of the helper being built rather than
    * on SeUpdater. So creating one helper never waits on the creation of another.
    */
   public static AccessRuleWriter getAccessRuleUpdater(Context context) {
      if (accessRuleUpdater == null) {
         synchronized(AccessRuleWriter.class) {
            if (accessRuleUpdater == null) {
               accessRuleUpdater = new AccessRuleWriter(context);
            }
         }
      }

      return accessRuleUpdater;
   }

   public static AppletUpgrader getAppletUpdater(Context context) {
      if (appletUpdater == null) {
         synchronized(AppletUpgrader.class) {
            if (appletUpdater == null) {
               appletUpdater = new AppletUpgrader(context);
            }
         }
      }

      return appletUpdater;
   }

   public static FelicaSdUpdater getFelicaUpdater(Context context) {
      if (felicaUpdater == null) {
         synchronized(FelicaSdUpdater.class) {
            if (felicaUpdater == null) {
               felicaUpdater = new FelicaSdUpdater(context);
            }
         }
      }

      return felicaUpdater;
   }

   // Drops the 4-character tag/length prefix of a GET DATA response.
   public final String extractVersion(String response) {
      // Example: a response "ABCD1234" yields "1234". A response of four characters or fewer is
      // logged and returned unchanged, and null gives the empty string, so callers never get null
      // back from here.
      if (response != null) {
         if (response.length() > 4) {
            return response.substring(4);
         }

         EuiccPixelLogger.getInstance().error(MessageBuilder.withText("Cannot extract version string!", response));
         return response;
      }

      EuiccPixelLogger.getInstance().error("Version string is null!");
      return "";
   }

   @Override
   public void prepare() {
      // Tears down SeStateManager only when DCK was detected, matching notifySeState, which never
      // updates that manager otherwise.
      if (this.dckSupported) {
         SeStateManager.getInstance().destroy();
      }

   }

   public void notifySeState(SeStateManager.SeState state) {
      // Two gates apply in order: the config switch, then DCK support from the last isDckEligible
      // call. Until isDckEligible has run, dckSupported is false and states are only logged.
      if (!this.settings.isSendSeStateIntents()) {
         EuiccPixelLogger.getInstance().info("SE state notifications disabled");
         return;
      }

      if (this.dckSupported) {
         SeStateManager.getInstance().updateState(state);
      } else {
         EuiccPixelLogger.getInstance().info("Skip updating SE state, DCK not supported");
      }
   }

   @Override
   public boolean isReadyFor(Context context, int chip) {
      // Despite its name, this switches the chip into bootloader mode. On non-debug builds it
      // returns true without touching the chip.
      EuiccPixelLogger.getInstance().info("switchToBootloaderMode()...");
      if (!DeviceSupport.isDebugBuild()) {
         EuiccPixelLogger.getInstance().info("Skip mode switch to bootloader mode in non-eng build.");
         return true;
      }

      String reader = this.settings.getReaderForUpgrade(chip);
      this.settings.getDefaultSlotId();
      // Chip 1 resets through NfcSimUpgradeManager and any other chip through SimResetManager. The
      // chosen manager is handed to the flash UpgradeManager, which performs the mode switch.
      UpgradeManager resetManager = chip == 1 ? NfcSimUpgradeManager.getInstance(context) : SimResetManager.getInstance(context);
      this.settings.getDefaultSlotId();
      // Chip 1 uses chip1's SPI device. Chip 2 uses chip2's SPI device, except on ST33J-only
      // devices, where chip1's SPI device is used.
      String spiDevice = chip != 1 && !DeviceSupport.isSt33jOnlyDevice() ? this.settings.getDefaultSpiChip2() : this.settings.getDefaultSpiChip1();

      // Any exception, including one from initialize, becomes false, so callers only learn that
      // the switch failed, not why.
      try {
         app.flash.update.UpgradeManager upgradeManager = new app.flash.update.UpgradeManager();
         upgradeManager.initialize(context, spiDevice, reader);
         return upgradeManager.switchSeToTrcMode(resetManager, reader);
      } catch (Exception ex) {
         EuiccPixelLogger.getInstance().error("switchToBootloaderMode failed!");
         return false;
      }
   }

   // Infers the chip mode from the ATR: 1 = bootloader (OFL ATR), 2 = OS mode, 0 = unknown.
   public final int readChipMode(String reader) {
      int mode = 0;
      EuiccPixelLogger.getInstance().info("Chip mode read started with reader: %s.", reader);
      OmapiTransport transport = null;

      try {
         transport = new OmapiTransport(this.context, reader);
         transport.connect();
         byte[] atr = transport.getAtr();
         if (atr != null) {
            String atrHex = HexCodec.toHex(atr);
            // Only the ATR prefix is tested: a match with the configured OFL prefix counts as
            // bootloader, and any other non-null ATR counts as OS mode.
            boolean oflAtr = atrHex.startsWith(this.settings.getOflAtrPrefix());
            EuiccPixelLogger.getInstance().info("Chip ATR:%s, isOFLATR=%b", atrHex, oflAtr);
            mode = oflAtr ? 1 : 2;
         } else {
            EuiccPixelLogger.getInstance().error("Null ATR byte string, cannot infer the operating mode.");
         }
      } catch (Exception ex) {
         EuiccPixelLogger.getInstance().error(MessageBuilder.withError(ex, MessageBuilder.start("Exception: Exception when getting operating mode: ")));
      } finally {
         // The transport is disposed on every path, including a failed connect, so each mode read
         // releases its reader session.
         if (transport != null) {
            transport.dispose();
         }
      }

      return mode;
   }

   public final boolean isValidChip(int chip) {
      // Chip numbers start at 1 and the valid range is 1 to chipCount. For example, 2 is valid
      // only on a dual-chip device, and 0 or 3 is never valid.
      return chip <= chipCount && chip >= 1;
   }

   @Override
   public String getDescription() {
      // Builds one "[n]platform" segment for each chip whose platform is non-empty, for example
      // "[1]A[2]B" on a dual-chip device. ST33J-only devices skip chip 1. Each getStepInfo call
      // may read versions from the chip the first time, so this can do APDU I/O.
      String description = "";

      for(int chip = 1; chip <= chipCount; ++chip) {
         if (DeviceSupport.isSt33jOnlyDevice()) {
            this.settings.getDefaultSlotId();
            if (chip == 1) {
               continue;
            }
         }

         String platform = this.getStepInfo(chip).platform;
         if (platform != null && !platform.isEmpty()) {
            description = description + "[" + chip + "]" + platform;
         }
      }

      return description;
   }

   @Override
   public int getState() {
      // Reads the persisted progress rather than the status field, so the value comes from
      // OtaPreferences whatever this instance last stored.
      return OtaPreferences.getOsUpdateProgress(this.context);
   }

   @Override
   public void setState(int status) {
      EuiccPixelLogger.getInstance().info(MessageBuilder.withNumber("Updating status to: ", status));
      // The field and the preference are updated before the progress log line and the broadcast
      // carrying the ota_status extra.
      this.status = status;
      OtaPreferences.setOsUpdateProgress(this.context, this.status);
      LogUtil.log(OtaApplication.instance.getConfig().getOtaProgressLogPath(), MessageBuilder.start("status: ").append(this.status).toString());
      Intent intent = new Intent("com.google.euiccpixel.telephony.ACTION_EUICC_SUPPORT_APP_OTA_STATUS_CHANGED");
      intent.putExtra("ota_status", this.status);
      this.context.sendBroadcast(intent);
   }

   public String getConfigName(int chip) {
      // Returns null for an invalid chip, for a chip whose config version has not been read, or
      // for a version that has no entry in configNames.
      if (this.isValidChip(chip)) {
         int index = chip - 1;
         ChipContext[] chipContexts = this.chips;
         if (chipContexts[index].configVersion != null && !chipContexts[index].configVersion.isEmpty()) {
            return configNames.get(this.chips[index].configVersion);
         }
      }

      return null;
   }

   public String getOsVersionName(int chip) {
      // Same null cases as getConfigName, but looked up in osVersionNames.
      if (this.isValidChip(chip)) {
         int index = chip - 1;
         ChipContext[] chipContexts = this.chips;
         if (chipContexts[index].osVersion != null && !chipContexts[index].osVersion.isEmpty()) {
            return osVersionNames.get(this.chips[index].osVersion);
         }
      }

      return null;
   }

   @Override
   public FirmwareImage getStepInfo(int chip) {
      // Returns an empty FirmwareImage for chip 1 on ST33J-only devices, and also when the OS
      // version cannot be read, because that OtaException is logged here and not passed on. An
      // invalid chip such as 0 is caught by ensureOsVersion throwing before the array is indexed.
      // platform joins the three cached values with dashes: OS A, patch B and config C give
      // "A-B-C".
      FirmwareImage image = new FirmwareImage();
      if (DeviceSupport.isSt33jOnlyDevice()) {
         this.settings.getDefaultSlotId();
         if (chip == 1) {
            return image;
         }
      }

      int index = chip - 1;

      try {
         this.ensureOsVersion(chip);
         if (this.chips[index].osVersion != null) {
            image.platform = this.chips[index].osVersion + "-" + this.chips[index].patchStatus + "-" + this.chips[index].configVersion;
            image.productId = this.chips[index].osVersion;
            image.variant = this.chips[index].patchStatus;
            image.buildId = this.chips[index].configVersion;
         }
      } catch (OtaException ex) {
         EuiccPixelLogger.getInstance().error(ex, MessageBuilder.withNumber("Cannot get OS version for chip:", chip));
      }

      return image;
   }

   public void ensureOsVersion(int chip) throws OtaException {
      // Reads versions once per chip and caches them behind osVersionUpdated; updateFirmware and
      // runUpdate clear the flag to force a fresh read after flashing. The flag is also set when
      // readEuiccVersion returns early for chip 1 on ST33J-only devices, so that skip is cached
      // too. A failure clears the flag so the next call retries, and an IllegalArgumentException
      // is wrapped as error code 6, the code readEuiccVersion uses.
      synchronized(lock) {
         if (!this.isValidChip(chip)) {
            throw new OtaException(false, 6, "Unable to get OS Version, invalid chip: " + chip);
         }

         int index = chip - 1;

         try {
            if (!this.chips[index].osVersionUpdated) {
               this.readEuiccVersion(chip);
            }

            this.chips[index].osVersionUpdated = true;
         } catch (OtaException ex) {
            this.chips[index].osVersionUpdated = false;
            throw ex;
         } catch (IllegalArgumentException ex) {
            this.chips[index].osVersionUpdated = false;
            throw new OtaException(false, 6, "Unable to get OS Version for chip: " + chip, ex);
         }
      }
   }

   public void readEuiccVersion(int chip) throws OtaException {
      // Selects the configured AID on a logical channel and sends three GET DATA commands in a
      // fixed order. The patch status must be stored before updatePatchability reads it. Only
      // ApduException is turned into OtaException code 6; other runtime exceptions pass on to
      // ensureOsVersion.
      if (!this.isValidChip(chip)) {
         throw new OtaException(false, 6, MessageBuilder.withNumber("Error reading Euicc version, invalid chip:", chip));
      }

      if (DeviceSupport.isSt33jOnlyDevice()) {
         this.settings.getDefaultSlotId();
         if (chip == 1) {
            EuiccPixelLogger.getInstance().info(MessageBuilder.withNumber("ST33 only device doesn't support chip: ", chip));
            return;
         }
      }

      String seReader = this.settings.getReaderForChip(chip);
      this.settings.getSecondarySlotId();
      // When chip 2 sits behind an eSE reader, its SPI state is switched on before the reads and
      // switched off again in finally, even when a read fails.
      if (chip == 2 && seReader.startsWith("eSE")) {
         SimResetManager.checkAppletOnReader(this.context, this.settings.getChip2SpiStateOn(), seReader);
      }

      OmapiTransport transport = new OmapiTransport(this.context, seReader);

      try {
         String aidNine = this.settings.getAidNine();
         UiccLogicalChannel channel = new UiccLogicalChannel(transport);
         channel.selectChannel(aidNine);
         int index = chip - 1;

         // try-with-resources closes the logical channel after the reads, including when one of
         // them throws.
         try (UiccLogicalChannel openChannel = channel) {
            // GET DATA: OS version, patchability status, configuration version
            String osVersionResponse = openChannel.transmitWithGetResponses(128, 202, 0, 254, "");
            this.chips[index].osVersion = this.extractVersion(osVersionResponse);
            String patchStatusResponse = openChannel.transmitWithGetResponses(128, 202, 0, 253, "");
            this.chips[index].patchStatus = this.extractVersion(patchStatusResponse);
            this.updatePatchability(chip, this.chips[index].patchStatus);
            String configResponse = openChannel.transmitWithGetResponses(128, 202, 0, 252, "");
            this.chips[index].configVersion = this.extractVersion(configResponse);
            EuiccPixelLogger.getInstance().info("[%d] OsVersion = %s -> %s, Patchability Status = %s, Configuration Version = %s -> %s", chip, this.chips[index].osVersion, osVersionNames.get(this.chips[index].osVersion), this.chips[index].patchStatus, this.chips[index].configVersion, configNames.get(this.chips[index].configVersion));
            this.settings.getDefaultSlotId();
            // Chip 1 and chip 2 write to separate properties, so on a dual-chip device each chip's
            // triple stays visible. The value has the form osVersion,patchStatus,configVersion.
            SystemPropertiesReflector.setSystemProperty(chip == 1 ? "persist.vendor.se.osversion" : "persist.vendor.se.chip2.osversion", this.chips[index].osVersion + "," + this.chips[index].patchStatus + "," + this.chips[index].configVersion);
         }
      } catch (ApduException ex) {
         throw new OtaException(false, 6, "Error reading Euicc version number.", ex);
      } finally {
         this.settings.getSecondarySlotId();
         if (chip == 2 && seReader.startsWith("eSE")) {
            SimResetManager.checkAppletOnReader(this.context, this.settings.getChip2SpiStateOff(), seReader);
         }
      }
   }

   public final void updateAppletStatus(int appletStatus) {
      EuiccPixelLogger.getInstance().info(MessageBuilder.withNumber("Updating applet status to: ", appletStatus));
      // Applet progress goes into the private "ota" SharedPreferences under
      // applet_update_progress; apply writes asynchronously. The broadcast reuses the action that
      // setState sends, so listeners tell the two apart by the applet_status and ota_status
      // extras.
      this.context.getSharedPreferences("ota", 0).edit().putInt("applet_update_progress", appletStatus).apply();
      LogUtil.log(OtaApplication.instance.getConfig().getOtaProgressLogPath(), "applet update status: " + appletStatus);
      Intent intent = new Intent("com.google.euiccpixel.telephony.ACTION_EUICC_SUPPORT_APP_OTA_STATUS_CHANGED");
      intent.putExtra("applet_status", appletStatus);
      this.context.sendBroadcast(intent);
   }

   @Override
   public void setStep(int chip) {
      this.settings.getDefaultSlotId();
      // Post-upgrade work runs only for chip 1 on devices that are not ST33J-only; any other call
      // does nothing. The order is updateFelicaSd, then applet upgrades, then access rules, then
      // wipe-list cleanup, so the cleanup sees the applet-upgrade flags that were just set.
      if (chip == 1 && !DeviceSupport.isSt33jOnlyDevice()) {
         this.updateFelicaSd(this.context);
         this.updateAppletAfterUpgrade(this.context, this.settings.isDoDkaUpgradeEnabled(), this.settings.isSraUpgradeEnabled(), this.settings.isSusaUpgradeEnabled());

         if (DeviceSupport.isSt33jOnlyDevice()) {
            EuiccPixelLogger.getInstance().info("Access rules update is not required in St33-only device.");
         } else {
            AccessRuleWriter accessRuleWriter = getAccessRuleUpdater(this.context);
            if (accessRuleWriter != null) {
               try {
                  EuiccPixelLogger.getInstance().info("Calling updateAccessRules()");
                  // An access-rule failure is logged, and the wipe-list cleanup below still runs.
                  accessRuleWriter.writeAccessRules();
               } catch (OtaException ex) {
                  EuiccPixelLogger.getInstance().error(ex, "AR Update failed");
               }
            } else {
               EuiccPixelLogger.getInstance().error("Access Rule Updater is empty");
            }
         }

         int index = chip - 1;
         // Cleanup runs after a firmware update on chip 1, signalled by wipeNeeded, which
         // updateFirmware sets. It also runs after any DKA, SRA or SUSA upgrade attempt in this
         // instance.
         if (this.chips[index].wipeNeeded || this.dkaUpgraded || this.sraUpgraded || this.susaUpgraded) {
            if (DeviceSupport.isSt33jOnlyDevice()) {
               EuiccPixelLogger.getInstance().info("Apply wipe list clean is not required in St33-only device.");
            } else {
               EuiccPixelLogger.getInstance().info("Clean wipe list");
               this.settings.getDefaultSlotId();
               // The commands are chosen from chip 1's OS and config labels; a null result from
               // SpiStateUtils skips the cleanup entirely.
               String[] cleanCommands = SpiStateUtils.getCleanCommands(osVersionNames.get(this.chips[0].osVersion), configNames.get(this.chips[0].configVersion));
               if (cleanCommands != null) {
                  try {
                     OmapiTransport transport = new OmapiTransport(this.context, "eSE1");
                     String aidTwelve = this.settings.getAidTwelve();
                     UiccLogicalChannel channel = new UiccLogicalChannel(transport);
                     channel.selectChannel(aidTwelve);

                     // Each command is sent on its own: a failing APDU is logged and the remaining
                     // commands are still sent.
                     for(String command : cleanCommands) {
                        try {
                           channel.transmitHexApdu(command, channel);
                        } catch (ApduException ex) {
                           EuiccPixelLogger.getInstance().error("ch.writeRawApdu Error %s", ex.getMessage());
                        }
                     }

                     // Errors while closing are only logged. An ApduException from selecting the
                     // channel skips every command and is logged by the outer handler.
                     try {
                        channel.close();
                     } catch (IllegalStateException ex) {
                        EuiccPixelLogger.getInstance().error("ch.close IllegalStateException");
                     } catch (IllegalArgumentException ex) {
                        EuiccPixelLogger.getInstance().error("ch.close IllegalArgumentException");
                     }
                  } catch (ApduException ex) {
                     EuiccPixelLogger.getInstance().error("Error applying wipe list clean: %s", ex.getMessage());
                  }
               }
            }
         }
      }
   }

   public final void updatePatchability(int chip, String patchStatus) {
      // Indexes chips without checking chip, relying on readEuiccVersion, its caller, having
      // already done so. oflImage ends up true only when SpiStateUtils finds the F0 marker in a
      // long enough status, and false otherwise. updateFirmware passes this flag to
      // ImageUpdater.runUpdate.
      int index = chip - 1;
      ChipContext chipContext;
      if (!SpiStateUtils.isLongEnough(patchStatus)) {
         EuiccPixelLogger.getInstance().error("Patchability Tag is null or invalid!");
         chipContext = this.chips[index];
      } else {
         if (SpiStateUtils.hasF0Marker(patchStatus)) {
            this.chips[index].oflImage = true;
            EuiccPixelLogger.getInstance().info("Running an OFL image");
            return;
         }

         EuiccPixelLogger.getInstance().info("Running a Non-OFL Image");
         chipContext = this.chips[index];
      }

      chipContext.oflImage = false;
   }

   // Returns the chip mode: 1 = bootloader, 2 = OS mode, 0 = unknown.
   @Override
   public int getRetryLimit(int chip) {
      // Despite its name, this asks the flash UpgradeManager for the chip mode, unlike
      // readChipMode, which inspects the ATR. Chip 1 describes the upgrade firmware image. Chip 2
      // on a dual-chip device describes the default image and has its SPI state switched on first.
      app.flash.update.UpgradeManager upgradeManager = new app.flash.update.UpgradeManager();
      this.settings.getDefaultSlotId();
      int mode = 0;
      Triplet image;
      if (chip == 1) {
         EuiccPixelLogger.getInstance().info("getChipMode for chip1");
         image = new Triplet(this.settings.getDefaultFirmwareImageForUpgrade(), null, null);
      } else {
         this.settings.getSecondarySlotId();
         if (chip == 2 && DeviceSupport.isTwoChipsDevice()) {
            EuiccPixelLogger.getInstance().info("getChipMode for chip2");
            SimResetManager.checkAppletOnReader(this.context, this.settings.getChip2SpiStateOn(), this.settings.getReaderForUpgrade(chip));
            image = new Triplet(this.settings.getDefaultFirmwareImage(), null, null);
         } else {
            image = null;
         }
      }

      EuiccPixelLogger.getInstance().info("Chip mode read started.");

      try {
         OtaApplication.instance.getConfig().getNfcImagePath();
         OtaApplication.instance.getConfig().getEsimImagePath();
         OtaApplication.instance.getConfig().getNfcSpiImagePath();
         OtaApplication.instance.getConfig().getEsimSpiImagePath();
         String nfcImageType = OtaApplication.instance.getConfig().getNfcImageType();
         OtaApplication.instance.getConfig().getNfcImageVersion();
         String esimImageType = OtaApplication.instance.getConfig().getEsimImageType();
         OtaApplication.instance.getConfig().getEsimImageVersion();
         OtaApplication.instance.getConfig().getImageDirectory();
         OtaApplication.instance.getConfig().getImageExtension();
         String spiDevice = OtaApplication.instance.getConfig().getDefaultSpiDevice();
         String spiChip1 = OtaApplication.instance.getConfig().getDefaultSpiChip1();
         String spiChip2 = OtaApplication.instance.getConfig().getDefaultSpiChip2();
         String nfcReader = OtaApplication.instance.getConfig().getNfcReader();
         String eseReader = OtaApplication.instance.getConfig().getEseReader();
         String reader = OtaApplication.instance.getConfig().getDefaultReader();
         String imageTitle = image.title;
         String imageValue = image.value;
         if (imageValue != null && !imageValue.isEmpty()) {
            String value = image.value;
         }

         // The reader and SPI device are chosen from the image title. A title containing the NFC
         // image type keeps the default SPI and uses the NFC reader. The eSIM type switches to
         // chip2's SPI, and on ST33J-only devices also to the eSE reader. Any other title uses
         // chip1's SPI with the eSE reader. The NFC test comes first, so a title containing both
         // types is treated as NFC.
         if (imageTitle.contains(nfcImageType)) {
            reader = nfcReader;
         } else if (imageTitle.contains(esimImageType)) {
            if (!DeviceSupport.isSt33jOnlyDevice()) {
               spiDevice = spiChip2;
            } else {
               spiDevice = spiChip2;
               reader = eseReader;
            }
         } else {
            spiDevice = spiChip1;
            reader = eseReader;
         }

         String imageDetail = image.detail;
         if (imageDetail != null && !imageDetail.isEmpty()) {
            String detail = image.detail;
         }

         boolean processed = image.processed;
         upgradeManager.initialize(this.context, spiDevice, reader);
         // isSeOnOsMode returning false maps to 1 and true maps to 2. Any exception leaves mode at
         // 0.
         mode = !upgradeManager.isSeOnOsMode() ? 1 : 2;
      } catch (SEMediaException ex) {
         EuiccPixelLogger.getInstance().error("SEMediaException when getting SE operating mode: " + ex.getMessage());
      } catch (Exception ex) {
         EuiccPixelLogger.getInstance().error("Exception when getting SE operating mode: " + ex.getMessage());
      } finally {
         this.settings.getSecondarySlotId();
         // For chip 2, the SPI state is switched off on every path, including after an exception.
         if (chip == 2) {
            SimResetManager.checkAppletOnReader(this.context, this.settings.getChip2SpiStateOff(), this.settings.getReaderForUpgrade(chip));
         }
      }

      return mode;
   }

   @Override
   public boolean isSupported(Context context, int chip) {
      // Despite its name, this switches the chip back to OS mode, the counterpart of isReadyFor,
      // and it has no debug-build gate; release() calls it for boot-time recovery. Any exception
      // returns false. For chip 2 on an eSE reader, the SPI state is switched off in finally.
      EuiccPixelLogger.getInstance().info("switchToNormalMode()...");
      String reader = this.settings.getReaderForUpgrade(chip);
      this.settings.getDefaultSlotId();
      UpgradeManager resetManager = chip == 1 ? NfcSimUpgradeManager.getInstance(context) : SimResetManager.getInstance(context);
      this.settings.getDefaultSlotId();
      String spiDevice = chip != 1 && !DeviceSupport.isSt33jOnlyDevice() ? this.settings.getDefaultSpiChip2() : this.settings.getDefaultSpiChip1();

      try {
         app.flash.update.UpgradeManager upgradeManager = new app.flash.update.UpgradeManager();
         upgradeManager.initialize(context, spiDevice, reader);
         return upgradeManager.switchSeToOsMode(resetManager, reader);
      } catch (Exception ex) {
         EuiccPixelLogger.getInstance().error("switchToNormalMode failed!");
         return false;
      } finally {
         this.settings.getSecondarySlotId();
         if (chip == 2 && reader.startsWith("eSE")) {
            SimResetManager.checkAppletOnReader(this.context, this.settings.getChip2SpiStateOff(), reader);
         }
      }
   }

   public void updateFelicaSd(Context context) {
      // Only Gen24 devices can need the patch. Chip 1's build id from getStepInfo must appear in
      // the comma-separated felicaSdPatchBuildIds list: a list "X,Y" with build id "Y" means
      // update, and an empty or unset list means none. A disabled flag, an ST33J-only device and a
      // non-matching id all end at the final log line.
      if (this.settings.isFelicaSdEnabled() && !DeviceSupport.isSt33jOnlyDevice()) {
         this.settings.getDefaultSlotId();
         FirmwareImage image = this.getStepInfo(1);
         new EuiccOtaConfig();
         boolean updateNeeded;
         if (DeviceSupport.isGen24Device()) {
            String buildIds = EuiccOtaConfig.felicaSdPatchBuildIds.get();
            Set<String> buildIdSet = new HashSet<>();
            if (buildIds != null && !buildIds.isEmpty()) {
               buildIdSet.addAll(Arrays.asList(TextUtils.split(buildIds, ",")));
            }

            updateNeeded = buildIdSet.contains(image.getBuildId());
         } else {
            updateNeeded = false;
         }

         if (updateNeeded) {
            EuiccPixelLogger.getInstance().debug("Start checking Felica SD Update...");
            FelicaSdUpdater felicaSdUpdater = getFelicaUpdater(context);
            if (felicaSdUpdater != null) {
               try {
                  // updateWithRetry runs only when updateFelicaSd() reports that an update
                  // applies. Any exception is logged and swallowed, so setStep continues with the
                  // applets.
                  if (felicaSdUpdater.updateFelicaSd()) {
                     EuiccPixelLogger.getInstance().info("Calling startUpdate() for Felica SD patch");
                     felicaSdUpdater.updateWithRetry(1, this.settings.getOtaMaxRetryCount());
                  }
               } catch (Exception ex) {
                  EuiccPixelLogger.getInstance().error(ex, "Felica SD Update failed");
               }
               return;
            }

            EuiccPixelLogger.getInstance().error("Felica SD Updater is empty");
            return;
         }
      }

      EuiccPixelLogger.getInstance().info("Felica SD Update is not needed");
   }

   public final boolean isDckEligible() {
      // Any occurrence of the character 2 or 3 counts. For example, "1,3" or "23" gives true,
      // while "" or "1" gives false; an unset property reads as the empty default. The result is
      // kept in dckSupported for notifySeState and prepare.
      String dckProperty = SystemPropertiesReflector.getSystemProperty("ro.gms.dck.eligible_wcc", "");
      EuiccPixelLogger.getInstance().info(MessageBuilder.withText("DCK Prop: ", dckProperty));
      if (!dckProperty.contains("2") && !dckProperty.contains("3")) {
         this.dckSupported = false;
      } else {
         this.dckSupported = true;
      }

      return this.dckSupported;
   }

   public void checkApplets() {
      // Reads DKA on every supported device, and SRA and SUSA only where secure ranging and each
      // applet are supported. Each version is cached in its field and system property. The
      // missing-applet result of checkAppletVersion is ignored here. The transport is disposed
      // before the DCK check, and SE_STATE_READY is sent only when DCK is eligible.
      if (DeviceSupport.isSt33jOnlyDevice()) {
         EuiccPixelLogger.getInstance().info("ST33 only device doesn't support applets");
         return;
      }

      OmapiTransport transport = new OmapiTransport(this.context, "eSE1");
      try {
         this.checkAppletVersion(transport, "DKA", "init");
         if (DeviceSupport.isSecureRangingSupported()) {
            if (DeviceSupport.isSraSupported()) {
               this.checkAppletVersion(transport, "SRA", "init");
            } else {
               EuiccPixelLogger.getInstance().info("SRA Not Supported, skip SRA version reading");
            }

            if (DeviceSupport.isThalesSecureRangingOnly()) {
               this.checkAppletVersion(transport, "SUSA", "init");
            } else {
               EuiccPixelLogger.getInstance().info("SUSA Not Supported, skip SUSA version reading");
            }
         }
      } finally {
         transport.dispose();
      }

      if (this.isDckEligible()) {
         this.notifySeState(SeStateManager.SeState.SE_STATE_READY);
      }
   }

   public void ensureApplets() throws OtaException {
      // Uses the same caching scheme as ensureOsVersion under the same lock, so these two cached
      // reads never run at the same time. Only IllegalArgumentException clears the flag and
      // becomes error code 13. checkApplets already absorbs applet read failures, so an unreadable
      // applet still leaves the flag set.
      if (DeviceSupport.isSt33jOnlyDevice()) {
         EuiccPixelLogger.getInstance().info("ST33 only device doesn't support applets");
         return;
      }

      synchronized(lock) {
         try {
            if (!this.appletsInitialized) {
               this.checkApplets();
            }

            this.appletsInitialized = true;
         } catch (IllegalArgumentException ex) {
            this.appletsInitialized = false;
            throw new OtaException(false, 13, "Unable to get applet versions", ex);
         }
      }
   }

   /**
    * Brings DKA, SRA and SUSA up to the configured minimum versions over one eSE1 transport. It
    * reports 1 at the start, then 2 if any upgrade returned 2, otherwise 3. A check that decides
    * not to upgrade, including for an unknown version, leaves that applet's result at 4, which
    * does not make the final status 2.
    */
   private void updateAppletAfterUpgrade(Context context, boolean dkaUpgradeEnabled, boolean sraUpgradeEnabled, boolean susaUpgradeEnabled) {
      this.settings.getDefaultSlotId();
      if (DeviceSupport.isSt33jOnlyDevice()) {
         EuiccPixelLogger.getInstance().info("Applet update is not required in St33-only device.");
         return;
      }
      OmapiTransport transport = new OmapiTransport(context, "eSE1");

      int completedStatus = 3;
      EuiccPixelLogger.getInstance().info("THALES: doDkAppletUpgrade %s, doSrAppletUpgrade %s, doSusAppletUpgrade %s", dkaUpgradeEnabled ? "Enabled" : "Disabled", sraUpgradeEnabled ? "Enabled" : "Disabled", susaUpgradeEnabled ? "Enabled" : "Disabled");
      this.updateAppletStatus(1);
      // true means the DKA applet could not be read while no recovery service is running, and that
      // drives the recovery branch below.
      boolean dkaMissing = this.checkAppletVersion(transport, "DKA", "init");
      int susaResult = 4;
      boolean dkaKnown;
      // A version shorter than four characters cannot be compared by its four-character prefix, so
      // the upgrade check is skipped.
      if (this.dkaVersion != null && this.dkaVersion.length() >= 4) {
         dkaKnown = true;
      } else {
         EuiccPixelLogger.getInstance().info("THALES: Running UNKNOWN DKA version, skipping upgrade check");
         dkaKnown = false;
      }

      int dkaResult;
      if (dkaMissing) {
         EuiccPixelLogger.getInstance().error("Attempting DKA recovery upgrade");
         // The recovery result is discarded and DKA reports 4, so a failed recovery does not by
         // itself make the overall status 2.
         this.upgradeDkaApplet(transport, true);
         dkaResult = 4;
      } else if (dkaKnown) {
         String dkaName = dkaVersionNames.get(this.dkaVersion);
         if (dkaName != null && dkaName.contains("BETA")) {
            EuiccPixelLogger.getInstance().error("THALES: DKA version = %s, Please perform an OFL upgrade to eOS DVT2.0", dkaVersionNames.get(this.dkaVersion));
            dkaResult = 4;
         } else {
            // The first four characters are compared as strings against the configured minimum.
            // For four-digit hex in the same letter case this matches numeric order. Example:
            // minimum "0104" against current "0102" gives a positive compareTo, so the upgrade
            // runs; "0302" against "0303" is negative and is skipped as a downgrade.
            String currentVersion = this.dkaVersion.substring(0, 4);
            String expectedVersion = this.settings.getMinMdkVersion();
            int comparison = expectedVersion.compareTo(currentVersion);
            if (comparison == 0) {
               EuiccPixelLogger.getInstance().info("THALES: DKA version = %s, expected %s, no upgrade needed", this.dkaVersion, expectedVersion);
               dkaResult = 4;
            } else if (comparison >= 0) {
               EuiccPixelLogger.getInstance().info("THALES: DKA version = %s, expected %s, %s", this.dkaVersion, expectedVersion, dkaUpgradeEnabled ? "doing upgrade" : "upgrade needed but disabled");
               if (dkaUpgradeEnabled) {
                  dkaResult = this.upgradeDkaApplet(transport, false);
               } else {
                  dkaResult = 4;
               }
            } else {
               EuiccPixelLogger.getInstance().info("THALES: DKA version = %s, expected %s, skipping downgrade", this.dkaVersion, expectedVersion);
               dkaResult = 4;
            }
         }
      } else {
         dkaResult = 4;
      }

      // Devices without secure ranging mark both SRA and SUSA properties notset, report the DKA
      // result itself and dispose the transport. So the status reported here is 4 unless a DKA
      // upgrade ran.
      if (!DeviceSupport.isSecureRangingSupported()) {
         EuiccPixelLogger.getInstance().info("Skip SRA/SUSA check on %s", Build.DEVICE);
         SystemPropertiesReflector.setSystemProperty("persist.vendor.se.sraversion", "notset");
         SystemPropertiesReflector.setSystemProperty("persist.vendor.se.susaversion", "notset");
         this.updateAppletStatus(dkaResult);
         transport.dispose();
         return;
      }

      boolean sraKnown;
      if (DeviceSupport.isSraSupported()) {
         this.checkAppletVersion(transport, "SRA", "init");
         // SRA counts as known only when its exact hex version has a label; an unread or unlabeled
         // version skips the check.
         if (sraVersionNames.get(this.sraVersion) != null) {
            sraKnown = true;
         } else {
            EuiccPixelLogger.getInstance().info("THALES: Running UNKNOWN SRA version, skipping upgrade check");
            sraKnown = false;
         }
      } else {
         EuiccPixelLogger.getInstance().info("SRA Not Supported, skip SRA applet reading on %s", Build.DEVICE);
         sraKnown = false;
      }

      int sraResult;
      if (sraKnown) {
         // Release candidate number taken from the SRA build label
         int rcNumber = Integer.parseInt(sraVersionNames.get(this.sraVersion).substring(20, 22));
         if (rcNumber == this.settings.getMinSraRcNum()) {
            EuiccPixelLogger.getInstance().info("THALES: SRA version = %s, expected %s, no upgrade needed", sraVersionNames.get(this.sraVersion), this.settings.getRcVersionString());
            sraResult = 4;
         } else if (rcNumber > this.settings.getMinSraRcNum()) {
            EuiccPixelLogger.getInstance().info("THALES: SRA version = %s RC%d, expected %s, skipping downgrade", sraVersionNames.get(this.sraVersion), rcNumber, this.settings.getRcVersionString());
            sraResult = 4;
         } else {
            EuiccPixelLogger.getInstance().info("THALES: SRA version = %s, expected %s, %s", sraVersionNames.get(this.sraVersion), this.settings.getRcVersionString(), sraUpgradeEnabled ? "doing upgrade" : "upgrade needed but disabled");
            if (sraUpgradeEnabled) {
               // The SRA upgrade sits between BUSY and READY SE states. The version is read again
               // afterwards so the metrics event records the before and after labels, falling back
               // to raw hex when a version has no label.
               this.notifySeState(SeStateManager.SeState.SE_STATE_BUSY);
               long startTime = System.currentTimeMillis();
               String previousName = sraVersionNames.get(this.sraVersion);
               String previousVersion = previousName == null ? this.sraVersion : previousName;
               sraResult = appletUpdater.upgradeApplet("SRA", osVersionNames.get(this.chips[0].osVersion), configNames.get(this.chips[0].configVersion), sraVersionNames.get(this.sraVersion), MessageBuilder.start("_").append(this.settings.getRcVersionString()).append("_").toString());
               // Raised whatever sraResult is, so setStep's wipe-list cleanup follows any attempt.
               this.sraUpgraded = true;
               this.checkAppletVersion(transport, "SRA", "after upgrade");

               try {
                  String newName = sraVersionNames.get(this.sraVersion);
                  String newVersion = newName == null ? this.sraVersion : newName;
                  int statusCode = EuiccMetricsRecorder.mapStatusCode(sraResult);
                  EuiccMetricsRecorder.getInstance(this.context).addUpdateEvent(3, statusCode, previousVersion, newVersion, System.currentTimeMillis() - startTime);
               } catch (Exception ex) {
                  EuiccPixelLogger.getInstance().error(ex, "Failed to log SRA applet update event");
               }

               this.notifySeState(SeStateManager.SeState.SE_STATE_READY);
            } else {
               sraResult = 4;
            }
         }
      } else {
         sraResult = 4;
      }

      if (DeviceSupport.isThalesSecureRangingOnly()) {
         // Follows DKA's pattern, but the result of a SUSA recovery upgrade is kept and does count
         // toward the final status.
         boolean susaMissing = this.checkAppletVersion(transport, "SUSA", "init");
         String susaName = susaVersionNames.get(this.susaVersion);
         boolean susaKnown;
         if (susaName == null) {
            EuiccPixelLogger.getInstance().info("THALES: Running UNKNOWN SUSA version, skipping upgrade check");
            susaKnown = false;
         } else {
            susaKnown = true;
         }

         if (susaMissing) {
            EuiccPixelLogger.getInstance().error("Attempting SUS recovery upgrade");
            susaResult = this.upgradeSusaApplet(transport);
         } else if (susaKnown) {
            // Release candidate number taken from the SUSA build label
            int rcNumber = Integer.parseInt(susaName.substring(21, 23));
            int minRcNumber = this.settings.getMinSusaRcNum();
            String expectedVersion = this.settings.getMinSusaRcVersion();
            if (rcNumber == minRcNumber) {
               EuiccPixelLogger.getInstance().info("THALES: SUS version = %s, expected %s, no upgrade needed", susaName, expectedVersion);
            } else if (rcNumber > minRcNumber) {
               EuiccPixelLogger.getInstance().info("THALES: SUS version = %s RC%d, expected %s, skipping downgrade", susaName, rcNumber, expectedVersion);
            } else {
               EuiccPixelLogger.getInstance().info("THALES: SUS version = %s, expected %s, %s", susaName, expectedVersion, susaUpgradeEnabled ? "doing upgrade" : "upgrade needed but disabled");
               if (susaUpgradeEnabled) {
                  susaResult = this.upgradeSusaApplet(transport);
               }
            }
         }
      }

      // For example, DKA 4, SRA 2 and SUSA 4 reports 2, while all three at 4 report 3.
      this.updateAppletStatus(dkaResult == 2 || sraResult == 2 || susaResult == 2 ? 2 : completedStatus);
      transport.dispose();
   }

   public final int upgradeDkaApplet(ApduTransport transport, boolean recovery) {
      // Returns the upgrader's status, or 4 when skipped. A skip happens on ST33J-only devices, or
      // for a recovery that the cert-type check on chip 1's OS and config labels turns away.
      if (!DeviceSupport.isSt33jOnlyDevice()) {
         this.settings.getDefaultSlotId();
         if (recovery) {
            String certType = SpiStateUtils.getCertType(osVersionNames.get(this.chips[0].osVersion), configNames.get(this.chips[0].configVersion));
            if (certType == null || certType == "EVT") {
               EuiccPixelLogger.getInstance().info("Skipping applet recovery on Unsupported or EVT eOS / config.");
               return 4;
            }
         }

         this.notifySeState(SeStateManager.SeState.SE_STATE_BUSY);
         // Devices whose hashed name is in preUpgradeResetNeededDevices get an SE reset before the
         // upgrade. The reset happens only when no non-removable slot reports slotState 1. If slot
         // statuses cannot be read, no slot is found active and the reset still happens.
         if (Arrays.asList(DeviceSupport.preUpgradeResetNeededDevices.get().split(",")).contains(DeviceSupport.hashDeviceId(Build.DEVICE))) {
            PhysicalUiccSlotStatus[] slotStatuses;
            try {
               slotStatuses = OtaApplication.instance.getOtaManager().getUiccSlotStatuses();
            } catch (ChannelException ex) {
               EuiccPixelLogger.getInstance().error(ex, "Failed to get slot status");
               slotStatuses = null;
            }

            boolean activeEsimFound = false;
            if (slotStatuses != null) {
               int activeSlot = 0;

               // Keeps the index of the last matching slot for the log line; any match at all
               // cancels the reset.
               for(int slot = 0; slot < slotStatuses.length; ++slot) {
                  if (!slotStatuses[slot].removable && slotStatuses[slot].slotState == 1) {
                     activeEsimFound = true;
                     activeSlot = slot;
                  }
               }

               if (activeEsimFound) {
                  EuiccPixelLogger.getInstance().error("Found an active eSIM slot (%d)", Integer.valueOf(activeSlot));
               }
            }

            if (!activeEsimFound) {
               EuiccPixelLogger.getInstance().info("No active eSIM slots found, Resetting SE on %s", Build.DEVICE);
               // NFC is turned off around the SE reset and restored afterwards
               resetSe: {
                  // The labeled block lets a failure to turn NFC off abandon the reset with break.
                  // Each setting is restored only if this code changed it; for example, always-on
                  // is switched back on when disabling NFC itself fails.
                  NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
                  boolean alwaysOnDisabled;
                  if (nfcAdapter != null && NfcHelper.getNfcAlwaysOn(this.context)) {
                     if (!NfcHelper.setNfcAlwaysOn(this.context, false)) {
                        EuiccPixelLogger.getInstance().error("Failed to disable NFC alwaysOn.");
                        break resetSe;
                     }

                     alwaysOnDisabled = true;
                  } else {
                     alwaysOnDisabled = false;
                  }

                  boolean nfcDisabled;
                  if (nfcAdapter != null && nfcAdapter.isEnabled()) {
                     if (!NfcHelper.setNfcState(this.context, false)) {
                        EuiccPixelLogger.getInstance().error("Failed to disable NFC.");
                        if (alwaysOnDisabled) {
                           NfcHelper.setNfcAlwaysOn(this.context, true);
                        }

                        break resetSe;
                     }

                     nfcDisabled = true;
                  } else {
                     nfcDisabled = false;
                  }

                  // The reset uses a separate eSE1 transport that is disposed at once, not the
                  // caller's transport, which is still used for version reads.
                  OmapiTransport seTransport = new OmapiTransport(this.context, "eSE1");
                  seTransport.resetReader();
                  seTransport.dispose();
                  if (nfcDisabled && !NfcHelper.setNfcState(this.context, true)) {
                     EuiccPixelLogger.getInstance().error("Failed to re-enable NFC.");
                  }

                  if (alwaysOnDisabled && !NfcHelper.setNfcAlwaysOn(this.context, true)) {
                     EuiccPixelLogger.getInstance().error("Failed to re-enable NFC always-on");
                  }
               }
            }
         }

         long startTime = System.currentTimeMillis();
         String previousName = dkaVersionNames.get(this.dkaVersion);
         String previousVersion = previousName == null ? this.dkaVersion : previousName;
         // A recovery passes UNKNOWN as the current version. The suffix wraps, in underscores, the
         // MDK version that settings map from the current DKA version.
         int result = appletUpdater.upgradeApplet("DKA", osVersionNames.get(this.chips[0].osVersion), configNames.get(this.chips[0].configVersion), recovery ? "UNKNOWN" : this.dkaVersion, MessageBuilder.start("_").append(this.settings.getMdkVersionForApplet(this.dkaVersion)).append("_").toString());
         // Raised before the result is checked, so setStep's cleanup follows any attempt.
         this.dkaUpgraded = true;
         // If DKA cannot be read after the upgrade, a fresh install is tried and the version is
         // read again. The upgrade's result is returned, not the install's.
         if (this.checkAppletVersion(transport, "DKA", "after upgrade")) {
            EuiccPixelLogger.getInstance().error("Error reading DKA version number after upgrade");
            EuiccPixelLogger.getInstance().error("Attempting DKA recovery install");
            appletUpdater.installApplet("DKA", osVersionNames.get(this.chips[0].osVersion), configNames.get(this.chips[0].configVersion), MessageBuilder.start("_").append(this.settings.getMdkVersionForApplet(this.dkaVersion)).append("_").toString());
            this.checkAppletVersion(transport, "DKA", "after install");
         }

         this.notifySeState(SeStateManager.SeState.SE_STATE_READY);

         try {
            // The metrics versions fall back to raw hex when no label exists, and a logging
            // failure never changes the returned result.
            String newName = dkaVersionNames.get(this.dkaVersion);
            String newVersion = newName == null ? this.dkaVersion : newName;
            int statusCode = EuiccMetricsRecorder.mapStatusCode(result);
            EuiccMetricsRecorder.getInstance(this.context).addUpdateEvent(3, statusCode, previousVersion, newVersion, System.currentTimeMillis() - startTime);
         } catch (Exception ex) {
            EuiccPixelLogger.getInstance().error(ex, "Failed to log applet update event");
         }

         return result;
      }

      EuiccPixelLogger.getInstance().info("DK applet update is not required in St33-only device.");
      return 4;
   }

   public final int upgradeSusaApplet(ApduTransport transport) {
      // Any exception during the upgrade becomes 2. The finally block sends READY after the BUSY
      // sent above on every path, including that failure.
      if (DeviceSupport.isSt33jOnlyDevice()) {
         EuiccPixelLogger.getInstance().info("SUS applet update is not required in St33-only device.");
         return 4;
      }

      this.settings.getDefaultSlotId();
      this.notifySeState(SeStateManager.SeState.SE_STATE_BUSY);
      int result;

      try {
         long startTime = System.currentTimeMillis();
         String previousName = susaVersionNames.get(this.susaVersion);
         String previousVersion = previousName == null ? this.susaVersion : previousName;
         // The suffix carries the configured minimum SUSA RC version, unlike DKA's suffix, which
         // is derived from the current version.
         result = appletUpdater.upgradeApplet("SUSA", osVersionNames.get(this.chips[0].osVersion), configNames.get(this.chips[0].configVersion), susaVersionNames.get(this.susaVersion), "_" + this.settings.getMinSusaRcVersion() + "_");
         this.susaUpgraded = true;
         if (this.checkAppletVersion(transport, "SUSA", "after upgrade")) {
            EuiccPixelLogger.getInstance().error("Error reading SUS version number after upgrade");
         }

         try {
            String newName = susaVersionNames.get(this.susaVersion);
            String newVersion = newName == null ? this.susaVersion : newName;
            int statusCode = EuiccMetricsRecorder.mapStatusCode(result);
            EuiccMetricsRecorder.getInstance(this.context).addUpdateEvent(3, statusCode, previousVersion, newVersion, System.currentTimeMillis() - startTime);
         } catch (Exception ex) {
            EuiccPixelLogger.getInstance().error(ex, "Failed to log SUS applet update event");
         }
      } catch (Exception ex) {
         EuiccPixelLogger.getInstance().error("Failed to perform Sus Applet Upgrade", ex);
         return 2;
      } finally {
         this.notifySeState(SeStateManager.SeState.SE_STATE_READY);
      }

      return result;
   }

   // Reads the applet version and stores it; returns true when the applet is missing or unreachable.
   public final boolean checkAppletVersion(ApduTransport transport, String appletName, String stage) {
      // ST33J-only devices and unsupported applet names report false, meaning not missing, so
      // callers never start a recovery for them.
      if (DeviceSupport.isSt33jOnlyDevice()) {
         EuiccPixelLogger.getInstance().info("Applet doesn't exist in St33-only device.");
         return false;
      }

      if (appletName != null && stage != null) {
         String aid;
         String propertyName;
         // Each applet has its own AID from settings and its own persistent vendor property. That
         // property later receives either the version read or notset.
         switch (appletName) {
            case "DKA":
               aid = this.settings.getDkaAid();
               propertyName = "persist.vendor.se.dkaversion";
               break;
            case "SRA":
               aid = this.settings.getSraAid();
               propertyName = "persist.vendor.se.sraversion";
               break;
            case "SUSA":
               aid = this.settings.getSusaAid();
               propertyName = "persist.vendor.se.susaversion";
               break;
            default:
               EuiccPixelLogger.getInstance().error("Unsupported applet %s", appletName);
               return false;
         }

         try {
            UiccLogicalChannel channel = new UiccLogicalChannel(transport);
            channel.selectChannel(aid);
            String response;
            // If GET DATA fails, the channel is closed before the exception is rethrown, so the
            // outer handler marks the applet missing with no channel left open.
            try {
               response = channel.transmitWithGetResponses(128, 202, 0, 128, "");
            } catch (ApduException ex) {
               try {
                  channel.close();
               } catch (IllegalStateException | IllegalArgumentException closeEx) {
                  EuiccPixelLogger.getInstance().error("ch.close failed");
               }
               throw ex;
            }
            String version;
            switch (appletName) {
               case "DKA":
                  // Storing the version updates the field that the version checks and metrics
                  // read, and the same value is mirrored into the system property.
                  this.dkaVersion = this.extractVersion(response);
                  EuiccPixelLogger.getInstance().info("THALES: DKA instance version %s = %s -> %s", stage, this.dkaVersion, dkaVersionNames.get(this.dkaVersion));
                  version = this.dkaVersion;
                  SystemPropertiesReflector.setSystemProperty(propertyName, version);
                  break;
               case "SRA":
                  this.sraVersion = this.extractVersion(response);
                  EuiccPixelLogger.getInstance().info("THALES: SRA instance version %s = %s -> %s", stage, this.sraVersion, sraVersionNames.get(this.sraVersion));
                  version = this.sraVersion;
                  SystemPropertiesReflector.setSystemProperty(propertyName, version);
                  break;
               case "SUSA":
                  this.susaVersion = this.extractVersion(response);
                  EuiccPixelLogger.getInstance().info("THALES: SUSA instance version %s = %s -> %s", stage, this.susaVersion, susaVersionNames.get(this.susaVersion));
                  version = this.susaVersion;
                  SystemPropertiesReflector.setSystemProperty(propertyName, version);
                  break;
               default:
                  break;
            }

            try {
               channel.close();
            } catch (IllegalStateException ex) {
               EuiccPixelLogger.getInstance().error("ch.close IllegalStateException");
            } catch (IllegalArgumentException ex) {
               EuiccPixelLogger.getInstance().error("ch.close IllegalArgumentException");
            }

            return false;
         } catch (ApduException ex) {
            EuiccPixelLogger.getInstance().error("Error reading %s version number, applet missing or unreachable", appletName);
            SystemPropertiesReflector.setSystemProperty(propertyName, "notset");
            // Any ApduException from selection or the read ends here. It returns true only while
            // SERecoveryService is not running, so callers skip recovery upgrades while that
            // service is active.
            return !SERecoveryService.isRunning();
         }
      }

      EuiccPixelLogger.getInstance().error("Missing applet name/stage");
      // A null name or stage is logged and reported as not missing.
      return false;
   }

   @Override
   public void reset() {
      // Refreshes DCK eligibility, then for each chip reads its versions and either posts an
      // upgrade notification or calls updateFirmware. A failed OS-version read is only logged, so
      // updateFirmware is still tried for that chip. The notification path is limited to debug
      // builds, and when it fires, updateFirmware is skipped for that chip.
      this.isDckEligible();

      for(int chip = 1; chip <= chipCount; ++chip) {
         EuiccPixelLogger.getInstance().info(MessageBuilder.withNumber("Running OTA check on chip: ", chip));
         if (DeviceSupport.isSt33jOnlyDevice()) {
            this.settings.getDefaultSlotId();
            if (chip == 1) {
               EuiccPixelLogger.getInstance().info(MessageBuilder.withNumber("St33-only device, skip OTA update check on chip: ", chip));
               continue;
            }
         }

         try {
            this.ensureOsVersion(chip);
         } catch (OtaException ex) {
            int errorCode = ex.errorCode;
            EuiccPixelLogger.getInstance().error(ex, "Error code: %d, chip: %d", Integer.valueOf(errorCode), Integer.valueOf(chip));
         }

         if (DeviceSupport.isDebugBuild()) {
            int index = chip - 1;
            FirmwareImage image = this.getStepInfo(chip);
            boolean upgradeNeeded;
            // Only devices whose hashed name is in notificationEnabledDevices examine the image
            // name. Other devices log the cache flag and go on to updateFirmware.
            if (Arrays.asList(DeviceSupport.notificationEnabledDevices.get().split(",")).contains(DeviceSupport.hashDeviceId(Build.DEVICE))) {
               String imageName = image.imageName();
               // An image name outside the known set never triggers a notification.
               if (FirmwareImage.imageNames.values().contains(imageName)) {
                  if (SpiStateUtils.isChipGenMismatch(imageName)) {
                     EuiccPixelLogger.getInstance().info("Upgrade is needed because current image is non-compliant.");
                     upgradeNeeded = true;
                  } else {
                     EuiccPixelLogger.getInstance().info("THALES Image Label: current: %s", imageName);
                     // Checked after the generation-mismatch test. A name with 23_ST54L needs an
                     // upgrade unless it also contains M4 or M5, so "P23_ST54L_PROTO1.0" does and
                     // "P23_ST54L_M5_PVT1.0" does not. A name with 24_ST54L needs one only if it
                     // contains PROTO, so "GEN24_ST54L_EVT1.1_DVT" does not. Any other name needs
                     // none.
                     if (!imageName.contains("23_ST54L")) {
                        if (imageName.contains("24_ST54L")) {
                           upgradeNeeded = imageName.contains("PROTO");
                        } else {
                           upgradeNeeded = false;
                        }
                     } else if (imageName.contains("M4") || imageName.contains("M5")) {
                        upgradeNeeded = false;
                     } else {
                        upgradeNeeded = true;
                     }
                  }
               } else {
                  EuiccPixelLogger.getInstance().info("Upgrade is not needed because current image is unknown");
                  upgradeNeeded = false;
               }
            } else {
               EuiccPixelLogger.getInstance().error(MessageBuilder.start("OS version not fetched: mOsVersionUpdated = ").append(ChipContext.isOsVersionUpdated(this.chips[index])).toString());
               upgradeNeeded = false;
            }

            if (upgradeNeeded) {
               EuiccPixelLogger.getInstance().info("Firmware upgrade needed");
               OtaNotifier notifier = OtaNotifier.getInstance();
               List<b.e.a.e.Action> actions = new ArrayList<>();
               String actionTitle;
               String firmwareImage;
               // On dual-chip devices, chip 1's action offers the firmware image used for
               // upgrades, labelled NFC, and chip 2 the default image. Single-chip devices always
               // offer the default image, labelled eSIM.
               if (DeviceSupport.isTwoChipsDevice()) {
                  this.settings.getDefaultSlotId();
                  if (chip == 1) {
                     actionTitle = "Upgrade NFC";
                     firmwareImage = this.settings.getDefaultFirmwareImageForUpgrade();
                  } else {
                     actionTitle = "Upgrade eSIM";
                     firmwareImage = this.settings.getDefaultFirmwareImage();
                  }
               } else {
                  actionTitle = "Upgrade eSIM";
                  firmwareImage = this.settings.getDefaultFirmwareImage();
               }

               actions.add(notifier.createRebootAction(actionTitle, firmwareImage));
               String message = notifier.appContext.getString(R.string.ota_redirect_notification_dflt_msg);
               // Devices whose hashed name is in devicesRequiringUpgradeForBatteryLife get the
               // battery-life message instead of the default text.
               if (Arrays.asList(DeviceSupport.devicesRequiringUpgradeForBatteryLife.get().split(",")).contains(DeviceSupport.hashDeviceId(Build.DEVICE))) {
                  message = notifier.appContext.getString(R.string.ota_redirect_notification_msg_battery_life);
               }

               String title = notifier.appContext.getString(R.string.ota_redirect_notification_title);
               b.e.a.e.Builder builder = new b.e.a.e.Builder(notifier.appContext, "ota_update");
               builder.d = b.e.a.e.Builder.a(title);
               builder.e_3 = b.e.a.e.Builder.a(message);
               builder.N.icon = R.drawable.ic_sim_card_24dp;
               builder.a(2, false);
               b.e.a.e.BigTextStyle style = new b.e.a.e.BigTextStyle();
               style.e = b.e.a.e.Builder.a(message);
               style.b = b.e.a.e.Builder.a(title);
               builder.a(style);

               for(b.e.a.e.Action action : actions) {
                  builder.a(action);
               }

               // Posted under id 1, after which continue skips updateFirmware for this chip.
               notifier.notificationManager.notify(1, builder.a());
               continue;
            }
         }

         EuiccPixelLogger.getInstance().debug("Checking firmware update on chip[" + chip + "]...");

         try {
            this.updateFirmware(this.context, chip);
         } catch (OtaException ex) {
            EuiccPixelLogger.getInstance().error("Fail to update chip %d", Integer.valueOf(chip));
         }
      }

   }

   public boolean updateFirmware(Context context, int chip) throws OtaException {
      // Returns false without throwing for an invalid chip, for chip 1 on ST33J-only devices, for
      // an inactive eSIM slot on chip 2, or when ImageUpdater reports that nothing was updated. An
      // OtaException from the update is rethrown after setState(2) and a failure metric.
      int index = chip - 1;
      long startTime = System.currentTimeMillis();
      if (!this.isValidChip(chip)) {
         EuiccPixelLogger.getInstance().error("Update failed: invalid chip: %d", Integer.valueOf(chip));
         this.setState(2);
         return false;
      }

      // The patch status from before the update is kept so the metrics event can record old and
      // new values.
      String previousPatchStatus = this.chips[index].patchStatus;
      this.settings.getDefaultSlotId();
      if (chip == 1 && DeviceSupport.isSt33jOnlyDevice()) {
         EuiccPixelLogger.getInstance().error("Update not needed");
         this.setState(4);
         return false;
      }

      this.settings.getSecondarySlotId();
      if (chip == 2 && !OtaApplication.instance.getOtaManager().isEsimSlotActive()) {
         EuiccPixelLogger.getInstance().error("Update failed: eSIM slot is inactive");
         this.setState(2);
         return false;
      }

      String reader = this.settings.getReaderForUpdate(chip);
      boolean powerOnDelayNeeded;
      boolean updated;

      try {
         ImageUpdater imageUpdater = new ImageUpdater();
         this.settings.getSecondarySlotId();
         if (chip == 2) {
            // When chip 2 is forced over ISO, its SPI state is left alone, both here and in
            // finally.
            if (!this.settings.isChip2ForceUpdateOverIso()) {
               SimResetManager.checkAppletOnReader(this.context, this.settings.getChip2SpiStateOn(), reader);
            }

            String patchStatus = this.chips[index].patchStatus;
            // On Gen22 devices, a chip-2 patch status of exactly "00000000" or "00010000" calls
            // for a power-on delay after the update, before versions are read again.
            if (DeviceSupport.isGen22Device() && patchStatus != null && ("00000000".equals(patchStatus) || "00010000".equals(patchStatus))) {
               powerOnDelayNeeded = true;
            } else {
               powerOnDelayNeeded = false;
            }
         } else {
            powerOnDelayNeeded = false;
         }

         // ImageUpdater gets the oflImage flag from updatePatchability and the current image name.
         // getStepInfo reads the versions first if they are not cached.
         updated = imageUpdater.runUpdate(context, this.chips[index].oflImage, reader, chip, powerOnDelayNeeded, this.getStepInfo(chip).imageName());
      } catch (OtaException ex) {
         EuiccPixelLogger.getInstance().error(ex, "Error code: %d", Integer.valueOf(ex.errorCode));
         this.setState(2);

         try {
            EuiccMetricsRecorder.getInstance(this.context).addUpdateEvent(2, EuiccMetricsRecorder.mapErrorCode(ex.errorCode), previousPatchStatus, "", System.currentTimeMillis() - startTime);
         } catch (Exception logEx) {
            EuiccPixelLogger.getInstance().error(logEx, "Failed to log firmware update event");
         }

         throw ex;
      } finally {
         this.settings.getSecondarySlotId();
         if (chip == 2 && !this.settings.isChip2ForceUpdateOverIso()) {
            SimResetManager.checkAppletOnReader(this.context, this.settings.getChip2SpiStateOff(), reader);
         }
      }

      if (updated) {
         // After a successful update the cache is cleared and read again, after the power-on delay
         // where that applies. A failed read records an empty new patch status rather than failing
         // the update. wipeNeeded then lets a later setStep for chip 1 run the wipe-list cleanup.
         this.chips[index].osVersionUpdated = false;
         String newPatchStatus;

         try {
            if (powerOnDelayNeeded) {
               SimResetManager.delayForPowerOn();
            }

            this.ensureOsVersion(chip);
            newPatchStatus = this.chips[index].patchStatus;
         } catch (OtaException ex) {
            EuiccPixelLogger.getInstance().error(ex, "Cannot get OS version after eOS update");
            newPatchStatus = "";
         }

         this.chips[index].wipeNeeded = true;

         try {
            EuiccMetricsRecorder.getInstance(this.context).addUpdateEvent(2, 1, previousPatchStatus, newPatchStatus, System.currentTimeMillis() - startTime);
         } catch (Exception ex) {
            EuiccPixelLogger.getInstance().error(ex, "Failed to log firmware update event");
         }
      }

      return updated;
   }

   @Override
   public OtaUpdateFragment.ExecuteResult runUpdate(OtaUpdateSidecar.OtaProgressUpdater progressUpdater, Context context, Triplet imageTriplet) {
      // Manual flashing entry point, refused on non-debug builds. runReset() on the chip helper
      // gives the chip number used throughout. Pre-upgrade setup runs before flashing, and
      // postUpgrade plus the metrics event run in finally even on failure. After a success, a
      // firmware update, a version re-read, the felica_sd_patched reset and setStep follow as
      // configured.
      if (!DeviceSupport.isDebugBuild()) {
         EuiccPixelLogger.getInstance().error("Upgrade is only allowed in user-debug or eng build");
         return OtaUpdateFragment.ExecuteResult.FAILED;
      }

      String imageType = imageTriplet.title;
      UpgradeManager resetManager = OtaApplication.instance.getChipHelper(imageType);
      FirmwareImage currentImage = this.getStepInfo(resetManager.runReset());
      // Set from the current image's data-retention support for the target type, before ImageInfo
      // is built from the triplet.
      imageTriplet.processed = currentImage.supportsDataRetention(imageType);
      ImageInfo imageInfo = new ImageInfo(imageTriplet);
      if (!resetManager.preUpgrade(imageInfo.deviceCode)) {
         EuiccPixelLogger.getInstance().error("Fail to execute pre-upgrade setup");
         return OtaUpdateFragment.ExecuteResult.FAILED;
      }

      long startTime = System.currentTimeMillis();
      String currentImageName = currentImage.imageName();
      int errorCode = 1;
      OtaUpdateFragment.ExecuteResult failureResult = null;

      try {
         EuiccPixelLogger.getInstance().info("Creating upgradeManager and initializing! imageType: " + imageType);
         app.flash.update.UpgradeManager upgradeManager = new app.flash.update.UpgradeManager();
         upgradeManager.initialize(context, imageInfo.spiDev, imageInfo.deviceCode);
         upgradeManager.progressUpdater = progressUpdater;
         // State 1 is set before doUpgrade and 3 after it. The cache is then cleared so
         // ensureOsVersion reads the freshly flashed chip.
         this.setState(1);
         upgradeManager.doUpgrade(imageInfo, resetManager);
         this.setState(3);
         this.chips[resetManager.runReset() - 1].osVersionUpdated = false;
         this.ensureOsVersion(resetManager.runReset());
      } catch (OtaException ex) {
         EuiccPixelLogger.getInstance().error("Upgrade Exception: " + ex.getMessage());
         this.setState(2);
         errorCode = ex.errorCode;
         // Error codes 21 and 22 ask the UI for a reboot, or a reboot and retry; any other
         // OtaException is a plain failure. Exceptions of other types are not caught here and pass
         // on after the finally block.
         if (ex.errorCode == 21) {
            failureResult = OtaUpdateFragment.ExecuteResult.FAILED_NEED_REBOOT;
         } else if (ex.errorCode == 22) {
            failureResult = OtaUpdateFragment.ExecuteResult.FAILED_NEED_REBOOT_RETRY;
         } else {
            failureResult = OtaUpdateFragment.ExecuteResult.FAILED;
         }
      } finally {
         resetManager.postUpgrade(imageInfo.deviceCode);

         try {
            long elapsed = System.currentTimeMillis() - startTime;
            // errorCode stays 1 on success and is recorded as status 1; otherwise it goes through
            // mapErrorCode.
            int statusCode = errorCode != 1 ? EuiccMetricsRecorder.mapErrorCode(errorCode) : 1;
            EuiccMetricsRecorder.getInstance(context).addUpdateEvent(1, statusCode, currentImageName, imageType, elapsed);
         } catch (Exception ex) {
            EuiccPixelLogger.getInstance().error("Failed to add euicc upgrade event.", ex);
         }
      }

      if (failureResult != null) {
         return failureResult;
      }

      if (this.settings.isFirmwareUpdateAfterUpgradeEnabled()) {
         try {
            this.updateFirmware(this.context, resetManager.runReset());
         } catch (OtaException ex) {
            EuiccPixelLogger.getInstance().error(MessageBuilder.withError(ex, MessageBuilder.start("Update Exception: ")));
            this.setState(2);
            return OtaUpdateFragment.ExecuteResult.FAILED;
         }
      }

      try {
         this.ensureOsVersion(resetManager.runReset());
      } catch (OtaException ex) {
         EuiccPixelLogger.getInstance().error(ex, "Cannot get OS version after eOS update");
      }

      // This property is set to false before setStep, which may run updateFelicaSd.
      SystemPropertiesReflector.setSystemProperty("persist.vendor.se.felica_sd_patched", "false");
      if (this.settings.isAppletUpdateAfterUpgrade()) {
         try {
            this.setStep(resetManager.runReset());
         } catch (Exception ex) {
            EuiccPixelLogger.getInstance().error(ex, "Failed to update applets.");
            this.setState(2);
            return OtaUpdateFragment.ExecuteResult.FAILED;
         }
      }

      return OtaUpdateFragment.ExecuteResult.SUCCESS;
   }

   @Override
   public String getVersionName() {
      // Returns dkaVersion-sraVersion from the cache, reading the applets first through
      // ensureApplets. It returns null on ST33J-only devices or when ensureApplets throws.
      if (DeviceSupport.isSt33jOnlyDevice()) {
         EuiccPixelLogger.getInstance().info("Applet doesn't exist in ST33 only device");
         return null;
      }

      try {
         this.ensureApplets();
         return this.dkaVersion + "-" + this.sraVersion;
      } catch (OtaException ex) {
         EuiccPixelLogger.getInstance().error(ex, "Cannot get applet versions");
         return null;
      }
   }

   @Override
   public void release() {
      // Boot-time check. It reads the mode from the SIM reader's ATR; if that shows bootloader
      // mode and recovery is enabled, it switches back with isSupported and reads the mode again
      // with getRetryLimit. The final mode goes to metrics. Dual-chip devices attribute the SIM
      // reader's mode to chip 2, single-chip devices to chip 1.
      EuiccPixelLogger.getInstance().info("Chip modes update started.");
      if (!DeviceSupport.isTwoChipsDevice()) {
         EuiccPixelLogger.getInstance().info("Get chip1 mode in single-chip device.");
         int chipMode = this.readChipMode(this.settings.getSimReader());
         if (chipMode == 1 && this.settings.isChipModeRecoveryAtBootup()) {
            EuiccPixelLogger.getInstance().error("Chip1 is in bootloader mode, trying to switch back to OS mode.");
            this.settings.getDefaultSlotId();
            this.isSupported(this.context, 1);
            this.settings.getDefaultSlotId();
            chipMode = this.getRetryLimit(1);
            if (chipMode == 2) {
               EuiccPixelLogger.getInstance().info("Successfully recover back to OS mode.");
            } else {
               EuiccPixelLogger.getInstance().error("Failed to recover back to OS mode.");
            }
         }

         EuiccMetricsRecorder metricsRecorder = EuiccMetricsRecorder.getInstance(this.context);
         this.settings.getDefaultSlotId();
         metricsRecorder.recordChipMode(1, chipMode);
      } else {
         EuiccPixelLogger.getInstance().info("Get chip2 mode in dual-chip device.");
         int chipMode = this.readChipMode(this.settings.getSimReader());
         if (chipMode == 1 && this.settings.isChipModeRecoveryAtBootup()) {
            EuiccPixelLogger.getInstance().info("Chip2 is in bootloader mode, trying to switch back to OS mode.");
            this.settings.getSecondarySlotId();
            this.isSupported(this.context, 2);
            this.settings.getSecondarySlotId();
            chipMode = this.getRetryLimit(2);
            if (chipMode == 2) {
               EuiccPixelLogger.getInstance().info("Successfully recover back to OS mode.");
            } else {
               EuiccPixelLogger.getInstance().error("Failed to recover back to OS mode.");
            }
         }

         EuiccMetricsRecorder metricsRecorder = EuiccMetricsRecorder.getInstance(this.context);
         this.settings.getSecondarySlotId();
         metricsRecorder.recordChipMode(2, chipMode);
      }

   }

   /**
    * Per-chip cache filled by readEuiccVersion and updated by updatePatchability and
    * updateFirmware. Its strings stay null until the first successful read.
    */
   public class ChipContext {
      public boolean osVersionUpdated;
      public String osVersion;
      public String patchStatus;
      public String configVersion;
      /**
       * Set after a successful firmware update; setStep reads only chip 1's copy.
       */
      public boolean wipeNeeded = false;
      /**
       * Set by updatePatchability and passed to ImageUpdater.runUpdate.
       */
      public boolean oflImage = false;

      public static boolean isOsVersionUpdated(ChipContext chipContext) {
         return chipContext.osVersionUpdated;
      }
   }
}
