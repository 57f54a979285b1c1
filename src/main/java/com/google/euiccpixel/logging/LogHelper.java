/*
 * Collects eUICC-related device metrics into one protobuf message held by a single process-wide
 * instance, and turns a serialized copy of that message back into readable text. The public update
 * methods fill the message from system properties, OTA flags, device flags and stored preferences,
 * getMetricsData hands out the live message, and resetData clears most of it. Chip modes are also
 * written to a private "LogPreferences" file so they can be refilled after the instance is
 * recreated. PSIM support history is kept through OtaPrefs as a string of '0'/'1' pairs. The
 * private add helpers skip null or empty input and do nothing when their submessage is absent, so
 * each update method creates that submessage before calling them.
 */
package com.google.euiccpixel.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.logging.nano.Euiccpixel$EuiccPixelMetrics;
import com.google.common.logging.nano.Euiccpixel$EuiccVersion;
import com.google.common.logging.nano.Euiccpixel$HWStage;
import com.google.common.logging.nano.Euiccpixel$PatchInfo;
import com.google.common.logging.nano.Euiccpixel$PsimVoltageSupportNotification;
import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.receiver.StartOtaReceiver;
import com.google.euiccpixel.reflect.SystemPropertiesReflector;
import com.google.euiccpixel.storage.OtaPrefs;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;

import java.util.ArrayList;
import java.util.List;

/**
 * This LogHelper can collect info when triggered and dump to a String if needed.
 */
public class LogHelper {

  /**
   * Kept for preference access; it is the Context passed to the first get call only.
   */
  private final Context mContext;

  /** Protobuf based metrics data */
  private Euiccpixel$EuiccPixelMetrics mMetrics;

  /** The OTA flag configuration data */
  private final OtaFlags mOtaFlag;

  /** Shared preferences used by LogHelper */
  private SharedPreferences mSharedPreferences;

  /**
   * Created lazily by get under the class lock and never replaced, so every caller shares one
   * metrics message.
   */
  private static LogHelper mInstance = null;

  /**
   * Reads OtaFlags from the application object, so OtaApplication must already be set up. The
   * message starts with no submessages, which the update methods create on demand.
   */
  private LogHelper(Context context) {
    mContext = context;
    mOtaFlag = OtaApplication.get().getOtaFlags();
    mMetrics = new Euiccpixel$EuiccPixelMetrics();
    mSharedPreferences = context.getSharedPreferences("LogPreferences", Context.MODE_PRIVATE);
  }

  /** Get a singleton instance of LogHelper */
  public static synchronized LogHelper get(Context context) {
    // Only the first caller's Context is used; later Context arguments are ignored.
    if (mInstance == null) {
      mInstance = new LogHelper(context);
    }
    return mInstance;
  }

  /**
   * Returns the live message, not a copy, so changes by the caller show up in later dumps and
   * updates.
   */
  public Euiccpixel$EuiccPixelMetrics getMetricsData() {
    return mMetrics;
  }

  /**
   * Clears the HW stage, the DKA and SUSA versions, and the OS-version and patch arrays, but keeps
   * the chip modes, app version and setup-wizard flag. It also erases the stored PSIM history,
   * while the chip modes in LogPreferences stay.
   */
  public void resetData() {
    OtaLog.get().i("[Metrics] Data reset is triggered.");
    if (mMetrics != null) {
      if (mMetrics.hwStage != null) {
        mMetrics.hwStage.clear();
      }
      if (mMetrics.euiccVersion != null) {
        mMetrics.euiccVersion.clearDkaVersion();
        mMetrics.euiccVersion.clearSusaVersion();
        mMetrics.euiccVersion.euiccOsVersions = null;
        mMetrics.euiccVersion.patchInfos = null;
      }
      if (mMetrics.psimVoltageSupportNotifications != null) {
        mMetrics.psimVoltageSupportNotifications = null;
      }
      OtaPrefs.resetPsimSupportStatus(mContext);
    }
  }

  /** Add HW Product (proto) */
  private void addHwProd(String prod) {
    if (prod == null || prod.isEmpty()) {
      OtaLog.get().e("[Metrics] Ignore null or empty HW Prod.");
      return;
    }
    // Without an HWStage the value is dropped; updateHwStage creates it before calling these
    // helpers.
    if (mMetrics.hwStage != null) {
      OtaLog.get().i("[Metrics] Collect HW Prod:%s", prod);
      mMetrics.hwStage.setHwProd(prod);
    }
  }

