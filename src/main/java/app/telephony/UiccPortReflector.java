/*
 * Reads the logical slot index of a UiccPortInfo-like object by calling its getLogicalSlotIndex
 * method through reflection.
 */
package app.telephony;

import euicc.metrics.EuiccPixelLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UiccPortReflector {
    public static int getLogicalSlotIndex(Object uiccPortInfo) {
        int logicalSlotIndex = -1;
        try {
            Method getLogicalSlotIndexMethod = uiccPortInfo.getClass().getMethod("getLogicalSlotIndex");
            logicalSlotIndex = (int) getLogicalSlotIndexMethod.invoke(uiccPortInfo);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            EuiccPixelLogger.getInstance().error("Fail to invoke UiccPortInfo.getLogicalSlotIndex()");
        }
        // -1 is returned when the method is missing or its call fails.
        return logicalSlotIndex;
    }
}
