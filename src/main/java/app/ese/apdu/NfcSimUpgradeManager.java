/*
 * Prepares the device for a secure element upgrade and restores it afterwards. preUpgrade turns
 * off NFC always-on, then NFC, and on some devices powers down all SIMs to close the ISO
 * connection. postUpgrade undoes these steps in reverse order. The three boolean fields carry what
 * preUpgrade changed into postUpgrade, so both calls must use the same instance, which getInstance
 * provides as a shared singleton. SIM power changes are made slot by slot through an asynchronous
 * call that is waited on with a latch and a configured deadline.
 */
package app.ese.apdu;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.telephony.TelephonyManager;

import app.device.DeviceSupport;
import app.device.EuiccOtaConfig;
import com.google.euiccpixel.util.NfcHelper;
import app.telephony.SimReflector;
import app.uicc.EuiccSlotManager;

import com.google.euiccpixel.OtaApplication;

import euicc.metrics.EuiccPixelLogger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class NfcSimUpgradeManager extends UpgradeManager {
  public EuiccOtaConfig settings;
  public Context context;
  public static volatile NfcSimUpgradeManager manager;
  public SimReflector simController;
  public boolean nfcEnabled = false;
  public boolean nfcAlwaysOn = false;
  public boolean isoClosed = false;

  public NfcSimUpgradeManager(Context context) {
    this.context = context;
    this.settings = OtaApplication.instance.getConfig();
    OtaApplication.instance.getEuiccInfo();
    TelephonyManager telephonyManager = this.context.getSystemService(TelephonyManager.class);
    this.simController = SimReflector.getInstance();
  }

  @Override
  public boolean preUpgrade(String reader) {
    EuiccPixelLogger.getInstance().info("Starting preUpgrade ...");
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
    // The flags are reset on every call, so postUpgrade restores only what this preUpgrade
    // actually turned off.
    nfcEnabled = false;
    nfcAlwaysOn = false;
    isoClosed = false;


    // Turn off NFC alwaysOn flag.
    if (adapter != null && NfcHelper.getNfcAlwaysOn(context)) {
      nfcAlwaysOn = true;
      if (!NfcHelper.setNfcAlwaysOn(context, false)) {
        EuiccPixelLogger.getInstance().error("Failed to disable NFC alwaysOn.");
        return false;
      }
    }

    // Turn off NFC.
    if (adapter != null && adapter.isEnabled()) {
      nfcEnabled = true;
      if (!NfcHelper.setNfcState(context, false)) {
        EuiccPixelLogger.getInstance().error("Failed to disable NFC.");
        // If NFC cannot be turned off, always-on is switched back before failing, so NFC is left
        // in its earlier state.
        if (nfcAlwaysOn) {
          NfcHelper.setNfcAlwaysOn(context, true);
        }
        return false;
      }
    }


    // Close the ISO connection.
    if (!DeviceSupport.upgradeIsoOffNeeded.get()
        || DeviceSupport.isTwoChipsDevice()) {
      // Here isoClosed stays false, so postUpgrade still power-cycles the SIMs when an active slot
      // exists.
      EuiccPixelLogger.getInstance().info("ISO closure check is skipped.");
    } else {
      EuiccPixelLogger.getInstance().info("Close the ISO connection for upgrade ... ");
      try {

        // An index of -1 means there is no active physical slot, so no SIM power change is made.
        if (-1 != EuiccSlotManager.getActivePhysicalSlotIndex()) {
          int powerDownResult = setSimPowerAll(TelephonyManager.CARD_POWER_DOWN);
          // Set before the result is checked, so even after a partial failure postUpgrade skips
          // its power-down and only powers the SIMs up.
          isoClosed = true;
          if (powerDownResult != 0) {
            EuiccPixelLogger.getInstance().error("Failed to power down SIMs: " + powerDownResult);
            // Restore NFC and SIM power so the device is left as it was found.
            postUpgrade(reader);
            return false;
          }
        }
      } catch (OtaException e) {
        // An interrupt during power-down ends up here; preUpgrade then still returns true, with
        // isoClosed false.
        EuiccPixelLogger.getInstance().error("Exception: " + e);
      }
    }
    return true;
  }

  /**
   * Double-checked locking on the volatile field creates one instance. The context from the first
   * call is kept and later contexts are ignored.
   */
  public static NfcSimUpgradeManager getInstance(Context context) {
    // prevent multithreaded problems.
    if (manager == null) {
      synchronized (EuiccOtaUpdater.class) {
        if (manager == null) {
          manager = new NfcSimUpgradeManager(context);
        }
      }
    }
    return manager;
  }

  @Override
  public int runReset() {
    settings.getDefaultSlotId();
    return 1;
  }

  @Override
  public int setSimPowerAll(int targetState) throws OtaException {
    // Returned as-is when the slot list is empty.
    int powerStateResult = 4;
    List<Integer> slotList = OtaApplication.instance.getOtaManager().getSlotIds();
    if (targetState == TelephonyManager.CARD_POWER_DOWN) {
      // Slots [0, 1] are powered down as 1 then 0, and powered up as 0 then 1.
      java.util.Collections.reverse(slotList); // we shutdown SIM in descending and power up in ascending order
    }
    for (int slotId : slotList) {
      powerStateResult = setSimPowerForSlot(targetState, slotId);
      if (powerStateResult != 0)
        break; // sim power control fails, so break and return the failing result immediately.
    }
    return powerStateResult;
  }

  @Override
  public int setSimPowerForSlot(int targetState, int multiSimSlotIdOverride) throws OtaException {
    // The sentinel is nonzero, so a callback that never arrives before the deadline is returned
    // and treated as a failure by callers.
    AtomicInteger powerStateResult = new AtomicInteger(Integer.MIN_VALUE);
    CountDownLatch simPowerLatch = new CountDownLatch(1);
    long deadlineMillis = settings.getSetSimPowerStateDeadlineMillis();
    try {
      EuiccPixelLogger.getInstance().info("setting SIM power into %d on logicalSlotId :  %d", targetState, multiSimSlotIdOverride);
      // Runnable::run delivers the callback on whatever thread the result arrives on, so the latch
      // is the only hand-off back to this thread.
      simController.setSimPowerStateAsync(multiSimSlotIdOverride, targetState, Runnable::run,
          resultCode -> {
            powerStateResult.set(resultCode);
            simPowerLatch.countDown();
          });

      if (!simPowerLatch.await(deadlineMillis, TimeUnit.MILLISECONDS)) {
        EuiccPixelLogger.getInstance().error("Failed to receive SIM power result within %d millisecond", deadlineMillis);
      } else {
        if (powerStateResult.get() == 0) {
          EuiccPixelLogger.getInstance().info("Sim power state changed to " + targetState);
        } else {
          EuiccPixelLogger.getInstance().error("Unexpected SIM power result: " + SimReflector.simPowerStateName(powerStateResult.get()));
        }
      }
      return powerStateResult.get();
    } catch (InterruptedException ie) {
      // Restores the interrupt flag. Power-down and power-up map to OtaException codes 3 and 4;
      // any other target state returns -1.
      Thread.currentThread().interrupt();
      if (targetState == TelephonyManager.CARD_POWER_DOWN) {
        throw new OtaException(false, 3, ie.getMessage());
      } else if (targetState == TelephonyManager.CARD_POWER_UP) {
        throw new OtaException(false, 4, ie.getMessage());
      } else {
        return -1;
      }
    }
  }

  @Override
  public boolean postUpgrade(String reader) {
    EuiccPixelLogger.getInstance().info("Starting postUpgrade ...");

    // NFC is re-enabled before always-on, the reverse of preUpgrade. A failure here is recorded
    // and SIMs are still powered up before false is returned.
    boolean nfcRestored = true;
    // NFC is turned back on only if preUpgrade found it on and turned it off.
    if (nfcEnabled && !NfcHelper.setNfcState(context, true)) {
      EuiccPixelLogger.getInstance().error("Failed to re-enable NFC.");
      nfcRestored = false;
    }

    // Always-on is restored only when NFC itself came back, since it was turned off first.
    if (nfcRestored && nfcAlwaysOn && !NfcHelper.setNfcAlwaysOn(context, true)) {
      EuiccPixelLogger.getInstance().error("Failed to re-enable NFC always-on");
      nfcRestored = false;
    }
    try {
      TelephonyManager telephonyManager = context.getSystemService(TelephonyManager.class);

      // Without an active physical slot the SIMs are left untouched.
      if (-1 != EuiccSlotManager.getActivePhysicalSlotIndex()) {
        // Power-cycle the ISO connection; the power-down is skipped when preUpgrade already closed it.
        if (!isoClosed) {
          EuiccPixelLogger.getInstance().info("Powering down the ISO connection after upgrade.");
          setSimPowerAll(TelephonyManager.CARD_POWER_DOWN);
        }
        EuiccPixelLogger.getInstance().info("Powering up the ISO connection.");
        setSimPowerAll(TelephonyManager.CARD_POWER_UP);
      }
    } catch (OtaException e) {
      EuiccPixelLogger.getInstance().error("Exception: " + e);
    }
    // Returns false only when NFC could not be restored; a failed SIM power change is only logged.
    return nfcRestored;
  }
}
