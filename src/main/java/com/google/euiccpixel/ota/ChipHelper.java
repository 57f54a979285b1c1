package com.google.euiccpixel.ota;

import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.thales.SEMediaApdu;
import com.valravel.device.cosupgrademanager.media.SEMediaException;

/**
 * Base class of the eSE upgrade helper methods across different transports
 */
public abstract class ChipHelper {
  /**
   * Called before an upgrade action of some eSE chip.
   *
   * @param readerName Name of the eSE reader
   * @return true if pre operation succeeds. false if pre operation fails.
   */
  public abstract boolean preUpgrade(String readerName);

  /**
   * Called after an upgrade action of some eSE chip.
   *
   * @param readerName Name of the eSE reader
   * @return true if post operation succeeds. false if the operation fails.
   */
  public abstract boolean postUpgrade(String readerName);

  /**
   * Does cold reset through SEmedia APDU.
   *
   * @param seMediaApdu The SEMedia APDU used to reset
   * @param readerId    Name of the eSE reader
   */
  public void coldReset(SEMediaApdu seMediaApdu, String readerId)
      throws SEMediaException {
    OtaLog.get().d("UpgradeManager.doResetWithSEMediaAPDU()");
    // Media is started only when it is not already running and is then stopped afterwards. A
    // session the caller already started is left running.
    boolean isMediaStarted = false;
    if (seMediaApdu.isStarted() == false) {
      seMediaApdu.startSEMedia();
      isMediaStarted = true;
    }
    try {
      seMediaApdu.doSEReset();
    } finally {
      if (isMediaStarted) seMediaApdu.stopSEMedia();
    }
  }

  /**
   * Retrieve the chip id.
   */
  public abstract int getChipId();
}
