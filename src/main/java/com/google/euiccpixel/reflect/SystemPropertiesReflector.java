package com.google.euiccpixel.reflect;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

/* Wrapper class for accessing system properties. */
public final class SystemPropertiesReflector {
    private static final String TAG = "SystemPropertiesReflector";

    /**
     * Reads the value of a system property.
     *
     * @param key the name of the property to read
     * @param defaultString the default return value if the property is not found or reflection on
     *     SystemProperties class failed.
     * @return the property value if defined, or defaultString otherwise
     */
    public static String get(String key, String defaultString) {
        // isEmpty covers both null and "", and either one returns the default without using
        // reflection.
        if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "System property to retrieve cannot be null!");
            return defaultString;
        }

        try {
            // SystemProperties is a hidden class, so it is reached by name. Its methods are
            // static, so invoke takes a null receiver.
            Class<?> systemPropertiesClazz = Class.forName("android.os.SystemProperties");
            Method getMethod =
                    systemPropertiesClazz.getMethod("get", String.class, String.class);
            return (String) getMethod.invoke(null, key, defaultString);
        } catch (Exception e) {
            Log.w(TAG, "Could not retrieve system property " + key + ".", e);
        }
        return defaultString;
    }

    /**
     * Sets the value of a system property.
     *
     * @param key the name of the property
     * @param value the new value of the property
     * @return true on success, false otherwise
     */
    public static boolean set(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            Log.e(TAG, "System property to set cannot be null!");
            return false;
        }

        try {
            Class<?> systemPropertiesClazz = Class.forName("android.os.SystemProperties");
            Method setMethod =
                    systemPropertiesClazz.getMethod("set", String.class, String.class);
            // The return value of set is not checked. True only means that invoke did not throw.
            setMethod.invoke(null, key, value);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "Could not set system property " + key + ".", e);
        }
        return false;
    }
}