  /** Add HW Revision (proto) */
  private void addHwRev(String rev) {
    if (rev == null || rev.isEmpty()) {
      OtaLog.get().e("[Metrics] Ignore null or empty HW Rev.");
      return;
    }
    if (mMetrics.hwStage != null) {
      OtaLog.get().i("[Metrics] Collect HW Rev:%s", rev);
      mMetrics.hwStage.setHwRev(rev);
    }
  }

  /** Add HW Sku (proto) */
  private void addHwSku(String sku) {
    if (sku == null || sku.isEmpty()) {
      OtaLog.get().e("[Metrics] Ignore null or empty HW Sku.");
      return;
    }
    if (mMetrics.hwStage != null) {
      OtaLog.get().i("[Metrics] Collect HW Sku:%s", sku);
      mMetrics.hwStage.setHwSku(sku);
    }
  }

  /** Add chip mode (proto and SharedPreferences) */
  public void addChipMode(int chipId, int mode) {
    // Public and callable before updateEuiccVersion, so it creates EuiccVersion itself instead of
    // relying on the caller.
    if (mMetrics.euiccVersion == null) {
      OtaLog.get().i("[Metrics] Instantiate EuiccVersion member");
      mMetrics.euiccVersion = new Euiccpixel$EuiccVersion();
    }
    SharedPreferences.Editor editor = mSharedPreferences.edit();
    // The default chip id is checked first, so if both flags return the same id the value goes to
    // chip1. An id matching neither is ignored and nothing is stored.
    if (chipId == mOtaFlag.getDefaultChipId()) {
      OtaLog.get().i("[Metrics] Collect chip1 mode:%d", mode);
      mMetrics.euiccVersion.setChipMode(mode);
      // Persisted so updateEuiccVersion can refill the mode when a new instance starts with an
      // empty message; apply writes asynchronously.
      editor.putInt("chip1_mode", mode);
      editor.apply();
    } else if (chipId == mOtaFlag.getSecondaryChipId()) {
      OtaLog.get().i("[Metrics] Collect chip2 mode:%d", mode);
      mMetrics.euiccVersion.setChip2Mode(mode);
      editor.putInt("chip2_mode", mode);
      editor.apply();
    }
  }

  /** Add DKA Version (proto) */
  private void addDkaVersion(String dkaVer) {
    if (dkaVer == null || dkaVer.isEmpty()) {
      OtaLog.get().e("[Metrics] Ignore null or empty DKA ver.");
      return;
    }
    if (mMetrics.euiccVersion != null) {
      OtaLog.get().i("[Metrics] Collect DKA ver:%s", dkaVer);
      mMetrics.euiccVersion.setDkaVersion(dkaVer);
    }
  }

  /** Add SUSA Version (proto) */
  private void addSusaVersion(String susaVer) {
    if (susaVer == null || susaVer.isEmpty()) {
      OtaLog.get().e("[Metrics] Ignore null or empty SUSA ver.");
      return;
    }
    if (mMetrics.euiccVersion != null) {
      OtaLog.get().i("[Metrics] Collect SUSA ver:%s", susaVer);
      mMetrics.euiccVersion.setSusaVersion(susaVer);
    }
  }

  /** Add eOS Versions (proto) */
  private void addEuiccOsVersions(List<String> eOsVersions) {
    if (eOsVersions == null || eOsVersions.isEmpty()) {
      OtaLog.get().e("[Metrics] Ignore null or empty eOS ver.");
      return;
    }
    if (mMetrics.euiccVersion != null) {
      // Replaces any earlier array rather than appending to it.
      mMetrics.euiccVersion.euiccOsVersions = eOsVersions.toArray(new String[0]);
      for (String eOsVerion : mMetrics.euiccVersion.euiccOsVersions) {
        OtaLog.get().i("[Metrics] Collect eOS version: %s", eOsVerion);
      }
    }
  }

  /** Add patch information (proto) */
  private void addPatchInfos(List<Euiccpixel$PatchInfo> patchInfos) {
    if (patchInfos == null || patchInfos.isEmpty()) {
      OtaLog.get().e("[Metrics] Ignore null or empty patchInfos.");
      return;
    }
    if (mMetrics.euiccVersion != null) {
      // Replaces any earlier patch array; on an empty list the early return leaves the previous
      // array in place.
      mMetrics.euiccVersion.patchInfos = patchInfos.toArray(new Euiccpixel$PatchInfo[0]);
      for (Euiccpixel$PatchInfo patchInfo : mMetrics.euiccVersion.patchInfos) {
        OtaLog.get().i("[Metrics] Collect patch %s, patch result: %d", patchInfo.getPatchName(), patchInfo.getPatchResult());
      }
    }
  }

