package app.uicc;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.UiccSlotInfo;

import app.device.DeviceSupport;
import app.telephony.SimReflector;
import app.telephony.UiccPortReflector;
import app.telephony.UiccSlotReflector;

import com.google.euiccpixel.OtaApplication;

import euicc.metrics.EuiccPixelLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class for communicating with UiccSlots.
 */
public class EuiccSlotManager {

  public final Context context;


    public TelephonyManager getTelephonyManager() {
        return (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
    }

  public EuiccSlotManager(Context context) {
    this.context = context;
  }

  /**
   * Gets status information of a physical slot.
   *
   * @param physicalSlotIndex the index of a physical slot.
   */
  public PhysicalUiccSlotStatus getPhysicalSlotStatus(int physicalSlotIndex)
          throws ChannelException {
    // Each call fetches every slot again, so the index is checked against the current count. On an
    // unsupported device the array is empty and any index throws.
    PhysicalUiccSlotStatus[] slotStatuses = getPhysicalSlotsStatus();
    if (physicalSlotIndex < 0 || physicalSlotIndex >= slotStatuses.length) {
      throw new ChannelException("Physical slot does not exist: " + physicalSlotIndex);
    }
    return slotStatuses[physicalSlotIndex];
  }

  /**
   * Gets status information of all physical slots on the device.
   *
   * <p>The index of the array indicates the ID of the physical slot. e.g. index 0 indicates slot ID
   * 0.
   */
  public PhysicalUiccSlotStatus[] getPhysicalSlotsStatus() throws ChannelException {
    // Unsupported devices report zero slots instead of throwing, so callers must handle an empty
    // array.
    if (!isDeviceSupported()) {
      EuiccPixelLogger.getInstance().debug(
              "The default implementation of getPhysicalSlotsStatus is only supported from P"
                      + " with certain devices.");
      return new PhysicalUiccSlotStatus[0];
    }

    UiccSlotInfo[] uiccSlotInfos = getTelephonyManager().getUiccSlotsInfo();

    if (uiccSlotInfos == null) {
      throw new ChannelException("UiccSlotInfo[] is null.");
    }

    PhysicalUiccSlotStatus[] physicalUiccSlotStatuses =
            new PhysicalUiccSlotStatus[uiccSlotInfos.length];
    // A slot is marked removable only if its physical index is in the pSIM slot list, not from
    // the slot info itself.
    List<Integer> activeIds = OtaApplication.instance.getSimSlotMapping().getPsimSlotIds();

    for (int physicalSlotId = 0; physicalSlotId < physicalUiccSlotStatuses.length; physicalSlotId++) {
      // A single null entry fails the whole query. getActiveEmbeddedSlotIds skips such entries
      // instead.
      if (uiccSlotInfos[physicalSlotId] == null) {
        throw new ChannelException(
                "UiccSlotInfo for slot: " + physicalSlotId + " is null.");
      }
        int active = isSlotActive(uiccSlotInfos[physicalSlotId]) ? 1 : 0;
        // Only card states 1 and 2 are kept as they are; any other state maps to 0.
        int radioState;
        switch (uiccSlotInfos[physicalSlotId].getCardStateInfo()) {
          case UiccSlotInfo.CARD_STATE_INFO_ABSENT:
            radioState = 1;
            break;
          case UiccSlotInfo.CARD_STATE_INFO_PRESENT:
            radioState = 2;
            break;
          default:
            radioState = 0;
            break;
        }
        int portId;
        // From TIRAMISU the logical index is read through reflection from the first port only, and
        // is -1 when the slot has no ports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          List<Object> ports = UiccSlotReflector.getPorts(uiccSlotInfos[physicalSlotId]);
          portId = !ports.isEmpty() ? UiccPortReflector.getLogicalSlotIndex(ports.get(0)) : -1;
        } else {
          portId = uiccSlotInfos[physicalSlotId].getLogicalSlotIdx();
        }
        String iccId = uiccSlotInfos[physicalSlotId].getCardId();
        boolean inLogicalSlot = activeIds.contains(physicalSlotId);
        boolean isEuicc = uiccSlotInfos[physicalSlotId].getIsEuicc();
        physicalUiccSlotStatuses[physicalSlotId] =
                new PhysicalUiccSlotStatus(
                        active, radioState, portId, iccId, inLogicalSlot, isEuicc);
    }
    return physicalUiccSlotStatuses;
  }

  /**
   * Gets physical slot Id from logical slot Id.
   *
   * @param logicalSlotId logical slot Id for getting the corresponding physical slot Id.
   * @return the corresponding physical slot Id with {@code logicalSlotId}, or -1 if
   *     {@code logicalSlotId} is not found or the lookup is not supported.
   */
  public int getPhysicalSlotId(int logicalSlotId) {
    // Every failure, including an unsupported device, collapses to -1. The first physical slot
    // with a matching logical index wins. From TIRAMISU a match on any of its ports counts.
    try {
      if (!isDeviceSupported()) {
        EuiccPixelLogger.getInstance()
            .debug("The default implementation of getPhysicalSlotId is only supported from P"
                    + " with certain devices.");
        return -1;
      }

      UiccSlotInfo[] uiccSlotInfos = getTelephonyManager().getUiccSlotsInfo();

      if (uiccSlotInfos == null) {
        throw new ChannelException("UiccSlotInfo[] is null.");
      }

      for (int physicalSlotId = 0; physicalSlotId < uiccSlotInfos.length; physicalSlotId++) {
        if (uiccSlotInfos[physicalSlotId] == null) {
          throw new ChannelException(
              "UiccSlotInfo for slot: " + physicalSlotId + " is null.");
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          if (uiccSlotInfos[physicalSlotId].getLogicalSlotIdx() == logicalSlotId) {
            return physicalSlotId;
          }
        } else {
          List<Object> uiccPorts = UiccSlotReflector.getPorts(uiccSlotInfos[physicalSlotId]);
          for (Object port : uiccPorts) {
            if (UiccPortReflector.getLogicalSlotIndex(port) == logicalSlotId) {
              return physicalSlotId;
            }
          }
        }
      }
      return -1;
    } catch (ChannelException e) {
      EuiccPixelLogger.getInstance().error(e, "Failed to get physical slot Id from logical slot Id");
      return -1;
    }
  }

