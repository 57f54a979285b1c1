package com.google.euiccpixel.ota;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.ota.thales.SEMediaApdu;
import com.google.euiccpixel.telephony.OmapiUiccChannelApi;
import com.valravel.device.cosupgrademanager.media.SEMediaException;

/**
 * Pre and post processing steps necessary to perform
 * a firmware upgrade of the ST33 chip.
 */
public class ChipHelperST33 extends ChipHelper {
  private Context mContext = null;
  private OtaFlags mOtaFlag = null;
  private TelephonyManager mTm = null;

  /**
   * Initializes the object according to the given context.
   *
   * @param context Android application context.
   */
  protected ChipHelperST33(Context context) {
    mContext = context;
    mOtaFlag = OtaApplication.get().getOtaFlags();
    mTm = mContext.getSystemService(TelephonyManager.class);
  }

  private static volatile ChipHelperST33 sInstance;

  /**
   * get the shared ST33 chip helper, creating it on first use
   *
   * @param context Android application context
   * @return ChipHelperST33
   */
  public static ChipHelperST33 get(Context context) {
    if (sInstance == null) {
      // This locks on OtaUpdaterGd.class, the same lock ChipHelperST54.get uses. The context from
      // the first call is kept, and later contexts are ignored.
      synchronized (OtaUpdaterGd.class) {
        if (sInstance == null) {
          sInstance = new ChipHelperST33(context);
        }
      }
    }
    return sInstance;
  }

  @Override
  public boolean preUpgrade(String readerName) {
    // Turns chip2 SPI on before the upgrade. postUpgrade writes the off state.
    return specialSpiConfig(
        mContext, mOtaFlag.getChip2SpiStateOn(), readerName);

  }

  @Override
  public boolean postUpgrade(String readerName) {
    return specialSpiConfig(
        mContext, mOtaFlag.getChip2SpiStateOff(), readerName);

  }

  /**
   * Writes the given SPI state of the secondary eSE, then resets and disposes its channel.
   *
   * @param context    Android application context
   * @param spiSetting one of off or on.
   * @param chip2Reader reader name of chip2
   * @return whether writing the SPI state succeeded
   */
  protected static boolean specialSpiConfig(Context context, String spiSetting,
      String chip2Reader) {
    OtaFlags otaFlags = OtaApplication.get().getOtaFlags();
    String chip2SpiStateSysfs = otaFlags.getChip2SpiStateSysfs();

    // The return value reflects only this write. The read-back result is ignored, and the reset
    // and dispose run even when the write failed.
    boolean retVal = OtaUtilsThales.writeSpiState(chip2SpiStateSysfs, spiSetting);

    // read the value to confirm
    OtaUtilsThales.readSpiState(chip2SpiStateSysfs);

    // Reset and dispose the channel of chip2.
    OmapiUiccChannelApi channelApi = new OmapiUiccChannelApi(context, chip2Reader);
    try {
      channelApi.reset();
    } finally {
      channelApi.dispose();
    }
    return retVal;
  }

  @Override
  public void coldReset(SEMediaApdu seMediaApdu, String readerName) throws SEMediaException{
    // Reader names containing "eSE" get a power cycle of SIM slot 1 instead of a SEMedia reset,
    // and seMediaApdu is not used. SPI is turned off during the power cycle and turned back on
    // after the power-on delay.
    if (readerName != null && readerName.contains("eSE")) {
      specialSpiConfig(mContext, mOtaFlag.getChip2SpiStateOff(), readerName);
      mTm.setSimPowerStateForSlot(1, TelephonyManager.CARD_POWER_DOWN);
      mTm.setSimPowerStateForSlot(1, TelephonyManager.CARD_POWER_UP);
      delayForPowerOn();
      specialSpiConfig(mContext, mOtaFlag.getChip2SpiStateOn(), readerName);
    } else {
      super.coldReset(seMediaApdu, readerName);
    }
  }

  /**
   * Call thread.sleep for a duration of time set in OTA flags.
   */
  public static void delayForPowerOn() {
    try {
      // This method is static, so the delay comes from a fresh OtaFlags rather than mOtaFlag. An
      // interrupt ends the wait early and is only logged.
      long delay = new OtaFlags().getST33UpgradeColdResetDelayMillis();
      OtaLog.get().i("Delay " + Long.valueOf(delay).toString() + " millis for power on");
      Thread.sleep(delay);
    } catch (InterruptedException e) {
      OtaLog.get().e("Failed to delay for power on.");
    }
  }

  /** Retrieve chip id. */
  @Override
  public int getChipId() {
    // ST33 is the secondary chip, while ST54 reports the default chip id.
    return mOtaFlag.getSecondaryChipId();
  }
}
