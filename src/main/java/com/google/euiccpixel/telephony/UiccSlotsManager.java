package com.google.euiccpixel.telephony;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.UiccSlotInfo;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.config.DevicesFlags;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.reflect.TelMan;
import com.google.euiccpixel.reflect.UiccPortInfoReflector;
import com.google.euiccpixel.reflect.UiccSlotInfoReflector;

import java.util.List;

/**
 * UICC slots manager. This class is basically a wrapper
 * around TelephonyManager.getUiccSlotsInfo()
 */
public class UiccSlotsManager {

  private final Context mContext;

  public UiccSlotsManager(Context mContext) {
    this.mContext = mContext;
  }

  /** Returns the index of the active non-removable physical slot, or -1 if there is none. */
  public static int getActiveEmbeddedSlotId() {
    // The result is a physical slot index. Query failures and devices without the P slot API
    // (empty array) both end up as -1, the same as finding no match.
    PhysicalUiccSlotStatus[] slots;
    try {
      slots = OtaApplication.get().getUiccSlotsManager().getPhysicalSlotsStatus();
    } catch (UiccSlotsException e) {
      OtaLog.get().e(e, "Failed to get slot status");
      return -1;
    }
    for (int i = 0; i < slots.length; i++) {
      // Slot state 1 means the slot is active.
      if (!slots[i].isRemovable() && slots[i].getSlotState() == 1) {
        return i;
      }
    }
    return -1;
  }

  /** Get logical slot id. */
  public static int getLogicalSlotId(int physicalSlotId) {
    try {
      // Returns -1 when the query fails or physicalSlotId is out of range, because getPhysicalSlot
      // throws in that case.
      return OtaApplication.get()
          .getUiccSlotsManager()
          .getPhysicalSlot(physicalSlotId)
          .getLogicalSlot();
    } catch (UiccSlotsException e) {
      OtaLog.get().e(e, "Failed to get logical slot Id from physical slot Id");
      return -1;
    }
  }

  /**
   * Define the default implementation to get the physical slots status. Only devices that
   * support the P slot API are supported.
   */
  public PhysicalUiccSlotStatus[] getPhysicalSlotsStatus() throws UiccSlotsException {
    // Devices without support for the P slot API don't support the default implementation.
    if (!supportEuiccPApi()) {
      OtaLog.get()
          .d(
              "The default implementation of getPhysicalSlotsStatus is only supported from P with "
                  + "certain devices.");
      // Unsupported devices get an empty array rather than an exception, so callers see no slots
      // at all.
      return new PhysicalUiccSlotStatus[0];
    }

    UiccSlotInfo[] infos = getTelephonyManager().getUiccSlotsInfo();
    if (infos == null) {
      throw new UiccSlotsException("UiccSlotInfo[] is null.");
    }

    PhysicalUiccSlotStatus[] slots = new PhysicalUiccSlotStatus[infos.length];
    // Removability comes from the configured pSIM slot ids matched against the array index, not
    // from UiccSlotInfo.
    List<Integer> removableSlots = OtaApplication.get().getSimSlotMapping().getPsimSlotIds();
    for (int i = 0; i < slots.length; i++) {
      // A single null entry fails the whole query instead of being skipped.
      if (infos[i] == null) {
        throw new UiccSlotsException("UiccSlotInfo for slot: " + i + " is null.");
      }
      UiccSlotInfo info = infos[i];
      PhysicalUiccSlotStatus status =
          new PhysicalUiccSlotStatus(
              isSlotActive(info)
                  ? 1 /* active */
                  : 0 /* inactive */,
              translateCardState(info.getCardStateInfo()),
              getLogicalSlotIdx(info),
              info.getCardId(),
              removableSlots.contains(i),
              info.getIsEuicc());
      slots[i] = status;
    }
    return slots;
  }

  private int getLogicalSlotIdx(UiccSlotInfo uiccSlotInfo) {
    // From API 33, the logical index is read per port by reflection. Only the first port is used,
    // and a slot with no ports gives -1.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      List<Object> ports = UiccSlotInfoReflector.getPorts(uiccSlotInfo);
      if (!ports.isEmpty()) {
        return UiccPortInfoReflector.getLogicalSlotIndex(ports.get(0));
      }
      return -1;
    } else {
      return uiccSlotInfo.getLogicalSlotIdx();
    }
  }

  /**
   * Get a {@link PhysicalUiccSlotStatus} by the given slot index.
   */
  public PhysicalUiccSlotStatus getPhysicalSlot(int slotId) throws UiccSlotsException {
    // Re-queries every slot on each call; nothing is cached.
    PhysicalUiccSlotStatus[] slots = getPhysicalSlotsStatus();
    if (slotId < 0 || slotId >= slots.length) {
      throw new UiccSlotsException("Physical slot does not exist: " + slotId);
    }
    return slots[slotId];
  }

  /**
   * Returns `true` if there is an active eSIM slot; otherwise falls back to whether multi-SIM is
   * enabled.
   */
  public boolean isEsimSlotActive() {
    TelephonyManager tm = getTelephonyManager();
    UiccSlotInfo[] uiccSlotInfos = tm.getUiccSlotsInfo();
    // A null slot list returns false without the multi-SIM fallback.
    if (uiccSlotInfos == null) {
      return false;
    }
    for (UiccSlotInfo uiccSlotInfo : uiccSlotInfos) {
      if (uiccSlotInfo != null
          && uiccSlotInfo.getIsEuicc()
          && isSlotActive(uiccSlotInfo)) {
        return true;
      }
    }
    return TelMan.get().isMultiSimEnabled();
  }

  public static boolean isSlotActive(UiccSlotInfo uiccSlotInfo) {
    // From API 33, a slot counts as active if any of its ports is active.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      for (Object p : UiccSlotInfoReflector.getPorts(uiccSlotInfo)) {
        if (UiccPortInfoReflector.isActive(p)) {
          return true;
        }
      }
      return false;
    } else {
      return uiccSlotInfo.getIsActive();
    }
  }

  /** Translate UiccSlotInfo's card state to PhysicalUiccSlotStatus's card state. */
  protected int translateCardState(int cardState) {
    int returnState;
    // Only 1 and 2 carry over unchanged; any other value, including 0, becomes 0.
    switch (cardState) {
      case UiccSlotInfo.CARD_STATE_INFO_ABSENT:
        returnState = 1;
        break;
      case UiccSlotInfo.CARD_STATE_INFO_PRESENT:
        returnState = 2;
        break;
      default: // unknown
        returnState = 0;
        break;
    }
    return returnState;
  }

  protected TelephonyManager getTelephonyManager() {
    return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
  }

  /**
   * Define whether this device supports the API which is used to get/switch slots. Devices listed
   * as unsupported return {@code false}.
   */
  public boolean supportEuiccPApi() {
    // Deny list keyed on Build.DEVICE, so any device not listed counts as supported.
    return !DevicesFlags.getPUnsupportedDevices().contains(Build.DEVICE);
  }
}
