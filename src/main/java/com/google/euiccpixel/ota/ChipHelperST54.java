package com.google.euiccpixel.ota;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.telephony.TelephonyManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.config.OtaFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.model.OsVersion;
import com.google.euiccpixel.reflect.TelMan;
import com.google.euiccpixel.telephony.UiccSlotsManager;
import com.google.euiccpixel.util.NfcHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Pre and post processing steps necessary to perform
 * a firmware upgrade of the ST54 chip.
 */
public class ChipHelperST54 extends ChipHelper {
  private Context mContext = null;
  private OtaFlags mOtaFlag = null;
  private OtaUpdater mOtaUpdater = null;
  private TelMan mRemoteTm = null;
  private boolean mIsNfcEnabled = false;
  private boolean mIsNfcAlwaysOnEnabled = false;
  private boolean mIsIsoClosedForUpgrade = false;

  protected TelephonyManager mTm = null;
  /**
   * Initializes the object according to the given context.
   *
   * @param context Android application context.
   */
  protected ChipHelperST54(Context context) {
    mContext = context;
    mOtaFlag = OtaApplication.get().getOtaFlags();
    mOtaUpdater = OtaApplication.get().getOtaUpdater();
    mTm = mContext.getSystemService(TelephonyManager.class);
    mRemoteTm = TelMan.get();
  }

  private static volatile ChipHelperST54 sInstance;

  /**
   * get the shared ST54 chip helper, creating it on first use
   *
   * @param context Android application context
   * @return ChipHelperST54
   */
  public static ChipHelperST54 get(Context context) {
    if (sInstance == null) {
      // Shares the OtaUpdaterGd.class lock with the ST33 helper. The first caller's context is
      // kept.
      synchronized (OtaUpdaterGd.class) {
        if (sInstance == null) {
          sInstance = new ChipHelperST54(context);
        }
      }
    }
    return sInstance;
  }

  /** PreUpgrade steps for ST54 eSE */
  @Override
  public boolean preUpgrade(String readerName) {
    OtaLog.get().i("Starting preUpgrade ...");
    NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(mContext);

    // Reset
    mIsNfcEnabled = false;
    // The flags are cleared so that postUpgrade restores only what this call turned off.
    mIsNfcAlwaysOnEnabled = false;
    mIsIsoClosedForUpgrade = false;

    // check if nfc always on is enabled and disable it
    if (nfcAdapter != null && NfcHelper.getNfcAlwaysOn(mContext)) {
      mIsNfcAlwaysOnEnabled = true;
      if (!NfcHelper.setNfcAlwaysOn(mContext,false)) {
        OtaLog.get().e("Failed to disable NFC alwaysOn.");
        return false;
      }
    }

    // check if nfc toggle is on and disable it
    if (nfcAdapter != null && nfcAdapter.isEnabled()) {
      mIsNfcEnabled = true;
      if (!NfcHelper.setNfcState(mContext,false)) {
        OtaLog.get().e("Failed to disable NFC.");
        // re-enable NFC alwaysOn if it was disabled.
        if (mIsNfcAlwaysOnEnabled) {
          NfcHelper.setNfcAlwaysOn(mContext,true);
        }
        return false;
      }
    }

    // Handle SIM power state.
    if (DevicesFlags.isUpgradeIsoOffNeeded()) {
      boolean isIsoCloseRequired = false;

      if (DevicesFlags.isGen23Device()) {
        OsVersion osVersion = null;

        // Get ESE os version to check if ISO closure is required or not.
        try {
          osVersion = mOtaUpdater.getOsVersion(getChipId());
        } catch (Exception e) {
          OtaLog.get().e("Exception : " + e.getMessage());
        }

        if (osVersion != null && osVersion.hasVersionTagFE()) {
          if ("060A2B060104012A026E01030607D0026A159B0102".equals(osVersion.getVersionTagFE())) {
            OtaLog.get().i("ISO closure is required for upgrade.");
            isIsoCloseRequired = true;
          }
        }
      }

      if (DevicesFlags.isGen24Device()) {
        OtaLog.get().i("ISO closure is required for upgrade.");
        isIsoCloseRequired = true;
      }

      if (isIsoCloseRequired) {
        OtaLog.get().i("Close the ISO connection for upgrade ... ");
        try {
          int embeddedSlotId = UiccSlotsManager.getActiveEmbeddedSlotId();
          // -1 means there is no active embedded slot, so nothing is powered down.
          if (-1 != embeddedSlotId) {
            // power down
            int powerDownResult = setSimPowerAndWaitForCardState(0);
            // This is set only when the power-down did not throw. An OtaException is logged, and
            // preUpgrade still returns true.
            mIsIsoClosedForUpgrade = true;
            if (powerDownResult != 0) {
              // Restore NFC and SIM power so the device is left as it was found.
              postUpgrade(readerName);
              return false;
            }
          }
        } catch (OtaException e){
          OtaLog.get().e("Exception: " + e.getMessage());
        }
      }
    } else {
      OtaLog.get().i("ISO closure check is skipped.");
    }

    return true;
  }