  // This function appends information of the latest state of PSIM support status/notification
  // to persistent preference.
  public void addPsimSupportStatus(boolean pSimNotSupportProp, boolean pSimNotSupportNotify) {
    // A read-modify-write of the stored string: each call appends one pair. For example, stored
    // "10" plus (false, true) is saved as "1001".
    List<Euiccpixel$PsimVoltageSupportNotification> psimSupportStatuses = getPsimSupportStatuses();
    // Create a new PsimSupportStatus object
    Euiccpixel$PsimVoltageSupportNotification status =
        new Euiccpixel$PsimVoltageSupportNotification();
    status.setPsimPresentWithModemNotSupport(pSimNotSupportProp);
    status.setNotSupportNotifyToUser(pSimNotSupportNotify);
    psimSupportStatuses.add(status);
    // Update the shared preference to store the updated list
    savePsimSupportStatuses(psimSupportStatuses);
  }

  // Retrieves the list of PSIM support statuses from the persistent preference.
  public List<Euiccpixel$PsimVoltageSupportNotification> getPsimSupportStatuses() {
    String statusString = OtaPrefs.getPsimSupportStatus(mContext);
    List<Euiccpixel$PsimVoltageSupportNotification> statuses = new ArrayList<>();
    // Each pair of characters is one entry: the first is the property flag, the second the notify
    // flag, and only '1' counts as true. "1001" gives (true,false),(false,true). With odd length
    // the last entry gets notify false, so "101" gives (true,false),(true,false). An empty string
    // gives an empty list.
    for (int i = 0; i < statusString.length(); i += 2) {
      Euiccpixel$PsimVoltageSupportNotification status = new Euiccpixel$PsimVoltageSupportNotification();
      boolean pSimNotSupportProp = statusString.charAt(i) == '1';
      boolean pSimNotSupportNotify = (i + 1 < statusString.length()) && statusString.charAt(i + 1) == '1';
      status.setPsimPresentWithModemNotSupport(pSimNotSupportProp);
      status.setNotSupportNotifyToUser(pSimNotSupportNotify);
      statuses.add(status);
    }
    return statuses;
  }

  // Saves the list of PSIM support statuses to the persistent preference.
  private void savePsimSupportStatuses(List<Euiccpixel$PsimVoltageSupportNotification> statuses) {
    // Writes the exact pair format that getPsimSupportStatuses parses, two characters per entry in
    // list order.
    StringBuilder statusBuilder = new StringBuilder();
    for (Euiccpixel$PsimVoltageSupportNotification status : statuses) {
      boolean pSimNotSupportProp = status.getPsimPresentWithModemNotSupport();
      statusBuilder.append(pSimNotSupportProp ? '1' : '0');
      statusBuilder.append(status.getNotSupportNotifyToUser() ? '1' : '0');
    }
    OtaPrefs.setPsimSupportStatus(mContext, statusBuilder.toString());
  }

  public void updateAppVersion() {
    // The version is a fixed string, not read from the package.
    mMetrics.setEuiccPixelVersion("19195");
  }

  /** Update HW Stage (proto) */
  public void updateHwStage() {
    if (mMetrics == null) {
      OtaLog.get().e("[Metrics] mMetrics in not initialized properly.");
      return;
    }

    // Created first because the add helpers leave the fields unset when HWStage is null.
    if (mMetrics.hwStage == null) {
      OtaLog.get().i("[Metrics] Instantiate HWStage member");
      mMetrics.hwStage = new Euiccpixel$HWStage();
    }
    // Update property
    String rawProp;
    // The empty default makes a missing property fall into the add helpers' skip path, so a field
    // keeps its previous value.
    rawProp = SystemPropertiesReflector.get("ro.boot.hardware", "");
    addHwProd(rawProp);
    rawProp = SystemPropertiesReflector.get("ro.boot.hardware.revision", "");
    addHwRev(rawProp);
    rawProp = SystemPropertiesReflector.get("ro.boot.hardware.sku", "");
    addHwSku(rawProp);
  }