  /**
   * Gets active embedded logical slot Ids.
   *
   * @return {@link List} of embedded logical slot Ids. Returns an empty List if the lookup is not
   *     supported, fails, or finds no active embedded slot.
   */
  public List<Integer> getActiveEmbeddedSlotIds() {
    List<Integer> activeEmbeddedLogicalSlotIds = new ArrayList<>();

    try {
      if (!isDeviceSupported()) {
        EuiccPixelLogger.getInstance().debug(
                "The activeEmbeddedSlotIds is not supported.");
        return Collections.emptyList();
      }

      // Port data is only read from TIRAMISU, so older releases always get an empty list.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        EuiccPixelLogger.getInstance().debug(
                "The activeEmbeddedSlotIds is not supported.");
        return Collections.emptyList();
      }
      UiccSlotInfo[] uiccSlotInfos = getTelephonyManager().getUiccSlotsInfo();

      if (uiccSlotInfos == null) {
        EuiccPixelLogger.getInstance().debug(
                "UiccSlotInfo[] is null.");
        return Collections.emptyList();
      }

      for (int physicalSlotId = 0; physicalSlotId < uiccSlotInfos.length; physicalSlotId++) {
        if (uiccSlotInfos[physicalSlotId] == null) {
          // Skip missing entries and keep checking the remaining slots.
          EuiccPixelLogger.getInstance().debug(
                  "UiccSlotInfo for slot: %d is null.", physicalSlotId);
          continue;
        }
        EuiccPixelLogger.getInstance().info("info index %d", physicalSlotId);

        if (uiccSlotInfos[physicalSlotId].getIsEuicc()) {
          List<Object> uiccPorts = UiccSlotReflector.getPorts(uiccSlotInfos[physicalSlotId]);
          EuiccPixelLogger.getInstance().info("port size %d", uiccPorts.size());
          for (int i = 0; i < uiccPorts.size(); i++) {
            int logicalId = UiccPortReflector.getLogicalSlotIndex(uiccPorts.get(i));
            // A logical index of -1 marks a port with no logical slot, so it is left out. Ids are
            // added in slot order, then port order.
            if (logicalId != -1) {
              EuiccPixelLogger.getInstance().info("adding logicalId %d", logicalId);
              activeEmbeddedLogicalSlotIds.add(logicalId);
            }
          }
        }
      }
    } catch (Exception e) {
      // This catches every exception, including runtime failures from the reflective port lookups,
      // and returns an empty list rather than partial results.
      EuiccPixelLogger.getInstance().error(e, "Failed to get active embedded logical slot IDs");
      return Collections.emptyList();
    }
    return activeEmbeddedLogicalSlotIds;
  }

  /**
   * Gets the physical slot index which currently has active euicc.
   *
   * @return the active physical slot index. Returns -1 if no active euicc is found.
   */
  public static int getActivePhysicalSlotIndex() {
    // This is static and reads slots through a new manager on the application context, not
    // through this instance. It returns the first non-removable slot whose slotState is 1.
    PhysicalUiccSlotStatus[] slots;
    try {
      slots = new EuiccSlotManager(OtaApplication.instance).getPhysicalSlotsStatus();
    } catch (ChannelException e) {
      EuiccPixelLogger.getInstance().error(e, "Failed to get slot status");
      return -1;
    }

    for (int i = 0; i < slots.length; i++) {
      if (!slots[i].removable && slots[i].slotState == 1) {
        return i;
      }
    }
    return -1;
  }

  /** Returns whether there is an active eUICC present, or the multi-SIM check passes. */
  public boolean isEuiccPresent() {
    // This does not check isDeviceSupported. A null slot array means no eUICC, but with no active
    // eUICC the result still depends on the multi-SIM check.
    UiccSlotInfo[] uiccSlotsInfo = getTelephonyManager().getUiccSlotsInfo();
    if (uiccSlotsInfo == null) {
      return false;
    }

    for (UiccSlotInfo uiccSlotInfo : uiccSlotsInfo) {
      if (uiccSlotInfo != null && uiccSlotInfo.getIsEuicc() && isSlotActive(uiccSlotInfo)) {
        return true;
      }
    }

    return SimReflector.getInstance().isMultiSimEnabled();
  }

  public boolean isDeviceSupported() {
    // The device is supported unless its Build.DEVICE name is in the unsupported list.
    return !DeviceSupport.getPApiUnsupportedDevices().contains(Build.DEVICE);
  }

    public static boolean isSlotActive(UiccSlotInfo uiccSlotInfo) {
    // Before TIRAMISU the slot reports activity directly. From TIRAMISU the slot is active if any
    // port is.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      return uiccSlotInfo.getIsActive();
    }
    List<Object> ports = UiccSlotReflector.getPorts(uiccSlotInfo);
      boolean isActive = false;
    for (Object port : ports) {
      try {
          isActive = (boolean) port.getClass().getMethod("isActive").invoke(port);
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        EuiccPixelLogger.getInstance().error("Fail to invoke UiccPortInfo.isActive()");
        isActive = false;
      }
      if (isActive) {
          return true;
      }
    }
    return false;
  }
}