  /** PostUpgrade steps for ST54 eSE */
  @Override
  public boolean postUpgrade(String readerName) {
    OtaLog.get().i("Starting postUpgrade ...");
    boolean restored = true;

    // re-enable NFC toggle if it was disabled.
    if ( mIsNfcEnabled && !NfcHelper.setNfcState(mContext,true)) {
      OtaLog.get().e("Failed to re-enable NFC.");
      restored = false;
    }

    // re-enable NFC alwaysOn if it was disabled.
    if ( mIsNfcAlwaysOnEnabled && !NfcHelper.setNfcAlwaysOn(mContext,true)) {
      OtaLog.get().e("Failed to re-enable NFC always-on");
      restored = false;
    }

    // Power the ISO connection back on.
    try {
      mTm = mContext.getSystemService(TelephonyManager.class);
      int embeddedSlotId = UiccSlotsManager.getActiveEmbeddedSlotId();
      // The ISO connection always goes through a down then up cycle after the upgrade. If
      // preUpgrade did not close it, it is powered down here first.
      if (-1 != embeddedSlotId) {
        if (!mIsIsoClosedForUpgrade) {
          OtaLog.get().i("Powering down the ISO connection after upgrade.");
          setSimPowerAndWaitForCardState(0);
        }
        OtaLog.get().i("Powering up the ISO connection.");
        setSimPowerAndWaitForCardState(1);
      }
    } catch (OtaException e) {
      OtaLog.get().e("Exception: " + e.getMessage());
    }
    return restored;
  }

  /** Retrieve chip id. */
  @Override
  public int getChipId() {
    return mOtaFlag.getDefaultChipId();
  }

  /**
   * powerState 0 powers down and 1 powers up. Returns the result code: 0 on success, MIN_VALUE on
   * timeout. Only an interrupt throws: code 3 for power-down, 4 for power-up; any other state
   * returns -1.
   */
  public int setSimPowerAndWaitForCardState(int powerState) throws OtaException {
    // MIN_VALUE stays in place until the callback delivers a result, and 0 means success.
    AtomicInteger powerResult = new AtomicInteger(Integer.MIN_VALUE);
    CountDownLatch powerLatch = new CountDownLatch(1);
    long waitTimeMillis = mOtaFlag.getSetSimPowerStateDeadlineMillis();
    try {
      int activeEuiccSlotId = UiccSlotsManager.getActiveEmbeddedSlotId();
      // The power call takes the logical slot, so the active physical eUICC slot is mapped first.
      int logicalSlotId = UiccSlotsManager.getLogicalSlotId(activeEuiccSlotId);
      OtaLog.get()
        .i("setting SIM power into %d on activeEuiccSlotId : %d, logicalSlotId : %d",
          powerState, activeEuiccSlotId, logicalSlotId);
      mRemoteTm.setSimPowerStateForSlot(
        logicalSlotId, powerState,
        Runnable::run /* executor */,
        result -> {
          powerResult.set(result);
          powerLatch.countDown();
        });
      if (!powerLatch.await(waitTimeMillis, TimeUnit.MILLISECONDS)) {
        OtaLog.get().e("Failed to receive SIM power result within %d millisecond",
          waitTimeMillis);
      } else if (powerResult.get() != 0) {
        OtaLog.get().e("Unexpected SIM power result: "
          + TelMan.getSetSimPowerStateResult(powerResult.get()));
      } else {
        OtaLog.get().i("Sim power state changed to " + powerState);
      }
      return powerResult.get();
    } catch (InterruptedException e) {
      // Restores the interrupt flag before converting the interrupt into an OtaException.
      Thread.currentThread().interrupt();
      if (powerState == 0) {
        throw new OtaException(false, 3, e.getMessage());
      } else if (powerState == 1) {
        throw new OtaException(false, 4, e.getMessage());
      }
      return -1;
    }
  }

}
