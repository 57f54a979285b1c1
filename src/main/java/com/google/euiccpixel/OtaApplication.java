package com.google.euiccpixel;

import android.accounts.Account;
import android.app.Application;

import c.b.a.a.b.a_2;
import euicc.applet.AlternateChipHelper;
import euicc.applet.ChipHelper;
import euicc.applet.ChipManager;
import euicc.applet.DefaultChipHelper;
import euicc.applet.LegacyProvider;
import euicc.applet.OtaHelper;
import euicc.applet.OtaUpdater;
import euicc.applet.SeStateController;
import euicc.applet.UpdateHelper;
import euicc.config.AppPreferences;
import euicc.config.DeviceState;
import euicc.config.OtaManager;
import euicc.metrics.AppLogger;
import euicc.metrics.MetricsCollector;
import euicc.support.ApduHelper;

/**
 * onCreate stores the instance in the static field, and the receivers read it from there.
 */
public class OtaApplication extends Application implements a_2.AccountGetter {
  public static OtaApplication instance;

  /**
   * @param imageType chip image type. Can be null for devices with a single chip.
   */
  public ChipHelper getChipHelper(String imageType) {
    // A new AppPreferences is built on every call.
    AppPreferences appPreferences = createSettings();

    if (imageType != null) {
      // Chip types are matched as substrings. The preferences chip type is tested first, so an
      // imageType that contains both chip types gets AlternateChipHelper.
      if (imageType.contains(appPreferences.getChipType())) {
        return AlternateChipHelper.getInstance(this);
      }

      if (imageType.contains((String) AppPreferences.secondChipType.a())) {
        return DefaultChipHelper.getInstance(this);
      }

      AppLogger.getLogger()
          .error("getChipHelper: imageType provided but did not match known chip types: %s",
              imageType);
      // null is returned both here and on a two-chip device with no imageType, so callers must
      // handle null.
      return null;
    }

    if (DeviceState.hasTwoChips()) {
      AppLogger.getLogger().error("getChipHelper: imageType is needed for device with two chips.");
      return null;
    }

    if (DeviceState.isAlternateChipDevice()) {
      return AlternateChipHelper.getInstance(this);
    }
    return DefaultChipHelper.getInstance(this);
  }

  public OtaHelper getOtaHelper() {
    // On legacy devices this returns null, while the status and update helpers come from
    // LegacyProvider instead.
    if (DeviceState.isLegacyDevice()) {
      return null;
    }
    return SeStateController.getOtaHelper(this);
  }

  public ChipManager getChipManager() {
    return ChipManager.getInstance(this);
  }

  public OtaUpdater getStatusHelper() {
    if (DeviceState.isLegacyDevice()) {
      return LegacyProvider.getOtaUpdater(this);
    }
    return SeStateController.getOtaUpdater(this);
  }

  public UpdateHelper getUpdateHelper() {
    if (DeviceState.isLegacyDevice()) {
      return LegacyProvider.getUpdateHelper(this);
    }
    return SeStateController.getUpdateHelper(this);
  }

  public ChipHelper getDefaultChipHelper() {
    return getChipHelper(null);
  }

  public MetricsCollector getConfig() {
    return MetricsCollector.getInstance(this);
  }

  public AppPreferences createSettings() {
    return new AppPreferences();
  }

  public OtaManager getOtaManager() {
    return OtaManager.getInstance();
  }

  public ApduHelper getApduHelper() {
    return new ApduHelper(this);
  }

  @Override
  public Account a() {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // instance is assigned before a_2.a runs, so code reached from that call can already use it.
    instance = this;

    a_2.a(
        this,
        this,
        "euiccpixel.experiment.",
        new String[] {},
        new c.b.e.a.a.a.a.a_2());
  }
}
