/*
 * Reads UiccPortInfo values by looking up public methods by name on an untyped object and invoking
 * them through reflection. On a caught failure each method logs the error and returns a fallback
 * value. portInfo must not be null, since getClass on null throws an uncaught
 * NullPointerException.
 */
package com.google.euiccpixel.reflect;

import com.google.euiccpixel.logging.OtaLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A class that provides access to internal apis for UiccPortInfo. */
public class UiccPortInfoReflector {

    /**
     * Returns false on a missing method, an access failure or an exception from the call, so false
     * can mean either an inactive port or a failed call.
     */
    public static boolean isActive(Object portInfo) {
        boolean retVal = false;
        try {
            Method method = portInfo.getClass().getMethod("isActive");
            retVal = (boolean) method.invoke(portInfo);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            OtaLog.get().e("Fail to invoke UiccPortInfo.isActive()");
        }
        return retVal;
    }

    /**
     * Returns -1 on any caught failure.
     */
    public static int getLogicalSlotIndex(Object portInfo) {
        int retVal = -1;
        try {
            Method method = portInfo.getClass().getMethod("getLogicalSlotIndex");
            retVal = (int) method.invoke(portInfo);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            OtaLog.get().e("Fail to invoke UiccPortInfo.getLogicalSlotIndex()");
        }
        return retVal;
    }
}
