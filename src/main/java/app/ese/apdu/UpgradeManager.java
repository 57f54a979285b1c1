/*
 * Defines upgrade strategies as a set of hooks. Subclasses supply SIM power control for all slots
 * and for one slot, steps to run before and after the upgrade, and a reset code. The shared
 * resetWithSeMedia resets the reader through an SE media session, starting that session only when
 * it is not already running and stopping only one it started.
 */
package app.ese.apdu;

import app.flash.update.SeMediaApdu;

import cos.upgrade.api.UpgradeException;

import euicc.metrics.EuiccPixelLogger;

public abstract class UpgradeManager {
  public UpgradeManager() {}
  public abstract int setSimPowerAll(int targetState) throws OtaException;
  public abstract boolean preUpgrade(String reader);
  public abstract int setSimPowerForSlot(int targetState, int multiSimSlotIdOverride) throws OtaException;
  public abstract int runReset();
  public abstract boolean postUpgrade(String reader);
  public void resetWithSeMedia(SeMediaApdu mediaApdu, String reader) throws UpgradeException {
    EuiccPixelLogger.getInstance().debug("UpgradeManager.doResetWithSEMediaAPDU()");
        boolean startedMedia = false;
        if (!mediaApdu.isStarted()) {
            mediaApdu.startSEMedia();
            startedMedia = true;
        }
    try {
    mediaApdu.resetReader();
    } finally {
        if (startedMedia) {
            mediaApdu.stopSEMedia();
        }
    }
  }
}
