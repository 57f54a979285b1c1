/*
 * Resets a secure element through its SPI state sysfs node and an OMAPI reader reset. On a
 * two-chip device, resetWithSeMedia writes the SPI off state, power-cycles SIM slot 1, waits a
 * configured delay, and writes the on state. For other readers it resets through an SE media
 * session. preUpgrade and postUpgrade write the on and off states. The SIM power methods only
 * return a constant.
 */
package app.ese.apdu;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.device.EuiccOtaConfig;
import app.flash.update.SeMediaApdu;
import app.uicc.OmapiTransport;

import com.google.euiccpixel.OtaApplication;

import cos.upgrade.api.UpgradeException;

import euicc.metrics.EuiccPixelLogger;

public class SimResetManager extends UpgradeManager {
  public EuiccOtaConfig settings;
  public Context context;
  public static volatile SimResetManager manager;
  public TelephonyManager telephonyManager;
  public SimResetManager(Context context) {
    this.context = context;
    this.settings = OtaApplication.instance.getConfig();
    this.telephonyManager = this.context.getSystemService(TelephonyManager.class);
  }

  public static void delayForPowerOn() {
    try {
      // The delay comes from a new config object rather than the shared settings. If interrupted,
      // the wait is logged and cut short.
      long delay_ms = new EuiccOtaConfig().st33UpgradeColdResetDelayMillis.get();
      EuiccPixelLogger.getInstance().info("Delay " + Long.valueOf(delay_ms).toString() + " millis for power on");
      Thread.sleep(delay_ms);
    } catch (InterruptedException e) {
      EuiccPixelLogger.getInstance().error("Failed to delay for power on.");
    }
  }

  @Override
  public void resetWithSeMedia(SeMediaApdu mediaApdu, String reader) throws UpgradeException {
    // A reader name containing "eSE", such as "eSE2", selects the two-chip path; a null name takes
    // the media path.
    boolean usingTwoChipsDevice =
        reader != null && reader.contains("eSE");
    if (usingTwoChipsDevice) {
      checkAppletOnReader(context, settings.getChip2SpiStateOff(), reader);
      telephonyManager.setSimPowerStateForSlot(1, TelephonyManager.CARD_POWER_DOWN);
      telephonyManager.setSimPowerStateForSlot(1, TelephonyManager.CARD_POWER_UP);
      delayForPowerOn();
      checkAppletOnReader(context, settings.getChip2SpiStateOn(), reader);
    } else {
      EuiccPixelLogger.getInstance().debug("UpgradeManager.doResetWithSEMediaAPDU()");
        boolean startedMedia = false;
        // The media session is stopped afterwards only if this call started it, so a session the
        // caller opened stays running.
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

  /**
   * The result reflects only the sysfs write; the read-back and the reader reset do not change it.
   */
  public static boolean checkAppletOnReader(Context context, String debugLevel, String readerName) {
    EuiccOtaConfig settings = OtaApplication.instance.getConfig();
    String chip2SpiStatePath = settings.getChip2SpiStateSysfs();
    boolean isSuccess;

    // Write the requested SPI state, then read it back
    isSuccess = SpiStateUtils.writeSpiState(chip2SpiStatePath, debugLevel);
    SpiStateUtils.readSpiState(chip2SpiStatePath);

    OmapiTransport conn = new OmapiTransport(context, readerName);
    try {
        conn.resetReader();
    } finally {
        // The transport is released even when the reset throws.
        conn.dispose();
    }
    return isSuccess;
  }

  public static SimResetManager getInstance(Context context) {
    // prevent multithreaded problems.
    if (manager == null) {
      synchronized (EuiccOtaUpdater.class) {
        if (manager == null) {
          manager = new SimResetManager(context);
        }
      }
    }
    return manager;
  }

  @Override
  public int runReset() {
    settings.getChipIndex();
    // Returns the constant 2; the chip index is read but not used.
    return 2;
  }

  @Override
  public int setSimPowerAll(int targetState) {
    // Changes no power state; both power methods return SIM_STATE_UNKNOWN.
    return TelephonyManager.SIM_STATE_UNKNOWN;
  }

  @Override
  public int setSimPowerForSlot(int targetState, int multiSimSlotIdOverride) {
    return TelephonyManager.SIM_STATE_UNKNOWN;
  }

  @Override
  public boolean postUpgrade(String reader){
    return checkAppletOnReader(context, settings.getChip2SpiStateOff(), reader);
  }

  @Override
  public boolean preUpgrade(String reader){
    return checkAppletOnReader(context, settings.getChip2SpiStateOn(), reader);
  }
}
