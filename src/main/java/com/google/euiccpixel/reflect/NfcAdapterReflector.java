package com.google.euiccpixel.reflect;

import android.nfc.NfcAdapter;

import com.google.euiccpixel.logging.OtaLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A class that provides access to internal apis for NfcAdapter. */
public class NfcAdapterReflector {

    /**
     * Invoke the hidden setControllerAlwaysOn() method.
     *
     * @param value the value to pass to the method
     * @return true if the call succeeded, false otherwise
     */
    public static boolean setControllerAlwaysOn(NfcAdapter adapter, boolean value) {
        // The adapter must be non-null. Calling getClass on null throws NullPointerException,
        // which is not caught here.
        OtaLog.get().i("Attempting to call setControllerAlwaysOn() w/ value: " + value);
        boolean retVal = false;
        try {
            // getMethod finds only public methods. If the platform lacks one with this signature,
            // NoSuchMethodException is caught below and false is returned.
            Method method = adapter.getClass().getMethod("setControllerAlwaysOn", boolean.class);
            retVal = (boolean) method.invoke(adapter, value);
            if (retVal) {
                OtaLog.get().i("Setting nfcAlwaysOn to " + value + " succeeded!");
            } else {
                OtaLog.get().e("Setting nfcAlwaysOn to " + value + " failed!");
            }
        } catch (NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException
                | UnsupportedOperationException e) {
            // Every failure path returns false. Callers cannot tell a refused change from a call
            // that could not be made.
            OtaLog.get()
                    .e("setControllerAlwaysOn could not be invoked! "
                        + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return retVal;
    }

    /**
     * Invoke the hidden isControllerAlwaysOn() method.
     *
     * @return the current value of nfc always on
     */
    public static boolean isControllerAlwaysOn(NfcAdapter adapter) {
        OtaLog.get().i("Attempting to call isControllerAlwaysOn()");
        boolean retVal = false;
        try {
            Method method = adapter.getClass().getMethod("isControllerAlwaysOn");
            // If the call cannot be made, false is returned. A failed lookup therefore reads the
            // same as the controller being off.
            retVal = (boolean) method.invoke(adapter);
            OtaLog.get().i("isControllerAlwaysOn = " + retVal);
        } catch (NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException
                | UnsupportedOperationException e) {
            OtaLog.get()
                    .e("isControllerAlwaysOn could not be invoked! "
                        + e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        return retVal;
    }
}
