package com.google.euiccpixel;

import android.accounts.Account;
import android.app.Application;

import app.device.EuiccOtaConfig;

import com.google.android.flib.phenotype.ClientExperimentManager;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.config.SimSlotMapping;
import com.google.euiccpixel.logging.ClearcutLogManager;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.AccessRuleUpdater;
import com.google.euiccpixel.ota.ApduHelper;
import com.google.euiccpixel.ota.AppletUpdater;
import com.google.euiccpixel.ota.ChipHelper;
import com.google.euiccpixel.ota.ChipHelperST33;
import com.google.euiccpixel.ota.ChipHelperST54;
import com.google.euiccpixel.ota.OtaUpdater;
import com.google.euiccpixel.ota.OtaUpdaterGd;
import com.google.euiccpixel.ota.OtaUpdaterThales;
import com.google.euiccpixel.telephony.UiccSlotsManager;

/**
 * onCreate stores the instance in the static field, and the receivers read it from there.
 */
public class OtaApplication extends Application implements ClientExperimentManager.AccountGetter {
  public static OtaApplication instance;

  public static OtaApplication get() {
    return instance;
  }

  /**
   * @param imageType chip image type. Can be null for devices with a single chip.
   */
  public ChipHelper getChipHelper(String imageType) {
    // A new OtaFlags is built on every call.
    OtaFlags appPreferences = getOtaFlags();

    if (imageType != null) {
      // Chip types are matched as substrings. The second chip's type is tested first, so an
      // imageType that contains both chip types gets ChipHelperST33.
      if (imageType.contains(appPreferences.getDefaultNameChip2())) {
        return ChipHelperST33.get(this);
      }

      if (imageType.contains(appPreferences.getDefaultNameChip1())) {
        return ChipHelperST54.get(this);
      }

      OtaLog.get()
          .e("getChipHelper: imageType provided but did not match known chip types: %s",
              imageType);
      // null is returned both here and on a two-chip device with no imageType, so callers must
      // handle null.
      return null;
    }

    if (DevicesFlags.hasTwoChips()) {
      OtaLog.get().e("getChipHelper: imageType is needed for device with two chips.");
      return null;
    }
    return ChipHelperST54.get(this);
  }

  public AccessRuleUpdater getAccessRuleUpdater() {
    // On G&D devices this returns null, while the OTA and applet updaters come from OtaUpdaterGd
    // instead.
    if (DevicesFlags.isGDDevice()) {
      return null;
    }
    return OtaUpdaterThales.getAccessRuleUpdater(this);
  }

  public SimSlotMapping getSimSlotMapping() {
    return SimSlotMapping.get();
  }

  public OtaUpdater getOtaUpdater() {
    if (DevicesFlags.isGDDevice()) {
      return OtaUpdaterGd.get(this);
    }
    return OtaUpdaterThales.get(this);
  }

  public AppletUpdater getAppletUpdater() {
    if (DevicesFlags.isGDDevice()) {
      return OtaUpdaterGd.getAppletUpdater(this);
    }
    return OtaUpdaterThales.getAppletUpdater(this);
  }

  public ChipHelper getDefaultChipHelper() {
    return getChipHelper(null);
  }

  public ClearcutLogManager getClearcutLogManager() {
    return ClearcutLogManager.get(this);
  }

  public EuiccOtaConfig getConfig() {
    return new EuiccOtaConfig();
  }

  public OtaFlags getOtaFlags() {
    return new OtaFlags();
  }

  public UiccSlotsManager getUiccSlotsManager() {
    return new UiccSlotsManager(this);
  }

  public ApduHelper getApduHelper() {
    return ApduHelper.getApduHelper(this);
  }

  @Override
  public Account getAccount() {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // instance is assigned before the flags are set up, so code reached from that call can
    // already use it.
    instance = this;

    ClientExperimentManager.initForPhenotype(
        this,
        this,
        "euiccpixel.experiment.",
        new String[] {});
  }
}