  /** Update eUICC Version (proto) */
  public void updateEuiccVersion() {
    if (mMetrics == null) {
      OtaLog.get().e("[Metrics] mMetrics in not initialized properly.");
      return;
    }

    if (mMetrics.euiccVersion == null) {
      OtaLog.get().i("[Metrics] Instantiate EuiccVersion member");
      mMetrics.euiccVersion = new Euiccpixel$EuiccVersion();
    }
    // Chip mode
    if (!mMetrics.euiccVersion.hasChipMode()) {
      int prevChip1Mode = mSharedPreferences.getInt("chip1_mode", 0);
      OtaLog.get().i("[Metrics] Refill chip1 mode %d from persistent storage.", prevChip1Mode);
      addChipMode(mOtaFlag.getDefaultChipId(), prevChip1Mode);
    }
    // Chip2 is refilled only on two-chip devices, so single-chip devices never get a chip2 mode
    // from here.
    if (DevicesFlags.hasTwoChips()) {
      if (!mMetrics.euiccVersion.hasChip2Mode()) {
        int prevChip2Mode = mSharedPreferences.getInt("chip2_mode", 0);
        OtaLog.get().i("[Metrics] Refill chip2 mode %d from persistent storage.", prevChip2Mode);
        addChipMode(mOtaFlag.getSecondaryChipId(), prevChip2Mode);
      }
    }
    // DKA version
    String dkaVer = SystemPropertiesReflector.get("persist.vendor.se.dkaversion", "");
    addDkaVersion(dkaVer);
    // SUSA version
    String susaVer = SystemPropertiesReflector.get("persist.vendor.se.susaversion", "");
    addSusaVersion(susaVer);
    // OS versions
    List<String> eOsVersions = new ArrayList<>();
    String eChip1OsVer = SystemPropertiesReflector.get("persist.vendor.se.osversion", "");
    String eChip2OsVer = SystemPropertiesReflector.get("persist.vendor.se.chip2.osversion", "");
    if (eChip1OsVer != null && !eChip1OsVer.isEmpty()) {
      eOsVersions.add(eChip1OsVer);
    }
    if (eChip2OsVer != null && !eChip2OsVer.isEmpty()) {
      eOsVersions.add(eChip2OsVer);
    }
    addEuiccOsVersions(eOsVersions);
    // Patch info
    List<Euiccpixel$PatchInfo> patchInfos = new ArrayList<>();
    // Patch result encoding: 0 when the property is missing or empty, 1 when it is exactly "true",
    // and 2 for any other value such as "false" or "TRUE". On other devices the list stays empty,
    // so addPatchInfos keeps any earlier patch array.
    if (DevicesFlags.isGen24Device()) {
      Euiccpixel$PatchInfo felicaSdPatchInfo = new Euiccpixel$PatchInfo();
      felicaSdPatchInfo.setPatchName("FELICA_SD_TAG_PATCH");
      String prop = SystemPropertiesReflector.get("persist.vendor.se.felica_sd_patched", "");
      if (prop == null || prop.length() <= 0) {
        felicaSdPatchInfo.setPatchResult(0);
      } else {
        if (prop.equals("true")) {
          felicaSdPatchInfo.setPatchResult(1);
        } else {
          felicaSdPatchInfo.setPatchResult(2);
        }
      }
      patchInfos.add(felicaSdPatchInfo);
    }
    addPatchInfos(patchInfos);
  }

  /** Update SUW status (proto) */
  public void updateSUWStatus() {
    if (mMetrics == null) {
      OtaLog.get().e("[Metrics] mMetrics in not initialized properly.");
      return;
    }

    // Overwrites the flag on every call with the current state reported by StartOtaReceiver.
    mMetrics.setIsSetupWizardComplete(StartOtaReceiver.isSuwComplete(mContext));
    OtaLog.get().i("[Metrics] Setup wizard status: " + mMetrics.getIsSetupWizardComplete());
  }

  /** Update PSIM support status (proto) */
  public void updatePsimSupportStatus() {
    if (mMetrics == null) {
      OtaLog.get().e("[Metrics] mMetrics in not initialized properly.");
      return;
    }
    // getPsimSupportStatuses never returns null in this code; an empty history returns early and
    // leaves any earlier array in the message.
    List<Euiccpixel$PsimVoltageSupportNotification> statuses = getPsimSupportStatuses();
    if (statuses == null || statuses.isEmpty()) {
      OtaLog.get().e("[Metrics] Ignore null or empty psimVoltageSupportNotifications.");
      return;
    }
    mMetrics.psimVoltageSupportNotifications = statuses.toArray(
        new Euiccpixel$PsimVoltageSupportNotification[0]);
  }

