/*
 * Wraps TelephonyManager calls reached through reflection: SIM power control by slot,
 * basic-channel APDU transmission by slot or port, and the multi-SIM query. One lazily created
 * instance holds the TelephonyManager taken from the application. Reflection failures in the
 * synchronous power call reach the caller as exceptions. The other methods catch failures and
 * return an empty string, false, or a NOT_SUPPORTED callback result instead.
 */
package app.telephony;

import android.content.Context;
import android.telephony.TelephonyManager;

import euicc.metrics.EuiccPixelLogger;
import app.uicc.ChannelException;
import app.uicc.EuiccSlotManager;

import com.google.euiccpixel.OtaApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Singleton class for wrapping reflection calls
 */
public class SimReflector {

    public final TelephonyManager telephonyManager;
    /**
     * volatile lets the unlocked first check in getInstance see a fully constructed instance
     * published by another thread.
     */
    public static volatile SimReflector instance;

    public SimReflector() {
        // Requires OtaApplication.instance to be set before the first getInstance call.
        telephonyManager = (TelephonyManager) OtaApplication.instance.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static SimReflector getInstance() {
        if (instance == null) {
            synchronized (SimReflector.class) {
                // Double check if instance wasn't already created by another thread
                if (instance == null) {
                    instance = new SimReflector();
                }
            }
        }
        return instance;
    }

    /**
     * Method does not exists in Android-SDK, lets try method reflection, input is physical slot number.
     * The call is only made when the requested power state differs from the current SIM state.
     * @param physicalSlotIndex
     * @param powerState
     * @throws IllegalAccessException
     * @throws NoSuchMethodException
     * @throws InvocationTargetException
     */
    public void setSimPowerState(int physicalSlotIndex, int powerState) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        int logicalSlotIndex;
        try {
            // The telephony calls below take the logical slot, so the physical index is first
            // mapped through EuiccSlotManager.
            logicalSlotIndex = new EuiccSlotManager(OtaApplication.instance).getPhysicalSlotStatus(physicalSlotIndex).logicalSlot;
        }
        catch (ChannelException e) {
            // After a failed lookup, no SIM state query or power call is made.
            logicalSlotIndex = -1;
            EuiccPixelLogger.getInstance().error(e, "Failed to get logical slot Id from physical slot Id");
            return;
        }

        Class c = telephonyManager.getClass();
        // NoSuchMethodException and the other reflection exceptions from here on are not caught
        // and reach the caller.
        Method method = c.getMethod("setSimPowerStateForSlot", new Class[] {int.class, int.class});

        // CARD_POWER_UP and CARD_POWER_UP_PASS_THROUGH count as power on, and every other value
        // counts as power off.
        boolean powerOnRequested = powerState == TelephonyManager.CARD_POWER_UP || powerState == TelephonyManager.CARD_POWER_UP_PASS_THROUGH;
        // Absent, card I/O error and unknown states count as inactive; any other SIM state counts
        // as active.
        boolean isSimCurrentlyInactive = telephonyManager.getSimState(logicalSlotIndex) == TelephonyManager.SIM_STATE_ABSENT || telephonyManager.getSimState(logicalSlotIndex) == TelephonyManager.SIM_STATE_CARD_IO_ERROR || telephonyManager.getSimState(logicalSlotIndex) == TelephonyManager.SIM_STATE_UNKNOWN;

        // The call is made only when the request changes something: power up on an inactive SIM,
        // or power down (any other value) on an active one. Example: CARD_POWER_UP with
        // SIM_STATE_ABSENT gives true == true and invokes, while CARD_POWER_UP with
        // SIM_STATE_READY gives true == false and skips.
        if (powerOnRequested == isSimCurrentlyInactive) {
            method.invoke(telephonyManager, logicalSlotIndex, powerState);
        }
     }

