/*
 * Reads and writes Android system properties by reflecting on the static get and set methods of
 * android.os.SystemProperties. A null or empty name short-circuits without any reflection. Any
 * exception during lookup or invocation is logged and turned into the default value or false.
 */
package app.telephony;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public final class SystemPropertiesReflector {
    public static String getSystemProperty(String propertyName, String defaultValue) {
        if (TextUtils.isEmpty(propertyName)) {
            Log.e("SystemPropertiesReflector", "System property to retrieve cannot be null!");
            return defaultValue;
        }

        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // The null receiver works because get is static; the default value is passed through
            // so it is returned when the property is unset.
            return (String) get.invoke(null, propertyName, defaultValue);
        } catch (Exception e) {
            Log.w("SystemPropertiesReflector",
                    "Could not retrieve system property " + propertyName + ".", e);
            return defaultValue;
        }
    }

    public static boolean setSystemProperty(String propertyName, String value) {
        if (TextUtils.isEmpty(propertyName)) {
            Log.e("SystemPropertiesReflector", "System property to set cannot be null!");
            return false;
        }

        try {
            Class systemProperties = Class.forName("android.os.SystemProperties");
            Method set = systemProperties.getMethod("set", String.class, String.class);
            set.invoke(null, propertyName, value);
            // true only means the set call did not throw.
            return true;
        } catch (Exception e) {
            Log.w("SystemPropertiesReflector",
                    "Could not set system property " + propertyName + ".", e);
            return false;
        }
    }
}