  /**
   * Decodes the given bytes rather than reading mMetrics, so it can dump any serialized copy. Null
   * or empty input and parse failures return an empty string because nothing is appended before
   * parsing succeeds. Section headers are printed even when a submessage is missing.
   */
  public String toString(byte[] mLoggableData) {
    StringBuilder sb = new StringBuilder();
    if (mLoggableData != null && mLoggableData.length > 0) {
      try {
        Euiccpixel$EuiccPixelMetrics parsedMetrics =
            Euiccpixel$EuiccPixelMetrics.parseFrom(mLoggableData);
        if (parsedMetrics != null) {
          if (parsedMetrics.hasEuiccPixelVersion()) {
            sb.append("App Version: ").append(parsedMetrics.getEuiccPixelVersion()).append("\n");
          }
          if (parsedMetrics.hasIsSetupWizardComplete()) {
            sb.append("Setup Wizard Status: ")
              .append(parsedMetrics.getIsSetupWizardComplete()).append("\n");
          }
          sb.append("=== HW Stage ===\n");
          if (parsedMetrics.hwStage != null) {
            Euiccpixel$HWStage hwStage = parsedMetrics.hwStage;
            if (hwStage.hasHwProd()) {
              sb.append("HW Prod: ").append(hwStage.getHwProd()).append("\n");
            }
            if (hwStage.hasHwRev()) {
              sb.append("HW Revision: ").append(hwStage.getHwRev()).append("\n");
            }
            if (hwStage.hasHwSku()) {
              sb.append("HW Sku: ").append(hwStage.getHwSku()).append("\n");
            }
          }
          sb.append("=== EuiccVersion ===\n");
          if (parsedMetrics.euiccVersion != null) {
            Euiccpixel$EuiccVersion euiccVersion = parsedMetrics.euiccVersion;
            if (euiccVersion.hasChipMode()) {
              sb.append("chip1 mode: ").append(euiccVersion.getChipMode()).append("\n");
            }
            if (euiccVersion.hasChip2Mode()) {
              sb.append("chip2 mode: ").append(euiccVersion.getChip2Mode()).append("\n");
            }
            if (euiccVersion.hasDkaVersion()) {
              sb.append("DKA version: ").append(euiccVersion.getDkaVersion()).append("\n");
            }
            if (euiccVersion.hasSusaVersion()) {
              sb.append("SUSA version: ").append(euiccVersion.getSusaVersion()).append("\n");
            }
            if (euiccVersion.euiccOsVersions != null) {
              for (String eOsVerion : euiccVersion.euiccOsVersions) {
                if (eOsVerion != null) {
                  sb.append("OS version: ").append(eOsVerion).append("\n");
                }
              }
            }
            if (euiccVersion.patchInfos != null) {
              for (Euiccpixel$PatchInfo patchInfo : euiccVersion.patchInfos) {
                if (patchInfo != null) {
                  sb.append("Patch: ").append(patchInfo.getPatchName())
                      .append(", patch result: ").append(patchInfo.getPatchResult()).append("\n");
                }
              }
            }
          }
          sb.append("=== PsimVoltageSupportNotification ===\n");
          if (parsedMetrics.psimVoltageSupportNotifications != null) {
            for (Euiccpixel$PsimVoltageSupportNotification status : parsedMetrics.psimVoltageSupportNotifications) {
              if (status != null) {
                sb.append("Psim Not Support Property: ")
                  .append(status.getPsimPresentWithModemNotSupport()).append(", notification sent: ")
                  .append(status.getNotSupportNotifyToUser()).append("\n");
              }
            }
          }
        } else {
          // A successful parse is not expected to return null; the check adds a marker so the dump
          // is not silently blank.
          OtaLog.get().e("Null parsedMetrics is decoded");
          sb.append("=== NO DATA ===\n");
        }
      } catch (InvalidProtocolBufferNanoException e) {
        // Text already appended stays in the result only for failures after parsing; a parse
        // failure yields an empty string.
        OtaLog.get().e("InvalidProtocolBufferNanoException detected : " + e.getMessage());
      } catch (Exception e) {
        OtaLog.get().e("Exception detected : " + e.getMessage());
      }
    } else {
      OtaLog.get().e("[Metrics] Null or empty data bytes, skipping dump...");
    }
    return sb.toString();
  }

}
