/*
 * Wraps the system TelephonyManager for SIM power control, multi-SIM checks and result naming,
 * calling several of its methods through reflection by name at runtime. Failures surface
 * differently per method: the physical-slot power call throws the reflection exceptions, the
 * callback variant reports SET_SIM_POWER_STATE_NOT_SUPPORTED to its consumer, and
 * isMultiSimEnabled returns false.
 */
package com.google.euiccpixel.reflect;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.google.euiccpixel.OtaApplication;
import com.google.euiccpixel.logging.OtaLog;
import com.google.euiccpixel.telephony.UiccSlotsException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * Singleton class for interacting with {@link TelephonyManager}
 */
public class TelMan {
    /**
     * Being volatile lets the double-checked lock in get publish a fully constructed instance to
     * other threads.
     */
    private static volatile TelMan sInstance;
    private final TelephonyManager mTm;

    /**
     * The lock is taken only while no instance exists; the second null check stops two racing
     * threads from both constructing one.
     */
    public static TelMan get() {
        if (sInstance == null) {
            synchronized (TelMan.class) {
                if (sInstance == null) {
                    sInstance = new TelMan();
                }
            }
        }

        return sInstance;
    }

    private TelMan() {
        // Fetched once from the application object and reused for all later calls.
        mTm = (TelephonyManager) OtaApplication.get().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Turn off / on sim card using physical slot id.
     */
    public void setSimPowerStateForPhysicalSlot(int physicalSlotId, int state)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Maps the physical slot to a logical one; a failed lookup yields -1.
        int logicalSlotId = getLogicalSlotId(physicalSlotId);
        Method m = mTm.getClass()
                .getMethod("setSimPowerStateForSlot", int.class, int.class);
        boolean powerUp = state == TelephonyManager.CARD_POWER_UP
                || state == TelephonyManager.CARD_POWER_UP_PASS_THROUGH;
        // The call is made only when the requested direction differs from what the slot shows.
        // Asking to power up a slot that reads as off gives true == true and invokes; asking to
        // power up a ready SIM gives true == false and skips; powering down a slot that is already
        // off also skips.
        if (powerUp == isSimOff(logicalSlotId)) {
            m.invoke(mTm, logicalSlotId, state);
        }
    }

    /**
     * Enable / disable SIM using logical slot id.
     */
    public void setSimPowerStateForSlot(int logicalSlotId, int state, Executor executor,
                                        Consumer<Integer> result) {
        // Any failure here is logged and reported through the result callback, not as an exception.
        try {
            Method m =
                    mTm.getClass()
                            .getMethod("setSimPowerStateForSlot",
                                    int.class, int.class, Executor.class, Consumer.class);
            m.invoke(mTm, logicalSlotId, state, executor, result);
        } catch (Exception e) {
            OtaLog.get()
                    .e(
                            "Failed to call TelephonyManager."
                                    + "setSimPowerStateForSlot(slotId, state, executor, Consumer<Integer>");
            // The failure result goes through the caller's executor, so the consumer runs where a
            // real result would.
            executor.execute(
                    () -> result.accept(TelephonyManager.SET_SIM_POWER_STATE_NOT_SUPPORTED));
        }
    }

    /**
     * Use TelephonyManager#getSimState(int) to return whether a SIM is considered off.
     * This method returns true if SIM State is one of TelephonyManager.SIM_STATE_ABSENT,
     * TelephonyManager.SIM_STATE_CARD_IO_ERROR, and TelephonyManager.SIM_STATE_UNKNOWN
     */
    private boolean isSimOff(int logicalSlotId) {
        // An unknown state counts as off, so a power-up request on such a slot goes through.
        return (mTm.getSimState(logicalSlotId) == TelephonyManager.SIM_STATE_ABSENT)
                || (mTm.getSimState(logicalSlotId) == TelephonyManager.SIM_STATE_CARD_IO_ERROR)
                || (mTm.getSimState(logicalSlotId) == TelephonyManager.SIM_STATE_UNKNOWN);
    }

    /**
     * Get logical slot ID from physical slot ID.
     */
    private int getLogicalSlotId(int physicalSlotId) {
        try {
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
     * Return true for multiSIM devices.
     */
    public boolean isMultiSimEnabled() {
        try {
            Method m = mTm.getClass().getMethod("isMultiSimEnabled");
            // The reflective result is unboxed from Boolean to boolean.
            return (boolean) m.invoke(mTm);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            OtaLog.get().e(e, "Failed to invoke isMultiSimEnabled through reflection.");
            return false;
        }
    }

    /**
     * Turns a power state result code into its constant name; any unlisted code maps to
     * SET_SIM_POWER_STATE_UNKNOWN.
     */
    public static String getSetSimPowerStateResult(int result) {
        switch (result) {
            case TelephonyManager.SET_SIM_POWER_STATE_SUCCESS:
                return "SET_SIM_POWER_STATE_SUCCESS";
            case TelephonyManager.SET_SIM_POWER_STATE_ALREADY_IN_STATE:
                return "SET_SIM_POWER_STATE_ALREADY_IN_STATE";
            case TelephonyManager.SET_SIM_POWER_STATE_MODEM_ERROR:
                return "SET_SIM_POWER_STATE_MODEM_ERROR";
            case TelephonyManager.SET_SIM_POWER_STATE_SIM_ERROR:
                return "SET_SIM_POWER_STATE_SIM_ERROR";
            case TelephonyManager.SET_SIM_POWER_STATE_NOT_SUPPORTED:
                return "SET_SIM_POWER_STATE_NOT_SUPPORTED";
            default:
                return "SET_SIM_POWER_STATE_UNKNOWN";
        }
    }
}
