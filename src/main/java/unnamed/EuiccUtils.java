/*
 * Shared helpers: tagged logging, reflective access to system properties, the OTA
 * shared-preferences file, and accessors that read or replace fields of objects through ave and
 * the atr, ati and atn types. The log helpers all use the "EuiccSupportPixel" tag and format with
 * Locale.US, so numbers render the same whatever the device locale. getInstance lazily builds one
 * shared object and returns nothing; callers invoke it before each log call.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public final class EuiccUtils {
    private static volatile EuiccUtils instance;

    public EuiccUtils() {}

    public static final void debug(String format, Object... args) {
        // Formatting happens only when DEBUG (level 3) is loggable for the tag, so disabled debug
        // calls skip String.format. info, warn, error and wtf always format and log.
        if (Log.isLoggable("EuiccSupportPixel", 3)) Log.d("EuiccSupportPixel", String.format(Locale.US, format, args));
    }

    public static final void error(String format, Object... args) {
        Log.e("EuiccSupportPixel", String.format(Locale.US, format, args));
    }

    public static final void errorWithCause(Throwable throwable, String format, Object... args) {
        Log.e("EuiccSupportPixel", String.format(Locale.US, format, args), throwable);
    }

    public static final void info(String format, Object... args) {
        Log.i("EuiccSupportPixel", String.format(Locale.US, format, args));
    }

    public static final void verbose(String format, Object... args) {
        // Same gate as debug, at VERBOSE (level 2).
        if (Log.isLoggable("EuiccSupportPixel", 2)) Log.v("EuiccSupportPixel", String.format(Locale.US, format, args));
    }

    public static final void warn(String format, Object... args) {
        Log.w("EuiccSupportPixel", String.format(Locale.US, format, args));
    }

    public static final void wtf(String format, Object... args) {
        Log.wtf("EuiccSupportPixel", String.format(Locale.US, format, args));
    }

    /**
     * Double-checked locking: the volatile field makes the object built inside the lock visible to
     * threads that take the fast path without locking.
     */
    public static void getInstance() {
        if (instance == null) {
            synchronized (EuiccUtils.class) {
                if (instance == null) instance = new EuiccUtils(0);
            }
        }
    }

    /**
     * Calls SystemProperties.get through reflection. An empty or null key, and any reflection or
     * invocation failure, both return the caller's default, so a missing property and an error
     * look the same to the caller.
     */
    public static String getSystemProperty(String key, String defaultValue) {
        if (TextUtils.isEmpty(key)) {
            Log.e("SystemPropertiesReflector", "System property to retrieve cannot be null!");
            return defaultValue;
        } else {
            try {
                return (String) Class.forName("android.os.SystemProperties").getMethod("get", new Class[]{String.class, String.class}).invoke(null, new Object[]{key, defaultValue});
            } catch (Exception e) {
                Log.w("SystemPropertiesReflector", Messages.surround(key, "Could not retrieve system property ", "."), e);
                return defaultValue;
            }
        }
    }

    /**
     * An empty key or any reflective failure is logged, and the call then returns normally without
     * setting anything.
     */
    public static void setSystemProperty(String key, String value) {
        if (TextUtils.isEmpty(key)) {
            Log.e("SystemPropertiesReflector", "System property to set cannot be null!");
        } else {
            try {
                Class<?> cls = Class.forName("android.os.SystemProperties");
                cls.getMethod("set", new Class[]{String.class, String.class}).invoke(null, new Object[]{key, value});
            } catch (Exception e) {
                Log.w("SystemPropertiesReflector", Messages.surround(key, "Could not set system property ", "."), e);
            }
        }
    }

    /**
     * Values 0 to 6 step up by one; 7, anything larger and any negative value give 0. For example,
     * 6 gives 7 and 7 gives 0.
     */
    public static int incrementOrZero(int value) {
        switch (value) {
            case 0:  return 1;
            case 1:  return 2;
            case 2:  return 3;
            case 3:  return 4;
            case 4:  return 5;
            case 5:  return 6;
            case 6:  return 7;
            default: return 0;
        }
    }

    public static SharedPreferences getOtaPreferences(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("ota", 0);
    }

    public static void saveProgress(Context context, int progress) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so this method returns before the value is stored on disk.
        getOtaPreferences(context).edit().putInt("os_update_progress", progress).apply();
    }

    public static atr getFieldList(Object obj, long offset) {
        return (atr) ave.f(obj, offset);
    }

    // Replaces a non-modifiable list field with a modifiable copy of larger capacity.
    public static final List getMutableFieldList(Object obj, long offset) {
        // A list whose c() is false is replaced: with 4 elements the copy gets capacity 8, and an
        // empty one gets 10. The copy is written back at the same offset so later reads see it.
        atr list = getFieldList(obj, offset);
        if (!list.c()) {
            int size = list.size();
            list = list.d(size == 0 ? 10 : size + size);
            ave.q(obj, offset, list);
        }
        return list;
    }

    public static ati getFieldSet(Object obj) {
        return ((atn) obj).a;
    }

    public static ati getBuilderFieldSet(Object obj) {
        return ((atn) obj).d();
    }

    public static final void clearFields(Object obj) {
        getFieldSet(obj).e();
    }

    public EuiccUtils(int i) {}
}
