package com.google.euiccpixel.reflect;

import android.se.omapi.Reader;

import com.google.euiccpixel.logging.OtaLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** A class that provides access to internal apis for OMAPI Reader. */
public class ReaderReflector {

    /**
     * Invoke the hidden reset() method of OMAPI Reader.
     *
     * @return true if the reset succeeded or false in case of reset failure
     */
    public static boolean reset(Reader reader) {
        boolean retVal = false;
        try {
            // Exceptions thrown inside reset arrive wrapped in InvocationTargetException. False
            // means either a reported failure or no call at all.
            Method method = reader.getClass().getMethod("reset");
            retVal = (boolean) method.invoke(reader);
            if (retVal) {
                OtaLog.get().i("OMAPI reset succeeded.");
            } else {
                OtaLog.get().e("OMAPI reset failed!");
            }
        } catch (NoSuchMethodException
                | IllegalAccessException
                | InvocationTargetException e) {
            OtaLog.get().e("OMAPI reset could not be invoked!");
        }
        return retVal;
    }
}
