/*
 * Reads and writes Android system properties by looking up the hidden android.os.SystemProperties
 * class through reflection on every call, so neither method links against it directly. Failures
 * never propagate: an empty or null key, a missing class or method, or an exception from the
 * invoked call is logged and turned into the caller's default value or false.
 */
package c.a.b.system;

import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

public final class SystemPropertiesReflector {
  private static final String TAG = "SystemPropertiesReflector";

  public static String getProperty(String key, String defaultValue) {
    if (TextUtils.isEmpty(key)) {
      Log.e(TAG, "System property to retrieve cannot be null!");
      return defaultValue;
    }

    try {
      Class<?> systemProp = Class.forName("android.os.SystemProperties");
      Method reflectMethod = systemProp.getMethod("get", String.class, String.class);
      // get is static, so invoke takes a null receiver and the returned object is cast straight to
      // String.
      return (String) reflectMethod.invoke(null, key, defaultValue);
    } catch (Exception e) {
      Log.w(TAG, "Could not retrieve system property " + key + ".", e);
      return defaultValue;
    }
  }
  
  public static boolean setProperty(String property, String value) {
    if (TextUtils.isEmpty(property)) {
      Log.e(TAG, "System property to set cannot be null!");
      return false;
    }

    try {
      Class<?> systemProp = Class.forName("android.os.SystemProperties");
      Method reflectMethod = systemProp.getMethod("set", String.class, String.class);
      reflectMethod.invoke(null, property, value);
      // true means only that the reflective set call returned without throwing.
      return true;
    } catch (Exception e) {
      Log.w(TAG, "Could not set system property " + property + ".", e);
      return false;
    }
  }
}
