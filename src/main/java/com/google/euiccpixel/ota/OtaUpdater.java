/*
 * Declares what a concrete updater must provide: switching chips between bootloader and normal
 * mode across several slots, per-slot OS version and chip mode queries, SIM reboots, an upgrade
 * run that reports progress and returns a result, and storing an integer OTA status.
 */
package com.google.euiccpixel.ota;

import android.content.Context;

import com.google.euiccpixel.model.ImageParameters;
import com.google.euiccpixel.model.OsVersion;
import com.google.euiccpixel.ui.OtaUpdateFragment;
import com.google.euiccpixel.ui.OtaUpdateSidecar;

/**
 * Class for updating firmware images and switching chip modes to bootloader or normal mode.
 */
public abstract class OtaUpdater {
  public abstract boolean switchToBootloaderMode(Context context, int numSlots);

  public abstract boolean switchToNormalMode(Context context, int numSlots);

  /**
   * Failure is signalled by OtaException, which carries a nonzero error code and a
   * reboot-requested flag.
   */
  public abstract void rebootSimCard(int slot) throws OtaException;

  public abstract OsVersion getOsVersion(int slot);

  public abstract int getChipMode(int slot);

  public abstract void updateChipModes();

  public abstract String getOsVersions();

  public abstract String getAppletVersions();

  public abstract OtaUpdateFragment.ExecuteResult startUpgrade(
      OtaUpdateSidecar.OtaProgressUpdater progressUpdater,
      Context pickFileContext,
      ImageParameters imageParams);

  public abstract void startOtaIfNecessary();

  public abstract int getOtaStatus();

  public abstract void updateOtaStatus(int otaStatus);

  public abstract void cleanup();
}
