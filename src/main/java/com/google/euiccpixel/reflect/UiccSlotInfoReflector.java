/*
 * Gets a slot's ports by calling UiccSlotInfo.getPorts through reflection; the elements are the
 * untyped objects that UiccPortInfoReflector accepts.
 */
package com.google.euiccpixel.reflect;

import android.telephony.UiccSlotInfo;

import com.google.euiccpixel.logging.OtaLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** A class that provides access to internal apis for UiccSlotInfo. */
public class UiccSlotInfoReflector {

    public static List<Object> getPorts(UiccSlotInfo slotInfo) {
        List<Object> retVal = new ArrayList<>();
        try {
            Method method = slotInfo.getClass().getMethod("getPorts");
            // The unchecked cast returns the result as is; on any caught failure, the empty list
            // created above is returned instead.
            retVal = (List<Object>) method.invoke(slotInfo);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            OtaLog.get().e("Fail to invoke UiccSlotInfo.getPorts()");
        }
        return retVal;
    }
}
