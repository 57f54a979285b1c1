/*
 * Fetches the port list of a UiccSlotInfo by reflecting on its getPorts method; the port elements
 * stay untyped Objects.
 */
package app.telephony;

import android.telephony.UiccSlotInfo;

import euicc.metrics.EuiccPixelLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UiccSlotReflector {

    public static List<Object> getPorts(UiccSlotInfo uiccSlot) {
        List<Object> ports = new ArrayList<>();
        try {
            Method method = uiccSlot.getClass().getMethod("getPorts");
            ports = (List<Object>) method.invoke(uiccSlot);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            EuiccPixelLogger.getInstance().error("Fail to invoke UiccSlotInfo.getPorts()");
        }
        // A reflection failure leaves the empty list, so callers see no ports rather than an
        // exception.
        return ports;
    }
}