    /**
     * Returns the name of a setSimPowerState result code.
     */
    public static String simPowerStateName(int state) {
      switch (state) {
          case TelephonyManager.SET_SIM_POWER_STATE_SUCCESS: return "SET_SIM_POWER_STATE_SUCCESS";
          case TelephonyManager.SET_SIM_POWER_STATE_ALREADY_IN_STATE: return "SET_SIM_POWER_STATE_ALREADY_IN_STATE";
          case TelephonyManager.SET_SIM_POWER_STATE_MODEM_ERROR: return "SET_SIM_POWER_STATE_MODEM_ERROR";
          case TelephonyManager.SET_SIM_POWER_STATE_SIM_ERROR: return "SET_SIM_POWER_STATE_SIM_ERROR";
          case TelephonyManager.SET_SIM_POWER_STATE_NOT_SUPPORTED: return "SET_SIM_POWER_STATE_NOT_SUPPORTED";
          // -1 has no TelephonyManager constant here and is named as an interrupted request; every
          // other unmatched code maps to the unknown name.
          case -1: return "SET_SIM_POWER_STATE_INTERRUPTED";
          default:return  "SET_SIM_POWER_STATE_UNKNOWN";
       }
    }
    /**
     * Reflected call to `TelephonyManager.iccTransmitApduBasicChannelByPort(physicalSlotIndex, portIndex, cla, instruction, p1, p2, p3, hexdata)`
     */

    public String transmitApduBasicChannelByPort(int physicalSlotIndex, int portIndex, int cla, int instruction, int p1, int p2, int p3, String hexdata) {
        try {
            Class classType = telephonyManager.getClass();
            Method m = classType.getMethod("iccTransmitApduBasicChannelByPort",new Class[] {int.class,int.class, int.class, int.class, int.class, int.class, int.class, String.class});
            // Returns whatever string the telephony method returns. physicalSlotIndex and
            // portIndex are passed as given, without the logical mapping that setSimPowerState
            // uses.
            return (String) m.invoke(telephonyManager, physicalSlotIndex, portIndex, cla, instruction, p1, p2, p3, hexdata);
        }
        catch(Exception e) {
            EuiccPixelLogger.getInstance().error("Failed to call TelephonyManager.iccTransmitApduBasicChannelByPort %s", e.getCause(), e);
            // Any failure, including a missing method, yields an empty string.
            return "";
        }
    }

    /* Reflected call to `TelephonyManager.iccTransmitApduBasicChannelBySlot(physicalSlotIndex,cla, instruction, p1, p2, p3, hexdata)`
     */
    public String transmitApduBasicChannelBySlot(int physicalSlotIndex, int cla, int instruction, int p1, int p2, int p3, String hexdata) {
         try {
            Class classType = telephonyManager.getClass();
            Method m = classType.getMethod("iccTransmitApduBasicChannelBySlot",new Class[] {int.class, int.class, int.class, int.class, int.class, int.class, String.class});
            // Same contract as the port variant but without a port index; any failure likewise
            // returns an empty string.
            return (String) m.invoke(telephonyManager, physicalSlotIndex, cla, instruction, p1, p2, p3, hexdata);
        }
        catch(Exception e) {
            EuiccPixelLogger.getInstance().error("Failed to call TelephonyManager.iccTransmitApduBasicChannelBySlot %s", e.getCause(), e);
            return "";
        }
    }

    /**
     * Failures are logged and reported through the callback, not as an exception.
     */
    public void setSimPowerStateAsync(int slotId, int state, Executor executor, Consumer<Integer> callback) {
        try {
            Class classType = telephonyManager.getClass();
            Method setSimPowerStateForSlotMethod = classType.getMethod("setSimPowerStateForSlot", new Class[] { int.class, int.class, Executor.class, Consumer.class });
            // slotId goes to the telephony method unchanged, and the result arrives later through
            // callback on executor.
            setSimPowerStateForSlotMethod.invoke(telephonyManager, slotId, state, executor, callback);
        } catch (Exception e) {
            EuiccPixelLogger.getInstance().error("Failed to call TelephonyManager.setSimPowerStateForSlot(slotId, state, executor, Consumer<Integer>");
            // The failure result is also delivered on the executor, so the callback runs there
            // whether the call succeeded or failed.
            executor.execute(() -> callback.accept(TelephonyManager.SET_SIM_POWER_STATE_NOT_SUPPORTED));
        }
    }
    
    public boolean isMultiSimEnabled() {
        try {
            Method isMultiSimEnabledMethod = telephonyManager.getClass().getMethod("isMultiSimEnabled");
            return (boolean) isMultiSimEnabledMethod.invoke(telephonyManager);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            EuiccPixelLogger.getInstance().error(e, "Failed to invoke isMultiSimEnabled through reflection.");
            // A reflection failure is reported as not multi-SIM.
            return false;
        }
    }
}
